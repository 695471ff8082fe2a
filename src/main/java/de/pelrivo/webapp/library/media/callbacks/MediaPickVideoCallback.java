/*
 * Handles a video pick result by saving the first video's original path as the last used media
 * file. If a dispatcher instance exists, that video is also passed to it with the callback id
 * captured in the constructor.
 */
package de.pelrivo.webapp.library.media.callbacks;

import android.content.Context;

import com.kbeanie.multipicker.api.callbacks.VideoPickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenVideo;

import de.pelrivo.webapp.library.media.MediaManager;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

import java.util.List;

public class MediaPickVideoCallback implements VideoPickerCallback {

private final static String TAG = MediaPickVideoCallback.class.getSimpleName();

String callbackId;
Context context;

public MediaPickVideoCallback(Context context, String callbackId){
    this.callbackId = callbackId;
    this.context = context;
}


    @Override
    public void onError(String s) {

    }


    @Override
    public void onVideosChosen(List<ChosenVideo> list) {
        // Nothing happens for an empty list, and only the first video is used when several are
        // chosen.
        if(list.size() > 0) {
            SettingsHelper.set(context, MediaManager.PREF_KEY_LAST_USED_MEDIA_FILE, list.get(0).getOriginalPath());
            if(JavaScriptDispatcher.getInstance() != null) {
                JavaScriptDispatcher.getInstance().dispatchSelectMediaClicked(callbackId, list.get(0));
            }
        }
    }
}
