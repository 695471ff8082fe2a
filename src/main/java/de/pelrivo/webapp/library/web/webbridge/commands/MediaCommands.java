/*
 * Turns web bridge media commands into Android messages posted to the shared GeneralHandler, and
 * returns a response map to the caller. handleSubCommand picks a private method by the lower-cased
 * command name. Each method builds a Message with a numeric what code and a Bundle of string
 * values, usually the JavaScript callback name, and posts it with sendMessage. Most methods return
 * as soon as the message is posted, so their map only reports whether the request was accepted.
 * stopAudioRecording also reads the recording length and file size from MediaManager and returns
 * them. setHandler must run first, because every command method uses generalHandler.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;

import androidx.core.content.ContextCompat;

import de.pelrivo.webapp.library.media.MediaManager;
import de.pelrivo.webapp.library.utils.SettingsHelper;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings({"unused"})
public class MediaCommands extends SubCommandInterface{
    // The three callback constants hold the same text, "callback", so changing one affects only
    // the command that reads it.
    public static final String MEDIA_KEY_SELECT_MEDIA_CALLBACK = "callback";
    // The value may be a single string or a list of strings; selectMedia turns it into message
    // code 301, 302 or 300.
    public static final String MEDIA_KEY_SELECT_MEDIA_ALLOW_MEDIA = "allowedMedia";

    // The aspect ratio goes into the bundle through convertToString without further checks, so any
    // type is accepted.
    public static final String MEDIA_KEY_TAKE_PICTURE_ASPECT_RATIO = "aspectRatio";
    public static final String MEDIA_KEY_TAKE_PICTURE_CALLBACK = "callback";

    public static final String MEDIA_KEY_TAKE_VIDEO_CALLBACK = "callback";

    // The upload url must be a String that passes isValidUrl; params and callback are optional.
    public static final String MEDIA_KEY_UPLOAD_URL = "url";
    public static final String MEDIA_KEY_UPLOAD_PARAMS = "params";
    public static final String MEDIA_KEY_UPLOAD_CALLBACK = "callback";

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> handleSubCommand(String command, Map<String, Object> params) {
        Map<String, Object> response;

        // Matching ignores case because the command is lower-cased first, so "takePicture" and
        // "TAKEPICTURE" both reach takePicture; command must not be null. Unknown names get the
        // 404 not-found map, which echoes the original spelling.
        switch (command.toLowerCase()) {
            case "selectmedia":
                response = this.selectMedia(params);
                break;
            case "takepicture":
                response = this.takePicture(params);
                break;
            case "takevideo":
                response = this.takeVideo(params);
                break;
            case "upload":
                response = this.upload(params);
                break;

            case "playrecordedaudio":
                response = this.playRecordedAudio(params);
                break;

            case "startaudiorec":
                response = this.startAudioRecording(params);
                break;

            case "stopaudiorec":
                response = this.stopAudioRecording(params);
                break;

            case "stoprecordedaudio":
                response = this.stopRecordedAudio(params);
                break;

            default:
                response = getResponseNotFound(command);
                break;
        }

        return response;
    }

    // A message is posted only when the media type resolves and a String callback is present;
    // every other path returns an error map and sends nothing. Null params returns the 404
    // bad-type map, not the missing-parameter one.
    @SuppressWarnings("unchecked")
    private Map<String, Object> selectMedia(Map<String, Object> params) {
        Map<String, Object> response = getResponseSuccessful();
        Message msg = Message.obtain(this.generalHandler);
        Bundle bundle = new Bundle();

        if (params == null) {
            response = getResponseWrongParameterType();
        } else {
            // 301 = picture only, 302 = video only, 300 = picture and video
            if (params.containsKey(MEDIA_KEY_SELECT_MEDIA_ALLOW_MEDIA)) {
                // A list decides by its element only when it has exactly one: ["video"] gives 302,
                // while ["picture","video"] or an empty list gives 300. The comparison ignores
                // case, so "Picture" also gives 301.
                Object mediaTypes = params.get(MEDIA_KEY_SELECT_MEDIA_ALLOW_MEDIA);

                if (mediaTypes instanceof List) {
                    List mediaList = (List) mediaTypes;

                    if (mediaList.size() > 0) {
                        if (mediaList.size() == 1) {
                            if (StringUtils.equalsIgnoreCase((CharSequence) mediaList.get(0), "picture")) {
                                msg.what = 301;
                            } else if (StringUtils.equalsIgnoreCase((CharSequence) mediaList.get(0), "video")) {
                                msg.what = 302;
                            } else {
                                msg.what = 300;
                            }
                        } else {
                            msg.what = 300;
                        }
                    } else {
                        msg.what = 300;
                    }
                } else if (mediaTypes instanceof String) {
                    if (StringUtils.equalsIgnoreCase(String.valueOf(mediaTypes), "picture")) {
                        msg.what = 301;
                    } else if (StringUtils.equalsIgnoreCase(String.valueOf(mediaTypes), "video")) {
                        msg.what = 302;
                    } else {
                        msg.what = 300;
                    }
                } else {
                    // Numbers, maps or other types for allowedMedia are rejected here, before the
                    // callback is checked.
                    return getResponseWrongParameterType();
                }
            } else {
                // Without allowedMedia both pictures and videos are offered.
                msg.what = 300;
            }

            // The callback must be a String; a numeric callback is rejected here, even though
            // convertToString could turn it into text.
            if (params.containsKey(MEDIA_KEY_SELECT_MEDIA_CALLBACK)) {
                if (params.get(MEDIA_KEY_SELECT_MEDIA_CALLBACK) instanceof String) {
                    bundle.putString("callback", SubCommandInterface.convertToString(params.get(MEDIA_KEY_SELECT_MEDIA_CALLBACK)));
                    msg.setData(bundle);
                    this.generalHandler.sendMessage(msg);
                } else {
                    return getResponseMissingParameter();
                }
            } else {
                return getResponseMissingParameter();
            }
        }

        return response;
    }

    // Posts code 308 with the callback from params. A missing callback key gives an empty string,
    // because convertToString maps null to its "" default. The ok response is built up front and
    // does not depend on the handler.
    private Map<String, Object> playRecordedAudio(Map<String, Object> params) {
        Map<String, Object> response = getResponseSuccessful();
        Message msg = Message.obtain(this.generalHandler);
        msg.what = 308;
        Bundle bundle = new Bundle();

        bundle.putString("callback", SubCommandInterface.convertToString(params.get("callback")));

        msg.setData(bundle);
        this.generalHandler.sendMessage(msg);

        return response;
    }

    // Posts code 306 with an empty bundle before it checks the RECORD_AUDIO permission, so the
    // handler receives the message even when this method then returns the 403 map. The two
    // outcomes differ in shape: an ok status, or an error key holding "403".
    private Map<String, Object> startAudioRecording(Map<String, Object> params) {
        Map<String, Object> response = new HashMap<>();
        Message msg = Message.obtain(this.generalHandler);
        msg.what = 306;

        Bundle bundle = new Bundle();
        msg.setData(bundle);
        this.generalHandler.sendMessage(msg);

        // CHECK PERMISSION
        if (ContextCompat.checkSelfPermission(this.generalHandler.mContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // HTTP_FORBIDDEN is 403; it is stored as the string "403" to match the string codes of
            // the shared helpers.
            response.put("error", String.valueOf(HttpURLConnection.HTTP_FORBIDDEN));
            return response;
        }

        response = getResponseSuccessful();
        return response;
    }

    // Posts code 307, then stops the recording through MediaManager directly. The recording file
    // name is stored in settings under PREF_KEY_LAST_USED_MEDIA_FILE whether or not the recording
    // succeeded.
    private Map<String, Object> stopAudioRecording(Map<String, Object> params) {
        Map<String, Object> response;
        Message msg = Message.obtain(this.generalHandler);

        msg.what = 307;
        Bundle bundle = new Bundle();
        msg.setData(bundle);
        this.generalHandler.sendMessage(msg);

        // The returned length goes into the response, and a value of 0 or less is treated as
        // failure below.
        long recordingTime = MediaManager.getInstance().stopAudioRecording(null);

        String fileName = MediaManager.getInstance().getAudioRecordingTestFileName(this.generalHandler.mContext);
        SettingsHelper.set(this.generalHandler.mContext, MediaManager.PREF_KEY_LAST_USED_MEDIA_FILE, fileName);

        response = new HashMap<>();

        long fileSize = MediaManager.getInstance().getAudioRecordingFileSize();

        // Both values must be positive: a length of 3000 with a 0-byte file still gives the error
        // map. This error is the integer 500, while the shared helpers store codes as strings such
        // as "400".
        if ((recordingTime > 0) && (fileSize > 0)) {
            response.put("length", recordingTime);
            response.put("filesize", fileSize);
        } else {
            response.put("error", 500);
            response.put("msg", "AUDIO COULD NOT BE CREATED");
        }

        return response;
    }

    private Map<String, Object> stopRecordedAudio(Map<String, Object> params) {
        Map<String, Object> response = getResponseSuccessful();
        Message msg = Message.obtain(this.generalHandler);
        msg.what = 309;
        Bundle bundle = new Bundle();

        bundle.putString("callback", SubCommandInterface.convertToString(params.get("callback")));

        msg.setData(bundle);
        this.generalHandler.sendMessage(msg);

        return response;
    }

    // Checks FEATURE_CAMERA first; without a camera it returns error "415" and posts nothing.
    // Otherwise it posts code 303 with an optional callback and aspect ratio. params may be null,
    // and missing keys are left out, so the receiver can get an empty bundle.
    private Map<String, Object> takePicture(Map<String, Object> params) {
        Map<String, Object> response = null;

        if (!this.generalHandler.mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            response = new HashMap<>();
            response.put("error", "415");
            response.put("msg", "Hardware Camera not available on this device");
        } else {
            Message msg = Message.obtain(this.generalHandler);
            msg.what = 303;
            Bundle bundle = new Bundle();

            if (params != null) {
                if (params.containsKey(MEDIA_KEY_TAKE_PICTURE_CALLBACK)) {
                    bundle.putString("callback", SubCommandInterface.convertToString(params.get(MEDIA_KEY_TAKE_PICTURE_CALLBACK)));
                }

                // Non-string values are turned into text: a Double 1.5 becomes "1.5", and a
                // Boolean becomes "".
                if (params.containsKey(MEDIA_KEY_TAKE_PICTURE_ASPECT_RATIO)) {
                    bundle.putString("aspectRatio", SubCommandInterface.convertToString(params.get(MEDIA_KEY_TAKE_PICTURE_ASPECT_RATIO)));
                }
            }

            msg.setData(bundle);
            this.generalHandler.sendMessage(msg);

            response = getResponseSuccessful();
        }

        return response;
    }

    // Uses the same camera check and 415 error as takePicture, then posts code 304 with only an
    // optional callback.
    private Map<String, Object> takeVideo(Map<String, Object> params) {
        Map<String, Object> response = null;

        if (!this.generalHandler.mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            response = new HashMap<>();
            response.put("error", "415");
            response.put("msg", "Hardware Camera not available on this device");
        } else {
            Message msg = Message.obtain(this.generalHandler);
            msg.what = 304;
            Bundle bundle = new Bundle();

            if (params != null) {
                if (params.containsKey(MEDIA_KEY_TAKE_VIDEO_CALLBACK)) {
                    bundle.putString("callback", SubCommandInterface.convertToString(params.get(MEDIA_KEY_TAKE_VIDEO_CALLBACK)));
                }
            }

            msg.setData(bundle);
            this.generalHandler.sendMessage(msg);

            response = getResponseSuccessful();
        }

        return response;
    }

    // Needs a String url that passes isValidUrl. Every failed check, including null params or a
    // malformed URL, returns the same missing-parameter 400 map and posts nothing. On success it
    // posts code 305 with the url, optional params and optional callback.
    @SuppressWarnings("unchecked")
    private Map<String, Object> upload(Map<String, Object> params) {
        Map<String, Object> response;
        Message msg = Message.obtain(this.generalHandler);
        msg.what = 305;
        Bundle bundle = new Bundle();

        if (params != null) {
            if (params.containsKey(MEDIA_KEY_UPLOAD_URL)) {
                if (params.get(MEDIA_KEY_UPLOAD_URL) instanceof String) {
                    String url = SubCommandInterface.convertToString(params.get(MEDIA_KEY_UPLOAD_URL));

                    if (SubCommandInterface.isValidUrl(url)) {
                        bundle.putString("url", url);

                        if (params.containsKey(MEDIA_KEY_UPLOAD_PARAMS)) {
                            // A params value that is not a Map is ignored without error, and the
                            // upload still goes ahead.
                            if (params.get(MEDIA_KEY_UPLOAD_PARAMS) instanceof Map) {
                                HashMap<String, String> parsedUploadParams = new HashMap<>();
                                Map<String, Object> uploadParams = (Map<String, Object>) params.get(MEDIA_KEY_UPLOAD_PARAMS);

                                // Each value is flattened with String.valueOf into a HashMap of
                                // strings, which is Serializable and can go into the Bundle. For
                                // example, {"id": 7, "tag": null} becomes {"id": "7", "tag":
                                // "null"}. An empty map is still stored as an empty HashMap.
                                if ((uploadParams != null) && (uploadParams.keySet().size() > 0)) {
                                    for (String key : uploadParams.keySet()) {
                                        parsedUploadParams.put(key, String.valueOf(uploadParams.get(key)));
                                    }
                                }

                                bundle.putSerializable("params", parsedUploadParams);
                            }
                        }

                        // Unlike selectMedia, a missing or non-String callback does not stop the
                        // upload; it is just left out.
                        if (params.containsKey(MEDIA_KEY_UPLOAD_CALLBACK) && (params.get(MEDIA_KEY_UPLOAD_CALLBACK) instanceof String)) {
                            bundle.putString("callback", SubCommandInterface.convertToString(params.get(MEDIA_KEY_UPLOAD_CALLBACK)));
                        }

                        msg.setData(bundle);
                        this.generalHandler.sendMessage(msg);

                        response = getResponseSuccessful();
                    } else {
                        response = getResponseMissingParameter();
                    }
                } else {
                    response = getResponseMissingParameter();
                }
            } else {
                response = getResponseMissingParameter();
            }
        } else {
            response = getResponseMissingParameter();
        }

        return response;
    }
}
