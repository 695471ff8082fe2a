/*
 * Implements MatomoTracker with bodies that do nothing. matomoEvent and onAppInstalled are the
 * only methods that return a value, and both return false, so callers get no tracking and no
 * success signal.
 */
package de.pelrivo.webapp.library.interfaces.tracking;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

public class MatomoTrackerImpl implements MatomoTracker {

    /* Matomo events */
    @Override
    public boolean matomoEvent(Map<String, Object> event) {
        // The event map is ignored whatever it holds, including null, and false is returned.
        return false;
    }

    /* Matomo PageView */
    @Override
    public void matomoPageView(Activity activity, String fragmentClassName, String screenName) {

    }

    @Override
    public void init(Context context) {

    }

    @Override
    public void clean() {

    }

    /**
     * onStreamStart and onStreamStop each come in two overloads: one takes a stream id, URL, title
     * and a playback value, and the other takes only the id. Neither overload records anything.
     */
    @Override
    public void onStreamStart(String streamID, String streamUrl, String streamTitle, Float fPlaybackTotal) {

    }

    @Override
    public void onStreamStop(String streamID, String streamUrl, String streamTitle, Float fPlaybackPosition) {

    }

    @Override
    public void onAppOpened(Context context) {

    }

    @Override
    public boolean onAppInstalled(Context context) {
        // Returns false on every call, regardless of the context.
        return false;
    }

    @Override
    public void onPushNotificationClicked(Context context, String  title) {

    }

    @Override
    public void onStreamDownloadCompleted() {

    }

    @Override
    public void onStreamDownloadFailed() {

    }

    /* Android Auto usage tracking */

    @Override
    public void onAndroidAutoOpened() {

    }

    @Override
    public void onTrackStatus(Context context, boolean enabled) {

    }

    @Override
    public void onStreamStart(String streamId) {

    }

    @Override
    public void onStreamStop(String streamId) {

    }

    @Override
    public void onStreamStartCar(String protocol, String streamId) {

    }

    @Override
    public void onStreamStopCar(String protocol, String streamId) {

    }
}
