/*
 * Serves as the app's Application object for three consumers: tracking calls are queued onto the
 * main looper for the AT Internet manager singleton, the automotive service gets a browsable
 * channel tree, and podcast playback progress is kept in a local document store. getStreamChannels
 * returns fixed root nodes, and getSubChannels routes each browsed node by channelId or tag to a
 * loader that reads music streams from the synced data store or fetches podcasts and episodes over
 * HTTP. Both podcast loaders use URL fields that loadBaseConfig fills from the stored baseCfg
 * document in onCreate and again whenever they are still empty.
 */
package de.pelrivo.radio1;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.cloudant.sync.documentstore.Attachment;
import com.pelrivo.automotiveutils.interfaces.KonsoleAutoInterface;
import com.pelrivo.automotiveutils.models.ChannelModel;
import com.pelrivo.automotiveutils.service.KonsoleAutoService;
import com.pelrivo.breakingpush.BreakingPush;

import de.pelrivo.analytics_atinternet.AnalyticsATInternetManager;
import de.pelrivo.chromecast.KonsoleCast;
import de.pelrivo.radio1.utils.OrientationHelper;
import de.pelrivo.radio1.utils.RadioEinsAppConfig;
import de.pelrivo.radio1.utils.RadioEinsDatabaseConfig;
import de.pelrivo.radio1.utils.ResourceHelper;
import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.datasources.LocalDocumentStore;
import de.pelrivo.webapp.library.datasources.SyncDocumentStore;
import de.pelrivo.webapp.library.interfaces.tracking.ATInternetModuleInterface;
import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.NetworkConnectionHelper;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.library.utils.UIHelper;
import de.pelrivo.webapp.library.utils.Utils;
import de.pelrivo.webapp.library.web.webbridge.commands.SubCommandInterface;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.gotev.uploadservice.UploadServiceConfig;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;

import helpers.ChannelLoader;

public class Application extends de.pelrivo.webapp.library.Application implements ATInternetModuleInterface, KonsoleAutoInterface {

    /**
     * Caps episode lists twice: it is sent to the server as the limit query parameter and enforced
     * again while the response is converted, so at most 30 episodes come back.
     */
    private static final int RECORDS_LIMIT = 30;
    /**
     * Base URL for episode requests; loadBaseConfig sets it and mPodcastServiceUrl to the same
     * getDataPcUrl value, and an empty string makes the loaders reread the config before giving
     * up.
     */
    private String mBaseServiceUrl = "";
    private String mPodcastServiceUrl = "";
    /**
     * One client shared by both podcast loaders, so they share its connection pool and timeouts.
     */
    private OkHttpClient httpClient;

    public Application() {
        // Requests are made with a blocking execute(), so these 3-second limits bound how long the
        // calling thread waits in each connect, read and write phase.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(3000, TimeUnit.MILLISECONDS)
                .readTimeout(3000, TimeUnit.MILLISECONDS)
                .writeTimeout(3000, TimeUnit.MILLISECONDS)
                .build();
    }

