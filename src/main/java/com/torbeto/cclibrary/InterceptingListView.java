/*
 * A ListView that passes touch events to an optional GestureDetector both while intercepting and
 * while handling touches. Gestures can then be seen even when they start on a child row.
 */
package com.torbeto.cclibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListView;

public class InterceptingListView extends ListView {

	
	public InterceptingListView(Context context) {
		super(context);
	}

	public InterceptingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public InterceptingListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
    GestureDetector gestureDetector;
    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The detector's result is ignored here, so the list's own scrolling and clicks still
        // happen.
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // If the detector consumes an event during interception, the list takes the rest of the
        // gesture away from its children.
        return ((gestureDetector != null) && gestureDetector.onTouchEvent(ev)) || super.onInterceptTouchEvent(ev);
    }

}
