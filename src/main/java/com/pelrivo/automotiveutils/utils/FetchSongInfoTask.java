package com.pelrivo.automotiveutils.utils;

import android.os.AsyncTask;
import android.util.Pair;

import com.pelrivo.automotiveutils.interfaces.KonsoleAutoInterface;
import com.pelrivo.automotiveutils.models.ChannelModel;
import com.pelrivo.automotiveutils.service.KonsoleAutoService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Fetches the now-playing song of a channel from the song info URL the application gives for it.
 * The answer is a JSON object {"title": song, "artist": singer, "cover": image URL}. The service
 * gets song, singer and cover, or on any failure the song and singer known without it: the ICY
 * title and artist, else the channel's name and description.
 */
public class FetchSongInfoTask extends AsyncTask<Void, Void, String[]> {

    private static final int TIMEOUT_MS = 5000;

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
        if (mChannel == null) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            Map<String, String> queryParams = new HashMap<>();
            queryParams.put("channelKey", mChannel.channelKey);
            if (StringUtils.isNotEmpty(mTitleInfo.first)) {
                queryParams.put("title", mTitleInfo.first);
                queryParams.put("artist", StringUtils.defaultString(mTitleInfo.second));
            }
            String url = mKai.getSongInfoURLWithQueryParams(mService, queryParams);
            if (StringUtils.isEmpty(url)) {
                return null;
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            }
            JSONObject info = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            String song = info.optString("title");
            if (StringUtils.isEmpty(song)) {
                return null;
            }
            return new String[]{song, info.optString("artist"), info.optString("cover")};
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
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
