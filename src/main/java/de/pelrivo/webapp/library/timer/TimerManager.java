package de.pelrivo.webapp.library.timer;

import android.content.Context;

/**
 * Holds the timers of the app. There is one instance per process, made by init at application
 * start.
 */
public class TimerManager {

    private static TimerManager instance = null;

    private final Context mContext;

    private TimerManager(Context context) {
        this.mContext = context.getApplicationContext();
    }

    /**
     * Creates the instance on the first call; later calls keep the existing one.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new TimerManager(context);
        }
    }
}
