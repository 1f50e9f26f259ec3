/*
 * A colour-picker dialog that holds the current colour as HSV floats in hsv plus a separate 0–255
 * alpha in alpha2, and every control reads or writes that shared state. Touches on the hue strip,
 * on the saturation/brightness square and, when alpha is shown, on the checkered alpha strip each
 * turn a touch coordinate into one component. They then redraw the cursors, the new-colour swatch
 * and the hex boxes. The update button works the other way, parsing the four hex boxes into a
 * colour and pushing it back into hsv and alpha2. Cursor placement needs measured sizes, so it
 * first runs from a one-shot global layout listener, and the caller must call show() to display
 * the built AlertDialog.
 */
package com.torbeto.cclibrary.MainActivityHelpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.LocalData.AppSettings;

public class AmbilWarnaDialog {

    /**
     * Callbacks for the dialog buttons; onOk receives the ARGB value composed by getColor, alpha
     * byte included.
     */
    public interface ColorPickListener {
        public void onCancel(AmbilWarnaDialog dialog);

        public void onOk(AmbilWarnaDialog dialog, int color);
    }

    final AlertDialog dialog;
    final ColorPickListener listener;
    final View viewHue;
    final AmbilWarnaSquare viewSatBri;
    final ImageView cursor;
    final View oldColor;
    final View newColor;
    final ImageView target;
    final ViewGroup viewContainer;
    final View overlay;
    final ImageView alphaCursor;
    final ImageView alphaCheckered;
    final EditText red, green, blue;
    final EditText alpha;
    final View alphaLabel;
    final Button updateRGBButton;

    /**
     * Hue (0 up to below 360), saturation and value (0 to 1), in the order Color.colorToHSV fills
     * them; touch handlers and the update button overwrite it in place.
     */
    final float[] hsv = new float[3];
    /**
     * Alpha 0–255, kept outside hsv because HSV carries no alpha; getColor puts it back into the
     * top byte.
     */
    int alpha2;
    /**
     * When false the alpha views are hidden and the incoming colour is made opaque.
     */
    private final boolean showAlpha;

    public AmbilWarnaDialog(Context context, int color, ColorPickListener listener) {
        this(context, color, false, listener);
    }

