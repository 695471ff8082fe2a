/*
 * Turns native results (ad failures, downloads, picked or captured media, uploads, audio playback
 * and positions) into calls of named JavaScript functions in the bound WebView. Each public method
 * builds a small result map and passes it, with the callback name, to dispatchJavaScriptFunction.
 * That method serializes the map to JSON and evaluates the script, moving to the main thread when
 * called from another thread. The single instance lives in a static field; callers read it with
 * getInstance and skip the call while it is null.
 */
package de.pelrivo.webapp.library.web.jscalls;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.kbeanie.multipicker.api.entity.ChosenFile;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.kbeanie.multipicker.api.entity.ChosenVideo;

import de.pelrivo.webapp.library.web.webbridge.commands.AdCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.DownloadCommands;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Calls back into the web app. Bound once to the activity's WebView with init; every dispatch
 * method evaluates "callbackName(jsonArgument)" in it on the main thread.
 */
public class JavaScriptDispatcher {

    /**
     * Volatile because getInstance reads the field without the lock that init holds, so every
     * thread sees the latest binding.
     */
    private static volatile JavaScriptDispatcher instance = null;

    private final WebView mWebView;
    /**
     * Tied to the main looper when the object is made, so a post from any thread runs where
     * WebView calls are allowed.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private JavaScriptDispatcher(WebView webView) {
        this.mWebView = webView;
    }

    /**
     * binds the dispatcher to the web view; a later call replaces the binding, null unbinds it
     * (dispatches are then dropped)
     */
    public static synchronized void init(WebView webView) {
        instance = new JavaScriptDispatcher(webView);
    }

    /**
     * Null until init has run.
     */
    public static JavaScriptDispatcher getInstance() {
        return instance;
    }

