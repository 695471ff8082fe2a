/*
 * Wraps a camera image picker that the constructor configures once with the callback, internal
 * cache and no thumbnails. The caller first calls takePicture to launch the camera. When the
 * activity later receives the result, the caller passes that Intent to setIntentData. The picker
 * then processes the file and reports it to the callback.
 */
package de.pelrivo.webapp.library.media.helper;

import android.app.Activity;
import android.content.Intent;

import com.kbeanie.multipicker.api.CacheLocation;
import com.kbeanie.multipicker.api.CameraImagePicker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;

/**
 * Takes a picture with the device's camera app (multipicker's CameraImagePicker). The camera
 * writes to a file the picker chose; its result (request code Picker.PICK_IMAGE_CAMERA) is
 * handed back through setIntentData.
 */
public class CameraImageHelper {

    /**
     * Final and configured in the constructor, so the helper stays bound to the activity and
     * callback it was built with.
     */
    private final CameraImagePicker mCameraImagePicker;

    public CameraImageHelper(Activity activity, ImagePickerCallback imagePickerCallback) {
        mCameraImagePicker = new CameraImagePicker(activity);
        mCameraImagePicker.setImagePickerCallback(imagePickerCallback);
        // the copy of the chosen file goes to the app's own storage (needs no storage permission)
        mCameraImagePicker.setCacheLocation(CacheLocation.INTERNAL_APP_DIR);
        // nothing shows thumbnails
        mCameraImagePicker.shouldGenerateThumbnails(false);
    }

    /**
     * @return the path the camera app is asked to write the picture to
     */
    public String takePicture() {
        // The picker starts the camera app here; the picture only reaches the callback after
        // setIntentData.
        return mCameraImagePicker.pickImage();
    }

    public void setIntentData(Intent intent) {
        // Must follow takePicture; the picker hands the processed image to the callback set in the
        // constructor.
        mCameraImagePicker.submit(intent);
    }
}
