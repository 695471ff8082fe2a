/*
 * Extends TextDrawable with setters that change the shared paint. Changes to text, size or
 * typeface remeasure through onTextChanged. A color change only redraws, since it does not change
 * the text's bounds. The Context is kept so later sizes are converted from sp with the current
 * display metrics.
 */
package de.pelrivo.webapp.library.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;

import androidx.annotation.ColorInt;

/**
 * A TextDrawable whose text, size in sp, color and typeface are set after construction. Values
 * are used as given, so size 0 or color 0 (fully transparent) draw nothing visible.
 */
public class TextDrawableAdvanced extends TextDrawable {

    private final Context mContext;

    public TextDrawableAdvanced(Context context) {
        // Starts with empty text, so the intrinsic width is 0 until setText is called.
        super(context.getResources(), "");
        this.mContext = context;
    }

    public void setText(String text) {
        this.mText = text == null ? "" : text;
        onTextChanged();
    }

    /**
     * @param size text size in sp
     */
    public void setTextSize(int size) {
        // size is an int, so fractional sp sizes cannot be set here.
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, mContext.getResources().getDisplayMetrics()));
        onTextChanged();
    }

    public void setTextColor(@ColorInt int color) {
        mPaint.setColor(color);
        // No remeasure, because color does not change the text's size. setColor also takes its
        // alpha from this color.
        invalidateSelf();
    }

    /**
     * @param typeface the typeface, or null for the default one
     */
    public void setTypeface(Typeface typeface) {
        mPaint.setTypeface(typeface);
        onTextChanged();
    }
}
