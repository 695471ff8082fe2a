/*
 * Declares what the app reports to Matomo: web app events and page views, app moments such as
 * opening, install and push clicks, stream starts and stops, downloads and Android Auto use. init
 * takes a Context and clean takes none. Two families of stream calls exist: one with url, title
 * and a playback value, and shorter ones keyed by id, including Car variants with a protocol.
 * onTrackStatus carries the user's tracking consent, set from AnalyticsHelper.
 */
package de.pelrivo.webapp.library.interfaces.tracking;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

/**
 * Contract for the Matomo tracker: events and page views from the web app, app and stream events.
 */
public interface MatomoTracker {
    final String TAG = "MatomoTracker";

    /* Matomo events */
    public boolean matomoEvent(Map<String, Object> event);

    /* Matomo PageView */
    public void matomoPageView(Activity activity, String fragmentClassName, String screenName);

    public void init(Context context);
    public void clean();

    /**
     * fPlaybackTotal and fPlaybackPosition are boxed Floats, so the type admits null where no
     * value is known.
     */
    public void onStreamStart(String streamID, String streamUrl, String streamTitle, Float fPlaybackTotal);
    public void onStreamStop(String streamID, String streamUrl, String streamTitle, Float fPlaybackPosition);
    public void onAppOpened(Context context);
    public boolean onAppInstalled(Context context);
    public void onPushNotificationClicked(Context context, String title);
    public void onStreamDownloadCompleted();
    public void onStreamDownloadFailed();

    /* Android Auto usage tracking */
    public void onAndroidAutoOpened();
    /**
     * AnalyticsHelper.setDoNotTrack passes enabled as the inverse of the user's do-not-track
     * choice.
     */
    public void onTrackStatus(Context context, boolean enabled);

    /**
     * Shorter overloads that identify a stream by id only; the Car variants also take a protocol
     * string.
     */
    public void onStreamStart(String streamId);
    public void onStreamStop(String streamId);
    public void onStreamStartCar(String protocol, String streamId);
    public void onStreamStopCar(String protocol, String streamId);
}
