package com.torbeto.cclibrary;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ViewTextSizer {
	/*
	 * setTextSize, setTextSizeForChildren 
	 *   Procedures that set the text size for all children and grandchildren of the passed ViewGroup
	 */
	public static void setTextSizeForChildren(ViewGroup view, double textSize) {
		// A size of 0 leaves all sizes unchanged. Nested groups are handled by recursion through
		// setTextSize, and textSize is passed to setTextSize, so it is in sp.
		if (textSize == 0) return;
		int children = view.getChildCount();
	    for (int i = 0; i < children; i++) {
            View child = view.getChildAt(i);
            setTextSize(child, textSize);
	    }		
	}
	
	public static void setTextSize(View view, double textSize) {
		if (textSize == 0) return;
        // TextView subclasses such as Button are sized too; any other view that is not a ViewGroup
        // is skipped.
        if (view instanceof TextView) {
           ((TextView) view).setTextSize((float)textSize);
        } else if (view instanceof ViewGroup) {
        	setTextSizeForChildren((ViewGroup) view, textSize);
        }
        
	}
}