    /**
     * evaluates callbackName(json of argument) on the main thread; nothing is done without a callback name
     */
    private void dispatchJavaScriptFunction(String callbackName, Map<String, Object> argument) {
        // Both checks return before any JSON is built, so a dispatch with no receiver costs
        // nothing and reports nothing to the page or to the caller.
        if (StringUtils.isEmpty(callbackName) || mWebView == null) {
            return;
        }
        // The name goes in as given and the JSON map is its only argument. For example, the name
        // onDone with the map status STOPPED becomes onDone({"status":"STOPPED"}), so the name
        // must be something the page can call.
        final String script = callbackName + "(" + JSONUtils.mapToJSON(argument) + ")";
        // On the main thread the script runs at once. From any other thread it is posted and runs
        // after messages already queued. The value the page returns is not wanted, so the result
        // callback is null.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            mWebView.evaluateJavascript(script, null);
        } else {
            mMainHandler.post(() -> mWebView.evaluateJavascript(script, null));
        }
    }

    /**
     * banner could not be loaded: callback gets {"id": id, "error": "...", "msg": "..."}
     */
    public void dispatchAdsBannerLoadFailedRequest(Bundle bundle) {
        Map<String, Object> result = new HashMap<>();
        // A missing banner id becomes an empty string, so the page always gets the id key. The
        // callback name has no default, and without one the dispatch is dropped.
        result.put(AdCommands.BANNER_ID, bundle.getString(AdCommands.BANNER_ID, ""));
        // The code is the string "400", not a number, like the error codes passed through
        // dispatchMediaError.
        result.put("error", "400");
        result.put("msg", "Banner could not be loaded");
        dispatchJavaScriptFunction(bundle.getString(AdCommands.BANNER_CALLBACK), result);
    }

    /**
     * geo position result or error for the web app's callback (keys of GeoLocationCommands)
     */
    public void dispatchGeoPosition(String callbackName, Map<String, Object> result) {
        dispatchJavaScriptFunction(callbackName, result);
    }

    /**
     * a download was canceled: callback gets {"downloadID": downloadId, "status": "CANCELED"}
     */
    public void dispatchDownloadCanceledFunction(String callbackName, String downloadId) {
        Map<String, Object> result = new HashMap<>();
        result.put(DownloadCommands.DOWNLOAD_FILE_DOWNLOAD_ID, downloadId);
        result.put("status", "CANCELED");
        dispatchJavaScriptFunction(callbackName, result);
    }

    /**
     * a download has ended: callback gets {"downloadID": downloadId, "status": "READY"|"ERROR"}
     */
    public void dispatchDownloadFinishedFunction(String callbackName, String downloadId, boolean successful) {
        Map<String, Object> result = new HashMap<>();
        result.put(DownloadCommands.DOWNLOAD_FILE_DOWNLOAD_ID, downloadId);
        // GeneralHandler also passes false when the download could not even be enqueued, so ERROR
        // covers both a failed transfer and a failed start.
        result.put("status", successful ? "READY" : "ERROR");
        dispatchJavaScriptFunction(callbackName, result);
    }

    /**
     * a picture or video was picked: callback gets the media's description (see mediaResult)
     */
    public void dispatchSelectMediaClicked(String callbackName, ChosenFile media) {
        // The pick may return either kind; mediaResult adds the size keys according to the
        // object's run-time class, so one method serves mixed picks.
        dispatchJavaScriptFunction(callbackName, mediaResult(media));
    }

    /**
     * a picture was taken: callback gets the picture's description (see mediaResult)
     */
    public void dispatchTakePictureClicked(String callbackName, ChosenImage image) {
        dispatchJavaScriptFunction(callbackName, mediaResult(image));
    }

    /**
     * a video was recorded: callback gets the video's description (see mediaResult)
     */
    public void dispatchTakeVideoClicked(String callbackName, ChosenVideo video) {
        dispatchJavaScriptFunction(callbackName, mediaResult(video));
    }

    /**
     * the upload was answered: callback gets {"status": "ok", "code": httpCode, "response": body}
     */
    public void dispatchUploadFinished(String callbackName, int code, String response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", "ok");
        // The code is an int, so it reaches the JSON as a number, unlike the string error codes of
        // dispatchMediaError.
        result.put("code", code);
        result.put("response", response);
        dispatchJavaScriptFunction(callbackName, result);
    }

    /**
     * playback of the recorded audio has stopped: callback gets {"status": "STOPPED"}
     */
    public void dispatchRecordedAudioStopped(String callbackName) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", "STOPPED");
        dispatchJavaScriptFunction(callbackName, result);
    }

    /**
     * a media job (upload, playback) failed: callback gets {"error": error, "msg": msg}
     */
    public void dispatchMediaError(String callbackName, String error, String msg) {
        Map<String, Object> result = new HashMap<>();
        result.put("error", error);
        result.put("msg", msg);
        dispatchJavaScriptFunction(callbackName, result);
    }

    /**
     * {"type": "image"|"video", "path", "name", "mimeType", "size", "width", "height"} and, for
     * videos, "duration" in milliseconds
     */
    private static Map<String, Object> mediaResult(ChosenFile media) {
        Map<String, Object> result = new HashMap<>();
        result.put("type", media.getType());
        result.put("path", media.getOriginalPath());
        result.put("name", media.getDisplayName());
        result.put("mimeType", media.getMimeType());
        result.put("size", media.getSize());
        // The image test comes first, followed by an else-if, so a file that is neither image nor
        // video gets only the five common keys.
        if (media instanceof ChosenImage) {
            result.put("width", ((ChosenImage) media).getWidth());
            result.put("height", ((ChosenImage) media).getHeight());
        } else if (media instanceof ChosenVideo) {
            result.put("width", ((ChosenVideo) media).getWidth());
            result.put("height", ((ChosenVideo) media).getHeight());
            // Only videos get this key, so the page must treat duration as optional.
            result.put("duration", ((ChosenVideo) media).getDuration());
        }
        return result;
    }
}
