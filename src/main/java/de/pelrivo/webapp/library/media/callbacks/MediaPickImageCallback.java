/*
 * Handles the result of an image pick. The first chosen image's original path is saved as the last
 * used media file in settings. If a dispatcher instance exists, that image is also passed to it
 * with the callback id given at construction.
 */
package de.pelrivo.webapp.library.media.callbacks;

import android.content.Context;

import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;

import de.pelrivo.webapp.library.media.MediaManager;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

import java.util.List;

public class MediaPickImageCallback implements ImagePickerCallback {

private final static String TAG = MediaPickImageCallback.class.getSimpleName();

String callbackId;
Context context;

public MediaPickImageCallback(Context context, String callbackId){
    this.callbackId = callbackId;
    this.context = context;
}


    @Override
    public void onError(String s) {

    }

    @Override
    public void onImagesChosen(List<ChosenImage> list) {
        // An empty list saves and dispatches nothing, and any images after the first are ignored.
        if(list.size() > 0) {
            SettingsHelper.set(context, MediaManager.PREF_KEY_LAST_USED_MEDIA_FILE, list.get(0).getOriginalPath());
            if(JavaScriptDispatcher.getInstance() != null) {
                JavaScriptDispatcher.getInstance().dispatchSelectMediaClicked(callbackId, list.get(0));
            }
        }


    }
}
