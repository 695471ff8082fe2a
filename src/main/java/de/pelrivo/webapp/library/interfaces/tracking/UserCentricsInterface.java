/*
 * Declares a consent-management contract with four parts: initialise it, read session data, read
 * per-vendor consent from a LocalDocumentStore, and show first-layer or second-layer views inside
 * a given ViewGroup.
 */
package de.pelrivo.webapp.library.interfaces.tracking;

import android.view.ViewGroup;

import de.pelrivo.webapp.library.datasources.LocalDocumentStore;

import java.util.Map;

public interface UserCentricsInterface {
    String USER_CENTRICS_CONSENT_PREFIX = "usercentrix_consent_";
    public void initUserCentrics();
    public String getUserSessionData();
    public Map<String, Object> getUserVendorConsent(LocalDocumentStore prefStore);
    public void showUsercentricsFirstLayer(ViewGroup viewGroup);
    public void showUsercentricsSecondLayer(ViewGroup viewGroup);
}
