/*
 * Satisfies the Firebase analytics contract by accepting every event name and parameter bundle and
 * then dropping them.
 */
package de.pelrivo.webapp.library.interfaces.tracking;

import android.os.Bundle;

/**
 * No-op implementation. trackEvent does nothing.
 */
public class FirebaseAnalyticsImpl implements FirebaseAnalyticsModuleInterface {
    @Override
    public void trackEvent(String event, Bundle params) {

    }
}
