/*
 * Handles a photo just taken. The first image's original path is saved as the last used media
 * file, and the image is sent to the dispatcher's take-picture call with the callback id set at
 * construction.
 */
package de.pelrivo.webapp.library.media.callbacks;

import android.content.Context;

import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;

import de.pelrivo.webapp.library.media.MediaManager;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

import java.util.List;

public class MediaTakeImageCallback implements ImagePickerCallback {

String callbackId;
Context context;

public MediaTakeImageCallback(Context context, String callbackId){
    this.callbackId = callbackId;
    this.context = context;
}


    @Override
    public void onError(String s) {

    }

    @Override
    public void onImagesChosen(List<ChosenImage> list) {
        // Empty results are ignored, and any images beyond the first are dropped.
        if(list.size() > 0) {
            SettingsHelper.set(context, MediaManager.PREF_KEY_LAST_USED_MEDIA_FILE, list.get(0).getOriginalPath());
            JavaScriptDispatcher.getInstance().dispatchTakePictureClicked(callbackId, list.get(0));

        }
    }
}