    @Override
    public void initATInternetModule() {
        // Holds only the known AT Internet keys found in the manifest meta-data and is handed to
        // the tracker as its whole configuration.
        Bundle metaDataBundle = new Bundle();
        try {
            ApplicationInfo ai = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            // Without meta-data the method returns before posting, so no initialisation happens;
            // if the package lookup throws instead, the catch falls through and the tracker is
            // initialised with an empty bundle.
            if (bundle == null) return;
            if (StringUtils.isNotEmpty(bundle.getString("atinternet.subdomain"))) metaDataBundle.putString("atinternet.subdomain", bundle.getString("atinternet.subdomain"));
            if (StringUtils.isNotEmpty(bundle.getString("atinternet.subdomain.secure"))) metaDataBundle.putString("atinternet.subdomain.secure", bundle.getString("atinternet.subdomain.secure"));
            if (StringUtils.isNotEmpty(String.valueOf(bundle.getInt("atinternet.siteid")))) metaDataBundle.putString("atinternet.siteid", String.valueOf(bundle.getInt("atinternet.siteid")));
            if (StringUtils.isNotEmpty(bundle.getString("atinternet.pixelpagedate"))) metaDataBundle.putString("atinternet.pixelpagedate", bundle.getString("atinternet.pixelpagedate"));
            if (StringUtils.isNotEmpty(String.valueOf(bundle.getInt("atinternet.level2")))) metaDataBundle.putString("atinternet.level2", String.valueOf(bundle.getInt("atinternet.level2")));
            if (StringUtils.isNotEmpty(bundle.getString("atinternet.chapter.prefix"))) metaDataBundle.putString("atinternet.chapter.prefix", bundle.getString("atinternet.chapter.prefix"));
            // Tested with containsKey because getBoolean yields false for a missing key, so the
            // flag is copied only when the manifest sets it.
            if (bundle.containsKey("atinternet.subdomain.useSecureConnection")) metaDataBundle.putBoolean("atinternet.subdomain.useSecureConnection", bundle.getBoolean("atinternet.subdomain.useSecureConnection"));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Initialisation runs on the main thread whatever the caller's thread; each tracking
        // method below uses the same new-Handler-and-post pattern, so calls made from one thread
        // reach the manager in the order they were made.
        Handler handler = new Handler(getApplicationContext().getMainLooper());
        handler.post(() -> initTracker(metaDataBundle));
    }

    private static void initTracker(Bundle bundle) {
        AnalyticsATInternetManager.getInstance().initATInternetModule(bundle);
    }

    @Override
    public void atinternetStartTrackAudio(String level2, Integer mediaOffsetTime) {
        Handler handler = new Handler(getApplicationContext().getMainLooper());
        handler.post(() -> trackAudioStart(level2, mediaOffsetTime));
    }

    private static void trackAudioStart(String level2, Integer mediaOffsetTime) {
        AnalyticsATInternetManager.getInstance().startTrackAudio(level2, mediaOffsetTime);
    }

    @Override
    public void atinternetStartTrackVideo(String level2, Integer mediaOffsetTime) {
        Handler handler = new Handler(getApplicationContext().getMainLooper());
        handler.post(() -> trackVideoStart(level2, mediaOffsetTime));
    }

    private static void trackVideoStart(String level2, Integer mediaOffsetTime) {
        AnalyticsATInternetManager.getInstance().startTrackVideo(level2, mediaOffsetTime);
    }

    @Override
    public void atinternetStopTrackAudio() {
        Handler handler = new Handler(getApplicationContext().getMainLooper());
        handler.post(Application::stopAudioTrack);
    }

    private static void stopAudioTrack() {
        AnalyticsATInternetManager.getInstance().stopTrackAudio();
    }

    @Override
    public void atinternetStopTrackVideo() {
        Handler handler = new Handler(getApplicationContext().getMainLooper());
        handler.post(Application::stopVideoTrack);
    }


    private static void stopVideoTrack() {
        AnalyticsATInternetManager.getInstance().stopTrackVideo();
    }

    @Override
    public void atinternetTrackView(String pageName, String lvl2, String chapter1, String chapter2, HashMap<Integer, String> params) {
        Handler handler = new Handler(getApplicationContext().getMainLooper());
        handler.post(() -> trackView(pageName, lvl2, chapter1, chapter2, params));
    }

    private static void trackView(String pageName, String lvl2, String chapter1, String chapter2, HashMap<Integer, String> params) {
        AnalyticsATInternetManager.getInstance().track(pageName, lvl2, chapter1, chapter2, params);
    }

    @Override
    public boolean isATInternetInitialized() {
        // Read directly on the caller's thread, not posted, so it can report false while an
        // initialisation queued by initATInternetModule is still waiting on the main looper.
        return AnalyticsATInternetManager.getInstance().isInitialized();
    }

    @Override
    public void setDoNotTrack(Context context, boolean doNotTrack) {
        Handler handler = new Handler(getApplicationContext().getMainLooper());
        // Queued like the tracking calls, so the setting is applied only once the main thread runs
        // it, while getDoNotTrack reads the manager directly without queueing.
        handler.post(() -> applyDoNotTrack(context, doNotTrack));
    }

    private static void applyDoNotTrack(Context context, boolean doNotTrack) {
        AnalyticsATInternetManager.getInstance().setDoNotTrack(context, doNotTrack);
    }

    @Override
    public boolean getDoNotTrack(Context context) {
        return AnalyticsATInternetManager.getInstance().getDoNotTrack(context);
    }

    /**
     * Reads the baseCfg document from the synced data store. Example: a document whose
     * getDataPcUrl is U sets both URL fields to U; a missing or empty document clears both; a
     * non-empty document without that key leaves the fields as they were.
     */
    private void loadBaseConfig(Context context) {
        File directory = Utils.getCloudantStoreFile(context);

        SyncDocumentStore documentStore = new SyncDocumentStore(Constants.DATA_FILES_STORE_NAME, directory);
        Map<String, Object> baseCfg = documentStore.getDoc("baseCfg");
        if (baseCfg != null && baseCfg.size() > 0) {
            if (baseCfg.containsKey("getDataPcUrl")) {
                mPodcastServiceUrl = mBaseServiceUrl = SubCommandInterface.convertToString(baseCfg.get("getDataPcUrl"));
            }
        } else {
            mBaseServiceUrl = "";
            mPodcastServiceUrl = "";
        }
    }

    /**
     * Fetches the podcast list and turns each entry of the response's data array into a browsable
     * channel. No base URL, an unparsable URL, a non-2xx status, an empty body, an exception while
     * calling or parsing, or no data key each give an empty list rather than null.
     */
    private List<ChannelModel> loadPodcasts(Context context) {

        List<ChannelModel> podcastChannelsList = new ArrayList<>();
        if (StringUtils.isEmpty(mPodcastServiceUrl)) {
            // Retried here because the read in onCreate may have left the field empty.
            loadBaseConfig(context.getApplicationContext());
        }
        if (StringUtils.isEmpty(mPodcastServiceUrl)) {
            return podcastChannelsList;
        }

        // The path segment is appended with no separator added; HttpUrl.parse returns null for
        // text that is not a valid http or https URL, which ends the load with an empty list.
        HttpUrl podcastUrl = HttpUrl.parse(mPodcastServiceUrl + "podcast");
        if (podcastUrl == null) {
            return podcastChannelsList;
        }

        final Request request = new Request.Builder().url(podcastUrl.url()).build();
        Map<String, Object> response = null;
        try {
            Response httpResponse = httpClient.newCall(request).execute();
            if (!httpResponse.isSuccessful()) {
                httpResponse.close();
                return podcastChannelsList;
            }
            String responseString = "";
            ResponseBody body = httpResponse.body();
            if (body != null) {
                responseString = body.string();
            }

            if (StringUtils.isEmpty(responseString)) {
                return podcastChannelsList;
            }
            // An exception from the call or from JSON parsing is caught below and leaves response
            // null.
            response = JSONUtils.JSONToMap(responseString);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (response == null) {
            return podcastChannelsList;
        }
        if (response.containsKey("data")) {
            List<Map<String, Object>> podcasts = (List<Map<String, Object>>) response.get("data");
            if (podcasts == null || podcasts.size() == 0) {
                return podcastChannelsList;
            }
            for (Map<String, Object> podcast : podcasts) {
                ChannelModel channelModel = new ChannelModel();
                channelModel.channelId = (String) podcast.get("id");
                // The podcast id serves as both id and key; getSubChannels later passes the id as
                // podcastId to loadPodcastEpisodes.
                channelModel.channelKey = (String) podcast.get("id");
                channelModel.name = SubCommandInterface.convertToString(podcast.get("title"));
                channelModel.isBrowsable = true;
                channelModel.fetchIcyMetadata = false;
                // getSubChannels checks this tag to route a browsed podcast to its episode list.
                channelModel.tag = "podcasts_chn";
                channelModel.streamType = ChannelModel.StreamType.PODCAST;

                channelModel.shortDesc = SubCommandInterface.convertToString(podcast.get("description"));
                channelModel.coverUrl = SubCommandInterface.convertToString(podcast.get("imgSq"));
                // An empty list rather than null; the episodes are fetched only when
                // getSubChannels is asked for this node.
                channelModel.subChannels = new ArrayList<>();
                podcastChannelsList.add(channelModel);
            }
        }

        return podcastChannelsList;
    }

    /**
     * Fetches up to 30 episodes of one podcast as playable channels; an empty podcastId, no base
     * URL, an invalid URL or any failed request gives an empty list.
     */
    private List<ChannelModel> loadPodcastEpisodes(Context context, final String podcastId) {

        List<ChannelModel> channelModels = new ArrayList<>();
        if (StringUtils.isEmpty(podcastId)) {
            return channelModels;
        }
        if (StringUtils.isEmpty(mBaseServiceUrl)) {
            loadBaseConfig(context.getApplicationContext());
        }
        if (StringUtils.isEmpty(mBaseServiceUrl)) {
            return channelModels;
        }

        // The id is concatenated with no separator, so for base B and id 42 the request path is
        // B42, followed by the query built below.
        HttpUrl podcastUrl = HttpUrl.parse(mBaseServiceUrl + podcastId);
        if (podcastUrl == null) {
            return channelModels;
        }

        // Adds limit=30 and a JSON sort object ordering by ts descending; addQueryParameter
        // percent-encodes the braces, quotes and colon into the query string.
        podcastUrl = podcastUrl.newBuilder()
                .addQueryParameter("limit", String.valueOf(RECORDS_LIMIT))
                .addQueryParameter("sort", "{\"ts\": \"desc\"}")
                .build();
        final Request request = new Request.Builder().url(podcastUrl.url()).build();
        Map<String, Object> response = null;
        try {
            Response httpResponse = httpClient.newCall(request).execute();
            if (!httpResponse.isSuccessful()) {
                httpResponse.close();
                return channelModels;
            }
            String responseString = "";
            ResponseBody body = httpResponse.body();
            if (body != null) {
                responseString = body.string();
            }

            if (StringUtils.isEmpty(responseString)) {
                return channelModels;
            }
            response = JSONUtils.JSONToMap(responseString);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (response == null) {
            return channelModels;
        }

        if (response.containsKey("data")) {
            List<Map<String, Object>> episodes = (List<Map<String, Object>>) response.get("data");
            if (episodes == null || episodes.size() <= 0) {
                return channelModels;
            }
            int episodeCount = 0;
            for (Map<String, Object> episode : episodes) {
                // Stops after 30 entries even when the server returns more than the requested
                // limit.
                if (episodeCount >= RECORDS_LIMIT) {
                    break;
                }
                ChannelModel channelModel = new ChannelModel();
                channelModel.channelId = (String) episode.get("id");
                channelModel.isBrowsable = false;
                channelModel.name = SubCommandInterface.convertToString(episode.get("title"));
                channelModel.streamUrl = SubCommandInterface.convertToString(episode.get("url"));
                channelModel.shortDesc = SubCommandInterface.convertToString(episode.get("description"));
                // Episodes take their key from the typ field, whereas podcasts reuse their id as
                // key.
                channelModel.channelKey = SubCommandInterface.convertToString(episode.get("typ"));
                channelModel.coverUrl = SubCommandInterface.convertToString(episode.get("img"));
                channelModel.fetchIcyMetadata = false;
                channelModel.streamType = ChannelModel.StreamType.PODCAST;
                channelModels.add(channelModel);
                episodeCount++;
            }
        }
        return channelModels;
    }

    /**
     * Reads the stream collection from the synced data store sorted by pos ascending and maps each
     * entry, in that order, to a playable live channel; a missing or empty data array gives an
     * empty list.
     */
    private List<ChannelModel> loadStreamChannels(Context context) {
        List<ChannelModel> streamChannelsList = new ArrayList<>();
        File directory = Utils.getCloudantStoreFile(context);

        SyncDocumentStore documentStore = new SyncDocumentStore(Constants.DATA_FILES_STORE_NAME, directory);
        List<Map<String, String>> sorting = new ArrayList<>();
        Map<String, String> sortMap = new HashMap<>();
        sortMap.put("pos", "asc");
        sorting.add(sortMap);
        Map<String, Object> streamsCfg = documentStore.getData("stream", 0, 0, sorting);
        if (streamsCfg != null && streamsCfg.containsKey("data")) {
            List<Map<String, Object>> streams = (List<Map<String, Object>>) streamsCfg.get("data");
            if (streams == null || streams.size() <= 0) {
                return streamChannelsList;
            }
            for (Map<String, Object> stream : streams) {
                ChannelModel channelModel = new ChannelModel();
                channelModel.channelId = (String) stream.get("id");
                channelModel.name = SubCommandInterface.convertToString(stream.get("title"));
                channelModel.isBrowsable = false;
                channelModel.streamUrl = SubCommandInterface.convertToString(stream.get("url"));
                channelModel.shortDesc = SubCommandInterface.convertToString(stream.get("mod"));
                channelModel.channelKey = SubCommandInterface.convertToString(stream.get("md5"));
                channelModel.coverUrl = SubCommandInterface.convertToString(stream.get("imgSq"));
                channelModel.fetchIcyMetadata = false;
                channelModel.streamType = ChannelModel.StreamType.LIVE;
                streamChannelsList.add(channelModel);
            }
        }

        return streamChannelsList;
    }

    /**
     * Sets the app and database configs right after the superclass setup, configures the
     * automotive service to retry up to 20 times with delay value 3000 and again when the network
     * returns, preloads the service URLs, and enables Cast only when Play Services are available.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mDatabaseConfig = new RadioEinsDatabaseConfig();
        mAppConfig = new RadioEinsAppConfig(this.getApplicationContext());
        //Init defaults
        KonsoleAutoService.setConfig(new KonsoleAutoService.KonsoleAutoConfig.Builder()
                .setRetryCount(20)
                .setShouldRememberState(true)
                .setRetryDelay(3000)
                .setRetryWhenNetworkRestored(true)
                .build());
        // Loaded once at start, so the podcast loaders normally find their URLs set and reread the
        // store only when this found none.
        loadBaseConfig(getApplicationContext());
        if (Utils.isPlayServicesAvailable(getApplicationContext())) {
            KonsoleCast.enableCastFeature(true);
        }
    }

    @Override
    protected void initUploadService() {
        UploadServiceConfig.initialize(this, UPLOAD_NOTIF_CHANNEL_ID, BuildConfig.DEBUG);
    }

    @Override
    public String getApplicationID() {
        return BuildConfig.APPLICATION_ID;
    }

    @Override
    public int getVersionCode() {
        return BuildConfig.VERSION_CODE;
    }

    @Override
    public String getVersionName() {
        return BuildConfig.VERSION_NAME;
    }

    @Override
    public Bitmap getBitmapForChannel(Context context, ChannelModel channelModel) {
        // Locks the Application instance, the same lock getStreamChannels and getSubChannels hold,
        // so cover decoding and tree building never run at the same time.
        synchronized (this) {
            Bitmap bitmap = null;

            // Only a non-empty cover value not starting with http is looked up in the image store;
            // for the rest, browsable nodes get no bitmap and playable ones get the bundled
            // fallback cover, while http values are what getIconUriForChannel turns into a Uri.
            if (StringUtils.isEmpty(channelModel.coverUrl) || channelModel.coverUrl.startsWith("http")) {
                if (channelModel.isBrowsable) {
                    return null;
                }
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.fallback_cover);
            }

            File directory = Utils.getCloudantStoreFile(context);
            SyncDocumentStore documentStore = new SyncDocumentStore(Constants.IMAGES_STORE_NAME, directory);
            // The cover value is used as the id of an image-store document whose attachment holds
            // the encoded image; no attachment or an IOException ends with null.
            Attachment attachment = documentStore.getAttachmentFromDoc(channelModel.coverUrl);
            if (attachment != null) {
                InputStream inputStream = null;
                try {
                    inputStream = attachment.getInputStream();
                    bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    return bitmap;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    @Override
    public List getChannels(Context context) {
        return ChannelLoader.loadChannels(this, context);
    }

    @Override
    protected UIHelper getUiHelperInternal() {
        return new OrientationHelper();
    }

    @Override
    protected ResourceHelper getResourceHelperInternal() {
        return new ResourceHelper();
    }

    @Override
    protected void firstAppStartSettings() {
        // The defaults run only once: after subscribing to the DEF push topic the first-start flag
        // is stored, so later starts skip the block.
        if (!SettingsHelper.contains(getApplicationContext(), PREF_KEY_FIRST_START)) {
            //Defaults for first a startup.
            BreakingPush.getInstance().subscribe("DEF");
            SettingsHelper.set(getApplicationContext(), PREF_KEY_FIRST_START, true);
        }
    }

    @Override
    public Uri getIconUriForChannel(Context context, ChannelModel channelModel) {
        // Complement of getBitmapForChannel: only a cover value starting with http becomes a Uri,
        // and anything else, including a null model, yields Uri.EMPTY.
        Uri uri = Uri.EMPTY;
        if (channelModel == null) {
            return uri;
        }

        if (StringUtils.isEmpty(channelModel.coverUrl) || !channelModel.coverUrl.startsWith("http")) {
            return uri;
        }
        uri = Uri.parse(channelModel.coverUrl);
        return uri;
    }

    @Override
    public String getUrlForStreamChannels(Context context) {
        return null;
    }

    @Override
    public List<ChannelModel> getStreamChannels(Context context) {
        // Rebuilds the fixed root of the browse tree on each call: a Streams node holding the live
        // entry and a Musikstreams node, followed by an empty Podcasts node whose children, like
        // those of Musikstreams, come from getSubChannels.
        synchronized (this) {
            List<ChannelModel> streamChannels = new ArrayList<>();
            ChannelModel streamsChannel = new ChannelModel();
            streamsChannel.name = "Streams";
            streamsChannel.isBrowsable = true;
            streamsChannel.fetchIcyMetadata = false;
            streamsChannel.channelId = "streams_chn";
            streamsChannel.channelKey = "streams_chn";
            streamsChannel.coverUrl = null;
            streamsChannel.subChannelsContentStyle = KonsoleAutoService.CONTENT_STYLE_LIST;
            streamsChannel.subChannels = new ArrayList<>();


            // Picks the stream config document by connection: the HQ document on Wi-Fi and the LQ
            // one on any other connection.
            String configParentModule = "cfg_liveStreamLQ";
            if (NetworkConnectionHelper.isConnectedViaWiFi(context)) {
                configParentModule = "cfg_liveStreamHQ";
            }

            File directory = Utils.getCloudantStoreFile(context);

            SyncDocumentStore documentStore = new SyncDocumentStore(Constants.DATA_FILES_STORE_NAME, directory);
            Map<String, Object> liveStreamCfg = documentStore.getDoc(configParentModule);
            // The live entry is added only when the config document exists and has a v value,
            // which becomes the stream URL while k becomes its id; otherwise Streams holds only
            // Musikstreams.
            if (liveStreamCfg != null && liveStreamCfg.containsKey("v")) {
                ChannelModel liveStream = new ChannelModel();
                liveStream.name = "radioeins";
                liveStream.isBrowsable = false;
                liveStream.fetchIcyMetadata = false;
                liveStream.channelId = SubCommandInterface.convertToString(liveStreamCfg.get("k"));
                liveStream.shortDesc = "Livestream";
                // This is the value getSongInfoURLWithQueryParams compares the channelKey query
                // parameter against.
                liveStream.channelKey = "livestream";
                liveStream.streamUrl = SubCommandInterface.convertToString(liveStreamCfg.get("v"));
                liveStream.coverUrl = getString(R.string.cast_default_cover);
                liveStream.streamType = ChannelModel.StreamType.LIVE;
                streamsChannel.subChannels.add(liveStream);
            }

            ChannelModel musicStream = new ChannelModel();
            musicStream.name = "Musikstreams";
            musicStream.isBrowsable = true;
            musicStream.fetchIcyMetadata = false;
            // No subChannels list is set; getSubChannels matches this id and returns
            // loadStreamChannels for it.
            musicStream.channelId = "streams_chn_music";
            musicStream.channelKey = "streams_chn_music";
            musicStream.coverUrl = null;
            streamsChannel.subChannels.add(musicStream);

            streamChannels.add(streamsChannel);

            /*PODCASTS*/
            ChannelModel podcasts = new ChannelModel();
            podcasts.name = "Podcasts";
            podcasts.isBrowsable = true;
            podcasts.fetchIcyMetadata = false;
            podcasts.channelId = "podcasts_chn";
            podcasts.channelKey = "podcasts_chn";
            podcasts.coverUrl = null;
            podcasts.subChannels = new ArrayList<>();
            streamChannels.add(podcasts);
            return streamChannels;
        }
    }

    @Override
    public List<ChannelModel> getSubChannels(Context context, ChannelModel channelModel) {
        if (channelModel == null) {
            return getStreamChannels(context);
        }
        synchronized (this) {
            if (StringUtils.equalsIgnoreCase(channelModel.channelId, "streams_chn_music")) {
                return loadStreamChannels(context);
            } else if (StringUtils.equalsIgnoreCase(channelModel.channelId, "podcasts_chn")) {
                return loadPodcasts(context);
            } else if (channelModel.tag != null && StringUtils.equalsIgnoreCase((String) channelModel.tag, "podcasts_chn")) {
                return loadPodcastEpisodes(context, channelModel.channelId);
            }
        }
        return null;
    }

    @Override
    public String getSongInfoURLWithQueryParams(Context context, Map<String, String> queryParams) {
        // Only the live entry, whose channelKey is livestream, gets a song info URL, read from a
        // string resource; other channels get null.
        if (StringUtils.equalsIgnoreCase(queryParams.get("channelKey"), "livestream")) {
            return getString(R.string.livestream_song_info_url);
        }
        return null;
    }

    @Override
    public List<ChannelModel> getChannelsFromResponse(String response) {
        return null;
    }

    @Override
    public void setPositionPlaybackState(Bundle positionBundle) {
        // Saves progress only for podcast channels, as a JSON document keyed by
        // Utils.convertUrlToMD5 of the stream URL, the same key getPositionOfEpisode reads; other
        // stream types are ignored.
        ChannelModel channelModel = (ChannelModel) positionBundle.getSerializable("channel");
        if (channelModel != null && channelModel.streamType == ChannelModel.StreamType.PODCAST) {
            final String key = Utils.convertUrlToMD5(channelModel.streamUrl);
            Map<String, Object> stateMap = new HashMap<>();
            stateMap.put("typ", "player.state.progress.info");
            stateMap.put("ts", Utils.getUnixTimestamp() - 1);
            long position = positionBundle.getLong("position", 0);
            long length = positionBundle.getLong("duration", 0);
            // Complete when both values are positive and at most 1000 ms remain: position 299500
            // of 300000 leaves 500, so complete is 1; position 0 gives 0 unless channelComplete is
            // set.
            if (length > 0 && position > 0 && length - position <= 1000) {
                stateMap.put("complete", 1);
            } else {
                stateMap.put("complete", 0);
            }
            // An explicit channelComplete flag overrides the computed value.
            if (positionBundle.getBoolean("channelComplete")) {
                stateMap.put("complete", 1);
            }
            // Stored in seconds: 299500 ms becomes 299.5, which getPositionOfEpisode multiplies
            // back to 299500.
            stateMap.put("pos", position / 1000d);
            stateMap.put("length", length / 1000d);
            stateMap.remove("rememberLastPos");
            final String stateJson = JSONUtils.mapToJSON(stateMap);
            try {
                // The store manager is initialised before the local store is opened, on every
                // save.
                DocumentStoreManager.initLocalDocumentStore(getApplicationContext());
                File directory = Utils.getCloudantStoreFile(getApplicationContext());
                LocalDocumentStore localDocumentStore = new LocalDocumentStore(Constants.LOCAL_DATA_STORE_NAME, directory);
                localDocumentStore.insertData(stateJson, key);
            } catch (Exception e) {
                // the playback position is not stored
            }
        }
    }

    @Override
    public long getPositionOfEpisode(ChannelModel channelModel) {
        long pos = 0;
        try {
            final String key = Utils.convertUrlToMD5(channelModel.streamUrl);
            DocumentStoreManager.initLocalDocumentStore(getApplicationContext());
            File directory = Utils.getCloudantStoreFile(getApplicationContext());
            LocalDocumentStore localDocumentStore = new LocalDocumentStore(Constants.LOCAL_DATA_STORE_NAME, directory);
            Map<String, Object> doc = localDocumentStore.getDoc(key);
            if (doc != null && doc.size() > 0) {
                if (doc.containsKey("pos")) {
                    // pos holds seconds as a double, so 12.345 becomes 12345 ms; the cast drops
                    // any fraction of a millisecond.
                    pos = (long) (((Double) doc.get("pos")).doubleValue() * 1000L);
                }
            }
        } catch (Exception e) {
        }
        return pos;
    }

    @Override
    public boolean needCustomSerializationForChannels() {
        return false;
    }

    @Override
    public String customUserAgent() {
        return ChannelLoader.buildUserAgent(this);
    }
}
