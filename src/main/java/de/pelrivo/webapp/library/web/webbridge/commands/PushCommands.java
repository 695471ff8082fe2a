/*
 * Exposes BreakingPush configuration and channel subscriptions to the web bridge. handleSubCommand
 * lower-cases the command and sends it to one private method. Each operation first checks its
 * required parameter, then requires BreakingPush.getInstance().isInitialized() and returns a 409
 * map when that is false. Because the parameter check comes first, a request missing its key gets
 * 400 even while push is not initialised. Writes return an empty map on success, and reads return
 * their value under a named key.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import com.pelrivo.breakingpush.BreakingPush;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings({"unused", "all"})
public class PushCommands extends SubCommandInterface {
    /**
     * retrieve Configuration Variable
     *
     * @return Map<String, Object> with Key EQUALS value or EMPTY STRING if not found or MISSING PARAM,
     * or error 409 while push is not initialised
     */
    private Map<String, Object> getConfig(Map<String, Object> params) {
        Map<String, Object> response = new HashMap();

        // The key is checked through convertToString, so a missing or Boolean k counts as empty
        // and gives 400. The lookup uses String.valueOf, which gives the same text for strings and
        // numbers.
        if ((params != null) && StringUtils.isNotEmpty(SubCommandInterface.convertToString(params.get("k")))) {
            if (BreakingPush.getInstance().isInitialized()) {
                String configValue = BreakingPush.getInstance().getConfiguration(String.valueOf(params.get("k")));
                if (configValue != null) {
                    // The answer is keyed by the requested name: k="theme" gives {"theme":
                    // "dark"}, or {"theme": ""} when BreakingPush returns null, so an unset key
                    // and an empty value look the same.
                    response.put(String.valueOf(params.get("k")), configValue);
                } else {
                    response.put(String.valueOf(params.get("k")), "");
                }
            } else {
                response.put("error", "409");
                response.put("msg", "BREAKING PUSH NOT INITIALISED");
            }
        } else {
            return getResponseMissingParameter();
        }

        return response;
    }

    private Map<String, Object> getLastNotification(Map<String, Object> params) {
        Map<String, Object> response = getResponseSuccessful();

        return response;
    }

    // Returns result 1 when the channel is in getSubscribedChannels() and 0 otherwise, as
    // integers. Unlike getConfig, this method dereferences params without a null check.
    private Map<String, Object> hasSubscribed(Map<String, Object> params) {
        Map<String, Object> response = new HashMap();

        if (StringUtils.isNotEmpty(SubCommandInterface.convertToString(params.get("channel")))) {
            if (BreakingPush.getInstance().isInitialized()) {
                if (BreakingPush.getInstance().getSubscribedChannels().contains(String.valueOf(params.get("channel")))) {
                    response.put("result", 1);
                } else {
                    response.put("result", 0);
                }
            } else {
                response.put("error", "409");
                response.put("msg", "BREAKING PUSH NOT INITIALISED");
            }
        } else {
            return getResponseMissingParameter();
        }

        return response;
    }

    private Map<String, Object> isPushEnabled(Map<String, Object> params) {
        Map<String, Object> response = getResponseSuccessful();

        return response;
    }

    private Map<String, Object> isPushPermissionEnabled(Map<String, Object> params) {
        Map<String, Object> response = getResponseSuccessful();

        return response;
    }

    /**
     * set Configuration Key
     *
     * @return empty Map<String, Object> if successful and else with error
     */
    private Map<String, Object> setConfig(Map<String, Object> params) {
        Map<String, Object> response = new HashMap();

        // Both k and v must be non-empty after convertToString, so a Boolean value such as v=true
        // is rejected as missing. Numbers are accepted and stored as their String.valueOf text,
        // for example v=3.0 becomes "3.0".
        if (StringUtils.isNotEmpty(SubCommandInterface.convertToString(params.get("k"))) && StringUtils.isNotEmpty(SubCommandInterface.convertToString(params.get("v")))) {
            if (BreakingPush.getInstance().isInitialized()) {
                BreakingPush.getInstance().addConfiguration(String.valueOf(params.get("k")), String.valueOf(params.get("v")));
            } else {
                response.put("error", "409");
                response.put("msg", "BREAKING PUSH NOT INITIALISED");
            }
        } else {
            return getResponseMissingParameter();
        }

        return response;
    }

    // Subscribes a single channel by name; the empty map is returned right after
    // BreakingPush.subscribe returns.
    private Map<String, Object> subscribe(Map<String, Object> params) {
        Map<String, Object> response = new HashMap();

        if (StringUtils.isNotEmpty(SubCommandInterface.convertToString(params.get("channel")))) {
            if (BreakingPush.getInstance().isInitialized()) {
                BreakingPush.getInstance().subscribe(String.valueOf(params.get("channel")));
            } else {
                response.put("error", "409");
                response.put("msg", "BREAKING PUSH NOT INITIALISED");
            }
        } else {
            return getResponseMissingParameter();
        }

        return response;
    }

    // channels must be present and non-empty as text. A list's text such as "[]" is never empty,
    // so the size check below is what rejects an empty list. The value is cast to an ArrayList of
    // maps, and each map needs a "channel" entry.
    @SuppressWarnings("all")
    private Map<String, Object> subscribeList(Map<String, Object> params) {
        Map<String, Object> response = new HashMap();

        if ((params.containsKey("channels") && StringUtils.isNotEmpty(SubCommandInterface.convertToString(params.get("channels"))))) {
            ArrayList<Map> channelRequests = (ArrayList<Map>) params.get("channels");

            if ((channelRequests != null) && (channelRequests.size() >= 1)) {
                // Entries are handled in order and earlier subscriptions stay in place. For
                // [{"channel":"news"},{"channel":""}], news is subscribed and then the
                // missing-parameter map is returned.
                for (Map channelInfo : channelRequests) {
                    if (StringUtils.isNotEmpty(SubCommandInterface.convertToString(channelInfo.get("channel")))) {
                        if (BreakingPush.getInstance().isInitialized()) {
                            BreakingPush.getInstance().subscribe(String.valueOf(channelInfo.get("channel")));
                        } else {
                            // When push is not initialised, the loop stops at the first valid
                            // entry and the 409 map is returned with no channel subscribed.
                            response.put("error", "409");
                            response.put("msg", "BREAKING PUSH NOT INITIALISED");
                            break;
                        }
                    } else {
                        return getResponseMissingParameter();
                    }
                }
            } else {
                return getResponseMissingParameter();
            }
        } else {
            return getResponseMissingParameter();
        }

        return response;
    }

    // Uses the same checks as subscribe; the channel is removed through BreakingPush.unSubscribe.
    private Map<String, Object> unsubscribe(Map<String, Object> params) {
        Map<String, Object> response = new HashMap();

        if (StringUtils.isNotEmpty(SubCommandInterface.convertToString(params.get("channel")))) {
            if (BreakingPush.getInstance().isInitialized()) {
                BreakingPush.getInstance().unSubscribe(String.valueOf(params.get("channel")));
            } else {
                response.put("error", "409");
                response.put("msg", "BREAKING PUSH NOT INITIALISED");
            }
        } else {
            return getResponseMissingParameter();
        }

        return response;
    }

    @Override
    public Map<String, Object> handleSubCommand(String command, Map<String, Object> params) {
        Map<String, Object> response;

        // Matching ignores case, so "getConfig" and "GETCONFIG" both reach getConfig; unknown
        // names get the 404 map with the name as sent.
        switch (command.toLowerCase()) {
            case "getconfig":
                response = this.getConfig(params);
                break;

            case "getlastnotification":
                response = this.getLastNotification(params);
                break;

            case "hassubscribed":
                response = this.hasSubscribed(params);
                break;

            case "ispushenabled":
                response = this.isPushEnabled(params);
                break;

            case "ispushpermissionenabled":
                response = this.isPushPermissionEnabled(params);
                break;

            case "setconfig":
                response = this.setConfig(params);
                break;

            case "subscribe":
                response = this.subscribe(params);
                break;

            case "subscribelist":
                response = this.subscribeList(params);
                break;

            case "unsubscribe":
                response = this.unsubscribe(params);
                break;

            default:
                response = getResponseNotFound(command);
                break;
        }

        return response;
    }
}
