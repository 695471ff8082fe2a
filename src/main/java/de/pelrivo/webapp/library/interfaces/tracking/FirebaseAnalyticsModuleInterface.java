/*
 * Declares one analytics entry point that takes an event name with a parameter bundle, plus a
 * shared log tag.
 */
package de.pelrivo.webapp.library.interfaces.tracking;

import android.os.Bundle;

/**
 * Contract for Firebase Analytics. The web app's events reach it only when the Application itself
 * implements this interface.
 */
public interface FirebaseAnalyticsModuleInterface {
    /**
     * Interface fields are implicitly public, static and final, so implementers can use this as
     * their log tag.
     */
    final String TAG = "FirebaseAnalytics";

    public void trackEvent(String event, Bundle params);
}
