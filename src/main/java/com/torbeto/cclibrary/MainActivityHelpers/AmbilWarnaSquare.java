package com.torbeto.cclibrary.MainActivityHelpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * The saturation/brightness square of the colour picker: saturation grows from left to right,
 * brightness from bottom to top, for the hue set with setHue.
 */
public class AmbilWarnaSquare extends View {
	private Paint paint;
	private Shader brightnessShader;
	private final float[] color = { 1.f, 1.f, 1.f };

	public AmbilWarnaSquare(Context context) {
		this(context, null);
	}

	public AmbilWarnaSquare(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AmbilWarnaSquare(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (paint == null) {
			paint = new Paint();
			brightnessShader = new LinearGradient(0.f, 0.f, 0.f, getMeasuredHeight(),
					0xffffffff, 0xff000000, Shader.TileMode.CLAMP);
		}
		int rgb = Color.HSVToColor(color);
		Shader saturationShader = new LinearGradient(0.f, 0.f, getMeasuredWidth(), 0.f,
				0xffffffff, rgb, Shader.TileMode.CLAMP);
		ComposeShader shader = new ComposeShader(brightnessShader, saturationShader, PorterDuff.Mode.MULTIPLY);
		paint.setShader(shader);
		canvas.drawRect(0.f, 0.f, getMeasuredWidth(), getMeasuredHeight(), paint);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// the brightness gradient depends on the height: make it again on the next draw
		paint = null;
	}

	void setHue(float hue) {
		color[0] = hue;
		invalidate();
	}
}
