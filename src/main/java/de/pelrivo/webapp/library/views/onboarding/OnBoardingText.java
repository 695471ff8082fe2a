/*
 * Holds a text string with optional typeface, size and color, which setButtonImage copies into a
 * TextDrawableAdvanced.
 */
package de.pelrivo.webapp.library.views.onboarding;

import android.graphics.Typeface;

import androidx.annotation.ColorInt;

public class OnBoardingText {

    String text;
    Typeface typeFace;
    /**
     * Zero until setTextSize is called; neither size nor color is validated.
     */
    int textSize;
    /**
     * Defaults to 0, which as an ARGB color int is fully transparent.
     */
    @ColorInt
    int color;

    public OnBoardingText(String text) {
        this.text = text;
    }

    @ColorInt
    public int getColor() {
        return color;
    }

    public String getText() {
        return text;
    }

    public int getTextSize() {
        return textSize;
    }

    public Typeface getTypeFace() {
        return typeFace;
    }

    public void setColor(@ColorInt int color) {
        this.color = color;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setTypeFace(Typeface typeFace) {
        this.typeFace = typeFace;
    }
}
