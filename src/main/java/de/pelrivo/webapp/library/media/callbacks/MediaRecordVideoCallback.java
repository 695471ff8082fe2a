/*
 * Handles a freshly recorded video. The first entry's original path becomes the last used media
 * file, and the video is reported through the dispatcher's take-video call rather than the
 * select-media call used by the pick callbacks.
 */
package de.pelrivo.webapp.library.media.callbacks;

import android.content.Context;

import com.kbeanie.multipicker.api.callbacks.VideoPickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenVideo;

import de.pelrivo.webapp.library.media.MediaManager;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

import java.util.List;

public class MediaRecordVideoCallback implements VideoPickerCallback {

private final static String TAG = MediaRecordVideoCallback.class.getSimpleName();

String callbackId;
Context context;

public MediaRecordVideoCallback(Context context, String callbackId){
    this.callbackId = callbackId;
    this.context = context;
}


    @Override
    public void onError(String s) {

    }

    @Override
    public void onVideosChosen(List<ChosenVideo> list) {
        // An empty list leaves both the setting and the web side untouched.
        if(list.size() > 0) {
            SettingsHelper.set(context, MediaManager.PREF_KEY_LAST_USED_MEDIA_FILE, list.get(0).getOriginalPath());
            JavaScriptDispatcher.getInstance().dispatchTakeVideoClicked(callbackId, list.get(0));

        }

    }
}
