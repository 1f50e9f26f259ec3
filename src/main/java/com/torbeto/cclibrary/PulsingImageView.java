/*
 * Cycles an ImageView through a frame list with cross-fades. The loop is driven by drawing: onDraw
 * posts pulseRunnable after interval plus fadeDuration, and the Runnable advances the frame and
 * clears pulseScheduled so the next draw schedules again. Visibility changes fade the current
 * frame in or out, and the transitioning flag pauses scheduling until transitionDoneRunnable
 * clears it and invalidates. setFrames has to run before the view draws.
 */
package com.torbeto.cclibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView that cycles through a set of drawables with a cross-fade to visually tell
 * people that some background action is busy.
 */

public class PulsingImageView extends ImageView
{
    private Drawable[] drawables;
    private int interval;
    private int fadeDuration;
    private boolean pulsing = true;
    private boolean pulseScheduled;
    private boolean transitioning;
    private int currentIndex;

    private Runnable pulseRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            final int showing = currentIndex;

            // The index wraps around; with three frames it runs 0, 1, 2, 0.
            currentIndex++;
            if (currentIndex == drawables.length) currentIndex = 0;

            // With no image yet there is nothing to fade from, so the next frame is set directly.
            if (getDrawable() != null)
                crossFade(drawables[showing], drawables[currentIndex]);
            else
                setImageDrawable(drawables[currentIndex]);

            // Cleared only after the frame change, so the redraw it triggers can schedule the
            // following pulse.
            pulseScheduled = false;
        }
    };

    private Runnable transitionDoneRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            transitioning = false;
            // Forces a draw so that onDraw resumes scheduling pulses once the fade has ended.
            invalidate();
        }
    };

    public PulsingImageView(Context context)
    {
        super(context);
    }

    public PulsingImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PulsingImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public void setFrames(int[] resourceIds, int interval, int fadeDuration)
    {
        this.interval = interval;
        this.fadeDuration = fadeDuration;

        // set frames
        drawables = new Drawable[resourceIds.length];
        for (int i=0; i<resourceIds.length; i++)
        {
            drawables[i] = ContextCompat.getDrawable(getContext(), resourceIds[i]);
        }

        // resourceIds needs at least one entry, since frame 0 is shown at once.
        setImageDrawable(drawables[0]);
    }

    /**
     * Stop pulsing and return to the first frame
     */

    public void stop()
    {
        pulsing = false;

        removeCallbacks(pulseRunnable);
        // Fades from the frame now shown back to frame 0, over fadeDuration.
        crossFade(drawables[currentIndex], drawables[0]);
        currentIndex = 0;
    }

    @Override
    protected void onVisibilityChanged(final View changedView, final int visibility)
    {
        super.onVisibilityChanged(changedView, visibility);
        // Visibility callbacks can come before setFrames; with no frames there is nothing to fade.
        if (drawables == null) return;

        // fade in when we become visible, fade out otherwise
        transitioning = true;

        if (visibility == View.VISIBLE)
        {
            // Fades in from a 1x1 ALPHA_8 bitmap drawable to the current frame; the other branch
            // reverses this to fade out.
            Drawable empty = new BitmapDrawable(getResources(),
                    Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8));
            crossFade(empty, drawables[currentIndex]);
            postDelayed(transitionDoneRunnable, fadeDuration);
        }
        else
        {
            Drawable empty = new BitmapDrawable(getResources(),
                    Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8));
            crossFade(drawables[currentIndex], empty);
            postDelayed(transitionDoneRunnable, fadeDuration);
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // schedule the next frame if none is pending
        if (!pulseScheduled && pulsing && !transitioning)
        {
            // The delay covers the fade plus the hold time; for example interval 1000 and
            // fadeDuration 500 gives a new frame every 1500 ms.
            postDelayed(pulseRunnable, interval + fadeDuration);
            pulseScheduled = true;
        }
    }

    private void crossFade(final Drawable first, final Drawable second)
    {
        final Drawable[] arrayDrawable = new Drawable[2];
        arrayDrawable[0] = first;
        arrayDrawable[1] = second;

        final TransitionDrawable transitionDrawable = new TransitionDrawable(arrayDrawable);
        // With cross-fade enabled the first layer fades out while the second fades in, instead of
        // the second being drawn over an opaque first.
        transitionDrawable.setCrossFadeEnabled(true);
        setImageDrawable(transitionDrawable);
        transitionDrawable.startTransition(fadeDuration);
    }
}
