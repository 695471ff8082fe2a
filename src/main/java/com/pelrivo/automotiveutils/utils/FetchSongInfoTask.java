/*
 * Runs one song info lookup: doInBackground builds the query from the channel key and any ICY
 * title, asks the application for the URL, fetches it and parses the JSON, and onPostExecute picks
 * what to report on the main thread. Every failure in the background step becomes a null result,
 * which sends onPostExecute down its fallback chain.
 */
package com.pelrivo.automotiveutils.utils;

import android.os.AsyncTask;
import android.util.Pair;

import com.pelrivo.automotiveutils.interfaces.KonsoleAutoInterface;
import com.pelrivo.automotiveutils.models.ChannelModel;
import com.pelrivo.automotiveutils.service.KonsoleAutoService;

import de.pelrivo.webapp.library.web.webbridge.commands.SubCommandInterface;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang.StringUtils;

/**
 * Fetches the now-playing song of a channel from the song info URL the application gives for it.
 * The answer is a JSON object {"title": song, "artist": singer, "cover": image URL}. The service
 * gets song, singer and cover, or on any failure the song and singer known without it: the ICY
 * title and artist, else the channel's name and description.
 */
public class FetchSongInfoTask extends AsyncTask<Void, Void, String[]> {

    /**
     * Shared by all tasks so OkHttp can reuse connections; connect and read timeouts of 5 s each
     * keep a slow server from holding up the fallback for long.
     */
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient.Builder()
            .connectTimeout(5000, TimeUnit.MILLISECONDS)
            .readTimeout(5000, TimeUnit.MILLISECONDS)
            .build();

    private final KonsoleAutoService mService;
    private final KonsoleAutoInterface mKai;
    /**
     * (title, artist) from the stream's ICY title, or (null, null).
     */
    private final Pair<String, String> mTitleInfo;
    private final ChannelModel mChannel;

    public FetchSongInfoTask(KonsoleAutoService service, KonsoleAutoInterface kai, Pair<String, String> titleInfo,
            ChannelModel channel) {
        mService = service;
        mKai = kai;
        mTitleInfo = titleInfo;
        mChannel = channel;
    }

    /**
     * @return song, singer and cover, or null when there is no song info
     */
    @Override
    protected String[] doInBackground(Void... voids) {
        // A poll still pending after onTaskRemoved runs without a channel.
        if (mChannel == null) {
            return null;
        }
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("channelKey", mChannel.channelKey);
        // title and artist go along only with a non-empty ICY title; e.g. ("Song", null) adds
        // title=Song and artist as an empty string.
        if (StringUtils.isNotEmpty(mTitleInfo.first)) {
            queryParams.put("title", mTitleInfo.first);
            queryParams.put("artist", StringUtils.defaultString(mTitleInfo.second));
        }
        String url = mKai.getSongInfoURLWithQueryParams(mService, queryParams);
        // No URL for this channel skips the request and ends in the fallback.
        if (StringUtils.isEmpty(url)) {
            return null;
        }
        Request request = new Request.Builder().url(url).build();
        // try-with-resources closes the response on every path, including the early returns.
        try (Response response = HTTP_CLIENT.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                return null;
            }
            // A missing body or malformed JSON throws and is caught below, giving the fallback.
            Map<String, Object> info = JSONUtils.JSONToMap(response.body().string());
            String song = SubCommandInterface.convertToString(info.get("title"));
            // Only the title is required; artist and cover are passed on as converted.
            if (StringUtils.isEmpty(song)) {
                return null;
            }
            return new String[]{song, SubCommandInterface.convertToString(info.get("artist")),
                    SubCommandInterface.convertToString(info.get("cover"))};
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String[] songInfo) {
        if (songInfo != null) {
            mService.onStreamCoverFetched(songInfo[0], songInfo[1], songInfo[2]);
        } else if (StringUtils.isNotEmpty(mTitleInfo.first)) {
            mService.onStreamCoverFetchError(mTitleInfo.first, mTitleInfo.second);
        } else if (mChannel != null) {
            mService.onStreamCoverFetchError(mChannel.name, mChannel.shortDesc);
        }
    }
}
