/*
 * Handles podcast subscription commands from the web bridge. handleSubCommand routes by the
 * lower-cased command name. subscribe and unsubscribe read a "podcast" id, pair it with the "dk"
 * configuration value from BreakingPush, and pass both to KonsoleWorkManager with the handler's
 * context. The returned map does not carry the result of that work: it is empty on acceptance, and
 * the missing-parameter 400 map when no id is given.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import com.pelrivo.breakingpush.BreakingPush;

import de.pelrivo.webapp.library.workers.KonsoleWorkManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings({"unused"})
public class PodcastCommands extends SubCommandInterface {
    @Override
    public Map<String, Object> handleSubCommand(String command, Map<String, Object> params) {
        Map<String, Object> response;

        // Names are compared after lower-casing, so "Subscribe" and "subscribe" match the same
        // case; unknown names get the 404 not-found map.
        switch (command.toLowerCase()) {
            case "getsubscribed":
                response = this.getSubscribed(params);
                break;

            case "issubscribed":
                response = this.isSubscribed(params);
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

            case "unsubscribelist":
                response = this.unsubscribeList(params);
                break;

            default:
                response = getResponseNotFound(command);
                break;
        }

        return response;
    }

    private Map<String, Object> getSubscribed(Map<String, Object> params) {
        Map<String, Object> response = getEmptyResponse();

        return response;
    }

    private Map<String, Object> isSubscribed(Map<String, Object> params) {
        Map<String, Object> response = getEmptyResponse();

        return response;
    }

    // The podcast value must be a non-empty String; an empty or missing value gives the
    // missing-parameter map and adds no worker. The "dk" value is read at call time, and the
    // worker gets whatever BreakingPush returns then.
    private Map<String, Object> subscribe(Map<String, Object> params) {
        Map<String, Object> response = getEmptyResponse();

        if (StringUtils.isNotEmpty((String) params.get("podcast"))) {
            Map<String, String> workParams = new HashMap<>();
            workParams.put("dk", BreakingPush.getInstance().getConfiguration("dk"));
            workParams.put("podcastId", (String) params.get("podcast"));
            KonsoleWorkManager.getInstance().addSubscribePodcastWorker(this.generalHandler.mContext, workParams);
        } else {
            return getResponseMissingParameter();
        }

        return response;
    }

    private Map<String, Object> subscribeList(Map<String, Object> params) {
        Map<String, Object> response = getEmptyResponse();

        return response;
    }

    // Uses the same two work parameter keys as subscribe, but queues through
    // addUnsubscribePodcastWorker.
    private Map<String, Object> unsubscribe(Map<String, Object> params) {
        Map<String, Object> response = getEmptyResponse();

        if (StringUtils.isNotEmpty((String) params.get("podcast"))) {
            Map<String, String> workParams = new HashMap<>();
            workParams.put("podcastId", (String) params.get("podcast"));
            workParams.put("dk", BreakingPush.getInstance().getConfiguration("dk"));
            KonsoleWorkManager.getInstance().addUnsubscribePodcastWorker(this.generalHandler.mContext, workParams);
        } else {
            return getResponseMissingParameter();
        }

        return response;
    }

    private Map<String, Object> unsubscribeList(Map<String, Object> params) {
        Map<String, Object> response = getEmptyResponse();

        return response;
    }
}
