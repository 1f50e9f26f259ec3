/*
 * Draws a bitmap rotated at a fixed rate while spinning and nothing otherwise. Each onDraw adds
 * elapsed time times speed to the angle and posts frameCallback, whose invalidate triggers the
 * next frame; hiding the view removes the pending callback and ends the loop.
 */
package com.torbeto.cclibrary.Opds;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.torbeto.ccdemo.R;

/**
 * A view showing a rotating progress spinner
 *
 */
public class ProgressSpinner extends View {
	private Context context;

	private float rotation;
	/**
	 * 0.36 degrees per ms is 360 degrees per second; a 16 ms frame adds 5.76 degrees.
	 */
	private final float speed=0.36f; //degrees per millisecond
	private boolean spinning;
	
	private Handler handler;
	private Runnable frameCallback;
	private long lastFrameTime;
	private Paint paint;
	
	private Bitmap bitmap;
	
	private int size;
	/**
	 * Cleared on every measure so the next draw rescales the bitmap to the new size.
	 */
	private boolean sizeComputed;
	
	public ProgressSpinner(Context context) {
        super(context);
        initialize(context);
    }

    public ProgressSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public ProgressSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

	public void startSpinning(){
		setVisibility(VISIBLE);
		spinning=true;
		invalidate();
	}
	
	private void stopSpinning(){
		handler.removeCallbacks(frameCallback);
		spinning=false;
		invalidate();
	}
	
	@Override 
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// Any state other than VISIBLE, either INVISIBLE or GONE, stops the frame loop.
		if(visibility != VISIBLE)
			stopSpinning();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    sizeComputed=false;
	}
	
	@Override
    protected void onDraw(Canvas canvas){
		if(isInEditMode()) {
			// The layout editor shows a red box instead of loading the bitmap.
			canvas.drawColor(Color.RED);
			return;
		}
		
		if(!sizeComputed) {
            // The smaller padded side, e.g. 100x60 with padding 10 all round gives 40, so the
            // scaled bitmap is square.
            size=Math.min(getWidth()-getPaddingLeft()-getPaddingRight(),getHeight()-getPaddingTop()-getPaddingBottom());
        	bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.progress_spinner);
        	bitmap=Bitmap.createScaledBitmap(bitmap, size, size, false);
		    // Resetting the time keeps the first frame after a resize from jumping.
		    lastFrameTime=SystemClock.elapsedRealtime();
            sizeComputed=true;
		}
		
		if(spinning) {
			long frameTime=SystemClock.elapsedRealtime();
			long elapsed=frameTime-lastFrameTime;
			rotation+=(float)elapsed*speed;
			lastFrameTime=frameTime;
			// Rotates about the bitmap centre, offset by the padding.
			canvas.rotate(rotation, getPaddingLeft()+(float)size/2f, getPaddingTop()+(float)size/2f);
			canvas.drawBitmap(bitmap, getPaddingLeft(), getPaddingTop(), paint);
			// About 60 frames per second; nothing is posted when not spinning, so the loop ends.
			handler.postDelayed(frameCallback, 16);
		}
	}
	
	private void initialize(Context context) {
		// The application context is only used to load the bitmap resource.
		this.context=context.getApplicationContext();
		handler=new Handler();
		paint=new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);
		frameCallback=new Runnable() {
			@Override
			public void run() {
				invalidate();
			}
		};
	}
}
