/*
 * Draws its text with one anti-aliased Paint whose size is converted from sp using the display
 * metrics. The constructor and every text change measure the text into mTextBounds. draw uses
 * those bounds to centre the text vertically. getIntrinsicWidth and getIntrinsicHeight measure the
 * paint directly, so a layout sizes the drawable to the current text and paint.
 */
package de.pelrivo.webapp.library.utils;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A drawable that draws one line of text, black at 16sp, centred in its bounds. Its intrinsic
 * size is the size of the text, so an ImageView with wrap_content fits it. TextDrawableAdvanced
 * styles it.
 */
public class TextDrawable extends Drawable {

    private static final float DEFAULT_TEXT_SIZE_SP = 16f;

    /**
     * Protected and not final so TextDrawableAdvanced can replace it. Any change must be followed
     * by onTextChanged to keep mTextBounds in step.
     */
    protected String mText;
    protected final Paint mPaint;
    /**
     * Tight pixel bounds of the text relative to its baseline, with a negative top. They are
     * reused so draw allocates nothing.
     */
    private final Rect mTextBounds = new Rect();

    public TextDrawable(Resources res, String text) {
        // Null becomes an empty string, so measuring and drawing never see null.
        this.mText = text == null ? "" : text;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.BLACK);
        // With CENTER alignment, the x passed to drawText is the middle of the text, so draw can
        // use the centre of the bounds directly.
        mPaint.setTextAlign(Paint.Align.CENTER);
        // For example, at a display density of 3 and font scale 1, 16sp becomes 48 pixels.
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE_SP, res.getDisplayMetrics()));
        // Measures the initial text so mTextBounds is valid before the first draw.
        onTextChanged();
    }

    /**
     * The text or its size changed: measure it again and draw anew. An ImageView reads the
     * intrinsic size when the drawable is set, so callers style the drawable before setting it.
     */
    protected void onTextChanged() {
        mPaint.getTextBounds(mText, 0, mText.length(), mTextBounds);
        // invalidateSelf asks the drawable's callback, usually the view showing it, to redraw;
        // without a callback it does nothing.
        invalidateSelf();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();
        // The baseline is placed so that the text's own bounds are centred vertically.
        float x = bounds.exactCenterX();
        // Example: bounds 100 high give a centre of 50; text bounds from -12 to 0 have a centre of
        // -6, so the baseline sits at 56 and the text's middle lands at 50.
        float y = bounds.exactCenterY() - mTextBounds.exactCenterY();
        canvas.drawText(mText, x, y, mPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        // Rounded up so a fractional width is not cut off, e.g. 40.2 becomes 41.
        return (int) Math.ceil(mPaint.measureText(mText));
    }

    @Override
    public int getIntrinsicHeight() {
        Paint.FontMetricsInt metrics = mPaint.getFontMetricsInt();
        // top is negative and bottom positive, so this is the full line height, e.g. top -18 and
        // bottom 5 give 23.
        return metrics.bottom - metrics.top;
    }

    @Override
    public void setAlpha(int alpha) {
        // Paint keeps alpha inside its color, so a later setColor, as in
        // TextDrawableAdvanced.setTextColor, replaces this alpha.
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT because everything outside the glyphs stays transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
