/*
 * Bundles an image, a row, a horizontal position and an optional listener for one onboarding
 * button. The fields are package-private, so code in this package reads them directly.
 */
package de.pelrivo.webapp.library.views.onboarding;

import android.view.View;

/**
 * One image button of an onboarding page: what it shows, the slot it sits in and what a click
 * does. The slot is the vertical percent of the page at which the button's row starts, and the
 * horizontal position in that row.
 */
public class OnBoardingButton {

    /**
     * Row of the button: its top edge at that percent of the page height.
     */
    public enum Percent {
        /**
         * PERCENT_05 is the only row below 10 percent; the rest step by ten up to 90, giving ten
         * rows.
         */
        PERCENT_05, PERCENT_10, PERCENT_20, PERCENT_30, PERCENT_40, PERCENT_50, PERCENT_60, PERCENT_70, PERCENT_80, PERCENT_90
    }

    /**
     * Horizontal place of the button in its row.
     */
    public enum Position {
        LEFT, CENTER, RIGHT
    }

    OnBoardingButtonImage image;
    Percent percent;
    Position position;
    /**
     * May be null; the page then leaves the slot's listener as it is.
     */
    View.OnClickListener clickListener;

    /**
     * Stores the arguments as given; none is checked for null here.
     */
    public OnBoardingButton(OnBoardingButtonImage image, Percent percent, Position position, View.OnClickListener clickListener) {
        this.image = image;
        this.percent = percent;
        this.position = position;
        this.clickListener = clickListener;
    }
}
