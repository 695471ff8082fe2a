package com.pelrivo.automotiveutils.interfaces;

import com.pelrivo.automotiveutils.models.ChannelModel;

import java.util.List;

/**
 * Receives the results of FetchChannelsTask and FetchSongInfoTask, on the main thread.
 */
public interface FetchResultsListener {

    /**
     * The root channels were loaded.
     */
    void onChannelsFetched(List<ChannelModel> channels);

    /**
     * The children of the folder with this id were loaded.
     */
    void onSubChannelsFetched(String channelId, List<ChannelModel> channels);

    /**
     * Loading channels failed.
     */
    void onChannelsFetchError();

    /**
     * The now-playing song was found.
     */
    void onStreamCoverFetched(String song, String singer, String coverUrl);

    /**
     * No song info could be fetched; song and singer are what is known without it.
     */
    void onStreamCoverFetchError(String song, String singer);
}
