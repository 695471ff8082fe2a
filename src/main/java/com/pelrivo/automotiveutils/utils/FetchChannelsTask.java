/*
 * Runs one browse load in two steps: doInBackground asks the application for the nodes and builds
 * media items, and onPostExecute reports the outcome to the service and then answers the browse
 * request. mChannels carries the raw list from the first step to the second. An AsyncTask runs
 * only once, so each load needs a new task.
 */
package com.pelrivo.automotiveutils.utils;

import android.os.AsyncTask;
import android.support.v4.media.MediaBrowserCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.pelrivo.automotiveutils.interfaces.KonsoleAutoInterface;
import com.pelrivo.automotiveutils.models.ChannelModel;
import com.pelrivo.automotiveutils.service.KonsoleAutoService;

import java.util.List;

/**
 * Loads the root channels, or the children of one folder, off the main thread. On the main thread
 * it then tells the service and sends the detached browse result the service's media items for
 * them, or null when loading failed.
 */
public class FetchChannelsTask extends AsyncTask<Void, Void, List<MediaBrowserCompat.MediaItem>> {

    private final KonsoleAutoService mService;
    private final KonsoleAutoInterface mKai;
    private final MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> mResult;
    /**
     * Null for the root.
     */
    private final ChannelModel mParent;
    /**
     * Written on the background thread and read in onPostExecute; AsyncTask makes that write
     * visible to the main thread.
     */
    private List<ChannelModel> mChannels;

    public FetchChannelsTask(KonsoleAutoService service, KonsoleAutoInterface kai,
            MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Root load: mParent stays null, which makes doInBackground call getChannels.
        this(service, kai, result, null);
    }

    public FetchChannelsTask(KonsoleAutoService service, KonsoleAutoInterface kai,
            MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result, ChannelModel parent) {
        mService = service;
        mKai = kai;
        mResult = result;
        mParent = parent;
    }

    @Override
    protected List<MediaBrowserCompat.MediaItem> doInBackground(Void... voids) {
        try {
            // A RuntimeException from the application is treated like a null list, so the request
            // is still answered.
            mChannels = mParent == null ? mKai.getChannels(mService) : mKai.getSubChannels(mService, mParent);
        } catch (RuntimeException e) {
            // e.g. a podcast answer of an unexpected shape
            e.printStackTrace();
            return null;
        }
        if (mChannels == null) {
            return null;
        }
        // Built here too, since covers may be read from the application's stores.
        return mService.buildMediaItems(mService, mKai, mChannels);
    }

    @Override
    protected void onPostExecute(List<MediaBrowserCompat.MediaItem> mediaItems) {
        // The service learns the channels before the client gets their ids.
        if (mediaItems == null) {
            mService.onChannelsFetchError();
        } else if (mParent == null) {
            mService.onChannelsFetched(mChannels);
        } else {
            mService.onSubChannelsFetched(mParent.channelId, mChannels);
        }
        // Reached on every path, so each browse request gets exactly one answer, null on failure.
        mResult.sendResult(mediaItems);
    }
}
