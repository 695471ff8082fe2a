/*
 * Carries out on the main thread the work that bridge commands post as messages: downloads through
 * the system DownloadManager with records in the local document store, media picks and captures,
 * uploads, audio recording and playback, analytics page views and location requests. Results
 * arrive later through small listener classes that pass them to JavaScriptDispatcher and drop them
 * while no dispatcher is bound. Downloads share state through the store: downloadFile writes a
 * pending record holding the DownloadManager id, and the receiver registered in the constructor
 * finds that record by id and finishes it. A media action that lacks a permission keeps its
 * message until onMediaPermissionsGranted sends it again.
 */
package de.pelrivo.webapp.library.web.webbridge.handler;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.datasources.LocalDocumentStore;
import de.pelrivo.webapp.library.interfaces.location.GeoLocationInterface;
import de.pelrivo.webapp.library.media.MediaManager;
import de.pelrivo.webapp.library.media.callbacks.MediaPickImageCallback;
import de.pelrivo.webapp.library.media.callbacks.MediaPickMediaCallback;
import de.pelrivo.webapp.library.media.callbacks.MediaPickVideoCallback;
import de.pelrivo.webapp.library.media.callbacks.MediaRecordVideoCallback;
import de.pelrivo.webapp.library.media.callbacks.MediaTakeImageCallback;
import de.pelrivo.webapp.library.media.helper.AudioRecordListener;
import de.pelrivo.webapp.library.utils.PermissionHelper;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;
import de.pelrivo.webapp.library.web.webbridge.commands.AnalyticsCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.DownloadCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.GeoLocationCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.SubCommandInterface;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import net.gotev.uploadservice.data.UploadInfo;
import net.gotev.uploadservice.exceptions.UploadError;
import net.gotev.uploadservice.network.ServerResponse;
import net.gotev.uploadservice.observer.request.RequestObserverDelegate;
import net.gotev.uploadservice.protocols.multipart.MultipartUploadRequest;

/**
 * Receives the messages the bridge commands post (the "what" values are theirs) and carries them
 * out on the main thread, where the activity's views live. mContext is the main activity.
 */
public class GeneralHandler extends Handler {

    /**
     * Cast to Activity for media, analytics and permissions, and to LifecycleOwner for uploads, so
     * it has to be an activity that is also a LifecycleOwner.
     */
    public Context mContext;

    public GeneralHandler(Context context) {
        // The main looper makes handleMessage run on the UI thread, whichever thread the commands
        // post from.
        super(Looper.getMainLooper());
        this.mContext = context;
        // Registering here means completions are heard from the moment the handler exists, before
        // any download is enqueued.
        registerDownloadCompleteReceiver();
    }

