package de.pelrivo.webapp.library.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.TypedValue;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A drawable that draws one line of styled text centred in its bounds: text, size in sp, color
 * and typeface are set after construction. Values are used as given, so size 0 or color 0 (fully
 * transparent) draw nothing visible. Its intrinsic size is the size of the text.
 */
public class TextDrawableAdvanced extends Drawable {

    private final Context mContext;
    private final TextPaint mPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private final Rect mTextBounds = new Rect();
    private String mText = "";

    public TextDrawableAdvanced(Context context) {
        this.mContext = context;
        mPaint.setTextAlign(TextPaint.Align.CENTER);
    }

    public void setText(String text) {
        this.mText = text == null ? "" : text;
        onTextChanged();
    }

    /**
     * @param size text size in sp
     */
    public void setTextSize(int size) {
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, mContext.getResources().getDisplayMetrics()));
        onTextChanged();
    }

    public void setTextColor(@ColorInt int color) {
        mPaint.setColor(color);
        invalidateSelf();
    }

    /**
     * @param typeface the typeface, or null for the default one
     */
    public void setTypeface(Typeface typeface) {
        mPaint.setTypeface(typeface);
        onTextChanged();
    }

    /**
     * The text's size changed: measure it again and let the owning view lay it out anew.
     */
    private void onTextChanged() {
        mPaint.getTextBounds(mText, 0, mText.length(), mTextBounds);
        // An ImageView reads the intrinsic size when the drawable is set, so callers style the
        // drawable before setting it.
        invalidateSelf();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();
        float x = bounds.exactCenterX();
        float y = bounds.exactCenterY() - mTextBounds.exactCenterY();
        canvas.drawText(mText, x, y, mPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) Math.ceil(mPaint.measureText(mText));
    }

    @Override
    public int getIntrinsicHeight() {
        TextPaint.FontMetricsInt metrics = mPaint.getFontMetricsInt();
        return metrics.bottom - metrics.top;
    }

    @Override
    public void setAlpha(int alpha) {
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
        return PixelFormat.TRANSLUCENT;
    }
}
