package com.torbeto.cclibrary;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.widget.ImageView;

import com.torbeto.ccdemo.R;

/*
 * This animates a 4-frame loading loop
 */
public class LoadingView extends ImageView {

	private int frameIndex = 0;
	private boolean stopped = false;
	private Bitmap[] frames;
	
	public LoadingView(Context context) {
		super(context);
		int[] resourceIds = new int[]{
				R.drawable.loading_screen_frame_1,
				R.drawable.loading_screen_frame_2,
				R.drawable.loading_screen_frame_3,
				R.drawable.loading_screen_frame_4,
		};
		frames = new Bitmap[resourceIds.length];
		Resources res = context.getResources();
		for (int i = 0; i< resourceIds.length; i++) {
			frames[i] = BitmapFactory.decodeResource(res, resourceIds[i]);
		}
		setImageBitmap(frames[frameIndex]);
		int padding = (int) context.getResources().getDimension(R.dimen.dialogLoadingPadding);
		this.setPadding(padding, padding, padding, padding);
	}
	
	public void stopAnimation() {
		stopped = true;
		removeCallbacks(frameAdvancer);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Each draw posts the next frame for 250 ms later, and setImageBitmap causes another draw,
		// so the loop sustains itself at about four frames a second until stopAnimation is called.
		removeCallbacks(frameAdvancer);
		if (!stopped) {
			postDelayed (frameAdvancer, 250);
		}
		super.onDraw(canvas);
	}
	
	/*
	 * Frame Advancer Runnable
	 */
	private Runnable frameAdvancer = new Runnable () {
		public void run() {
			// Cycles through frames 0, 1, 2, 3 and wraps back to 0.
			frameIndex++;
			if (frameIndex == frames.length) {
				frameIndex = 0;
			}
			setImageBitmap(frames[frameIndex]);    	
		}
	};
}
