/*
 * Validates, saves and reads sign-in credentials held as maps, and reacts to login and logout;
 * getSteadyCredentials also takes a callback string from the caller.
 */
package de.pelrivo.webapp.library.interfaces.oauth;

import android.content.Context;

import java.util.Map;

/**
 * Contract for the Steady sign-in. Credentials come from the web app and are saved before
 * onSteadyLogin runs.
 */
public interface SteadyAuth {
    final String TAG = "SteadyAuth";

    public boolean areCredentialsValid(Map<String, Object> data);
    public void saveSteadyCredentials(Context context, Map<String, Object> data);
    public Map<String, Object> getSteadyCredentials(Context context, String callback);

    public void onSteadyLogin(Context context);
    public void onSteadyLogout(Context context);
}