    @Override
    public void handleMessage(@NonNull Message msg) {
        // getData creates an empty Bundle when the message has none, so cases that read no data
        // never get null here.
        Bundle data = msg.getData();
        switch (msg.what) {
            case 200: // download file
                // A 200 message carries the raw request map in obj, used for the stored record,
                // and the string parameters in the bundle.
                downloadFile((Map<String, Object>) msg.obj, data);
                break;
            case 204: // download file list
                downloadFileList((Map<String, Object>) msg.obj);
                break;
            case 300: // select media: picture and video
                // Each open or take call that returns false is treated as a missing permission. A
                // copy of the message is kept, so the same case runs again with the same callback
                // once onMediaPermissionsGranted is called.
                if (!MediaManager.getInstance().openMediaGallery((Activity) mContext,
                        new MediaPickMediaCallback(mContext, data.getString("callback")))) {
                    awaitMediaPermission(msg);
                }
                break;
            case 301: // select media: picture only
                if (!MediaManager.getInstance().openImageGallery((Activity) mContext,
                        new MediaPickImageCallback(mContext, data.getString("callback")))) {
                    awaitMediaPermission(msg);
                }
                break;
            case 302: // select media: video only
                if (!MediaManager.getInstance().openVideoGallery((Activity) mContext,
                        new MediaPickVideoCallback(mContext, data.getString("callback")))) {
                    awaitMediaPermission(msg);
                }
                break;
            case 303: // take picture
                if (!MediaManager.getInstance().takePicture((Activity) mContext,
                        new MediaTakeImageCallback(mContext, data.getString("callback")))) {
                    awaitMediaPermission(msg);
                }
                break;
            case 304: // take video
                if (!MediaManager.getInstance().takeVideo((Activity) mContext,
                        new MediaRecordVideoCallback(mContext, data.getString("callback")))) {
                    awaitMediaPermission(msg);
                }
                break;
            case 305: // upload the last used media
                uploadLastUsedMedia(data);
                break;
            case 306: // start audio recording; without the permission it is asked for (the command answered 403)
                // Unlike 300 to 304, this message is not kept, so after the permission is granted
                // the page has to send 306 again to start recording.
                if (PermissionHelper.getInstance().askAndRequestPermission((Activity) mContext,
                        MediaManager.REQUEST_CODE_RECORD_AUDIO, Manifest.permission.RECORD_AUDIO)) {
                    MediaManager.getInstance().startAudioRecording(
                            MediaManager.getInstance().getAudioRecordingTestFileName(mContext), null);
                }
                break;
            case 307: // stop audio recording: the command stops the recording itself and answers its length
                break;
            case 308: // play the recording; the callback hears when playback stops
                // A size of 0 or less counts as no recording, and the callback gets a 404 error
                // instead of playback.
                if (MediaManager.getInstance().getAudioRecordingFileSize() > 0) {
                    MediaManager.getInstance().startAudioRecordedPlayback(
                            new RecordedAudioStoppedListener(data.getString("callback")));
                } else {
                    dispatchMediaError(data.getString("callback"), "404", "NO RECORDED AUDIO");
                }
                break;
            case 309: // stop playing the recording
                // getAudioRecordingFileSize makes the recording helper when there is none yet
                MediaManager.getInstance().getAudioRecordingFileSize();
                MediaManager.getInstance().stopAudioRecordedPlayback(
                        new RecordedAudioStoppedListener(data.getString("callback")));
                break;
            case 501: // matomo page view
                // Path and title are read as the command put them; a missing key reaches the
                // tracker as null.
                Application.getInstance().getMatomoTracker().matomoPageView((Activity) mContext,
                        data.getString(AnalyticsCommands.MATOMO_PAGEVIEW_PATH),
                        data.getString(AnalyticsCommands.MATOMO_PAGEVIEW_TITLE));
                break;
            case 901: // position once
                Application.getInstance().getGeoLocation().getPositionOneTime(mContext,
                        data.getBoolean(GeoLocationCommands.WEBBRIDGE_PARAM_LOCATION_ENFORCE_PRECISE_LOCATION, false),
                        new GeoPositionCallback(data.getString(GeoLocationCommands.GEO_POS_CALLBACK)));
                break;
            case 902: // position periodically
                // Each 902 message makes a new callback object holding the callback name it
                // carries.
                Application.getInstance().getGeoLocation().getPositionPeriodically(mContext,
                        new GeoPositionCallback(data.getString(GeoLocationCommands.GEO_POS_CALLBACK)));
                break;
            default:
                // Handler's own handleMessage does nothing, so an unknown what value is ignored
                // silently.
                super.handleMessage(msg);
                break;
        }
    }

    /**
     * hands the error to the web app's callback, with the GeoLocationCommands keys (the app's
     * location gives no positions, see GeoLocationEmptyImpl)
     */
    private static class GeoPositionCallback implements GeoLocationInterface.GeoLocationListener {
        private final String mCallback;

        GeoPositionCallback(String callback) {
            this.mCallback = callback;
        }

        @Override
        public void onError(int status, String message) {
            // The error is nested: result GEO_POS_ERROR holds a map with GEO_POS_ERROR_CODE and
            // GEO_POS_ERROR_MESSAGE. The page reads the status one level down, not at the top.
            Map<String, Object> error = new HashMap<>();
            error.put(GeoLocationCommands.GEO_POS_ERROR_CODE, status);
            error.put(GeoLocationCommands.GEO_POS_ERROR_MESSAGE, message);
            Map<String, Object> result = new HashMap<>();
            result.put(GeoLocationCommands.GEO_POS_ERROR, error);
            dispatch(result);
        }

