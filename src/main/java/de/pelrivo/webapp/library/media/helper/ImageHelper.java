/*
 * Wraps a gallery image picker configured once in the constructor. pickImageFromGallery opens the
 * gallery. The result Intent the activity receives must be passed to setIntentData, and the picker
 * then delivers the image to the callback given at construction.
 */
package de.pelrivo.webapp.library.media.helper;

import android.app.Activity;
import android.content.Intent;

import com.kbeanie.multipicker.api.CacheLocation;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;

/**
 * Lets the user pick one image from the device's gallery (multipicker's ImagePicker). The
 * gallery's result (request code Picker.PICK_IMAGE_DEVICE) is handed back through setIntentData;
 * the chosen image then reaches the callback on the main thread.
 */
public class ImageHelper {

    private final ImagePicker mImagePicker;

    public ImageHelper(Activity activity, ImagePickerCallback imagePickerCallback) {
        mImagePicker = new ImagePicker(activity);
        // Set before any pick starts, so every result of this helper goes to this callback.
        mImagePicker.setImagePickerCallback(imagePickerCallback);
        // the copy of the chosen file goes to the app's own storage (needs no storage permission)
        mImagePicker.setCacheLocation(CacheLocation.INTERNAL_APP_DIR);
        // nothing shows thumbnails
        mImagePicker.shouldGenerateThumbnails(false);
    }

    public void pickImageFromGallery() {
        // Only starts the gallery; nothing is returned until the result Intent is passed to
        // setIntentData.
        mImagePicker.pickImage();
    }

    public void setIntentData(Intent intent) {
        // Must follow pickImageFromGallery with that pick's result Intent.
        mImagePicker.submit(intent);
    }
}
