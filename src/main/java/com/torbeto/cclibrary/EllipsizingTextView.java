/*
 * A TextView that does its own truncation. It keeps the full text it was given and, when drawn
 * after a change, cuts it to fit the max line count. It measures candidate strings with
 * StaticLayout, drops trailing words until the text plus "..." fits, and shows the result. The
 * platform's own ellipsizing is switched off. Listeners are told only when the truncated state
 * flips.
 */
package com.torbeto.cclibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class EllipsizingTextView extends TextView
{

    /**
     * Listeners are notified from updateEllipsis when the ellipsized state changes.
     */
    private final List<EllipsizeListener> listeners;
    private boolean ellipsized;
    /**
     * Set by text, max-line and constructor changes; onDraw recomputes the shown text only while
     * this is true.
     */
    private boolean dirty;
    /**
     * -1 means no limit, and updateEllipsis then shows the full text unchanged.
     */
    private int maxLines;
    // Left without an initializer so a value set by the superclass constructor is kept.
    private boolean maxLinesSet;
    private float spacingMultiplier;
    private float spacingAdd;
    /**
     * The untruncated text. updateEllipsis always cuts from this, never from what is currently
     * shown.
     */
    private String fullText;
    /**
     * Set while updateEllipsis calls setText, so onTextChanged does not overwrite fullText with
     * the truncated version.
     */
    private boolean updatingText;

    public EllipsizingTextView(Context context)
    {
        super(context);
        listeners = new ArrayList<>();
        maxLines = -1;
        spacingMultiplier = 1.0f;
        spacingAdd = 0.0f;
    }

    public EllipsizingTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        listeners = new ArrayList<>();
        if (!maxLinesSet)
        {
            maxLines = -1;
        }
        spacingMultiplier = 1.0f;
        spacingAdd = 0.0f;
    }

    public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        listeners = new ArrayList<>();
        if (!maxLinesSet)
        {
            maxLines = -1;
        }
        spacingMultiplier = 1.0f;
        spacingAdd = 0.0f;
    }

    /**
     * A no-op, so callers cannot turn on the platform ellipsizing that onDraw clears.
     */
    public void setEllipsize(TextUtils.TruncateAt where)
    {
        // Ellipsize settings are not respected
    }

    public void setMaxLines(int maxLines)
    {
        super.setMaxLines(maxLines);
        this.maxLines = maxLines;
        maxLinesSet = true;
        dirty = true;
    }

    public int getMaxLines()
    {
        return maxLines;
    }

    /**
     * The spacing values are kept so createLayout measures with the same line spacing the view
     * draws with.
     */
    public void setLineSpacing(float add, float mult)
    {
        spacingAdd = add;
        spacingMultiplier = mult;
        super.setLineSpacing(add, mult);
    }

    @Override
    protected void onTextChanged(
            CharSequence text, int start,
            int before, int after)
    {
        super.onTextChanged(text, start, before, after);
        if (!updatingText)
        {
            fullText = text.toString();
            dirty = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (dirty)
        {
            // Platform ellipsizing is cleared so it does not interfere with the text this class
            // computes.
            super.setEllipsize(null);
            updateEllipsis();
        }
        super.onDraw(canvas);
    }

    private void updateEllipsis()
    {
        int targetLines = getMaxLines();
        String workingText = fullText;
        boolean nowEllipsized = false;

        Layout layout;
        if (targetLines != -1 && (layout = createLayout(workingText)).getLineCount() > targetLines)
        {
            String candidate;
            int lastSpace = (candidate = fullText
                    .substring(0, layout.getLineEnd(targetLines - 1)).trim())
                    .lastIndexOf(' ');

            while (createLayout(candidate + "...").getLineCount() > targetLines)
            {
                if (lastSpace == -1)
                {
                    break;
                }
                candidate = candidate.substring(0, lastSpace);
                lastSpace = candidate.lastIndexOf(' ');
            }

            candidate = candidate + "...";
            nowEllipsized = true;
            workingText = candidate;
        }

        // setText runs only when the computed text differs, which avoids a needless text change on
        // every dirty redraw.
        if (!workingText.equals(getText()))
        {
            updatingText = true;
            try
            {
                setText(workingText);
            }
            finally
            {
                updatingText = false;
            }
        }

        dirty = false;
        if (nowEllipsized != ellipsized)
        {
            ellipsized = nowEllipsized;
            for (EllipsizeListener listener: listeners)
            {
                listener.onEllipsizeChanged(nowEllipsized);
            }
        }
    }

    private Layout createLayout(String text)
    {
        // Measures at the view's inner width, so results depend on the view already having been
        // laid out.
        return new StaticLayout(text,
                getPaint(),
                getWidth() - getPaddingLeft() - getPaddingRight(),
                Layout.Alignment.ALIGN_NORMAL,
                spacingMultiplier,
                spacingAdd,
                false);
    }

    public interface EllipsizeListener
    {

        void onEllipsizeChanged(boolean ellipsized);
    }
}
