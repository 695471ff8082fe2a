// Stand-in for the AT Internet analytics SDK wrapper (de.pelrivo.analytics_atinternet, a separate
// library of the maker that no registry serves). Own code, only the members the app uses. Nothing
// is sent: the configuration, the do-not-track flag and the hits are only kept.
package de.pelrivo.analytics_atinternet;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracker singleton, initialised from the manifest meta-data bundle the app hands over. Hits
 * given before the initialisation are dropped.
 */
public class AnalyticsATInternetManager {

    private static final String PREFERENCES_NAME = "atinternet";
    private static final String PREF_DO_NOT_TRACK = "doNotTrack";

    private static AnalyticsATInternetManager instance = null;

    private Bundle mConfiguration = null;
    private final List<Map<String, Object>> mHits = new ArrayList<>();

    private AnalyticsATInternetManager() {
    }

    public static synchronized AnalyticsATInternetManager getInstance() {
        if (instance == null) {
            instance = new AnalyticsATInternetManager();
        }
        return instance;
    }

    public void initATInternetModule(Bundle configuration) {
        mConfiguration = new Bundle(configuration);
    }

    public boolean isInitialized() {
        return mConfiguration != null;
    }

    /**
     * @return a copy of the configuration given at init, null before
     */
    public Bundle getConfiguration() {
        return mConfiguration == null ? null : new Bundle(mConfiguration);
    }

    /**
     * @return a copy of the hits kept so far, oldest first
     */
    public synchronized List<Map<String, Object>> getHits() {
        return new ArrayList<>(mHits);
    }

    public void track(String pageName, String level2, String chapter1, String chapter2, HashMap<Integer, String> customVars) {
        Map<String, Object> hit = new HashMap<>();
        hit.put("type", "screen");
        hit.put("page", pageName);
        hit.put("level2", level2);
        hit.put("chapter1", chapter1);
        hit.put("chapter2", chapter2);
        hit.put("customVars", customVars == null ? new HashMap<Integer, String>() : new HashMap<>(customVars));
        addHit(hit);
    }

    public void startTrackAudio(String level2, Integer mediaOffsetTime) {
        addHit(mediaHit("audio.play", level2, mediaOffsetTime));
    }

    public void startTrackVideo(String level2, Integer mediaOffsetTime) {
        addHit(mediaHit("video.play", level2, mediaOffsetTime));
    }

    public void stopTrackAudio() {
        addHit(mediaHit("audio.stop", null, null));
    }

    public void stopTrackVideo() {
        addHit(mediaHit("video.stop", null, null));
    }

    public void setDoNotTrack(Context context, boolean doNotTrack) {
        context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(PREF_DO_NOT_TRACK, doNotTrack).apply();
    }

    public boolean getDoNotTrack(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getBoolean(PREF_DO_NOT_TRACK, false);
    }

    private static Map<String, Object> mediaHit(String type, String level2, Integer mediaOffsetTime) {
        Map<String, Object> hit = new HashMap<>();
        hit.put("type", type);
        hit.put("level2", level2);
        hit.put("offset", mediaOffsetTime);
        return hit;
    }

    private synchronized void addHit(Map<String, Object> hit) {
        if (isInitialized()) {
            mHits.add(hit);
        }
    }
}
