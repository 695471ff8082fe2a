/*
 * Holds the sources and loading options for one onboarding button image as plain fields with
 * getters and setters. The fields are package-private, so code in the onboarding package may also
 * set them directly. Nothing here checks which source is set or chooses among them.
 */
package de.pelrivo.webapp.library.views.onboarding;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * What an onboarding button shows. Set one source; if several are set, the page uses the first in
 * this order: URL, bitmap, drawable, resource, plain text, styled text.
 */
public class OnBoardingButtonImage {

    /**
     * Unset fields keep Java defaults: null, or 0 for the resource ids (0 means none).
     */
    String imageURL;
    int placeholderImage;
    int errorImage;
    Bitmap imageBitMap;
    Drawable imageDrawable;
    int imageResource;
    String text;
    OnBoardingText onBoardingText;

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

    public int getImageResource() {
        return imageResource;
    }

    public String getText() {
        return text;
    }

    public OnBoardingText getOnBoardingText() {
        return onBoardingText;
    }

    /**
     * Setters only assign and never clear another source. For example, calling setImageURL after
     * setImageBitMap leaves both set, and the URL wins because it comes first in the class's
     * order.
     */
    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public void setPlaceholderImage(int placeholderImage) {
        this.placeholderImage = placeholderImage;
    }

    public void setImageBitMap(Bitmap imageBitMap) {
        this.imageBitMap = imageBitMap;
    }

    public void setImageResource(int imageResource) {
        this.imageResource = imageResource;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Styled text comes last in the order, so it shows only when every other source, plain text
     * included, is null or 0.
     */
    public void setOnBoardingText(OnBoardingText onBoardingText) {
        this.onBoardingText = onBoardingText;
    }
}