    public AmbilWarnaDialog(final Context context, int color, boolean showAlpha, ColorPickListener listener) {
        this.showAlpha = showAlpha;
        this.listener = listener;

        // Forcing the top byte to ff stops a colour with alpha 0 from showing as invisible when no
        // alpha control exists to raise it; 0x00336699 becomes 0xFF336699.
        if (!showAlpha) {
            color = color | 0xff000000;
        }
        Color.colorToHSV(color, hsv);
        alpha2 = Color.alpha(color);

        View view = LayoutInflater.from(context).inflate(R.layout.ambilwarna_dialog, null);
        viewHue = view.findViewById(R.id.ambilwarna_viewHue);
        viewSatBri = (AmbilWarnaSquare) view.findViewById(R.id.ambilwarna_viewSatBri);
        cursor = (ImageView) view.findViewById(R.id.ambilwarna_cursor);
        oldColor = view.findViewById(R.id.ambilwarna_oldColor);
        newColor = view.findViewById(R.id.ambilwarna_newColor);
        target = (ImageView) view.findViewById(R.id.ambilwarna_target);
        viewContainer = (ViewGroup) view.findViewById(R.id.ambilwarna_viewContainer);
        overlay = view.findViewById(R.id.ambilwarna_overlay);
        alphaCursor = (ImageView) view.findViewById(R.id.ambilwarna_alphaCursor);
        alphaCheckered = (ImageView) view.findViewById(R.id.ambilwarna_alphaCheckered);
        red = (EditText)view.findViewById(R.id.ambilwarna_redBox);
        green = (EditText)view.findViewById(R.id.ambilwarna_greenBox);
        blue = (EditText)view.findViewById(R.id.ambilwarna_blueBox);
        alpha = (EditText)view.findViewById(R.id.ambilwarna_alphaBox);
        alphaLabel = view.findViewById(R.id.ambilwarna_alphaLabel);
        updateRGBButton = (Button)view.findViewById(R.id.ambilwarna_updateRGB);
        // Night view restyles only the update button; the rest keeps the layout's colours.
        if (AppSettings.isNightViewSelected(context)) {
            updateRGBButton.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.nightViewButtonBackgroundColor)));
            updateRGBButton.setTextColor(context.getResources().getColor(R.color.nightViewTextColor));
        }

        overlay.setVisibility(showAlpha ? View.VISIBLE : View.GONE);
        alphaCursor.setVisibility(showAlpha ? View.VISIBLE : View.GONE);
        alphaCheckered.setVisibility(showAlpha ? View.VISIBLE : View.GONE);
        alpha.setVisibility(showAlpha ? View.VISIBLE : View.GONE);
        alphaLabel.setVisibility(showAlpha ? View.VISIBLE : View.GONE);

        // The square draws its gradient for one hue, so it must be told the starting hue before it
        // is first drawn.
        viewSatBri.setHue(getHue());
        oldColor.setBackgroundColor(color);
        newColor.setBackgroundColor(color);
        
        // populate hex values 
        setHexFields(color);

        viewHue.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Down, move and up all set the hue so taps and drags behave alike; other actions
                // return false and are not consumed.
                if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
                    float y = event.getY();
                    if (y < 0.f) y = 0.f;
                    if (y > viewHue.getMeasuredHeight()) {
                        y = viewHue.getMeasuredHeight() - 0.001f;    // to avoid looping from end to start.
                    }
                    // Top of the strip maps to 360 and bottom to near 0; with a height of 200 and
                    // y 50, hue = 360 - 1.8 * 50 = 270.
                    float hue = 360.f - 360.f / viewHue.getMeasuredHeight() * y;
                    // 360 and 0 are the same hue, and hsv keeps hue below 360, so the top of the
                    // strip stores 0.
                    if (hue == 360.f) hue = 0.f;
                    setHue(hue);

                    // update view
                    viewSatBri.setHue(getHue());
                    updateHueCursor();
                    // getColor joins the new hue with the current alpha2.
                    newColor.setBackgroundColor(getColor());
                    setHexFields(getColor());
                    // The alpha overlay shades from the opaque current colour, so a new hue must
                    // redraw it.
                    updateOverlay();
                    return true;
                }
                return false;
            }
        });
        if (showAlpha) {
        	alphaCheckered.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
                        float y = event.getY();
                        if (y < 0.f) y = 0.f;
                        if (y > alphaCheckered.getMeasuredHeight()) {
                            y = alphaCheckered.getMeasuredHeight() - 0.001f; // to avoid looping from end to start.
                        }

                        // Top is fully opaque and bottom transparent; with a height of 255 and y
                        // 51, alpha = 255 - 51 = 204.
                        int alpha = Math.round(255.f - ((255.f / alphaCheckered.getMeasuredHeight()) * y));
                        setAlpha(alpha);
                        int c = getColor();

                        // update view
                        updateAlphaCursor();
                        c = (alpha << 24) | (0xffffff & c);
                        newColor.setBackgroundColor(c);
                        setHexFields(c);
                        return true;
                    }
                    return false;
                }
            });
        }
        viewSatBri.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
                    float x = event.getX();
                    float y = event.getY();

                    if (x < 0.f) x = 0.f;
                    if (x > viewSatBri.getMeasuredWidth()) x = viewSatBri.getMeasuredWidth();
                    if (y < 0.f) y = 0.f;
                    // Unlike the strips, the square clamps to its full size, so saturation can
                    // reach exactly 1 and brightness exactly 0.
                    if (y > viewSatBri.getMeasuredHeight()) y = viewSatBri.getMeasuredHeight();

                    // x gives saturation from 0 at the left to 1 at the right, and y gives
                    // brightness from 1 at the top to 0 at the bottom; with a width of 100 and x
                    // 25, saturation is 0.25.
                    setSaturation(1.f / viewSatBri.getMeasuredWidth() * x);
                    setBrightness(1.f - (1.f / viewSatBri.getMeasuredHeight() * y));

                    // update view
                    updateSatBriCursor();
                    newColor.setBackgroundColor(getColor());
                    setHexFields(getColor());
                    updateOverlay();
                    return true;
                }
                return false;
            }
        });
        
        updateRGBButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				int alpha, red, green, blue;
				int newColor;
				// Each box is read as hexadecimal, the alpha box included even when hidden, since
				// setHexFields keeps it filled; empty or non-hex text shows a toast and leaves the
				// colour unchanged.
				try {
					alpha = Integer.parseInt(AmbilWarnaDialog.this.alpha.getText().toString(), 16);
					red = Integer.parseInt(AmbilWarnaDialog.this.red.getText().toString(), 16);
					green = Integer.parseInt(AmbilWarnaDialog.this.green.getText().toString(), 16);
					blue = Integer.parseInt(AmbilWarnaDialog.this.blue.getText().toString(), 16);
				} catch (Throwable t) {
					Toast.makeText(context, context.getString(R.string.invalidRGBValues), Toast.LENGTH_LONG).show();
					return;
				}
				// Boxes 80, FF, 00, 00 give 0x80FF0000; any alpha above 7F lands in the sign bit,
				// so the int is negative, which is how Android ints store such colours.
				newColor = (alpha << 24) + (red << 16) + (green << 8) + blue;
				
				Color.colorToHSV(newColor, hsv);
		        alpha2 = Color.alpha(newColor);
		        viewSatBri.setHue(getHue());
		        AmbilWarnaDialog.this.newColor.setBackgroundColor(newColor);
		        // The typed colour also replaces the old-colour swatch, so it becomes the new
		        // comparison baseline.
		        oldColor.setBackgroundColor(newColor);
		        // Without showAlpha the alpha cursor and overlay are GONE, so updating them is
		        // skipped.
		        if (showAlpha) {
		        	updateAlphaCursor();
		        	updateOverlay();
		        }
		        updateHueCursor();
		        updateSatBriCursor();
		        setHexFields(newColor);
			}});

        // OK reports getColor(). The cancel button and a back/outside cancel both report
        // onCancel. The listener may be null.
        dialog = new AlertDialog.Builder(context)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (AmbilWarnaDialog.this.listener != null) {
                            AmbilWarnaDialog.this.listener.onOk(AmbilWarnaDialog.this, getColor());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (AmbilWarnaDialog.this.listener != null) {
                            AmbilWarnaDialog.this.listener.onCancel(AmbilWarnaDialog.this);
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (AmbilWarnaDialog.this.listener != null) {
                            AmbilWarnaDialog.this.listener.onCancel(AmbilWarnaDialog.this);
                        }
                    }
                })
                .create();
        dialog.setView(view,0,0,0,0);
        // Measured sizes are zero until the first layout pass, so the cursors are placed only
        // after it; the listener removes itself so it runs just once, and touches move the cursors
        // from then on.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateHueCursor();
                if (showAlpha) {
                	updateAlphaCursor();
                }
                updateSatBriCursor();
                if (showAlpha) {
                    updateOverlay();
                }
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    /**
     * Inverse of the hue touch mapping: hue 270 on a height of 200 gives y = 200 - 150 = 50. Hue 0
     * would give y equal to the height, so it moves to the top, where a touch also stores 0.
     */
    protected void updateHueCursor() {
        float y = viewHue.getMeasuredHeight() - (getHue() * viewHue.getMeasuredHeight() / 360.f);
        if (y == viewHue.getMeasuredHeight()) y = 0.f;

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cursor.getLayoutParams();

        // The cursor is centred on the strip's left edge at the hue's height; margins are measured
        // from the container's content area, hence subtracting its padding.
        layoutParams.leftMargin = (int) (viewHue.getLeft() - Math.floor(cursor.getMeasuredWidth() / 2) - viewContainer.getPaddingLeft());
        layoutParams.topMargin = (int) (viewHue.getTop() + y - Math.floor(cursor.getMeasuredHeight() / 2) - viewContainer.getPaddingTop());

        cursor.setLayoutParams(layoutParams);
    }

    protected void updateSatBriCursor() {
        // Saturation 0.25 on a width of 100 puts the target at x 25; brightness 1 puts it at the
        // top.
        float x = getSaturation() * viewSatBri.getMeasuredWidth();
        float y = (1.f - getBrightness()) * viewSatBri.getMeasuredHeight();

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) target.getLayoutParams();

        layoutParams.leftMargin = (int) (viewSatBri.getLeft() + x - Math.floor(target.getMeasuredWidth() / 2) - viewContainer.getPaddingLeft());
        layoutParams.topMargin = (int) (viewSatBri.getTop() + y - Math.floor(target.getMeasuredHeight() / 2) - viewContainer.getPaddingTop());

        target.setLayoutParams(layoutParams);
    }

    protected void updateAlphaCursor() {
        // Alpha 255 sits at the top and 0 at the bottom, the inverse of the alpha touch mapping.
        final float y = alphaCheckered.getMeasuredHeight() - (getAlpha() * alphaCheckered.getMeasuredHeight() / 255.f);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) alphaCursor.getLayoutParams();

        layoutParams.leftMargin = (int) (alphaCheckered.getLeft() - Math.floor(alphaCursor.getMeasuredWidth() / 2) - viewContainer.getPaddingLeft());
        layoutParams.topMargin = (int) (alphaCheckered.getTop() + y - Math.floor(alphaCursor.getMeasuredHeight() / 2) - viewContainer.getPaddingTop());
        alphaCursor.setLayoutParams(layoutParams);
    }

    private int getColor() {
        // HSVToColor yields an opaque colour; its alpha byte is replaced by alpha2, so 0xFF336699
        // with alpha2 0x80 becomes 0x80336699.
        final int argb = Color.HSVToColor(hsv);
        return (alpha2 << 24) | (argb & 0x00ffffff);
    }

    private float getHue() {
        return hsv[0];
    }
    
    /**
     * Returned as float so updateAlphaCursor's division by 255 is done in floating point.
     */
    private float getAlpha() {
        return alpha2;
    }

    private float getSaturation() {
        return hsv[1];
    }

    private float getBrightness() {
        return hsv[2];
    }

    private void setHue(float hue) {
        hsv[0] = hue;
    }

    private void setSaturation(float saturation) {
        hsv[1] = saturation;
    }
    
    private void setAlpha(int alpha) {
        this.alpha2 = alpha;
    }

    private void setBrightness(float brightness) {
        hsv[2] = brightness;
    }

    public void show() {
        dialog.show();
    }

    /**
     * Shades from the current colour at full opacity at the top to transparent at the bottom over
     * the checkered strip, previewing the range the alpha strip selects.
     */
    private void updateOverlay() {
        final GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 
                Color.HSVToColor(hsv), Color.TRANSPARENT });
        overlay.setBackgroundDrawable(gradient);
    }
    
    private void setHexFields(int c) {
        // %08X writes all 32 bits as eight upper-case hex digits in A, R, G, B order, negative
        // values included; 0x80FF0000 gives 80FF0000, split as 80, FF, 00, 00.
        String hex = String.format("%08X", c);
        alpha.setText(hex.substring(0, 2));
        red.setText(hex.substring(2, 4));
        green.setText(hex.substring(4, 6));
        blue.setText(hex.substring(6));
    }

}
