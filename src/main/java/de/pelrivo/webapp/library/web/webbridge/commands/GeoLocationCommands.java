/*
 * Forwards the web bridge's location calls to generalHandler as Messages and answers each one at
 * once with a success map. getPositionOneTime sends what 901 with an optional callback and an
 * optional precise-location flag, while getPositionPeriodically sends what 902 with only the
 * callback. The GEO_POS keys name the fields used for position results and errors.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import android.os.Bundle;
import android.os.Message;

import java.util.Map;

public class GeoLocationCommands extends SubCommandInterface {

    // Constants for getting/dispatching geoposition results
    public static final String GEO_POS_ERROR = "error";
    public static final String GEO_POS_LATITUDE = "lat";
    public static final String GEO_POS_LONGITUDE = "lng";
    public static final String GEO_POS_ALTITUDE = "alt";
    public static final String GEO_POS_CALLBACK = "callback";

    // Error format when getting/dispatching errors
    public static final String GEO_POS_ERROR_CODE = "status";
    public static final String GEO_POS_ERROR_MESSAGE = "message";
    public static final String WEBBRIDGE_PARAM_LOCATION_ENFORCE_PRECISE_LOCATION = "enforcepreciselocation";

    @Override
    public Map<String, Object> handleSubCommand(String apiCall, Map<String, Object> config) {
        // Call names are lower-cased before matching, so apiCall must not be null.
        switch (apiCall.toLowerCase()) {
            case "getpositiononetime":  // get current geoposition one-time
                return getPositionOneTime(config);
            case "getpositionperiodically":  // get current geoposition periodically
                return getPositionPeriodically(config);
            default:
                return getResponseNotFound(apiCall);
        }
    }

    Map<String, Object> getPositionOneTime(Map<String, Object> request) {
        // filling message with content
        Message msg = Message.obtain(generalHandler);
        msg.what = 901;
        Bundle bundle = new Bundle();
        if (request.containsKey(GEO_POS_CALLBACK))
            bundle.putString(GEO_POS_CALLBACK, convertToString(request.get(GEO_POS_CALLBACK)));
        // The flag is added only when its key is present, converted with false as the fallback
        // argument; the periodic request never carries it.
        if (request.containsKey(WEBBRIDGE_PARAM_LOCATION_ENFORCE_PRECISE_LOCATION))
            bundle.putBoolean(WEBBRIDGE_PARAM_LOCATION_ENFORCE_PRECISE_LOCATION, convertToBoolean(request.get(WEBBRIDGE_PARAM_LOCATION_ENFORCE_PRECISE_LOCATION), false));
        // delivering message with bundle to the handler
        msg.setData(bundle);
        generalHandler.sendMessage(msg);
        // The response only acknowledges that the message was queued; it holds no position.
        return getResponseSuccessful();
    }

    Map<String, Object> getPositionPeriodically(Map<String, Object> request) {
        // filling message with content
        Message msg = Message.obtain(generalHandler);
        msg.what = 902;
        Bundle bundle = new Bundle();
        if (request.containsKey(GEO_POS_CALLBACK))
            bundle.putString(GEO_POS_CALLBACK, convertToString(request.get(GEO_POS_CALLBACK)));
        // delivering message with bundle to the handler
        msg.setData(bundle);
        generalHandler.sendMessage(msg);
        return getResponseSuccessful();
    }
}
