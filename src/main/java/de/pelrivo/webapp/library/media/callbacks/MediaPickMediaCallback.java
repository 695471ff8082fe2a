/*
 * Handles a mixed pick of images and videos but acts on only one item: the first image if any
 * image came back, otherwise the first video. That item's original path is saved as the last used
 * media file. If a dispatcher instance exists, the item is passed to it with the callback id.
 */
package de.pelrivo.webapp.library.media.callbacks;

import android.content.Context;

import com.kbeanie.multipicker.api.callbacks.MediaPickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.kbeanie.multipicker.api.entity.ChosenVideo;

import de.pelrivo.webapp.library.media.MediaManager;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

import java.util.List;

public class MediaPickMediaCallback implements MediaPickerCallback {

    private final static String TAG = MediaPickMediaCallback.class.getSimpleName();

    String callbackId;
    Context context;

    public MediaPickMediaCallback(Context context, String callbackId){
        this.callbackId = callbackId;
        this.context = context;
    }


    @Override
    public void onError(String s) {

    }

    @Override
    public void onMediaChosen(List<ChosenImage> images, List<ChosenVideo> videos) {
        // Images take priority over videos, so if both lists hold items only images.get(0) is
        // used. Null or empty lists fall through to the next check, and when both are empty
        // nothing happens.
        if(images != null && images.size()>0){
            SettingsHelper.set(context, MediaManager.PREF_KEY_LAST_USED_MEDIA_FILE, images.get(0).getOriginalPath());
            if(JavaScriptDispatcher.getInstance() != null) {
                JavaScriptDispatcher.getInstance().dispatchSelectMediaClicked(callbackId, images.get(0));
            }
        } else if(videos != null && videos.size()>0){
            SettingsHelper.set(context, MediaManager.PREF_KEY_LAST_USED_MEDIA_FILE, videos.get(0).getOriginalPath());
            if(JavaScriptDispatcher.getInstance() != null) {
                JavaScriptDispatcher.getInstance().dispatchSelectMediaClicked(callbackId, videos.get(0));
            }
        }
    }
}
