/*
 * Declares the contract for an advertising-ID component with consent handling: lifecycle calls
 * (init, isEnabled, cleanUp) and consent and advertising-ID requests, each of which takes a
 * Context.
 */
package de.pelrivo.webapp.library.interfaces.tracking;

import android.content.Context;

public interface AdexInterface {
    final String TAG = "Adex";

    public void init(Context context);
    public boolean isEnabled();
    public void cleanUp();

    public boolean hasConsentPrefKey(Context context);
    public void setUserConsent(Context context, boolean consent);
    public void requestIfaDeviceContact(Context context);
    public void fetchAndroidAdvertisingId(Context context);
}
