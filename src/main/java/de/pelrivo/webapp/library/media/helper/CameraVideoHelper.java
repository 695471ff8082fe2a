/*
 * Wraps a camera video picker that the constructor configures once with the callback, internal
 * cache and no preview images. recordVideo launches the camera app. The activity's result Intent
 * must then be passed to setIntentData, after which the picker reports the video to the callback.
 */
package de.pelrivo.webapp.library.media.helper;

import android.app.Activity;
import android.content.Intent;

import com.kbeanie.multipicker.api.CacheLocation;
import com.kbeanie.multipicker.api.CameraVideoPicker;
import com.kbeanie.multipicker.api.callbacks.VideoPickerCallback;

/**
 * Records a video with the device's camera app (multipicker's CameraVideoPicker). Its result
 * (request code Picker.PICK_VIDEO_CAMERA) is handed back through setIntentData.
 */
public class CameraVideoHelper {

    private final CameraVideoPicker mCameraVideoPicker;

    public CameraVideoHelper(Activity activity, VideoPickerCallback videoPickerCallback) {
        mCameraVideoPicker = new CameraVideoPicker(activity);
        // The callback is fixed for the helper's life, since the picker field is final.
        mCameraVideoPicker.setVideoPickerCallback(videoPickerCallback);
        // the copy of the chosen file goes to the app's own storage (needs no storage permission)
        mCameraVideoPicker.setCacheLocation(CacheLocation.INTERNAL_APP_DIR);
        // nothing shows thumbnails
        mCameraVideoPicker.shouldGeneratePreviewImages(false);
    }

    /**
     * @return the path the camera app is asked to write the video to
     */
    public String recordVideo() {
        // Only starts recording; nothing reaches the callback until setIntentData gets the result
        // Intent.
        return mCameraVideoPicker.pickVideo();
    }

    public void setIntentData(Intent intent) {
        // Must follow recordVideo; the picker processes the returned video and calls the
        // constructor's callback.
        mCameraVideoPicker.submit(intent);
    }
}
