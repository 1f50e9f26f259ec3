/*
 * A ScrollView that feeds touch events to an optional GestureDetector. This lets a gesture be
 * noticed over the scrolling content while normal scrolling continues.
 */
package com.torbeto.cclibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class InterceptingScrollView extends ScrollView {

	public InterceptingScrollView(Context context) {
		super(context);
	}

	public InterceptingScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public InterceptingScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

    GestureDetector gestureDetector;
    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The detector only observes here; its return value does not affect the result.
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }
        // Be sure to call the superclass implementation
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A true result from the detector makes this view claim the gesture from its children;
        // otherwise ScrollView's own drag detection decides.
        return ((gestureDetector != null) && gestureDetector.onTouchEvent(ev)) || super.onInterceptTouchEvent(ev);
    }

}
