/*
 * Adds no values of its own: the constructor only forwards the context to AppConfig's.
 */
package de.pelrivo.radio1.utils;

import android.content.Context;

import de.pelrivo.webapp.library.config.AppConfig;

/**
 * The app's configuration; radio1's Application sets it after the library's default.
 */
public class RadioEinsAppConfig extends AppConfig {

    public RadioEinsAppConfig(Context context) {
        super(context);
    }
}
