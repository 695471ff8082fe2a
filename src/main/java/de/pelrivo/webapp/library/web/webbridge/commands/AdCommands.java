/*
 * Turns bridge sub-commands for banner ads into messages for generalHandler. handleSubCommand
 * lowercases the name and routes it to showBanner or hideBanner; any other name gets the not-found
 * response. Both paths first ask the application whether the ad module is supported, and if it
 * isn't they return the feature-not-implemented response without posting anything. Supported
 * requests become a Bundle plus the raw data map, posted to the handler. The banner work therefore
 * happens later, and the caller only gets an empty map back.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import android.os.Bundle;
import android.os.Message;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

import java.util.HashMap;
import java.util.Map;

public class AdCommands extends SubCommandInterface {

    /**
     * Keys are read from the incoming data map and written under the same names into the posted
     * Bundle, so a rename changes both sides at once.
     */
    public static final String BANNER_AD_UNIT_ID = "adunit";
    public static final String BANNER_ID = "id";
    public static final String BANNER_POSITION_X = "positionX";
    public static final String BANNER_POSITION_Y_FROM_BOTTOM = "positionYFromBottom";
    public static final String BANNER_POSITION_Y_FROM_TOP = "positionYFromTop";
    public static final String BANNER_CALLBACK = "callback";

    @Override
    public Map<String, Object> handleSubCommand(String subcommand, Map<String, Object> data) {
        Map<String, Object> response;
        switch (subcommand.toLowerCase()) {
            case "admobshowbanner":
                response = showBanner(data);
                break;
            case "admobhidebanner":
                response = hideBanner(data);
                break;
            default:
                response = getResponseNotFound(subcommand);
                break;
        }
        return response;
    }

    /**
     * Builds message 701. Callback and id are copied before the ad-unit check so that the failure
     * path below can report them back.
     */
    private Map<String, Object> showBanner(Map<String, Object> data) {
        Map<String, Object> message = new HashMap<>();
        if (Application.getInstance().getAdMob().isAppSupportedAdMob()) {
            Message msg = Message.obtain(generalHandler);
            msg.what = 701;
            Bundle msgBundle = new Bundle();

            // callback
            msgBundle.putString(BANNER_CALLBACK, convertToString(data.get(BANNER_CALLBACK)));

            // id
            msgBundle.putString(BANNER_ID, convertToString(data.get(BANNER_ID)));

            // Without an ad unit, the load-failed event is dispatched at once with the callback
            // and id already in the bundle. The empty map is returned and nothing is posted.
            if (!data.containsKey(BANNER_AD_UNIT_ID)) {
                JavaScriptDispatcher.getInstance().dispatchAdsBannerLoadFailedRequest(msgBundle);
                return message;
            }

            // ad unit id
            msgBundle.putString(BANNER_AD_UNIT_ID, convertToString(data.get(BANNER_AD_UNIT_ID)));

            // position x
            if (data.containsKey(BANNER_POSITION_X)) {
                // Each position is put only when its key is present, so an absent coordinate stays
                // out of the Bundle instead of becoming 0.
                msgBundle.putInt(BANNER_POSITION_X, convertToInteger(data.get(BANNER_POSITION_X)));
            }

            // position y from bottom
            if (data.containsKey(BANNER_POSITION_Y_FROM_BOTTOM)) {
                msgBundle.putInt(BANNER_POSITION_Y_FROM_BOTTOM, convertToInteger(data.get(BANNER_POSITION_Y_FROM_BOTTOM)));
            }

            // position y from top
            if (data.containsKey(BANNER_POSITION_Y_FROM_TOP)) {
                msgBundle.putInt(BANNER_POSITION_Y_FROM_TOP, convertToInteger(data.get(BANNER_POSITION_Y_FROM_TOP)));
            }

            msg.setData(msgBundle);

            // The original map also travels in obj, so the handler can still reach fields that
            // were not copied into the Bundle.
            msg.obj = data;

            generalHandler.sendMessage(msg);
        } else {
            message = getFeatureNotImplementedResponse("ADMOB");
        }
        return message;
    }

    /**
     * Posts message 702 with the banner id. Without an id nothing is posted, but the same empty
     * map is still returned.
     */
    private Map<String, Object> hideBanner(Map<String, Object> data) {
        Map<String, Object> message = new HashMap<>();
        if (Application.getInstance().getAdMob().isAppSupportedAdMob()) {
            Message msg = Message.obtain(generalHandler);
            msg.what = 702;
            Bundle msgBundle = new Bundle();

            if (data.containsKey(BANNER_ID)) {
                msgBundle.putString(BANNER_ID, convertToString(data.get(BANNER_ID)));
                msg.setData(msgBundle);
                msg.obj = data;
                generalHandler.sendMessage(msg);
            }
        } else {
            message = getFeatureNotImplementedResponse("ADMOB");
        }
        return message;
    }
}
