package de.pelrivo.webapp.library.media.callbacks;

import android.content.Context;

import com.kbeanie.multipicker.api.callbacks.MediaPickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.kbeanie.multipicker.api.entity.ChosenVideo;

import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

import java.util.List;

public class MediaPickMediaCallback implements MediaPickerCallback {

    private final static String TAG = MediaPickerCallback.class.getSimpleName();

    String callbackId;
    Context context;

    public MediaPickMediaCallback(Context context, String callbackId){
        this.callbackId = callbackId;
        this.context = context;
    }


    @Override
    public void onError(String s) {

    }

    /**
     * Images take precedence: a video is used only when the image list is null or empty. In either
     * case only the first entry is saved as "pref_last_used_media" and sent to JavaScript under
     * the same callback id.
     */
    @Override
    public void onMediaChosen(List<ChosenImage> list, List<ChosenVideo> list1) {
        if(list != null && list.size()>0){
            SettingsHelper.set(context, "pref_last_used_media", list.get(0).getOriginalPath());
            if(JavaScriptDispatcher.getInstance() != null) {
                JavaScriptDispatcher.getInstance().dispatchSelectMediaClicked(callbackId, list.get(0));
            }
        } else if(list1 != null && list1.size()>0){
            SettingsHelper.set(context, "pref_last_used_media", list1.get(0).getOriginalPath());
            if(JavaScriptDispatcher.getInstance() != null) {
                JavaScriptDispatcher.getInstance().dispatchSelectMediaClicked(callbackId, list1.get(0));
            }
        }
    }
}
