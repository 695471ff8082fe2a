/*
 * One callback per player event; every callback gets the channel key and the player extras Bundle,
 * and seek, metadata and error each add one value of their own: the new position, the ICY title
 * and URL pair, or the error text.
 */
package com.pelrivo.automotiveutils.interfaces;

import android.os.Bundle;
import android.util.Pair;

/**
 * Player events of KonsoleAutoService, each with the channel key and the player extras
 * (channelId, duration, position, isLive, trackingData, ...).
 */
public interface PlayerAnalyticsListener {

    void onPlayerBufferEvent(String channelKey, Bundle extras);

    void onPlayerStartEvent(String channelKey, Bundle extras);

    void onPlayerPauseEvent(String channelKey, Bundle extras);

    void onPlayerStopEvent(String channelKey, Bundle extras);

    void onPlayerEndedEvent(String channelKey, Bundle extras);

    void onPlayerSeekEvent(String channelKey, long position, Bundle extras);

    /**
     * @param titleAndUrl the ICY title and URL
     */
    void onPlayerMetadataEvent(String channelKey, Pair<String, String> titleAndUrl, Bundle extras);

    void onPlayerErrorEvent(String channelKey, String errorMessage, Bundle extras);
}
