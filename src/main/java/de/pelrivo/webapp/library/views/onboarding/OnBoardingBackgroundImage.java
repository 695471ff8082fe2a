/*
 * Holds the possible sources of a page background in package-private fields. Outside the
 * onboarding package, only the color can be set, through its setter. Every source is read back
 * unchanged through its getter.
 */
package de.pelrivo.webapp.library.views.onboarding;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;

/**
 * The background of an onboarding page. Set one source; if several are set, the page uses the
 * first in this order: URL, bitmap, drawable, color, resource.
 */
public class OnBoardingBackgroundImage {

    /**
     * Unset fields keep Java defaults: null, or 0 for the resource ids (0 means none).
     */
    String imageURL;
    /**
     * Resource ids; an Android resource id is never 0, which is why 0 can mean none.
     */
    int placeholderImage;
    int errorImage;
    Bitmap imageBitMap;
    Drawable imageDrawable;
    /**
     * Boxed Integer rather than int so null can mean no color; 0 is itself a valid color, fully
     * transparent.
     */
    @ColorInt
    Integer backgroundColor;
    int imageResource;

    public String getImageURL() {
        return imageURL;
    }

    /**
     * Drawable resource shown while the URL loads; only used with a URL.
     */
    public int getPlaceholderImage() {
        return placeholderImage;
    }

    /**
     * Drawable resource shown when the URL fails to load; only used with a URL.
     */
    public int getErrorImage() {
        return errorImage;
    }

    public Bitmap getImageBitMap() {
        return imageBitMap;
    }

    public Drawable getImageDrawable() {
        return imageDrawable;
    }

    /**
     * Null when no color is set.
     */
    @ColorInt
    public Integer getBackgroundColor() {
        return backgroundColor;
    }

    public int getImageResource() {
        return imageResource;
    }

    /**
     * Passing null clears the color, so by the class's order a set resource is used instead.
     */
    public void setBackgroundColor(@ColorInt Integer backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
}
