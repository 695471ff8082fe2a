/*
 * Keeps no state: saveSteadyCredentials discards its data, so areCredentialsValid stays false even
 * right after a save.
 */
package de.pelrivo.webapp.library.interfaces.oauth;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Sign-in stand-in for apps without Steady: no credentials are ever valid or kept, so
 * getSteadyCredentials returns an empty map and every other method does nothing.
 */
public class SteadyAuthEmptyImpl implements SteadyAuth {
    @Override
    public boolean areCredentialsValid(Map<String, Object> data) {
        return false;
    }

    @Override
    public void saveSteadyCredentials(Context context, Map<String, Object> data) {

    }

    @Override
    public Map<String, Object> getSteadyCredentials(Context context, String callback) {
        // A new map on each call, so a caller that fills it changes nothing seen by later calls.
        return new HashMap<>();
    }

    @Override
    public void onSteadyLogin(Context context) {

    }

    @Override
    public void onSteadyLogout(Context context) {

    }
}
