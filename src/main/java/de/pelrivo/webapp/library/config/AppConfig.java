/*
 * Holds no state; the constructor ignores its context, leaving every value to subclasses.
 */
package de.pelrivo.webapp.library.config;

import android.content.Context;

/**
 * Configuration of the app, built once at application start from the application context.
 * Apps subclass it to supply their own values.
 */
public class AppConfig {

    public AppConfig(Context context) {
    }
}
