/*
 * Wraps a media picker for one image or video, used in one of two ways. Either build it with an
 * activity and a callback and call pickMediaFromGallery, or build it empty and call
 * chooseImageFromGallery, which supplies a MediaPickMediaCallback itself. In both cases the
 * activity's result Intent goes to setIntentData. createPicker is the one place where the picker's
 * options are set.
 */
package de.pelrivo.webapp.library.media.helper;

import android.app.Activity;
import android.content.Intent;

import com.kbeanie.multipicker.api.CacheLocation;
import com.kbeanie.multipicker.api.MediaPicker;
import com.kbeanie.multipicker.api.callbacks.MediaPickerCallback;

import de.pelrivo.webapp.library.media.callbacks.MediaPickMediaCallback;

/**
 * Lets the user pick one image or video from the device (multipicker's MediaPicker). The
 * result (request code Picker.PICK_MEDIA) is handed back through setIntentData.
 */
public class MediaHelper {

    /**
     * Null after the no-argument constructor until chooseImageFromGallery fills it.
     */
    private MediaPickerCallback mMediaPickerCallback;
    /**
     * Null after the no-argument constructor. pickMediaFromGallery and setIntentData need it set,
     * so with that constructor chooseImageFromGallery must run first.
     */
    private MediaPicker mMediaPicker;

    /**
     * Without a callback: see chooseImageFromGallery.
     */
    public MediaHelper() {
    }

    public MediaHelper(Activity activity, MediaPickerCallback mediaPickerCallback) {
        mMediaPickerCallback = mediaPickerCallback;
        mMediaPicker = createPicker(activity);
    }

    public void pickMediaFromGallery() {
        mMediaPicker.pickMedia();
    }

    /**
     * Opens the gallery for a helper made without a callback: the chosen item only becomes the
     * last used media (pref_last_used_media), no web app callback is told.
     */
    public void chooseImageFromGallery(Activity activity) {
        // A callback given to the constructor is kept; only a missing one is replaced.
        if (mMediaPickerCallback == null) {
            mMediaPickerCallback = new MediaPickMediaCallback(activity, null);
        }
        // A new picker is built on every call, so it belongs to the activity passed here and uses
        // the callback just chosen.
        mMediaPicker = createPicker(activity);
        mMediaPicker.pickMedia();
    }

    public void setIntentData(Intent intent) {
        mMediaPicker.submit(intent);
    }

    private MediaPicker createPicker(Activity activity) {
        MediaPicker picker = new MediaPicker(activity);
        // Reads the field, so mMediaPickerCallback must be set before createPicker runs, as both
        // callers do.
        picker.setMediaPickerCallback(mMediaPickerCallback);
        // the copy of the chosen file goes to the app's own storage (needs no storage permission)
        picker.setCacheLocation(CacheLocation.INTERNAL_APP_DIR);
        // nothing shows thumbnails or preview images
        picker.shouldGenerateThumbnails(false);
        picker.shouldGeneratePreviewImages(false);
        return picker;
    }
}
