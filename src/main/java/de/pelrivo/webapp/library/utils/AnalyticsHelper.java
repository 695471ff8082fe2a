/*
 * Stores the user's tracking choice as a TrackingState name in the shared settings and reads it
 * back, mapping a missing or unknown value to UNDEFINED. setDoNotTrack writes the setting first.
 * It then informs the AT Internet module when the Application implements it, and always informs
 * the Matomo tracker, which gets the inverted flag as its enabled state.
 */
package de.pelrivo.webapp.library.utils;

import android.content.Context;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.interfaces.tracking.ATInternetModuleInterface;

/**
 * Keeps the global do-not-track choice of the user in the settings and hands it to the app's
 * trackers.
 */
public final class AnalyticsHelper {

    /**
     * settings key of the global tracking state (stored as the state's name)
     */
    private static final String PREF_KEY_GLOBAL_TRACKING_STATE = "pref_key_global_tracking_state";

    /**
     * UNDEFINED until the user has made a choice.
     */
    public enum TrackingState {
        /**
         * Constant names are what gets stored, so renaming one makes values already stored read
         * back as UNDEFINED.
         */
        UNDEFINED,
        DO_TRACK,
        DO_NOT_TRACK
    }

    private AnalyticsHelper() {
    }

    /**
     * getGlobalDoNotTrack
     * @return the stored state, UNDEFINED when none is stored
     */
    public static TrackingState getGlobalDoNotTrack(Context context) {
        // The default is UNDEFINED's own name, so an unset key comes back as UNDEFINED through
        // valueOf.
        String state = SettingsHelper.getString(context, PREF_KEY_GLOBAL_TRACKING_STATE, TrackingState.UNDEFINED.name());
        try {
            // valueOf throws IllegalArgumentException for any stored text that is not exactly a
            // constant name.
            return TrackingState.valueOf(state);
        } catch (IllegalArgumentException e) {
            return TrackingState.UNDEFINED;
        }
    }

    /**
     * stores the choice and passes it on to the AT Internet module (when the app has one) and to
     * the Matomo tracker
     */
    public static void setDoNotTrack(boolean doNotTrack, Application application, Context context) {
        TrackingState state = doNotTrack ? TrackingState.DO_NOT_TRACK : TrackingState.DO_TRACK;
        // apply updates the in-memory preferences at once, so a read right after this in the same
        // process sees the new state.
        SettingsHelper.set(context, PREF_KEY_GLOBAL_TRACKING_STATE, state.name());

        if (application instanceof ATInternetModuleInterface) {
            ((ATInternetModuleInterface) application).setDoNotTrack(context, doNotTrack);
        }
        // Runs for every Application, so getMatomoTracker must return a tracker here. enabled is
        // true exactly when doNotTrack is false.
        application.getMatomoTracker().onTrackStatus(context, !doNotTrack);
    }
}