        private void dispatch(Map<String, Object> result) {
            // Before init, getInstance is null and the result is dropped; the same check guards
            // every dispatch in this class.
            if (JavaScriptDispatcher.getInstance() != null) {
                JavaScriptDispatcher.getInstance().dispatchGeoPosition(mCallback, result);
            }
        }
    }

    // ---- downloads (200, 204) ----

    /**
     * 200: enqueues the file with the DownloadManager (title and description for its notification,
     * destination by storage) and writes the download record into the local store: the request's
     * fields with k (the downloadID), storage, callback, downloadManagerId and the pending status.
     * A record of the same downloadID is replaced. The record is completed by onDownloadComplete.
     * A file that cannot be enqueued gets no record; its callback is told the download failed.
     */
    private void downloadFile(Map<String, Object> request, Bundle data) {
        String url = data.getString(DownloadCommands.DOWNLOAD_FILE_URL);
        String downloadId = data.getString(DownloadCommands.DOWNLOAD_FILE_DOWNLOAD_ID);
        // A missing storage value means internal. Any value other than external or sd_card also
        // ends in the internal branch of setDownloadDestination.
        String storage = data.getString(DownloadCommands.DOWNLOAD_FILE_STORAGE, DownloadCommands.DOWNLOAD_FILE_STORAGE_INTERNAL);
        String name = data.getString(DownloadCommands.DOWNLOAD_FILE_NAME);
        // An empty name is guessed from the url; for example, a url ending in /files/report.pdf
        // gives report.pdf.
        if (StringUtils.isEmpty(name)) {
            name = URLUtil.guessFileName(url, null, null);
        }
        String callback = data.getString(DownloadCommands.DOWNLOAD_FILE_CALLBACK);
        DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        // Without the system service the callback hears the failure at once and nothing is stored.
        if (downloadManager == null) {
            dispatchDownloadFinished(callback, downloadId, false);
            return;
        }
        long downloadManagerId;
        try {
            DownloadManager.Request downloadRequest = new DownloadManager.Request(Uri.parse(url));
            if (data.containsKey(DownloadCommands.DOWNLOAD_FILE_TITLE)) {
                downloadRequest.setTitle(data.getString(DownloadCommands.DOWNLOAD_FILE_TITLE));
            }
            if (data.containsKey(DownloadCommands.DOWNLOAD_FILE_DESCRIPTION)) {
                downloadRequest.setDescription(data.getString(DownloadCommands.DOWNLOAD_FILE_DESCRIPTION));
            }
            // The destination is set before enqueue. setDownloadDestination throws
            // IllegalStateException when no volume folder exists, and the catch below turns that
            // into a failed download.
            setDownloadDestination(downloadRequest, storage, name);
            // The returned id is what onDownloadComplete later matches, so the record can only be
            // written after this call succeeds.
            downloadManagerId = downloadManager.enqueue(downloadRequest);
        } catch (IllegalArgumentException | IllegalStateException e) {
            // no http(s) url or no storage to write to: nothing is downloaded, no record is written
            e.printStackTrace();
            dispatchDownloadFinished(callback, downloadId, false);
            return;
        }

        // The record starts as a copy of the request, so the caller's map stays unchanged. The
        // keys put afterwards override request fields with the same names.
        Map<String, Object> record = new HashMap<>(request);
        record.put("k", downloadId);
        record.put(DownloadCommands.DOWNLOAD_FILE_STORAGE, storage);
        if (callback != null) {
            record.put(DownloadCommands.DOWNLOAD_FILE_CALLBACK, callback);
        }
        record.put("downloadManagerId", downloadManagerId);
        // Two statuses are kept: downloadStatus holds the DownloadManager's integer, and
        // DOWNLOAD_STATUS_KEY holds the app's own pending, available or failed value.
        record.put("downloadStatus", DownloadManager.STATUS_PENDING);
        record.put(DownloadCommands.DOWNLOAD_STATUS_KEY, DownloadCommands.DOWNLOAD_STATUS_PENDING);

        // Looks for an earlier record with the same downloadID and typ. If one is found, its id is
        // reused so insertData overwrites it; otherwise a random UUID makes a new record. For
        // example, downloading d1 twice keeps one record holding the second enqueue's id, so the
        // first download's completion finds no record and is ignored.
        Map<String, Object> qry = new HashMap<>();
        qry.put("k", downloadId);
        qry.put("typ", DownloadCommands.DOWNLOAD_KEY_FOR_LOCAL_DB);
        List<Map<String, Object>> found = (List<Map<String, Object>>) DocumentStoreManager.getLocalDataStore().queryData(qry).get("data");
        String id = found != null && !found.isEmpty() ? SubCommandInterface.convertToString(found.get(0).get("id")) : UUID.randomUUID().toString();
        DocumentStoreManager.getLocalDataStore().insertData(JSONUtils.docBodyMapToJSON(record), id);
    }

