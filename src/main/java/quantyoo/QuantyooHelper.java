/*
 * Static helpers for Quantyoo tracking objects. They add the stored consent string and the device
 * key to URLs, delete a stored credentials document, and forward login and logout to the tracker's
 * own payload refresh. Every method takes the tracker as its first argument.
 */
package quantyoo;

import android.content.Context;
import android.net.Uri;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.interfaces.tracking.QuantyooTracking;
import de.pelrivo.webapp.library.utils.SettingsHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Shared work of the Quantyoo trackers. Nothing is added or sent while the tracker is not
 * enabled.
 */
public final class QuantyooHelper {

    private static final String QUANTYOO_CONFIG_DOC_ID = "cfg_quantyoo";
    /**
     * The settings key under which the IAB Transparency and Consent Framework keeps its consent
     * string.
     */
    private static final String SETTINGS_KEY_TC_STRING = "IABTCF_TCString";

    private QuantyooHelper() {
    }

    public static String decorateUrlWithIdentifiers(QuantyooTracking tracking, String url) {
        // The one-argument form adds both the consent string and the listener id.
        return decorateUrlWithIdentifiers(tracking, url, false);
    }

    /**
     * adds the consent string and, unless tcStringOnly, the listener id as query parameters
     * @return the url unchanged when the tracker is not enabled or the url is empty
     */
    public static String decorateUrlWithIdentifiers(QuantyooTracking tracking, String url, boolean tcStringOnly) {
        // Without an application instance there are no settings or device key to read, so the URL
        // is returned as given.
        if (!tracking.isEnabled() || StringUtils.isEmpty(url) || Application.getInstance() == null) {
            return url;
        }
        // buildUpon keeps the URL's existing query, e.g. ?a=1 stays and the new parameters follow
        // it.
        Uri.Builder builder = Uri.parse(url).buildUpon();
        String tcString = SettingsHelper.getString(Application.getInstance(), SETTINGS_KEY_TC_STRING, "");
        // An empty or missing consent string adds no parameter, but the listener id is still
        // added.
        if (StringUtils.isNotEmpty(tcString)) {
            builder.appendQueryParameter(QuantyooTracking.URL_DECORATOR_TC_STRING, tcString);
        }
        if (!tcStringOnly) {
            builder.appendQueryParameter(QuantyooTracking.URL_DECORATOR_LISTENER_ID, Application.getInstance().getDeviceKey());
        }
        return builder.build().toString();
    }

    /**
     * removes the stored credentials document, if the tracker keeps one
     */
    public static void deleteQuantyooCredentials(QuantyooTracking tracking, Context context) {
        String docId = tracking.getQuantyooCredentialsDocId();
        // Nothing is deleted when the tracker keeps no document id or no local store is open.
        if (StringUtils.isNotEmpty(docId) && DocumentStoreManager.getLocalDataStore() != null) {
            DocumentStoreManager.getLocalDataStore().deleteData(docId);
        }
    }

    /**
     * refreshes the device fields sent with every event: no events are sent in this part of the
     * program, so there are no fields to keep
     */
    public static void updateCommonPayloadFields(QuantyooTracking tracking, Context context) {
    }

    /**
     * a login changes the identity the events carry
     */
    public static void onQuantyooLogin(QuantyooTracking tracking, Context context) {
        // Login and logout both only ask the tracker to refresh its common fields.
        tracking.updateCommonPayloadFields(context);
    }

    public static void onQuantyooLogout(QuantyooTracking tracking, Context context) {
        tracking.updateCommonPayloadFields(context);
    }

    public static String getQuantyooConfigDocId(QuantyooTracking tracking) {
        // The tracker argument is not used, so every tracker gets the same id.
        return QUANTYOO_CONFIG_DOC_ID;
    }
}
