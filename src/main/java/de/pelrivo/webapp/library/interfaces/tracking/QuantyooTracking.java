/*
 * Defines the contract for an analytics tracker, together with the string constants used for its
 * event names, payload keys and identifiers. An implementation is set up with init, checked with
 * isEnabled and released with cleanUp. Events go out through the fire* methods as a name plus
 * payload maps. Credentials are saved, read, validated and deleted per Context, and login state
 * changes through the login and logout callbacks. URL decoration and lookups of the config and
 * credentials document ids complete the contract.
 */
package de.pelrivo.webapp.library.interfaces.tracking;

import android.content.Context;

import java.util.Map;

public interface QuantyooTracking {
    /**
     * Interface fields are implicitly public static final, so these constants are shared by every
     * implementation and are read as QuantyooTracking.NAME.
     */
    final String TAG = "QuantyooTracking";
    final String SYNCHRONIZED_TAG = "QUANTYOO_SYNC_TAG";
    /**
     * Every event name starts with the "fix:" prefix, followed by a scope (app, media or stream)
     * and an action, each separated by a colon.
     */
    final String EVENT_APP_ONFOCUS = "fix:app:onfocus";
    final String EVENT_APP_OFFFOCUS = "fix:app:offfocus";
    final String EVENT_APP_CLOSE = "fix:app:close";
    final String EVENT_APP_OPEN = "fix:app:open";
    final String EVENT_MEDIA_START = "fix:media:start";
    final String EVENT_MEDIA_PAUSE = "fix:media:pause";
    final String EVENT_MEDIA_COMPLETE = "fix:media:complete";
    final String EVENT_STREAM_START = "fix:stream:start";
    final String EVENT_STREAM_STOP = "fix:stream:stop";
    final String EVENT_STREAM_SETTING = "fix:stream:setting";

    /**
     * The keys below are plain strings, so any map built with them must use exactly these
     * spellings, including hyphens, underscores and lower case.
     */
    final String IDENTIFIERS_KEY = "identifiers";
    final String IDENTITY_KEY = "identitykey";
    final String IDENTITY_KEY_ADSWIZZ_ID = "adswizz-listenerid";
    final String PAYLOAD_KEY = "payload";
    final String PAYLOAD_KEY_VERSION = "version";
    final String PAYLOAD_KEY_TITLE = "title";
    final String PAYLOAD_KEY_OCCURRED_ON = "occurredon";
    final String PAYLOAD_KEY_NETWORK_CARRIER = "network-carrier";
    final String PAYLOAD_KEY_OS_NAME = "useragent-os-name";
    final String PAYLOAD_KEY_OS_VERSION = "useragent-os-version";
    final String PAYLOAD_KEY_DEVICE_MODEL = "useragent-model";
    final String PAYLOAD_KEY_ARTIST = "artist";
    final String PAYLOAD_KEY_IDENTIFIER = "identifier";
    final String PAYLOAD_KEY_PLAYBACK_POSITION = "playback-position";
    final String PAYLOAD_KEY_PLAYBACK_TOTAL = "playback-total";
    final String PAYLOAD_KEY_TC_STRING = "tc_string";
    /* stream type */
    final String PAYLOAD_MEDIA_STREAM_TYPE = "type";
    final String PAYLOAD_MEDIA_STREAM_URL = "url";
    final String PAYLOAD_MEDIA_STREAM_GENRE = "genre";

    /* setting */
    final String PAYLOAD_SETTING_TYPE = "type";
    final String PAYLOAD_SETTING_VALUE = "value";
    final String PAYLOAD_MEDIA_STREAM_MEDIA_SERIES_EPISODE = "media-series-episode";
    final String PAYLOAD_MEDIA_STREAM_MEDIA_SERIES_NAME = "media-series-name";

    final String URL_DECORATOR_LISTENER_ID = "listenerId";
    final String URL_DECORATOR_PKEY = "pkey";
    final String URL_DECORATOR_USER_ID = "qyuuid";
    final String URL_DECORATOR_ENVIRONMENT = "env";
    final String URL_DECORATOR_TC_STRING = "tcstring";

    final String REMOTE_KEY = "remotekey";
    final String EVENT_TYPE_KEY = "streamtype";

    public void init(Context context);
    public boolean isEnabled();
    public void cleanUp();

    public boolean hasConsentPrefKey(Context context);
    public void setUserConsent(Context context, boolean consent);
    public void fireAppTrackingEvent(Context context, String name);
    /**
     * The three firing methods differ in how much the caller supplies: fireGenericTrackingEvent
     * takes a whole payload map, fireMediaTrackingEvent takes a name plus extra entries, and
     * fireStreamSettingEvent takes a single type and value pair.
     */
    public void fireGenericTrackingEvent(Context context, Map<String, Object> payloadMap);
    public void fireStreamSettingEvent(Context context, String type, String value);
    public void fireMediaTrackingEvent(Context context, String name, Map<String, Object> extraPayloadMap);


    public String decorateUrlWithIdentifiers(String url);
    public String decorateUrlWithIdentifiers(String url, boolean tcStringOnly);


    public void onQuantyooLogin(Context context);
    public void onQuantyooLogout(Context context);

    public void saveQuantyooCredentials(Context context, Map<String, Object> data);
    public Map<String, Object> getQuantyooCredentials(Context context, String userId);
    public void deleteQuantyooCredentials(Context context);
    public boolean areCredentialsValid(Map<String, Object> data);


    public boolean isLoggedIn();
    public void updateCommonPayloadFields(Context context);

    public String getQuantyooConfigDocId();
    public String getQuantyooCredentialsDocId();

}