    /**
     * 204: downloadFile for each entry of fileList that has a url and a downloadID as text (the
     * checks of DownloadCommands.downloadFile); the entries keep the list's typ and mode.
     */
    private void downloadFileList(Map<String, Object> request) {
        // A missing fileList, or one that is not a list, does nothing and tells no callback.
        Object fileList = request.get(DownloadCommands.DOWNLOAD_FILE_LIST);
        if (!(fileList instanceof List)) {
            return;
        }
        // Only these keys reach the bundle that downloadFile reads; all other entry fields end up
        // only in the stored record.
        String[] bundleKeys = {DownloadCommands.DOWNLOAD_FILE_URL, DownloadCommands.DOWNLOAD_FILE_DOWNLOAD_ID,
                DownloadCommands.DOWNLOAD_FILE_NAME, DownloadCommands.DOWNLOAD_FILE_DESCRIPTION, DownloadCommands.DOWNLOAD_FILE_TITLE,
                DownloadCommands.DOWNLOAD_FILE_CALLBACK, DownloadCommands.DOWNLOAD_FILE_STORAGE};
        for (Object item : (List<?>) fileList) {
            // Entries that are not maps, lack a text url or downloadID, or fail isValidUrl are
            // skipped without telling any callback.
            if (!(item instanceof Map)) {
                continue;
            }
            // Copied so the typ and mode put below do not change the request's own list.
            Map<String, Object> entry = new HashMap<>((Map<String, Object>) item);
            Object url = entry.get(DownloadCommands.DOWNLOAD_FILE_URL);
            if (!(url instanceof String) || !(entry.get(DownloadCommands.DOWNLOAD_FILE_DOWNLOAD_ID) instanceof String)
                    || !SubCommandInterface.isValidUrl((String) url)) {
                continue;
            }
            Bundle bundle = new Bundle();
            for (String key : bundleKeys) {
                if (entry.containsKey(key)) {
                    // convertToString turns non-text values such as numbers into text, because the
                    // bundle holds only strings here.
                    bundle.putString(key, SubCommandInterface.convertToString(entry.get(key)));
                }
            }
            entry.put("typ", DownloadCommands.DOWNLOAD_KEY_FOR_LOCAL_DB);
            // A mode on the list applies to every entry and replaces an entry's own mode. Without
            // one, entries get the manual mode.
            entry.put("mode", request.containsKey("mode") ? request.get("mode") : DownloadCommands.DOWNLOAD_MODE_MANUAL);
            downloadFile(entry, bundle);
        }
    }

    /**
     * internal: the app's own download folder (the DownloadManager cannot write to the app's
     * private files); external: the shared Download folder; sd_card: the app's folder on the last
     * storage volume, removable storage when there is one
     */
    private void setDownloadDestination(DownloadManager.Request downloadRequest, String storage, String name) {
        if (DownloadCommands.DOWNLOAD_FILE_STORAGE_EXTERNAL.equals(storage)) {
            downloadRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
        } else if (DownloadCommands.DOWNLOAD_FILE_STORAGE_SD_CARD.equals(storage)) {
            File folder = null;
            // getExternalFilesDirs lists the primary volume first and gives null for a volume that
            // is not available. The loop keeps the last non-null folder, so on a device with one
            // volume, sd_card writes to the same folder as internal.
            for (File volumeFolder : mContext.getExternalFilesDirs(Environment.DIRECTORY_DOWNLOADS)) {
                if (volumeFolder != null) {
                    folder = volumeFolder;
                }
            }
            if (folder == null) {
                // Caught in downloadFile, where it becomes a failed download with no record.
                throw new IllegalStateException("no storage volume");
            }
            downloadRequest.setDestinationUri(Uri.fromFile(new File(folder, name)));
        } else {
            downloadRequest.setDestinationInExternalFilesDir(mContext, Environment.DIRECTORY_DOWNLOADS, name);
        }
    }

