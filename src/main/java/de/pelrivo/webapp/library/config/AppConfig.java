package de.pelrivo.webapp.library.config;

import android.content.Context;

/**
 * Configuration of the app, built once at application start from the application context.
 * Apps subclass it to supply their own values.
 */
public class AppConfig {

    protected Context mContext;

    public AppConfig(Context context) {
        // The application context is kept, so holding the config never leaks an activity.
        this.mContext = context.getApplicationContext();
    }
}
