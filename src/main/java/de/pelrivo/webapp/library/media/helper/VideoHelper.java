/*
 * Wraps a gallery video picker configured once in the constructor. pickVideoFromGallery opens the
 * gallery. The activity's result Intent must then go to setIntentData, and the picker delivers the
 * chosen video to the constructor's callback.
 */
package de.pelrivo.webapp.library.media.helper;

import android.app.Activity;
import android.content.Intent;

import com.kbeanie.multipicker.api.CacheLocation;
import com.kbeanie.multipicker.api.VideoPicker;
import com.kbeanie.multipicker.api.callbacks.VideoPickerCallback;

/**
 * Lets the user pick one video from the device's gallery (multipicker's VideoPicker). The
 * gallery's result (request code Picker.PICK_VIDEO_DEVICE) is handed back through setIntentData.
 */
public class VideoHelper {

    private final VideoPicker mVideoPicker;

    public VideoHelper(Activity activity, VideoPickerCallback videoPickerCallback) {
        mVideoPicker = new VideoPicker(activity);
        // The callback is fixed for the helper's life, since the picker field is final.
        mVideoPicker.setVideoPickerCallback(videoPickerCallback);
        // the copy of the chosen file goes to the app's own storage (needs no storage permission)
        mVideoPicker.setCacheLocation(CacheLocation.INTERNAL_APP_DIR);
        // nothing shows thumbnails
        mVideoPicker.shouldGeneratePreviewImages(false);
    }

    public void pickVideoFromGallery() {
        // Only opens the gallery; the choice arrives through setIntentData.
        mVideoPicker.pickVideo();
    }

    public void setIntentData(Intent intent) {
        // Must follow pickVideoFromGallery with that pick's result Intent.
        mVideoPicker.submit(intent);
    }
}