    /**
     * Listens, while the activity lives, for the DownloadManager's end of a download.
     */
    private void registerDownloadCompleteReceiver() {
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra gives -1, which is then looked up like any other id.
                onDownloadComplete(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
            }
        };
        // Registered without its own Handler, so onReceive runs on the main thread like
        // handleMessage, and record updates from both never overlap.
        ContextCompat.registerReceiver(mContext, receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                ContextCompat.RECEIVER_EXPORTED);
        // Unregistering is tied to ON_DESTROY and happens only when the context is a
        // LifecycleOwner.
        if (mContext instanceof LifecycleOwner) {
            ((LifecycleOwner) mContext).getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    mContext.unregisterReceiver(receiver);
                }
            });
        }
    }

    /**
     * A download has ended: its record gets the DownloadManager's status, the app status
     * (available or failed) and, when successful, the file path; the record's callback is told.
     * A download without record (canceled or deleted meanwhile) is left alone.
     */
    private void onDownloadComplete(long downloadManagerId) {
        LocalDocumentStore store = DocumentStoreManager.getLocalDataStore();
        Map<String, Object> qry = new HashMap<>();
        qry.put("typ", DownloadCommands.DOWNLOAD_KEY_FOR_LOCAL_DB);
        qry.put("downloadManagerId", downloadManagerId);
        List<Map<String, Object>> found = (List<Map<String, Object>>) store.queryData(qry).get("data");
        DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        // The callback name lives in the record, so a missing record or service ends the call
        // without telling anyone.
        if (found == null || found.isEmpty() || downloadManager == null) {
            return;
        }
        Map<String, Object> record = found.get(0);

        // FAILED is the default, so a download the DownloadManager no longer knows ends as failed
        // with no path.
        int status = DownloadManager.STATUS_FAILED;
        String localUri = null;
        // status and file of the download in one query (DownloadCommands.getDownloadStatus reads only the status)
        try (Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadManagerId))) {
            // moveToFirst is false when the id is unknown, for example after removal; status then
            // stays FAILED and localUri stays null.
            if (cursor.moveToFirst()) {
                status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                localUri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
            }
        }
        // Every status other than STATUS_SUCCESSFUL, including running or paused, is stored as
        // failed.
        boolean successful = status == DownloadManager.STATUS_SUCCESSFUL;
        record.put("downloadStatus", status);
        record.put(DownloadCommands.DOWNLOAD_STATUS_KEY, successful ? DownloadCommands.DOWNLOAD_STATUS_AVAILABLE : DownloadCommands.DOWNLOAD_STATUS_FAILED);
        if (successful && localUri != null) {
            record.put("filePath", Uri.parse(localUri).getPath());
        }
        // Writing under the record's own id replaces the record in place, with the pending values
        // overwritten.
        store.insertData(JSONUtils.docBodyMapToJSON(record), SubCommandInterface.convertToString(record.get("id")));
        // The callback and downloadID come from the stored record, so a completion that arrives
        // long after the request still reaches the right callback.
        dispatchDownloadFinished(SubCommandInterface.convertToString(record.get(DownloadCommands.DOWNLOAD_FILE_CALLBACK)),
                SubCommandInterface.convertToString(record.get("k")), successful);
    }

    private static void dispatchDownloadFinished(String callback, String downloadId, boolean successful) {
        if (JavaScriptDispatcher.getInstance() != null) {
            JavaScriptDispatcher.getInstance().dispatchDownloadFinishedFunction(callback, downloadId, successful);
        }
    }

    // ---- media (300-309) ----

    /**
     * the last pick or capture message (300-304) that is waiting for a permission
     */
    private Message mMediaMessageAwaitingPermission;

    private void awaitMediaPermission(Message msg) {
        // Message.obtain copies the message, because the Looper recycles the original once
        // handleMessage returns. Only the latest waiting message is kept, so a new one replaces an
        // earlier one.
        mMediaMessageAwaitingPermission = Message.obtain(msg);
    }

    /**
     * The activity got every permission MediaManager asked for: the waiting pick or capture runs again.
     */
    public void onMediaPermissionsGranted() {
        if (mMediaMessageAwaitingPermission != null) {
            // The copy is queued to this handler and runs again through handleMessage with the
            // same what value and callback.
            sendMessage(mMediaMessageAwaitingPermission);
            // Cleared so a second grant does not repeat the pick. If the retried open returns
            // false again, handleMessage stores a fresh copy.
            mMediaMessageAwaitingPermission = null;
        }
    }

    /**
     * 305: sends the last used media file (pref_last_used_media) and the request's params as a
     * multipart POST to the request's url; the outcome reaches the request's callback
     */
    @SuppressWarnings("unchecked")
    private void uploadLastUsedMedia(Bundle data) {
        String callback = data.getString("callback");
        try {
            MultipartUploadRequest request = new MultipartUploadRequest(mContext, data.getString("url"))
                    .addFileToUpload(SettingsHelper.getString(mContext, MediaManager.PREF_KEY_LAST_USED_MEDIA_FILE, ""), "file");
            // The params arrive serialized in the bundle; null means the request had none, and
            // each value is added as a text form field.
            Map<String, String> params = (Map<String, String>) data.getSerializable("params");
            if (params != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    request.addParameter(param.getKey(), param.getValue());
                }
            }
            // The observer is tied to the activity as LifecycleOwner, and UploadCallback receives
            // the outcome.
            request.subscribe(mContext, (LifecycleOwner) mContext, new UploadCallback(callback));
        } catch (FileNotFoundException | IllegalArgumentException e) {
            dispatchMediaError(callback, "404", "NO MEDIA FILE TO UPLOAD");
        }
    }

    private static void dispatchMediaError(String callback, String error, String msg) {
        if (JavaScriptDispatcher.getInstance() != null) {
            JavaScriptDispatcher.getInstance().dispatchMediaError(callback, error, msg);
        }
    }

    /**
     * hands the server's answer, or the error (the HTTP status, else 500), to the upload's callback
     */
    private static class UploadCallback implements RequestObserverDelegate {
        private final String mCallback;

        UploadCallback(String callback) {
            this.mCallback = callback;
        }

        @Override
        public void onSuccess(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
            if (JavaScriptDispatcher.getInstance() != null) {
                // The code and body are passed on unchanged; dispatchUploadFinished adds status
                // ok.
                JavaScriptDispatcher.getInstance().dispatchUploadFinished(mCallback, serverResponse.getCode(), serverResponse.getBodyString());
            }
        }

        @Override
        public void onError(Context context, UploadInfo uploadInfo, Throwable exception) {
            // An UploadError carries the server's response, so its HTTP code and body reach the
            // page, for example 413 with the server's text. Any other failure reports 500 with the
            // exception message, or "null" when the exception has none.
            if (exception instanceof UploadError) {
                ServerResponse response = ((UploadError) exception).getServerResponse();
                dispatchMediaError(mCallback, String.valueOf(response.getCode()), response.getBodyString());
            } else {
                dispatchMediaError(mCallback, "500", String.valueOf(exception.getMessage()));
            }
        }
    }

    /**
     * tells the callback once that the recorded audio's playback has stopped (the recording helper
     * keeps its listeners, so later stops are not told again)
     */
    private static class RecordedAudioStoppedListener implements AudioRecordListener {
        private final String mCallback;
        /**
         * One report per listener; each 308 or 309 message makes its own listener.
         */
        private boolean mTold = false;

        RecordedAudioStoppedListener(String callback) {
            this.mCallback = callback;
        }

        @Override
        public void onRecorderStarted() {
        }

        @Override
        public void onRecorderStopped(long duration) {
        }

        @Override
        public void onPlayerStarted() {
        }

        @Override
        public void onPlayerStopped() {
            if (!mTold && JavaScriptDispatcher.getInstance() != null) {
                mTold = true;
                JavaScriptDispatcher.getInstance().dispatchRecordedAudioStopped(mCallback);
            }
        }
    }
}
