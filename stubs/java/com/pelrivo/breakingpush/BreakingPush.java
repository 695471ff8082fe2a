// Stand-in for the push SDK's entry point (com.pelrivo.breakingpush, a separate library of the
// maker that no registry serves). Own code, only the members the app uses. No push service is
// contacted: configuration and channel subscriptions are kept on the device only.
package com.pelrivo.breakingpush;

import android.content.Context;

import com.pelrivo.breakingpush.utils.PreferencesHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Push SDK singleton. Started by the Application with onApplicationCreate; before that it is not
 * initialized, returns no configuration and ignores subscriptions.
 */
public class BreakingPush {

    /**
     * preference key of the subscribed channels (kept apart from the configuration keys)
     */
    private static final String PREF_SUBSCRIBED_CHANNELS = "breakingpush.subscribed_channels";

    private static BreakingPush instance = null;

    private Context mContext = null;

    private BreakingPush() {
    }

    public static synchronized BreakingPush getInstance() {
        if (instance == null) {
            instance = new BreakingPush();
        }
        return instance;
    }

    /**
     * binds the SDK to the application (declares the SDK's exception, which the app catches; the
     * stand-in never throws it)
     */
    public void onApplicationCreate(Context context) throws InitializationException {
        mContext = context.getApplicationContext();
    }

    public boolean isInitialized() {
        return mContext != null;
    }

    /**
     * @return the configuration value, null when not set or not initialized
     */
    public String getConfiguration(String key) {
        if (!isInitialized()) {
            return null;
        }
        return PreferencesHelper.with(mContext).getString(key);
    }

    public void addConfiguration(String key, String value) {
        if (isInitialized()) {
            PreferencesHelper.with(mContext).putString(key, value);
        }
    }

    /**
     * @return the subscribed channels, empty when none or not initialized
     */
    public List<String> getSubscribedChannels() {
        if (!isInitialized()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(PreferencesHelper.with(mContext).getStringSet(PREF_SUBSCRIBED_CHANNELS));
    }

    public void subscribe(String channel) {
        if (isInitialized()) {
            Set<String> channels = PreferencesHelper.with(mContext).getStringSet(PREF_SUBSCRIBED_CHANNELS);
            channels.add(channel);
            PreferencesHelper.with(mContext).putStringSet(PREF_SUBSCRIBED_CHANNELS, channels);
        }
    }

    public void unSubscribe(String channel) {
        if (isInitialized()) {
            Set<String> channels = PreferencesHelper.with(mContext).getStringSet(PREF_SUBSCRIBED_CHANNELS);
            channels.remove(channel);
            PreferencesHelper.with(mContext).putStringSet(PREF_SUBSCRIBED_CHANNELS, channels);
        }
    }
}
