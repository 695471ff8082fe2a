/*
 * Implements QuantyooTracking by forwarding some calls to static QuantyooHelper methods, passing
 * itself as the first argument. The forwarded calls are URL decoration, credential deletion, the
 * common-payload refresh, login and logout, and the config document id lookup. Every other method
 * does nothing or returns a fixed false or null. The tracker therefore reports itself as disabled,
 * logged out and without stored credentials.
 */
package de.pelrivo.webapp.library.interfaces.tracking;

import quantyoo.QuantyooHelper;

import android.content.Context;

import java.util.Map;

public class QuantyooTrackingImpl implements QuantyooTracking {


    @Override
    public void init(Context context) {

    }

    @Override
    public boolean isEnabled() {
        // Always returns false, regardless of whether init has run.
        return false;
    }

    @Override
    public void cleanUp() {

    }

    @Override
    public boolean hasConsentPrefKey(Context context) {
        return false;
    }

    @Override
    public void setUserConsent(Context context, boolean consent) {

    }

    @Override
    public void fireAppTrackingEvent(Context context, String name) {

    }

    @Override
    public void fireGenericTrackingEvent(Context context, Map<String, Object> payloadMap) {

    }

    @Override
    public void fireStreamSettingEvent(Context context, String type, String value) {

    }

    @Override
    public String decorateUrlWithIdentifiers(String url) {
        // Both overloads go to the matching QuantyooHelper overloads and return the helper's
        // string unchanged.
        return QuantyooHelper.decorateUrlWithIdentifiers(this, url);
    }

    @Override
    public String decorateUrlWithIdentifiers(String url, boolean tcStringOnly) {
        return QuantyooHelper.decorateUrlWithIdentifiers(this, url, tcStringOnly);
    }

    @Override
    public void saveQuantyooCredentials(Context context, Map<String, Object> data) {

    }

    @Override
    public Map<String, Object> getQuantyooCredentials(Context context, String ssoId) {
        // Returns null for every ssoId, so no stored credentials are ever returned.
        return null;
    }

    @Override
    public void deleteQuantyooCredentials(Context context) {
        // Unlike saveQuantyooCredentials, which is empty, deletion is forwarded to QuantyooHelper
        // together with the context.
        QuantyooHelper.deleteQuantyooCredentials(this, context);
    }

    @Override
    public boolean areCredentialsValid(Map<String, Object> data) {
        return false;
    }

    @Override
    public boolean isLoggedIn() {
        return false;
    }

    @Override
    public void updateCommonPayloadFields(Context context) {
        QuantyooHelper.updateCommonPayloadFields(this, context);
    }


    @Override
    public void onQuantyooLogin(Context context) {
        QuantyooHelper.onQuantyooLogin(this, context);
    }

    @Override
    public void onQuantyooLogout(Context context) {
        QuantyooHelper.onQuantyooLogout(this, context);
    }

    @Override
    public String getQuantyooConfigDocId() {
        return QuantyooHelper.getQuantyooConfigDocId(this);
    }

    @Override
    public String getQuantyooCredentialsDocId() {
        // Returns null, whereas getQuantyooConfigDocId asks QuantyooHelper for its id.
        return null;
    }

    @Override
    public void fireMediaTrackingEvent(Context context, String name, Map<String, Object> extraPayloadMap) {

    }
}
