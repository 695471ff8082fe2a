/*
 * Contract through which the service gets everything app-specific: the browse tree, covers, the
 * song info URL and the user agent, plus a store for playback positions it writes and reads back.
 * getChannels and getSubChannels run inside FetchChannelsTask's background work and
 * getSongInfoURLWithQueryParams inside FetchSongInfoTask's, so each may block on disk or network.
 */
package com.pelrivo.automotiveutils.interfaces;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.pelrivo.automotiveutils.models.ChannelModel;

import java.util.List;
import java.util.Map;

/**
 * Implemented by the application: supplies KonsoleAutoService with its channel tree, covers,
 * song info URLs and the store for playback positions.
 */
public interface KonsoleAutoInterface {

    /**
     * The root channels. Blocking; called off the main thread.
     */
    List<ChannelModel> getChannels(Context context);

    String getUrlForStreamChannels(Context context);

    List<ChannelModel> getStreamChannels(Context context);

    /**
     * The children of a folder, or null for an unknown folder. Blocking; called off the main thread.
     */
    List<ChannelModel> getSubChannels(Context context, ChannelModel channelModel);

    List<ChannelModel> getChannelsFromResponse(String response);

    boolean needCustomSerializationForChannels();

    /**
     * An icon URI for the channel, or Uri.EMPTY to ask getBitmapForChannel instead.
     */
    Uri getIconUriForChannel(Context context, ChannelModel channelModel);

    /**
     * The path the getIconUriForChannel comment points to when that method returns Uri.EMPTY.
     */
    Bitmap getBitmapForChannel(Context context, ChannelModel channelModel);

    /**
     * The URL of the channel's now-playing info, or null when it has none.
     *
     * @param queryParams "channelKey", and "title" and "artist" when the stream sent a title
     */
    String getSongInfoURLWithQueryParams(Context context, Map<String, String> queryParams);

    /**
     * Stores a position: the bundle holds "channel" (ChannelModel), "position" and "duration" (ms)
     * and "channelComplete".
     */
    void setPositionPlaybackState(Bundle positionBundle);

    /**
     * The stored position in ms, 0 when none.
     */
    long getPositionOfEpisode(ChannelModel channelModel);

    /**
     * The user agent for stream requests; empty for the player's default.
     */
    String customUserAgent();
}
