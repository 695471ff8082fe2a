/*
 * Implements AdexInterface with empty bodies, so every call does nothing and both boolean queries
 * return false.
 */
package de.pelrivo.webapp.library.interfaces.tracking;

import android.content.Context;

public class AdexInterfaceImpl implements AdexInterface {
    @Override
    public void init(Context context) {

    }

    @Override
    public boolean isEnabled() {
        // Because this always returns false, callers see the component as disabled whether or not
        // init has run.
        return false;
    }

    @Override
    public void cleanUp() {

    }

    @Override
    public boolean hasConsentPrefKey(Context context) {
        // Always reports that no consent preference is stored, whatever the context.
        return false;
    }

    @Override
    public void setUserConsent(Context context, boolean consent) {

    }

    @Override
    public void requestIfaDeviceContact(Context context) {

    }

    @Override
    public void fetchAndroidAdvertisingId(Context context) {

    }
}
