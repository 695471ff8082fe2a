/*
 * Exposes one JavaScript entry point that routes each page request by name to a command family.
 * The constructor builds every family once and gives each the same Handler and GeneralHandler, so
 * all families share one route to the main thread. The call method looks up the family, parses the
 * JSON parameters into a map, lets the family handle the subcommand and turns the response map
 * back into JSON. Every failure it catches also becomes a response map, so the page always gets a
 * JSON string back.
 */
package de.pelrivo.webapp.library.web.webbridge;

import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.google.gson.JsonParseException;

import de.pelrivo.webapp.library.web.webbridge.commands.AdCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.AnalyticsCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.BillingCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.DataCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.DownloadCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.GeoLocationCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.LocalDataCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.MediaCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.PodcastCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.PushCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.SubCommandInterface;
import de.pelrivo.webapp.library.web.webbridge.handler.GeneralHandler;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The native side of the web app. Added to the WebView under JS_NAME; the page calls
 * NativeBridge.call(command, subCommand, jsonParams) and gets the response map as a JSON string.
 * Each command family has one instance, joined to the handlers given here.
 */
public class WebBridge {

    public static final String JS_NAME = "NativeBridge";

    /**
     * Keys are lowercase to match the toLowerCase lookup in call; a key with capitals could never
     * be found.
     */
    private final Map<String, SubCommandInterface> mCommands = new HashMap<>();

    public WebBridge(Handler handler, GeneralHandler generalHandler) {
        mCommands.put("data", new DataCommands());
        mCommands.put("localdata", new LocalDataCommands());
        mCommands.put("download", new DownloadCommands());
        mCommands.put("media", new MediaCommands());
        mCommands.put("push", new PushCommands());
        mCommands.put("podcast", new PodcastCommands());
        mCommands.put("analytics", new AnalyticsCommands());
        mCommands.put("billing", new BillingCommands());
        mCommands.put("ads", new AdCommands());
        mCommands.put("geolocation", new GeoLocationCommands());
        // Runs after every family is in the map, so putting a new family in the map is enough to
        // connect it to both handlers.
        for (SubCommandInterface commands : mCommands.values()) {
            commands.setHandler(handler, generalHandler);
        }
    }

    /**
     * call
     * @param command command family (case ignored), e.g. "localdata"
     * @param subCommand the family's subcommand, e.g. "setdoc"
     * @param jsonParams JSON object with the parameters; null or empty means none
     * @return the response map as JSON; an unknown command or subcommand answers "not found",
     * parameters that are no JSON object or of a type the command can't take answer an error
     */
    @JavascriptInterface
    public String call(String command, String subCommand, String jsonParams) {
        // The command is lowercased before the lookup, so "LocalData" finds "localdata". A null
        // command goes straight to the not-found answer.
        SubCommandInterface commands = command == null ? null : mCommands.get(command.toLowerCase());
        if (commands == null) {
            // The answer names the command as given, which may be null.
            return JSONUtils.mapToJSON(SubCommandInterface.getResponseNotFound(command));
        }
        if (subCommand == null) {
            return JSONUtils.mapToJSON(SubCommandInterface.getResponseNotFound(null));
        }

        // Blank parameters, and JSON that JSONToMap turns into null, both end as an empty map, so
        // a family never receives null params.
        Map<String, Object> params = null;
        if (StringUtils.isNotBlank(jsonParams)) {
            try {
                params = JSONUtils.JSONToMap(jsonParams);
            } catch (JsonParseException e) {
                // Bad JSON stops the call before any family runs, so no family sees a partial map.
                return JSONUtils.mapToJSON(SubCommandInterface.getGenericErrorResponseMap("Parameters are no JSON object"));
            }
        }
        if (params == null) {
            params = new HashMap<>();
        }

        Map<String, Object> response;
        try {
            response = commands.handleSubCommand(subCommand, params);
        } catch (ClassCastException e) {
            // the commands read their parameters with casts: a value of another type ends here
            response = SubCommandInterface.getResponseWrongParameterType();
        }
        // Errors are serialized like any other answer, so the page tells outcomes apart by the
        // map's content and never receives an exception.
        return JSONUtils.mapToJSON(response);
    }
}
