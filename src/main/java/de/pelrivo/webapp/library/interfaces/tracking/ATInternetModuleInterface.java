/*
 * Lists the tracking calls an integrating Application provides: setup with its initialized check,
 * start and stop of audio and video tracking, page views with custom variables keyed by index, and
 * a do-not-track setting that takes a context and is read back by getDoNotTrack.
 */
package de.pelrivo.webapp.library.interfaces.tracking;

import android.content.Context;

import java.util.HashMap;

/**
 * Contract for AT Internet tracking, implemented by an Application that integrates it.
 * Custom variables of a view are keyed by their index.
 */
public interface ATInternetModuleInterface {
    final String TAG = "ATInternet";

    public void initATInternetModule();
    public boolean isATInternetInitialized();

    public void atinternetStartTrackAudio(String level2, Integer mediaOffsetTime);
    public void atinternetStartTrackVideo(String level2, Integer mediaOffsetTime);
    public void atinternetStopTrackAudio();
    public void atinternetStopTrackVideo();
    public void atinternetTrackView(String pageName, String lvl2, String chapter1, String chapter2, HashMap<Integer, String> params);

    public void setDoNotTrack(Context context, boolean doNotTrack);
    public boolean getDoNotTrack(Context context);
}
