/*
 * Offers a static init hook that takes a Context and does no work; the private constructor
 * prevents instances.
 */
package de.pelrivo.webapp.library.timer;

import android.content.Context;

/**
 * The timers of the app, set up by init at application start. This part of the program runs no
 * timers, so there is nothing to set up.
 */
public class TimerManager {

    private TimerManager() {
    }

    public static void init(Context context) {
    }
}
