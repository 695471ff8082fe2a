/*
 * Routes analytics, consent and login sub-commands from the web bridge to the application's
 * tracking and auth components. handleSubCommand lowercases the name and picks one handler;
 * unknown names get the not-found response. Most handlers call their component synchronously and
 * answer with an empty map on success, or with a map holding "error" "400" and a "msg". The
 * page-view handler instead posts a delayed message to generalHandler. Optional integrations are
 * detected by checking whether the Application instance implements the matching module interface,
 * and the two view trackers initialise their module on first use.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.interfaces.oauth.SteadyAuth;
import de.pelrivo.webapp.library.interfaces.tracking.ATInternetModuleInterface;
import de.pelrivo.webapp.library.interfaces.tracking.FirebaseAnalyticsModuleInterface;
import de.pelrivo.webapp.library.interfaces.tracking.INFOnlineModuleInterface;
import de.pelrivo.webapp.library.interfaces.tracking.QuantyooTracking;
import de.pelrivo.webapp.library.interfaces.tracking.UserCentricsInterface;
import de.pelrivo.webapp.library.utils.AnalyticsHelper;
import de.pelrivo.webapp.library.utils.SettingsHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class AnalyticsCommands extends SubCommandInterface {
    /**
     * Optional keys of the page-view request, copied under the same names into the Bundle that is
     * posted to the handler.
     */
    public static final String MATOMO_PAGEVIEW_TITLE = "title";
    public static final String MATOMO_PAGEVIEW_PATH = "path";

    @Override
    public Map<String, Object> handleSubCommand(String subcommand, Map<String, Object> data) {
        Map<String, Object> response;
        switch (subcommand.toLowerCase()) {
            case "quantyooauthentication":
                response = quantyooAuthentication(data);
                break;
            case "steadyauthentication":
                response = steadyAuthentication(data);
                break;
            case "quantyooevent":
                response = trackQuantyooEvent(data);
                break;
            case "quantyoologout":
                response = quantyooLogout(data);
                break;
            case "steadylogout":
                response = steadyLogout(data);
                break;
            case "matomoevent":
                response = trackMatomoEvent(data);
                break;
            case "matomopageview":
                response = trackMatomoPageView(data);
                break;
            case "firebaseevent":
                response = logFirebaseEvent(data);
                break;
            case "getdonottrack":
                response = getDoNotTrackState(data);
                break;
            case "setdonottrack":
                response = setDoNotTrack(data);
                break;
            case "getsteadycredentials":
                response = getSteadyCredentials(data);
                break;
            case "getquantyoocredentials":
                response = getQuantyooCredentials(data);
                break;
            case "getusercentrixconsent":
                response = getUserCentrixConsent(data);
                break;
            case "atinternetviewappeared":
                response = trackATInternetViewAppeared(data);
                break;
            case "ivwviewappeared":
                response = trackINFOnlineViewAppeared(data);
                break;
            default:
                response = getResponseNotFound(subcommand);
                break;
        }
        return response;
    }

    /**
     * Credentials are validated before anything is stored. A valid set is saved first and then the
     * login hook runs. An invalid set stores nothing and gets 400 "Invalid Request".
     */
    private Map<String, Object> steadyAuthentication(Map<String, Object> parameters) {
        Map<String, Object> message = new HashMap<>();
        Context context = Application.getInstance().getApplicationContext();
        SteadyAuth steadyAuth = Application.getInstance().getSteadyAuth();
        if (steadyAuth.areCredentialsValid(parameters)) {
            steadyAuth.saveSteadyCredentials(context, parameters);
            steadyAuth.onSteadyLogin(context);
        } else {
            message.put("error", "400");
            message.put("msg", "Invalid Request");
        }
        return message;
    }

    /**
     * The parameters are ignored. The logout hook always runs, with the handler's context, and the
     * empty response is returned.
     */
    private Map<String, Object> steadyLogout(Map<String, Object> parameters) {
        Application.getInstance().getSteadyAuth().onSteadyLogout(generalHandler.mContext);
        return getEmptyResponse();
    }

    /**
     * Same validate, then save, then login sequence as steadyAuthentication, applied to the
     * tracker returned by getQuantyooTracker.
     */
    private Map<String, Object> quantyooAuthentication(Map<String, Object> parameters) {
        Map<String, Object> message = new HashMap<>();
        Context context = Application.getInstance().getApplicationContext();
        QuantyooTracking quantyooTracking = Application.getInstance().getQuantyooTracker();
        if (quantyooTracking.areCredentialsValid(parameters)) {
            quantyooTracking.saveQuantyooCredentials(context, parameters);
            quantyooTracking.onQuantyooLogin(context);
        } else {
            message.put("error", "400");
            message.put("msg", "Invalid Request");
        }
        return message;

    }

    /**
     * Expects a nested map under "params". A missing key or any other type, such as a list, gets
     * the 400 error and no event fires. The nested map is passed on unchanged, together with the
     * application context.
     */
    private Map<String, Object> trackQuantyooEvent(Map<String, Object> parameters) {
        Map<String, Object> message = new HashMap<>();
        if (parameters.containsKey("params") && parameters.get("params") instanceof Map) {
            Map<String, Object> params = (Map<String, Object>) parameters.get("params");
            Application.getInstance().getQuantyooTracker().fireGenericTrackingEvent(this.generalHandler.mContext.getApplicationContext(), params);
        } else {
            message.put("error", "400");
            message.put("msg", "Invalid Request");
        }
        return message;
    }

    /**
     * The logout hook is called before the stored credentials are deleted, so they still exist
     * while the hook runs.
     */
    private Map<String, Object> quantyooLogout(Map<String, Object> parameters) {
        QuantyooTracking quantyooTracking = Application.getInstance().getQuantyooTracker();
        quantyooTracking.onQuantyooLogout(generalHandler.mContext);
        quantyooTracking.deleteQuantyooCredentials(generalHandler.mContext);
        return getEmptyResponse();
    }

    @SuppressWarnings("all")
    private Map<String, Object> trackMatomoEvent(Map<String, Object> parameters) {
        Map<String, Object> message = new HashMap<>();
        // Only the presence of both keys is checked, not their types. The whole parameter map,
        // extra fields included, is handed to the tracker.
        if (parameters.containsKey("category") && parameters.containsKey("action")) {
            Application.getInstance().getMatomoTracker().matomoEvent(parameters);
        } else {
            message.put("error", "400");
            message.put("msg", "category or action fields are missing!");
        }
        return message;
    }

    /**
     * Unlike the other trackers, this one does not call the tracker directly. It packs the
     * optional title and path into message 501 and returns an empty map before the page view is
     * processed.
     */
    private Map<String, Object> trackMatomoPageView(Map<String, Object> data) {
        Map<String, Object> response = new HashMap<>();
        Message msg = Message.obtain(handler);
        msg.what = 501;
        Bundle msgBundle = new Bundle();

        // title
        if (data.containsKey(MATOMO_PAGEVIEW_TITLE)) {
            msgBundle.putString(MATOMO_PAGEVIEW_TITLE, convertToString(data.get(MATOMO_PAGEVIEW_TITLE)));
        }

        // path
        if (data.containsKey(MATOMO_PAGEVIEW_PATH)) {
            msgBundle.putString(MATOMO_PAGEVIEW_PATH, convertToString(data.get(MATOMO_PAGEVIEW_PATH)));
        }

        msg.setData(msgBundle);

        // The 1000 ms delay means the handler sees the page view about a second after this bridge
        // call has already returned.
        generalHandler.sendMessageDelayed(msg, 1000);

        return response;
    }

    /**
     * Requires the Application to implement FirebaseAnalyticsModuleInterface, otherwise it returns
     * a 400 map. It also requires a String under "event"; a missing or non-string event gets the
     * missing-parameter response and nothing is tracked.
     */
    private Map<String, Object> logFirebaseEvent(Map<String, Object> parameters) {
        if (Application.getInstance() instanceof FirebaseAnalyticsModuleInterface) {
            if (parameters.containsKey("event") && parameters.get("event") instanceof String) {
                String event = String.valueOf(parameters.get("event"));
                Bundle bundle = new Bundle();
                // The optional "params" map is copied key by key according to each value's runtime
                // type. Values of any other type, such as Long, lists, nested maps or null, are
                // left out: {"n":3,"x":[1]} yields a Bundle holding only n=3.
                if (parameters.containsKey("params") && parameters.get("params") instanceof Map) {
                    // Any exception while copying is printed and swallowed. The event is still
                    // tracked, carrying whatever had been copied up to that point.
                    try {
                        Map<String, Object> params = (Map<String, Object>) parameters.get("params");
                        if (params != null && params.keySet().size() > 0) {
                            for (String key : params.keySet()) {
                                if (params.get(key) instanceof String) {
                                    bundle.putString(key, String.valueOf(params.get(key)));
                                } else if (params.get(key) instanceof Integer) {
                                    bundle.putInt(key, (int) params.get(key));
                                } else if (params.get(key) instanceof Double) {
                                    bundle.putDouble(key, (double) params.get(key));
                                } else if (params.get(key) instanceof Boolean) {
                                    bundle.putBoolean(key, (boolean) params.get(key));
                                } else if (params.get(key) instanceof Float) {
                                    bundle.putFloat(key, (float) params.get(key));
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Application.getInstance().getFirebaseTracker().trackEvent(event, bundle);
                return getEmptyResponse();
            }
            return getResponseMissingParameter();
        } else {
            Map<String, Object> response = new HashMap<>();
            response.put("error", "400");
            response.put("msg", "App doesn't support Firebase Analytics");
            return response;
        }
    }

    private Map<String, Object> getDoNotTrackState(Map<String, Object> parameters) {
        Map<String, Object> response = new HashMap<>();
        // Any state other than DO_TRACK is reported as do-not-track, so result is true for every
        // state except DO_TRACK.
        response.put("result", AnalyticsHelper.getGlobalDoNotTrack(generalHandler.mContext) != AnalyticsHelper.TrackingState.DO_TRACK);
        return response;
    }

    private Map<String, Object> setDoNotTrack(Map<String, Object> parameters) {
        // Only the presence of "v" is checked. Its value goes through convertToBoolean and is
        // applied with both the Application and the handler's context.
        if (parameters.containsKey("v")) {
            AnalyticsHelper.setDoNotTrack(convertToBoolean(parameters.get("v")), Application.getInstance(), generalHandler.mContext);
            return getEmptyResponse();
        }
        return getResponseMissingParameter();
    }

    private Map<String, Object> getSteadyCredentials(Map<String, Object> parameters) {
        // The callback is optional and falls back to null. The credentials map is returned to the
        // caller exactly as the auth component builds it.
        String callback = convertToString(parameters.get("callback"), null);
        return Application.getInstance().getSteadyAuth().getSteadyCredentials(generalHandler.mContext, callback);
    }

    private Map<String, Object> getQuantyooCredentials(Map<String, Object> parameters) {
        String callback = convertToString(parameters.get("callback"), null);
        return Application.getInstance().getQuantyooTracker().getQuantyooCredentials(generalHandler.mContext, callback);
    }

    /**
     * Two modes: with an "id" a per-vendor consent flag is looked up; without one, the stored
     * consent string is returned as is.
     */
    private Map<String, Object> getUserCentrixConsent(Map<String, Object> parameters) {
        if (parameters.containsKey("id")) {
            if (Application.getInstance() instanceof UserCentricsInterface) {
                Map<String, Object> userVendorConsent = ((UserCentricsInterface) Application.getInstance()).getUserVendorConsent(DocumentStoreManager.getLocalDataStore());
                // The lookup key is the interface's prefix followed by the integer id, so id "42"
                // becomes the prefix plus "42". A true flag is reported as "1", and anything else
                // as "0".
                String key = UserCentricsInterface.USER_CENTRICS_CONSENT_PREFIX + convertToInteger(parameters.get("id"));
                // A null map, an empty map or an absent key all give the generic error rather than
                // "0", so an unknown vendor is not reported as refused consent.
                if (userVendorConsent != null && userVendorConsent.size() > 0 && userVendorConsent.containsKey(key)) {
                    String result = convertToBoolean(userVendorConsent.get(key), false) ? "1" : "0";
                    Map<String, Object> response = new HashMap<>();
                    response.put("consent", result);
                    return response;
                } else {
                    return getGenericErrorResponse();
                }
            } else {
                return getGenericErrorResponse();
            }
        } else {
            // Reads the IAB TCF consent string from settings under IABTCF_TCString. An unset or
            // empty value gives the generic error instead of an empty consent.
            String stringValue = SettingsHelper.getString(generalHandler.mContext, "IABTCF_TCString", "");
            if (StringUtils.isNotEmpty(stringValue)) {
                Map<String, Object> response = new HashMap<>();
                response.put("consent", stringValue);
                return response;
            } else {
                return getGenericErrorResponse();
            }
        }
    }

    /**
     * page and chapter1 must both be Strings, or the missing-parameter response is returned before
     * any tracking. chapter2 and chapter3 fall back to empty strings when they are absent or not
     * Strings.
     */
    private Map<String, Object> trackATInternetViewAppeared(Map<String, Object> data) {
        Map<String, Object> response = new HashMap<>();
        if (Application.getInstance() instanceof ATInternetModuleInterface) {
            String title;
            String chapter1;
            String chapter2;
            String chapter3;
            HashMap<Integer, String> customValues = new HashMap<>();


            if (!data.containsKey("page") || !(data.get("page") instanceof String)) {
                return getResponseMissingParameter();
            }
            title = convertToString(data.get("page"));

            if (!data.containsKey("chapter1") || !(data.get("chapter1") instanceof String)) {
                return getResponseMissingParameter();
            }
            chapter1 = convertToString(data.get("chapter1"));

            if (!data.containsKey("chapter2") || !(data.get("chapter2") instanceof String)) {
                chapter2 = "";
            } else {
                chapter2 = convertToString(data.get("chapter2"), "");
            }

            if (!data.containsKey("chapter3") || !(data.get("chapter3") instanceof String)) {
                chapter3 = "";
            } else {
                chapter3 = convertToString(data.get("chapter3"), "");
            }

            if (data.containsKey("customVars") && data.get("customVars") instanceof Map) {
                Map<String, Object> customVars = (Map<String, Object>) data.get("customVars");
                if (customVars != null && customVars.keySet().size() > 0) {
                    for (String key : customVars.keySet()) {
                        try {
                            // customVars keys become integer indexes, so {"1":"a","x":"b"} yields
                            // {1:"a"}. The values are converted to strings.
                            customValues.put(Integer.parseInt(key), convertToString(customVars.get(key)));
                        } catch (NumberFormatException e) {
                            // keys that are not numbers are skipped
                        }
                    }
                }
            }

            // The module is initialised on demand just before the view is tracked, so callers need
            // no separate init command.
            if (!((ATInternetModuleInterface) Application.getInstance()).isATInternetInitialized()) {
                ((ATInternetModuleInterface) Application.getInstance()).initATInternetModule();
            }
            ((ATInternetModuleInterface) Application.getInstance()).atinternetTrackView(title, chapter1, chapter2, chapter3, customValues);
        } else {
            response.put("error", "400");
            response.put("msg", "ATInternet not integrated in App");
        }
        return response;
    }

    /**
     * category is required and accepted as any type, converted to a String. comment defaults to an
     * empty string. The module is initialised with the handler's context when needed, then the
     * view is tracked.
     */
    private Map<String, Object> trackINFOnlineViewAppeared(Map<String, Object> data) {
        Map<String, Object> response = new HashMap<>();
        if (Application.getInstance() instanceof INFOnlineModuleInterface) {
            String title; // category
            String comment; // comment

            if (!data.containsKey("category")) {
                return getResponseMissingParameter();
            }
            title = convertToString(data.get("category"));
            comment = data.containsKey("comment") ? convertToString(data.get("comment"), "") : "";

            if (!((INFOnlineModuleInterface) Application.getInstance()).isINFOnlineInitialized()) {
                ((INFOnlineModuleInterface) Application.getInstance()).initINFOnlineModule(generalHandler.mContext);
            }
            ((INFOnlineModuleInterface) Application.getInstance()).infonlineTrackView(title, comment);
        } else {
            response.put("error", "400");
            response.put("msg", "IVW not integrated in App");
        }
        return response;
    }
}
