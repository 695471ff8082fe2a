/*
 * Runs a media browser service that lists a tree of channels to media clients, plays the chosen
 * channel's stream through one ExoPlayer, and mirrors the player's state into a
 * MediaSessionCompat. Browse requests for the root, or for a browsable channel whose children are
 * not loaded yet, start a background fetch that reports back through the FetchResultsListener
 * methods. Those results are flattened into channelMap and channelList, and channelList later
 * becomes the play queue. Session commands (play, pause, skip, seek, search) all lead to
 * playChannel, which sets the media item, starts playback and publishes metadata. Player callbacks
 * lead to handlePlayerState, which publishes session state, sends analytics and, with
 * shouldRememberState on, stores the position through the application context cast to
 * KonsoleAutoInterface. The static config is shared by every instance and by the retry policy.
 */
package com.pelrivo.automotiveutils.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.extractor.metadata.icy.IcyInfo;

import com.pelrivo.automotiveutils.R;
import com.pelrivo.automotiveutils.interfaces.FetchResultsListener;
import com.pelrivo.automotiveutils.interfaces.KonsoleAutoInterface;
import com.pelrivo.automotiveutils.interfaces.PlayerAnalyticsListener;
import com.pelrivo.automotiveutils.models.ChannelModel;
import com.pelrivo.automotiveutils.utils.FetchChannelsTask;
import com.pelrivo.automotiveutils.utils.FetchSongInfoTask;
import com.pelrivo.automotiveutils.utils.SearchUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Implements Player.Listener so the single ExoPlayer reports state, errors and ICY metadata here,
 * and FetchResultsListener so background channel and song-info tasks hand their results back. Both
 * kinds of callback read and change the same fields, among them channelMap, channelList,
 * currentChannel and playerExtras.
 */
public class KonsoleAutoService extends MediaBrowserServiceCompat implements Player.Listener, FetchResultsListener {

    /**
     * Extra keys that tell a browsing client how to lay out browsable and playable children. They
     * are set on the root in onGetRoot and on each browsable item in buildDescription.
     */
    public static final String CONTENT_STYLE_BROWSABLE_HINT = "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT";
    public static final String CONTENT_STYLE_PLAYABLE_HINT = "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT";
    /**
     * Layout values for the hint keys. buildDescription treats CONTENT_STYLE_DEFAULT as "no
     * explicit style" and writes fallback values in its place.
     */
    public static final int CONTENT_STYLE_DEFAULT = 0;
    public static final int CONTENT_STYLE_LIST = 1;
    public static final int CONTENT_STYLE_GRID = 2;
    public static final int CONTENT_STYLE_LIST_WITH_MARGIN = 3;
    public static final int CONTENT_STYLE_GRID_WITH_MARGIN = 4;

    //Messages
    private static final int METADATA_FETCH_MESSAGE = 0;
    /**
     * Key under which every analytics bundle carries the current channel's trackingData.
     */
    public static final String TRACKING_DATA = "trackingData";

    /**
     * Root extras flags. onGetRoot reports content styles as supported and search as not
     * supported.
     */
    public static final String MEDIA_SEARCH_SUPPORTED = "android.media.browse.SEARCH_SUPPORTED";
    public static final String CONTENT_STYLE_SUPPORTED = "android.media.browse.CONTENT_STYLE_SUPPORTED";
    /**
     * Default seek increments in milliseconds. updatePlaybackState picks the "10" rewind and
     * forward icons when both configured increments equal DEFAULT_FAST_FORWARD_MS.
     */
    public static final int DEFAULT_REWIND_MS = 10000;
    public static final int DEFAULT_FAST_FORWARD_MS = 10000;

    /**
     * Static, so setConfig changes behaviour for every service instance at once.
     * RetryLoadErrorPolicy reads it again on each retry decision, so even a player that is already
     * built sees the new values.
     */
    private static KonsoleAutoConfig config = new KonsoleAutoConfig();
    /**
     * Created in onCreate and released in onDestroy or onTaskRemoved. Methods that publish state
     * or metadata return early while it is null.
     */
    private MediaSessionCompat mediaSession;
    /**
     * Flat index of every channel loaded so far, nested subchannels included, keyed by channelId.
     * onCreate creates it as a LinkedHashMap, and onPlayFromSearch relies on its insertion order
     * for the fallback channel.
     */
    private Map<String, ChannelModel> channelMap;
    /**
     * Built once by initPlayer and set back to null by releasePlayer.
     */
    private ExoPlayer player = null;
    /**
     * Marks the output as music for media use. initPlayer passes it with handleAudioFocus set to
     * true, so the player manages audio focus itself.
     */
    private final AudioAttributes audioAttributes =
            new AudioAttributes.Builder()
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .setUsage(C.USAGE_MEDIA)
                    .build();
    /**
     * The most recently fetched or browsed level of channels. playChannel turns it into the play
     * queue when it is called with queueUpdateNeeded set to true.
     */
    private List<ChannelModel> channelList = new ArrayList<>();
    /**
     * Channel whose stream is loaded. It is set before the media item is prepared and is the
     * subject of every saved position and analytics event.
     */
    private ChannelModel currentChannel = null;
    /**
     * Drives the song-info polling for channels whose fetchIcyMetadata is false. Only
     * METADATA_FETCH_MESSAGE is ever posted to it.
     */
    private Handler metadataHandler = null;
    /**
     * Registered in onCreate for connectivity changes and unregistered in onDestroy.
     */
    private ConnectivityReceiver networkReceiver = null;
    /**
     * Session queue. createPlayQueue gives each item an id equal to its index, and nextChannel and
     * previousChannel depend on that when they use an id as a list position.
     */
    private final List<MediaSessionCompat.QueueItem> queueItems = new ArrayList<>();
    /**
     * Last known playback position in milliseconds. -1 means there is no position to resume from.
     * Pause, stop, seek and error paths update it, and buildStreamBundle reports it whenever the
     * player is not playing.
     */
    private long resumePosition;
    /**
     * Two-step reconnect handshake. Losing the network while playing sets resumeOnNetwork. A
     * following player error turns that into pendingResume. When the network returns,
     * ConnectivityReceiver replays currentChannel and clears pendingResume.
     */
    private boolean resumeOnNetwork = false;
    private boolean pendingResume = false;
    /**
     * Reused scratch bundle for analytics. Each listener call gets a new Bundle copied from it, so
     * later edits do not change what was already sent.
     */
    private final Bundle playerExtras = new Bundle();
    /**
     * Posts stateSaveTask every 10 seconds while shouldRememberState is on. It is nulled on
     * teardown, which turns scheduleStateSave into a no-op.
     */
    private Handler saveHandler = null;
    /**
     * Held as a single Runnable instance so the same task can be posted again and cleared with the
     * rest of the handler's callbacks.
     */
    private final Runnable stateSaveTask = this::saveStateIfPlaying;

    /**
     * Receives the transport commands a media client sends to the session. Each handler changes
     * the player through the service's helpers and leaves the session state to the player listener
     * callbacks.
     */
    private final MediaSessionCompat.Callback sessionCallback =
            new MediaSessionCompat.Callback() {

                // Clamps the target position to the range from zero to the duration, seeks there
                // and records it as resumePosition. Example: at 5000 ms a 10000 ms rewind targets
                // -5000 and lands on 0. At 95000 ms of a 100000 ms item, a 10000 ms fast-forward
                // lands on 100000. When the duration is C.TIME_UNSET, only the lower bound
                // applies.
                private void seekToOffset(Player player, long offsetMs) {
                    long newPosition = player.getCurrentPosition() + offsetMs;
                    long duration = player.getDuration();
                    if (duration != C.TIME_UNSET) {
                        newPosition = Math.min(newPosition, duration);
                    }
                    newPosition = Math.max(newPosition, 0);
                    player.seekTo(newPosition);
                    resumePosition = newPosition;
                }

                @Override
                public void onCustomAction(String action, Bundle extras) {
                    super.onCustomAction(action, extras);
                    // Maps the custom action names that updatePlaybackState publishes onto the
                    // built-in rewind and fast-forward handlers. Case is ignored, and any other
                    // action name does nothing.
                    if (StringUtils.equalsIgnoreCase(action, "rewind")) {
                        onRewind();
                    } else if (StringUtils.equalsIgnoreCase(action, "fast_forward")) {
                        onFastForward();
                    }
                }

                @Override
                public void onFastForward() {
                    super.onFastForward();
                    if (player != null) {
                        // Items the player reports as not seekable ignore fast-forward, and the
                        // seek increment comes from the shared config.
                        if (player.isCurrentMediaItemSeekable()) {
                            seekToOffset(player, config.fastForwardIncrementMs);
                        }
                    }
                }

                @Override
                public void onPause() {
                    super.onPause();
                    // pausePlayback records the current position before pausing. Removing the
                    // pending message stops song-info polling while playback is paused.
                    pausePlayback();

                    if (metadataHandler != null) {
                        metadataHandler.removeMessages(METADATA_FETCH_MESSAGE);
                    }
                }

                @Override
                public void onPlay() {
                    super.onPlay();
                    // Clearing resumePosition here means a player that is not ready restarts
                    // without a stale position. When the player is ready, resumeStream overwrites
                    // it with the current position.
                    resumePosition = -1;
                    resumeStream();

                    // Starts polling two seconds after play for channels without ICY metadata.
                    // Removing the message first keeps at most one poll pending.
                    if (currentChannel != null && !currentChannel.fetchIcyMetadata) {
                        metadataHandler.removeMessages(METADATA_FETCH_MESSAGE);
                        metadataHandler.sendEmptyMessageDelayed(METADATA_FETCH_MESSAGE, 2000);
                    }
                }

                @Override
                public void onPlayFromMediaId(String mediaId, Bundle extras) {
                    super.onPlayFromMediaId(mediaId, extras);

                    // Stores the outgoing channel's position before playChannel replaces
                    // currentChannel, and before the reset below. Live streams are never stored.
                    if (currentChannel != null && config.shouldRememberState) {
                        if (currentChannel.streamType != ChannelModel.StreamType.LIVE) {
                            ((KonsoleAutoInterface) getApplicationContext()).setPositionPlaybackState(buildStreamBundle(false));
                        }
                    }
                    // The outgoing position was saved above, so the resume state is reset before
                    // the new channel starts. Passing true rebuilds the queue from channelList, so
                    // the queue holds the browsed level the media id came from.
                    resumePosition = -1;
                    pendingResume = false;
                    playChannel(mediaId, true);

                    if (currentChannel != null && !currentChannel.fetchIcyMetadata) {
                        metadataHandler.removeMessages(METADATA_FETCH_MESSAGE);
                        metadataHandler.sendEmptyMessageDelayed(METADATA_FETCH_MESSAGE, 2000);
                    }
                }

                @Override
                public void onPlayFromSearch(String query, Bundle extras) {
                    super.onPlayFromSearch(query, extras);
                    ChannelModel channel;
                    // Turning a null query into an empty string lets null, empty and
                    // whitespace-only queries share the fallback branch below.
                    String searchQuery = query != null ? query.trim() : "";
                    if (!searchQuery.isEmpty() && !StringUtils.equalsIgnoreCase(searchQuery, "false")) {
                        channel = SearchUtil.getChannelFromQuery(new ArrayList<>(channelMap.values()), searchQuery);
                    } else {

                        // An empty, null or "false" query plays the first playable channel in map
                        // insertion order. An empty map does nothing.
                        List<ChannelModel> channels = new ArrayList<>(channelMap.values());
                        // Browsable channels have no stream, so they are dropped before the first
                        // entry is picked.
                        channels.removeIf(c -> c.isBrowsable);
                        if (channels.size() < 1) {
                            return;
                        }
                        channel = channels.get(0);
                    }

                    // A search result plays without a queue. With queueItems cleared and
                    // playChannel called with false, currentQueueItemId stays -1, so no skip
                    // actions are offered and nothing auto-advances after the stream ends.
                    if (channel != null && !channel.isBrowsable) {
                        queueItems.clear();
                        if (currentChannel != null && config.shouldRememberState) {
                            if (currentChannel.streamType != ChannelModel.StreamType.LIVE) {
                                ((KonsoleAutoInterface) getApplicationContext()).setPositionPlaybackState(buildStreamBundle(false));
                            }
                        }
                        resumePosition = -1;
                        pendingResume = false;
                        playChannel(channel.channelId, false);
                        // Schedules the first song-info poll two seconds after the search result
                        // starts, for channels that do not carry ICY metadata.
                        if (metadataHandler != null && currentChannel != null && !currentChannel.fetchIcyMetadata) {
                            metadataHandler.removeMessages(METADATA_FETCH_MESSAGE);
                            metadataHandler.sendEmptyMessageDelayed(METADATA_FETCH_MESSAGE, 2000);
                        }
                    }
                }

                // These prepare handlers defer to the base callback, whose implementations do
                // nothing, so only the play variants load a stream.
                @Override
                public void onPrepare() {
                    super.onPrepare();
                }

                @Override
                public void onPrepareFromSearch(String query, Bundle extras) {
                    super.onPrepareFromSearch(query, extras);
                }

                @Override
                public void onPrepareFromUri(Uri uri, Bundle extras) {
                    super.onPrepareFromUri(uri, extras);
                }

                @Override
                public void onRewind() {
                    super.onRewind();
                    if (player != null) {
                        if (player.isCurrentMediaItemSeekable()) {
                            // The increment is negated so that seekToOffset moves backwards and
                            // clamps at zero.
                            seekToOffset(player, -config.rewindIncrementMs);
                        }
                    }
                }

                @Override
                public void onSeekTo(long position) {
                    super.onSeekTo(position);
                    if (player != null && player.isCurrentMediaItemSeekable()) {
                        // The requested position becomes resumePosition, and the session is set to
                        // STATE_PLAYING at the new position right away, without waiting for a
                        // player callback.
                        resumePosition = position;
                        player.seekTo(position);
                        updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);
                        if (config.mPlayerAnalyticsListener != null) {
                            // The analytics bundle carries the player's position after the seek,
                            // and the requested target is passed as a separate argument.
                            playerExtras.putLong("position", player.getCurrentPosition());
                            playerExtras.putSerializable(TRACKING_DATA, currentChannel.trackingData);
                            config.mPlayerAnalyticsListener.onPlayerSeekEvent(currentChannel.channelKey, position, new Bundle(playerExtras));
                        }
                    }
                }

                @Override
                public void onSkipToNext() {
                    super.onSkipToNext();
                    // nextChannel wraps from the last queue item to the first. It returns null
                    // when the current channel is not in a queue of at least two items, and then
                    // nothing changes.
                    ChannelModel nextChannel = nextChannel();
                    if (nextChannel != null) {
                        // Stores the outgoing channel's position before playChannel replaces
                        // currentChannel. Live streams are not stored.
                        if (config.shouldRememberState) {
                            if (currentChannel.streamType != ChannelModel.StreamType.LIVE) {
                                ((KonsoleAutoInterface) getApplicationContext()).setPositionPlaybackState(buildStreamBundle(false));
                            }
                        }
                        resumePosition = -1;
                        pendingResume = false;
                        playChannel(nextChannel.channelId, false);
                    }
                    // Rescheduling the poll here runs whether or not a skip happened.
                    if (currentChannel != null && !currentChannel.fetchIcyMetadata) {
                        metadataHandler.removeMessages(METADATA_FETCH_MESSAGE);
                        metadataHandler.sendEmptyMessageDelayed(METADATA_FETCH_MESSAGE, 2000);
                    }
                }

                @Override
                public void onSkipToPrevious() {
                    super.onSkipToPrevious();
                    // previousChannel wraps from the first queue item to the last, under the same
                    // conditions as nextChannel.
                    ChannelModel prevChannel = previousChannel();
                    if (prevChannel != null) {
                        if (config.shouldRememberState) {
                            if (currentChannel.streamType != ChannelModel.StreamType.LIVE) {
                                ((KonsoleAutoInterface) getApplicationContext()).setPositionPlaybackState(buildStreamBundle(false));
                            }
                        }
                        resumePosition = -1;
                        pendingResume = false;
                        playChannel(prevChannel.channelId, false);
                    }
                    if (currentChannel != null && !currentChannel.fetchIcyMetadata) {
                        metadataHandler.removeMessages(METADATA_FETCH_MESSAGE);
                        metadataHandler.sendEmptyMessageDelayed(METADATA_FETCH_MESSAGE, 2000);
                    }
                }

                @Override
                public void onSkipToQueueItem(long queueId) {
                    super.onSkipToQueueItem(queueId);

                    if (config.shouldRememberState) {
                        if (currentChannel.streamType != ChannelModel.StreamType.LIVE) {
                            ((KonsoleAutoInterface) getApplicationContext()).setPositionPlaybackState(buildStreamBundle(false));
                        }
                    }

                    // Queue ids match list positions, so scanning by id finds the item. An id with
                    // no matching item plays nothing, although the outgoing position has already
                    // been saved above.
                    for (MediaSessionCompat.QueueItem queueItem : queueItems) {
                        if (queueId == queueItem.getQueueId()) {
                            resumePosition = -1;
                            pendingResume = false;
                            playChannel(queueItem.getDescription().getMediaId(), false);
                            break;
                        }
                    }
                }

                @Override
                public void onStop() {
                    super.onStop();
                    // stopPlayback clears the media items, so the next onPlay finds the player not
                    // ready, and resumeStream reloads currentChannel through playChannel.
                    stopPlayback();
                    metadataHandler.removeMessages(METADATA_FETCH_MESSAGE);
                    mediaSession.setActive(false);
                }
            };

    /**
     * Depth-first walk that adds each channel, then its subchannels, under its channelId. A
     * repeated id replaces the earlier value but keeps the earlier insertion position in a
     * LinkedHashMap. The map is not cleared here; callers that want a fresh index clear it first.
     */
    private void fillChannelMap(Map<String, ChannelModel> map, List<ChannelModel> channels) {
        for (ChannelModel channelModel : channels) {
            map.put(channelModel.channelId, channelModel);
            if (channelModel.subChannels != null && channelModel.subChannels.size() > 0) {
                fillChannelMap(map, channelModel.subChannels);
            }
        }
    }

    /**
     * Turns each channel into a browser item flagged as browsable or playable. A null or empty
     * list gives an empty list, not null. The given context and interface are passed to
     * buildDescription for icon lookup.
     */
    public List<MediaBrowserCompat.MediaItem> buildMediaItems(Context context, KonsoleAutoInterface kai, List<ChannelModel> channels) {
        final List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        if (channels != null && channels.size() > 0) {
            for (ChannelModel channel : channels) {
                int flags = channel.isBrowsable ? MediaBrowserCompat.MediaItem.FLAG_BROWSABLE : MediaBrowserCompat.MediaItem.FLAG_PLAYABLE;
                MediaDescriptionCompat description = buildDescription(channel, context, kai);
                MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(description, flags);
                mediaItems.add(item);
            }
        }
        return mediaItems;
    }

    /**
     * Replaces the queue with the playable, non-null channels of the list and numbers them 0, 1, 2
     * in order. Example: [folder, A, null, B] gives A the id 0 and B the id 1. When the
     * application context is not a KonsoleAutoInterface, it returns before clearing, and the old
     * queue stays.
     */
    private void createPlayQueue(List<ChannelModel> channels) {

        Context context = this.getApplicationContext();
        if (!(context instanceof KonsoleAutoInterface)) {
            return;
        }

        KonsoleAutoInterface kai = (KonsoleAutoInterface) context;
        queueItems.clear();

        long id = 0;
        for (ChannelModel channel : channels) {
            if (channel != null && !channel.isBrowsable) {
                MediaDescriptionCompat description = buildDescription(channel, context, kai);
                MediaSessionCompat.QueueItem queueItem = new MediaSessionCompat.QueueItem(description, id);
                queueItems.add(queueItem);
                id++;
            }
        }

    }

    /**
     * Builds the player once. A non-empty custom user agent from the application is applied to
     * HTTP requests through a wrapped HTTP data source factory. Load errors go to
     * RetryLoadErrorPolicy. The player holds a wake lock while playing, pauses when audio becomes
     * noisy, and reports every event back to this service.
     */
    @OptIn(markerClass = UnstableApi.class) private void initPlayer() {
        if (player == null) {
            Context context = this.getApplicationContext();
            ExoPlayer.Builder builder = new ExoPlayer.Builder(context);
            DefaultDataSource.Factory baseDataSourceFactory = new DefaultDataSource.Factory(context);
            if (context instanceof KonsoleAutoInterface) {
                String customUserAgent = ((KonsoleAutoInterface) context).customUserAgent();
                if (StringUtils.isNotEmpty(customUserAgent)) {
                    DefaultHttpDataSource.Factory baseHttpDataSourceFactory = new DefaultHttpDataSource.Factory();
                    baseHttpDataSourceFactory.setUserAgent(customUserAgent);
                    baseDataSourceFactory = new DefaultDataSource.Factory(context, baseHttpDataSourceFactory);
                }
            }
            DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(baseDataSourceFactory);
            mediaSourceFactory.setLoadErrorHandlingPolicy(new RetryLoadErrorPolicy());
            builder.setMediaSourceFactory(mediaSourceFactory);
            player = builder.build();
            player.setWakeMode(C.WAKE_MODE_LOCAL);
            player.setHandleAudioBecomingNoisy(true);
            player.addListener(this);
            player.setAudioAttributes(audioAttributes, true);
        }
    }

    /**
     * Returns null for an empty or null id and for an id that is not in channelMap, which
     * playChannel treats as "do nothing".
     */
    private ChannelModel findChannel(String id) {
        if (StringUtils.isEmpty(id)) {
            return null;
        }

        return channelMap.get(id);
    }

    /**
     * Finds the queue id of the current channel, comparing media ids without regard to case. It
     * gives -1 when there is no current channel, when the queue has fewer than two items, or when
     * the channel is not in the queue. Example: a one-item queue gives -1 even when it holds the
     * current channel, so no skip actions are offered.
     */
    private long currentQueueItemId() {
        long activeQueueId = -1;
        if (currentChannel != null && queueItems.size() > 1) {
            for (MediaSessionCompat.QueueItem queueItem : queueItems) {
                if (StringUtils.equalsIgnoreCase(queueItem.getDescription().getMediaId(), currentChannel.channelId)) {
                    activeQueueId = queueItem.getQueueId();
                    break;
                }
            }
        }
        return activeQueueId;
    }

    /**
     * Builds the description shared by browser items and queue items. A coverUrl that does not
     * start with "http" is treated as a drawable resource name in the app package, and an unknown
     * name (identifier 0) leaves the icon unset. An empty or http coverUrl goes to the interface,
     * whose Uri.EMPTY answer means "use a bitmap".
     */
    private MediaDescriptionCompat buildDescription(ChannelModel model, Context context, KonsoleAutoInterface kai) {
        MediaDescriptionCompat.Builder descriptionBuilder = new MediaDescriptionCompat.Builder()
                .setMediaId(model.channelId);
        if (StringUtils.isNotEmpty(model.name)) {
            descriptionBuilder.setTitle(model.name);
        }
        if (StringUtils.isNotEmpty(model.shortDesc)) {
            descriptionBuilder.setSubtitle(model.shortDesc);
        }

        if (StringUtils.isNotEmpty(model.coverUrl) && !model.coverUrl.startsWith("http")) {
            Context appContext = this.getApplicationContext();
            if (appContext != null && appContext.getResources() != null) {
                Resources resource = appContext.getResources();
                String packageName = appContext.getPackageName();
                int res = resource.getIdentifier(model.coverUrl, "drawable", packageName);

                if (res != 0) {
                    Bitmap bitmap = BitmapFactory.decodeResource(resource, res);
                    descriptionBuilder.setIconBitmap(bitmap);
                }
            }
        } else {
            Uri uri = kai.getIconUriForChannel(context, model);
            if (uri.equals(Uri.EMPTY)) {
                Bitmap bitmap = kai.getBitmapForChannel(context, model);
                descriptionBuilder.setIconBitmap(bitmap);
            } else {
                descriptionBuilder.setIconUri(uri);
            }
        }

        // Browsable items pass the layout for their children to the client. The default style
        // writes MediaItem.FLAG_BROWSABLE (1) and FLAG_PLAYABLE (2), which are numerically
        // CONTENT_STYLE_LIST and CONTENT_STYLE_GRID. Any other style is applied to both kinds of
        // child.
        if (model.isBrowsable) {
            Bundle extras = new Bundle();
            if (model.subChannelsContentStyle == CONTENT_STYLE_DEFAULT) {
                extras.putInt(CONTENT_STYLE_BROWSABLE_HINT, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                extras.putInt(CONTENT_STYLE_PLAYABLE_HINT, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
            } else {
                extras.putInt(CONTENT_STYLE_BROWSABLE_HINT, model.subChannelsContentStyle);
                extras.putInt(CONTENT_STYLE_PLAYABLE_HINT, model.subChannelsContentStyle);
            }
            descriptionBuilder.setExtras(extras);
        }

        return descriptionBuilder.build();
    }

    /**
     * Uses the current queue id as an index, which holds because ids equal positions. Example with
     * three items: the current id 1 gives index 2, and id 2 wraps to index 0. The channel is
     * looked up in channelMap, so a queued id that is missing from the map gives null.
     */
    private ChannelModel nextChannel() {
        int itemId = (int) currentQueueItemId();
        if (itemId >= 0) {
            if (itemId == queueItems.size() - 1) {
                itemId = 0;
            } else {
                itemId++;
            }
            MediaSessionCompat.QueueItem item = queueItems.get(itemId);
            if (item != null) {
                String channelId = item.getDescription().getMediaId();
                return channelMap.get(channelId);
            }
        }
        return null;
    }

    /**
     * Treats a missing player as not wanting to play, so handlePlayerState can be called after
     * release.
     */
    private boolean isPlayWhenReady() {
        return this.player != null && this.player.getPlayWhenReady();
    }

    /**
     * Builds the session's action bitmask. Example: a three-item queue holding the current
     * channel, on seekable media, yields PLAY_PAUSE, SKIP_TO_QUEUE_ITEM, SKIP_TO_NEXT,
     * SKIP_TO_PREVIOUS, FAST_FORWARD and REWIND. An empty queue with live media yields PLAY_PAUSE
     * alone.
     */
    private long buildActions(boolean canSeek) {
        long actions = 0;
        //Play/Pause and queue
        if (queueItems.size() < 1) {
            actions |= PlaybackStateCompat.ACTION_PLAY_PAUSE;
        } else {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM | PlaybackStateCompat.ACTION_PLAY_PAUSE;
        }

        //Skip
        if (currentQueueItemId() != -1) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }

        //Seek
        if (canSeek) {
            actions |= PlaybackStateCompat.ACTION_FAST_FORWARD | PlaybackStateCompat.ACTION_REWIND;
        }
        return actions;
    }

    /**
     * Returns -1 when there is no player. handlePlayerState returns early in that case, so the
     * value is never mapped to a session state.
     */
    private int getPlayerState() {
        if (player == null) {
            return -1;
        }
        return player.getPlaybackState();
    }

    /**
     * Wraps from the first item to the last by setting the index to the size before decrementing.
     * Example with three items: id 0 becomes 3 and then 2, and id 2 becomes 1.
     */
    private ChannelModel previousChannel() {
        int itemId = (int) currentQueueItemId();
        if (itemId >= 0) {
            if (itemId == 0) {
                itemId = queueItems.size();
            }
            itemId--;
            MediaSessionCompat.QueueItem item = queueItems.get(itemId);
            if (item != null) {
                String channelId = item.getDescription().getMediaId();
                return channelMap.get(channelId);
            }
        }
        return null;
    }

    /**
     * Packs the state stored through setPositionPlaybackState. The position is the live position
     * while the player is playing, and resumePosition otherwise, which can be -1. The complete
     * flag is true only when the caller passes it, which happens on STATE_ENDED.
     */
    private Bundle buildStreamBundle(boolean complete) {
        Bundle bundle = new Bundle();
        if (player.isPlaying()) {
            bundle.putLong("position", player.getCurrentPosition());
        } else {
            bundle.putLong("position", resumePosition);
        }
        bundle.putLong("duration", player.getDuration());
        bundle.putBoolean("channelComplete", complete);
        bundle.putSerializable("channel", currentChannel);
        return bundle;
    }

    /**
     * Counts a connecting network as available, so a reconnect in progress already triggers the
     * pending resume.
     */
    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
            return false;
        }

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting());
    }

    /**
     * Periodic task posted by scheduleStateSave. It stores the position of a non-live current
     * channel while the player is actually playing, then posts itself again. The loop therefore
     * continues until saveHandler's callbacks are removed on destroy or task removal.
     */
    private void saveStateIfPlaying() {
        Context context = getApplicationContext();
        if (context == null) {
            return;
        }
        if (currentChannel != null && player.isPlaying()) {
            if (currentChannel != null && currentChannel.streamType != ChannelModel.StreamType.LIVE) {
                ((KonsoleAutoInterface) context).setPositionPlaybackState(buildStreamBundle(false));
            }
        }
        // Rescheduling sits outside the playing check, so the loop keeps running through pauses
        // and picks up again once playback resumes.
        scheduleStateSave();
    }

    /**
     * Captures the position before pausing so resumeStream, the saved state and the stop analytics
     * can report it.
     */
    private void pausePlayback() {
        if (player != null) {
            resumePosition = player.getCurrentPosition();
            player.pause();
        }
    }

    /**
     * Clears the analytics scratch bundle, then rejects unknown, browsable or URL-less channels
     * without touching currentChannel. currentChannel is set before the media item is prepared, so
     * state callbacks from the new stream report the new channel. If no media item could be set
     * because there is no player, currentChannel is cleared.
     */
    private void playChannel(String channelId, boolean queueUpdateNeeded) {
        playerExtras.clear();
        ChannelModel channel = findChannel(channelId);
        if (channel == null || channel.isBrowsable || StringUtils.isEmpty(channel.streamUrl)) {
            return;
        }
        currentChannel = channel;
        boolean isMediaItemSet = prepareMediaItem(channel.streamUrl);
        if (isMediaItemSet) {
            if (queueUpdateNeeded) {
                createPlayQueue(channelList);
            }
            // With shouldRememberState on, playback starts and then seeks to the position the
            // application returns for this channel.
            player.play();

            if (config.shouldRememberState) {
                player.seekTo(((KonsoleAutoInterface) getApplicationContext()).getPositionOfEpisode(currentChannel));
            }

            // Seeds the analytics bundle with defaults. The buffering and ready branches of
            // handlePlayerState overwrite duration, position and live flag later.
            if (config.mPlayerAnalyticsListener != null) {
                playerExtras.putString("channelId", currentChannel.channelId);
                playerExtras.putLong("duration", -1);
                playerExtras.putLong("position", 0);
                playerExtras.putBoolean("isLive", false);
                playerExtras.putSerializable("channelObj", new ChannelModel(currentChannel));
            }
            mediaSession.setActive(true);
            // The channel name is used both as the title and as the album or channel title until
            // song info arrives.
            updateMediaMetadata(channel.name, channel.shortDesc, channel.coverUrl, channel.name, player.isCurrentMediaItemSeekable());
        } else {
            currentChannel = null;
            playerExtras.clear();
        }

    }

    /**
     * Replaces whatever item the player held and prepares it. It returns false when there is no
     * player or the URL is empty, and playChannel then clears currentChannel.
     */
    private boolean prepareMediaItem(String streamUrl) {
        if (player != null && !StringUtils.isEmpty(streamUrl)) {
            MediaItem mediaItem = MediaItem.fromUri(streamUrl);
            player.setMediaItem(mediaItem);
            player.prepare();
            return true;
        }
        return false;
    }

    /**
     * The listener is removed first so stopping and releasing do not feed more state changes into
     * handlePlayerState. player is nulled even when it was already null.
     */
    private void releasePlayer() {
        if (player != null) {
            player.removeListener(this);
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
        }
        player = null;
    }

    /**
     * Maps the player state and playWhenReady onto the session state, analytics and saved
     * position. Both onPlayWhenReadyChanged and onPlaybackStateChanged call it, so one transition
     * can run it twice.
     */
    @OptIn(markerClass = UnstableApi.class) private void handlePlayerState(boolean isPlayWhenReady, int playbackState) {
        if (player == null) {
            return;
        }
        switch (playbackState) {
            // Buffering resets the analytics bundle to its starting defaults before reporting the
            // buffer event.
            case ExoPlayer.STATE_BUFFERING: {
                updatePlaybackState(PlaybackStateCompat.STATE_BUFFERING);
                if (config.mPlayerAnalyticsListener != null) {
                    if (currentChannel != null) {
                        playerExtras.putString("channelId", currentChannel.channelId);
                        playerExtras.putLong("duration", -1);
                        playerExtras.putLong("position", 0);
                        playerExtras.putBoolean("isLive", false);
                        playerExtras.putSerializable(TRACKING_DATA, currentChannel.trackingData);
                        config.mPlayerAnalyticsListener.onPlayerBufferEvent(currentChannel.channelKey, new Bundle(playerExtras));
                    }
                }
            }
            break;

            case ExoPlayer.STATE_READY: {
                if (config.mPlayerAnalyticsListener != null) {
                    // A negative duration, such as C.TIME_UNSET for live or unknown media, is
                    // reported as -1.
                    long duration = player.getDuration();
                    playerExtras.putLong("duration", duration >= 0 ? duration : -1);
                    playerExtras.putLong("position", player.getCurrentPosition());
                    playerExtras.putBoolean("isLive", player.isCurrentMediaItemLive());
                }

                // In the ready state, playWhenReady decides between playing and paused, and each
                // branch sends its own analytics event and saves the position.
                if (isPlayWhenReady) {

                    updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);
                    if (config.mPlayerAnalyticsListener != null && currentChannel != null) {
                        playerExtras.putSerializable(TRACKING_DATA, currentChannel.trackingData);
                        config.mPlayerAnalyticsListener.onPlayerStartEvent(currentChannel.channelKey, new Bundle(playerExtras));
                    }
                    if (config.shouldRememberState) {
                        if (currentChannel != null && currentChannel.streamType != ChannelModel.StreamType.LIVE) {
                            ((KonsoleAutoInterface) getApplicationContext()).setPositionPlaybackState(buildStreamBundle(false));
                        }
                    }

                } else {
                    updatePlaybackState(PlaybackStateCompat.STATE_PAUSED);
                    if (config.mPlayerAnalyticsListener != null && currentChannel != null) {
                        playerExtras.putSerializable(TRACKING_DATA, currentChannel.trackingData);
                        config.mPlayerAnalyticsListener.onPlayerPauseEvent(currentChannel.channelKey, new Bundle(playerExtras));
                    }
                    if (config.shouldRememberState) {
                        if (currentChannel != null && currentChannel.streamType != ChannelModel.StreamType.LIVE) {
                            ((KonsoleAutoInterface) getApplicationContext()).setPositionPlaybackState(buildStreamBundle(false));
                        }
                    }

                }
            }
            break;

            // The end of the stream saves with the complete flag set, and the session shows
            // stopped.
            case ExoPlayer.STATE_ENDED: {
                updatePlaybackState(PlaybackStateCompat.STATE_STOPPED);
                if (config.mPlayerAnalyticsListener != null && currentChannel != null) {
                    playerExtras.putLong("position", player.getCurrentPosition());
                    playerExtras.putSerializable(TRACKING_DATA, currentChannel.trackingData);
                    config.mPlayerAnalyticsListener.onPlayerEndedEvent(currentChannel.channelKey, new Bundle(playerExtras));
                }

                if (config.shouldRememberState) {
                    if (currentChannel != null && currentChannel.streamType != ChannelModel.StreamType.LIVE) {
                        ((KonsoleAutoInterface) getApplicationContext()).setPositionPlaybackState(buildStreamBundle(true));
                    }
                }

                // Advances to the next queue item only, with no wrap to the start. With a one-item
                // queue, or a current channel that is not in the queue, currentQueueItemId gives
                // -1 and nothing starts.
                int currentItemId = (int) currentQueueItemId();
                if (currentItemId >= 0 && currentItemId < queueItems.size() - 1) {
                    MediaSessionCompat.QueueItem item = queueItems.get(currentItemId + 1);
                    if (item != null) {
                        playChannel(item.getDescription().getMediaId(), false);
                    }
                }
            }
            break;

            // An idle player with a source error does not publish STATE_STOPPED, so the
            // STATE_ERROR set in onPlayerError is not overwritten here.
            case ExoPlayer.STATE_IDLE: {
                if (player.getPlayerError() != null) {
                    if (player.getPlayerError().type == ExoPlaybackException.TYPE_SOURCE) {
                        break;
                    }
                }

                updatePlaybackState(PlaybackStateCompat.STATE_STOPPED);
                if (config.mPlayerAnalyticsListener != null && currentChannel != null) {
                    // Stop analytics use resumePosition, which stopPlayback sets before stopping
                    // the player.
                    playerExtras.putLong("position", resumePosition);
                    playerExtras.putSerializable(TRACKING_DATA, currentChannel.trackingData);
                    config.mPlayerAnalyticsListener.onPlayerStopEvent(currentChannel.channelKey, new Bundle(playerExtras));
                }

                if (config.shouldRememberState) {
                    if (currentChannel != null && currentChannel.streamType != ChannelModel.StreamType.LIVE) {
                        ((KonsoleAutoInterface) getApplicationContext()).setPositionPlaybackState(buildStreamBundle(false));
                    }
                }

            }
            break;

            // Any other state clears the session to STATE_NONE.
            default: {
                if (mediaSession != null) {
                    updatePlaybackState(PlaybackStateCompat.STATE_NONE);
                }
            }
            break;
        }
    }

    /**
     * A ready player just continues from where it is. Any other state (idle after stop or error,
     * buffering, ended) reloads currentChannel from the start through playChannel, which may then
     * seek to a remembered position.
     */
    private void resumeStream() {
        if (player == null) {
            return;
        }
        int playerState = player.getPlaybackState();
        if (playerState == ExoPlayer.STATE_READY) {
            resumePosition = player.getCurrentPosition();
            player.play();
        } else {
            if (currentChannel != null) {
                playChannel(currentChannel.channelId, false);
            }
        }
    }

    /**
     * Resolves the cover art in three ways. An empty URL asks the interface for a URI, with
     * Uri.EMPTY falling back to its bitmap. A URL that does not start with "http" is looked up as
     * a drawable resource. Anything else is parsed as a URI. The duration is published only for
     * seekable, non-live media, and -1 otherwise.
     */
    private void updateMediaMetadata(String song, String singer, String coverUrl, String channelTitle, final boolean isSeekable) {
        if (mediaSession != null && player != null) {
            Uri coverUri = null;
            Bitmap coverBitmap = null;
            Context context = this.getApplicationContext();

            if (StringUtils.isEmpty(coverUrl) && context instanceof KonsoleAutoInterface) {
                KonsoleAutoInterface kai = (KonsoleAutoInterface) context;
                coverUri = kai.getIconUriForChannel(this.getApplicationContext(), currentChannel);
                if (coverUri.equals(Uri.EMPTY)) {
                    coverBitmap = kai.getBitmapForChannel(context, currentChannel);
                }
            } else if (!coverUrl.startsWith("http")) {
                Context appContext = this.getApplicationContext();
                if (appContext != null && appContext.getResources() != null) {
                    Resources resource = appContext.getResources();
                    String packageName = appContext.getPackageName();
                    int res = resource.getIdentifier(coverUrl, "drawable", packageName);

                    if (res != 0) {
                        coverBitmap = BitmapFactory.decodeResource(resource, res);
                    }
                }
            } else {
                coverUri = Uri.parse(coverUrl);
            }

            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, singer)
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, song)
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, song)
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, singer)
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, channelTitle)
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, channelTitle);

            // A non-empty URI wins. Otherwise the bitmap is stored, which may be null when no
            // drawable or bitmap was found.
            if (coverUri != null && StringUtils.isNotEmpty(coverUri.toString())) {
                builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, coverUri.toString());
            } else {
                builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, coverBitmap);
            }

            if (isSeekable && !player.isCurrentMediaItemLive()) {
                builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, player.getDuration());
            } else {
                builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1);
            }
            mediaSession.setMetadata(builder.build());
        }
    }

    /**
     * Publishes the session state. A position is reported only in the playing and paused states
     * for non-live media with a known duration, and -1 otherwise. Rewind and forward custom
     * actions appear for seekable, non-live media in the playing or paused state, or while
     * buffering with a positive resumePosition.
     */
    @OptIn(markerClass = UnstableApi.class) private void updatePlaybackState(int playerState) {
        if (mediaSession == null) {
            return;
        }

        long position = -1;
        // Only the playing and paused session states report a position.
        if ((playerState == PlaybackStateCompat.STATE_PLAYING || playerState == PlaybackStateCompat.STATE_PAUSED) && player != null &&
                !player.isCurrentMediaItemLive()) {
            if (player.getDuration() >= 0) {
                position = player.getCurrentPosition();
            }
        }

        final List<PlaybackStateCompat.CustomAction> actions = new ArrayList<>();
        boolean isSeekable = false;
        if ((playerState == PlaybackStateCompat.STATE_PLAYING || playerState == PlaybackStateCompat.STATE_PAUSED ||
                (playerState == PlaybackStateCompat.STATE_BUFFERING && resumePosition > 0)) && player != null &&
                player.isCurrentMediaItemSeekable() && !player.isCurrentMediaItemLive()) {

            int resRewind = R.drawable.ic_rewind;
            int resForward = R.drawable.ic_forward;

            // Icons with numbers appear only when both increments match. Example: 10000 and 10000
            // use the "10" icons, 30000 and 30000 use the "30" icons, and 15000 and 15000, or any
            // unequal pair, keep the generic icons.
            if (config.rewindIncrementMs == config.fastForwardIncrementMs) {
                if (config.fastForwardIncrementMs == DEFAULT_FAST_FORWARD_MS) {
                    resForward = R.drawable.ic_forward_10;
                    resRewind = R.drawable.ic_rewind_10;
                } else if (config.fastForwardIncrementMs == 30000) {
                    resForward = R.drawable.ic_forward_30;
                    resRewind = R.drawable.ic_rewind_30;
                }
            }
            isSeekable = true;
            // These action names are the ones onCustomAction matches, and isSeekable also adds the
            // built-in rewind and fast-forward actions through buildActions.
            actions.add(new PlaybackStateCompat.CustomAction.Builder("rewind", "zur\u00fcck", resRewind).build());
            actions.add(new PlaybackStateCompat.CustomAction.Builder("fast_forward", "vor", resForward).build());
        }

        // Playback speed is always reported as 1, and the active queue id is -1 whenever
        // currentQueueItemId finds no match.
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder()
                .setState(playerState, position, 1)
                .setActions(buildActions(isSeekable))
                .setActiveQueueItemId(currentQueueItemId());

        // The error message gets a second line when the player's error came from the source and
        // its cause is an HttpDataSourceException.
        if (playerState == PlaybackStateCompat.STATE_ERROR) {
            String msg = getString(R.string.playback_error_message);
            if (player.getPlayerError() != null) {
                ExoPlaybackException exception = player.getPlayerError();
                if (exception.type == ExoPlaybackException.TYPE_SOURCE) {
                    Throwable cause = exception.getSourceException();
                    if (cause instanceof HttpDataSource.HttpDataSourceException) {
                        msg = msg + "\n" + getString(R.string.no_internet_message);
                    }
                }

            }
            builder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, msg);
        }

        for (PlaybackStateCompat.CustomAction action : actions) {
            builder.addCustomAction(action);
        }
        mediaSession.setPlaybackState(builder.build());
        // The queue is republished with every state update. An empty queue is sent as null.
        if (queueItems.size() > 0) {
            mediaSession.setQueue(queueItems);
            mediaSession.setQueueTitle(getString(R.string.playing_queue_title));
        } else {
            mediaSession.setQueue(null);
        }

        if (currentChannel != null) {
            // Metadata is refreshed in the playing and paused session states.
            if (playerState == PlaybackStateCompat.STATE_PLAYING || playerState == PlaybackStateCompat.STATE_PAUSED) {
                updateMediaMetadata(currentChannel.name, currentChannel.shortDesc, currentChannel.coverUrl,
                        currentChannel.name, player.isCurrentMediaItemSeekable());
            }
        }
    }

    /**
     * Posts the save task 10 seconds ahead. After teardown nulls saveHandler, it does nothing.
     */
    private void scheduleStateSave() {
        if (saveHandler != null) {
            saveHandler.postDelayed(stateSaveTask, 10000);
        }
    }

    /**
     * Records the position and then clears the media items. The player has nothing left to resume,
     * so the next play goes through playChannel.
     */
    private void stopPlayback() {
        if (player != null) {
            resumePosition = player.getCurrentPosition();
            player.stop();
            player.clearMediaItems();
        }
    }

    /**
     * A null argument restores the defaults. The new object takes effect immediately for every
     * instance, because readers fetch config on each use.
     */
    public static void setConfig(KonsoleAutoConfig konsoleAutoConfig) {
        config = (konsoleAutoConfig == null ? new KonsoleAutoConfig() : konsoleAutoConfig);
    }

    /**
     * Empties the index but leaves channelList and the queue as they were.
     */
    @Override
    public void onChannelsFetchError() {
        channelMap.clear();
    }

    /**
     * A root fetch replaces both the index and the top-level list. Nested subchannels already
     * present in the fetched list are indexed too.
     */
    @Override
    public void onChannelsFetched(List<ChannelModel> channels) {
        channelMap.clear();
        channelList = new ArrayList<>(channels);
        fillChannelMap(channelMap, channels);
    }

    /**
     * Sets up state, then the session. updatePlaybackState returns early without a session, so the
     * session must exist before it is called. The player is built after the session, the
     * connectivity receiver is registered, and the save loop is started only if
     * shouldRememberState is on at creation time. Both handlers are bound to the thread running
     * onCreate.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        saveHandler = new Handler();
        channelMap = new LinkedHashMap<>();
        channelList = new ArrayList<>();
        currentChannel = null;

        //Start Media Session
        mediaSession = new MediaSessionCompat(this, "KonsoleAutoService");
        setSessionToken(mediaSession.getSessionToken());
        mediaSession.setCallback(sessionCallback);
        updatePlaybackState(PlaybackStateCompat.STATE_NONE);

        initPlayer();

        networkReceiver = new ConnectivityReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, intentFilter);

        // Periodic song info fetch for channels without ICY metadata
        metadataHandler = new Handler(new MetadataHandlerCallback());
        playerExtras.clear();

        if (config.shouldRememberState) {
            scheduleStateSave();
        }

    }

    /**
     * Tears down in reverse: the receiver, then the player, then the session, then the polling
     * handler, the collections and finally the save loop.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }
        networkReceiver = null;
        releasePlayer();
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
        }
        mediaSession = null;
        if (metadataHandler != null) {
            metadataHandler.removeMessages(METADATA_FETCH_MESSAGE);
            metadataHandler = null;
        }
        if (queueItems != null) {
            queueItems.clear();
        }

        if (channelList != null) {
            channelList.clear();
        }

        if (channelMap != null) {
            channelMap.clear();
        }
        currentChannel = null;
        playerExtras.clear();
        if (saveHandler != null) {
            saveHandler.removeCallbacksAndMessages(null);
        }
        saveHandler = null;
    }

    @Nullable @Override public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid,
            @Nullable Bundle rootHints) {
        Bundle extras = new Bundle();
        extras.putBoolean(CONTENT_STYLE_SUPPORTED, true);
        extras.putBoolean(MEDIA_SEARCH_SUPPORTED, false);
        extras.putBoolean(BrowserRoot.EXTRA_RECENT, false);
        extras.putInt(CONTENT_STYLE_BROWSABLE_HINT,
                CONTENT_STYLE_LIST);
        extras.putInt(CONTENT_STYLE_PLAYABLE_HINT,
                CONTENT_STYLE_LIST);

        if (rootHints != null) {
            if (rootHints.getBoolean(BrowserRoot.EXTRA_RECENT)) {
                return new BrowserRoot("@empty@", extras);
            }
        }
        return new BrowserRoot("/", extras);
    }

    /**
     * The root always loads asynchronously. A browsable channel with loaded subchannels answers at
     * once and makes those subchannels channelList, so a following play from one of them queues
     * its siblings. Unknown or playable ids get an empty list. A context that is not a
     * KonsoleAutoInterface gets null.
     */
    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {

        Context context = getApplicationContext();
        if (!(context instanceof KonsoleAutoInterface)) {
            result.sendResult(null);
            return;
        }

        KonsoleAutoInterface kai = (KonsoleAutoInterface) context;
        final List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        if (StringUtils.equals(parentId, "/")) {
            // Detaching tells the browser service that the result will be sent later, by the fetch
            // task that receives it.
            result.detach();
            new FetchChannelsTask(this, kai, result).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return;
        }

        ChannelModel channelModel = channelMap.get(parentId);
        if (channelModel != null && channelModel.isBrowsable) {
            if (channelModel.subChannels == null || channelModel.subChannels.size() <= 0) {
                result.detach();
                new FetchChannelsTask(this, kai, result, channelModel).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return;
            } else {
                mediaItems.addAll(buildMediaItems(this, kai, channelModel.subChannels));
                channelList = new ArrayList<>(channelModel.subChannels);
            }
        }
        result.sendResult(mediaItems);
    }

    /**
     * Handles ICY stream metadata. The title is split on "-". Example: "Artist - Song" gives
     * ("Song", "Artist"). "A - B - C" gives ("B", "A") and drops "C". A title without a hyphen
     * gives (title, ""). A title of hyphens only splits to an empty array and gives ("", "").
     */
    @OptIn(markerClass = UnstableApi.class) @Override
    public void onMetadata(@NonNull Metadata metadata) {
        if (metadata.length() > 0) {
            for (int i = 0; i < metadata.length(); i++) {
                Metadata.Entry entry = metadata.get(i);
                if (entry instanceof IcyInfo) {
                    IcyInfo icyInfo = (IcyInfo) entry;
                    if (StringUtils.isEmpty(icyInfo.title)) {
                        // This returns from the whole method, so any later entries in the same
                        // Metadata are not processed either.
                        return;
                    }
                    Context context = getApplicationContext();
                    if (context instanceof KonsoleAutoInterface) {
                        KonsoleAutoInterface kai = (KonsoleAutoInterface) context;
                        String songInfo = icyInfo.title;
                        Pair<String, String> titleInfo = null;

                        String[] titleData = songInfo.trim().split("-");
                        if (titleData.length >= 2) {
                            titleInfo = new Pair<>(titleData[1].trim(), titleData[0].trim());
                        } else if (titleData.length == 1) {
                            titleInfo = new Pair<>(titleData[0].trim(), "");
                        } else {
                            titleInfo = new Pair<>("", "");
                        }
                        // The song-info task receives the service as its listener and reports back
                        // through onStreamCoverFetched or onStreamCoverFetchError.
                        new FetchSongInfoTask(this, kai, titleInfo, currentChannel).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        if (config.mPlayerAnalyticsListener != null) {
                            long duration = player.getDuration();
                            playerExtras.putLong("duration", duration >= 0 ? duration : -1);
                            playerExtras.putBoolean("isLive", player.isCurrentMediaItemLive());
                            playerExtras.putLong("position", player.getCurrentPosition());
                            playerExtras.putSerializable(TRACKING_DATA, currentChannel.trackingData);
                            config.mPlayerAnalyticsListener.onPlayerMetadataEvent(currentChannel.channelKey, new Pair<>(icyInfo.title, icyInfo.url), new Bundle(playerExtras));
                        }
                    }
                }
            }
        }
    }

    /**
     * Each listener callback supplies one half of the state and reads the other half from the
     * player, so handlePlayerState always sees both.
     */
    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        handlePlayerState(playWhenReady, getPlayerState());
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        handlePlayerState(isPlayWhenReady(), playbackState);
    }

    /**
     * No-op implementation of the listener callback.
     */
    @Override
    public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {}

    /**
     * If the network was lost while playing, the error turns that into pendingResume and captures
     * the position, so ConnectivityReceiver can restart from there. Then the error state is
     * published and song-info polling stops.
     */
    @Override
    public void onPlayerError(PlaybackException error) {
        if (config.retryWhenNetworkRestored) {
            if (resumeOnNetwork) {
                pendingResume = true;
                resumeOnNetwork = false;
                resumePosition = player.getCurrentPosition();
            }
        }
        updatePlaybackState(PlaybackStateCompat.STATE_ERROR);
        metadataHandler.removeMessages(METADATA_FETCH_MESSAGE);

        if (config.mPlayerAnalyticsListener != null) {
            long duration = player.getDuration();
            playerExtras.putLong("duration", duration >= 0 ? duration : -1);
            playerExtras.putLong("position", player.getCurrentPosition());
            playerExtras.putBoolean("isLive", player.isCurrentMediaItemLive());
            playerExtras.putSerializable(TRACKING_DATA, currentChannel.trackingData);
            config.mPlayerAnalyticsListener.onPlayerErrorEvent(currentChannel.channelKey, error.getMessage(), new Bundle(playerExtras));
        }

        // When playback fell behind the live window, the current playable channel is prepared and
        // started again from the beginning. The remembered position is only applied inside
        // playChannel when shouldRememberState is on.
        if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            if (player != null) {
                if (currentChannel != null && !currentChannel.isBrowsable) {
                    playChannel(currentChannel.channelId, false);
                }
            }
        }

    }

    /**
     * Falls back to the channel's own cover while keeping the song and artist text. It runs only
     * while the session is active and a player exists.
     */
    @Override
    public void onStreamCoverFetchError(String song, String singer) {
        if (mediaSession != null && mediaSession.isActive()) {
            if (player != null) {
                updateMediaMetadata(song, singer, currentChannel != null ? currentChannel.coverUrl : null,
                        currentChannel != null ? currentChannel.name : null, player.isCurrentMediaItemSeekable());
            }
        }
    }

    /**
     * Publishes the fetched cover together with the song and artist, under the current channel's
     * name.
     */
    @Override
    public void onStreamCoverFetched(String song, String singer, String coverUrl) {
        if (mediaSession != null && mediaSession.isActive()) {
            if (player != null) {
                updateMediaMetadata(song, singer, coverUrl, currentChannel.name, player.isCurrentMediaItemSeekable());
            }
        }
    }

    /**
     * Adds the subchannels to the index without clearing it, so earlier levels stay findable.
     * channelList becomes this level.
     */
    @Override
    public void onSubChannelsFetched(String channelId, List<ChannelModel> channels) {
        channelList = new ArrayList<>(channels);
        fillChannelMap(channelMap, channels);
    }

    /**
     * Start commands are passed to the base service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Releases the player and session and stops the save loop. The network receiver and polling
     * handler stay in place until onDestroy.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        releasePlayer();
        if (mediaSession != null) {
            mediaSession.release();
        }
        mediaSession = null;
        currentChannel = null;
        if (saveHandler != null) {
            saveHandler.removeCallbacksAndMessages(null);
        }
        saveHandler = null;
    }

    /**
     * No-op implementation of the listener callback.
     */
    @Override
    public void onTimelineChanged(@NonNull Timeline timeline, int reason) {}

    /**
     * Applies a fixed retry delay and a minimum retry count taken from the static config on each
     * call, whatever the error. With the defaults, a failed load is retried after 3000 ms, with at
     * least 5 retries for every data type.
     */
    @OptIn(markerClass = UnstableApi.class) static class RetryLoadErrorPolicy extends DefaultLoadErrorHandlingPolicy {

        public RetryLoadErrorPolicy() {}

        @Override
        public long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo) {
            return config.retryDelay;
        }

        @Override
        public int getMinimumLoadableRetryCount(int dataType) {
            return config.retryCount;
        }
    }

    /**
     * Reacts to connectivity broadcasts. Losing the network while the player is playing arms
     * resumeOnNetwork. Gaining it with pendingResume set replays currentChannel and then seeks to
     * the captured position.
     */
    class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            boolean isConnected = isNetworkAvailable(context.getApplicationContext());

            if (!isConnected && player != null && player.isPlaying()) {
                resumeOnNetwork = true;
            } else if (isConnected && pendingResume) {
                pendingResume = false;
                if (player != null && currentChannel != null) {
                    playChannel(currentChannel.channelId, false);
                    // The seek runs only for a positive captured position. It comes after
                    // playChannel, so it overrides any remembered position playChannel applied.
                    if (resumePosition > 0) {
                        player.seekTo(resumePosition);
                    }
                }
            }
        }
    }

    /**
     * Each poll starts a song-info fetch with an empty (null, null) title pair for the current
     * channel. It then posts the next poll 20 seconds later while that channel lacks ICY metadata.
     * Example: the play handlers poll first after 2 s, then every 20 s. Returning true marks the
     * message as handled.
     */
    class MetadataHandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            Context context = getApplicationContext();
            if (context instanceof KonsoleAutoInterface) {
                KonsoleAutoInterface kai = (KonsoleAutoInterface) context;
                Pair<String, String> titleInfo = new Pair<>(null, null);
                new FetchSongInfoTask(KonsoleAutoService.this, kai, titleInfo, currentChannel).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            if (currentChannel != null && !currentChannel.fetchIcyMetadata) {
                metadataHandler.removeMessages(METADATA_FETCH_MESSAGE);
                metadataHandler.sendEmptyMessageDelayed(METADATA_FETCH_MESSAGE, 20000);
            }
            return true;
        }
    }

    /**
     * Settings read by the service and the retry policy. The fields are public and can change
     * after creation. Both constructors are private, so outside code gets instances through the
     * Builder, and the service uses the no-argument form for its defaults.
     */
    public static class KonsoleAutoConfig {
        public int retryCount = 5;
        public long retryDelay = 3000;
        public boolean retryWhenNetworkRestored = true;
        public PlayerAnalyticsListener mPlayerAnalyticsListener = null;
        public boolean shouldRememberState = false;
        public long fastForwardIncrementMs = DEFAULT_FAST_FORWARD_MS;
        public long rewindIncrementMs = DEFAULT_REWIND_MS;

        private KonsoleAutoConfig() {

        }

        /**
         * Called by Builder.build with values that have already been normalized.
         */
        private KonsoleAutoConfig(int retryCount, long retryDelay, boolean retryWhenNetworkRestored,
                PlayerAnalyticsListener analyticsListener, long fastForwardIncrementMs, long rewindIncrementMs, boolean shouldRememberState) {
            this.retryCount = retryCount;
            this.retryDelay = retryDelay;
            this.retryWhenNetworkRestored = retryWhenNetworkRestored;
            this.mPlayerAnalyticsListener = analyticsListener;
            this.fastForwardIncrementMs = fastForwardIncrementMs;
            this.rewindIncrementMs = rewindIncrementMs;
            this.shouldRememberState = shouldRememberState;
        }

        /**
         * Read-only accessors for the public fields. shouldRememberState and the analytics
         * listener are read directly.
         */
        public long getFastForwardIncrementMs() {
            return fastForwardIncrementMs;
        }

        public int getRetryCount() {
            return retryCount;
        }

        public long getRetryDelay() {
            return retryDelay;
        }

        public long getRewindIncrementMs() {
            return rewindIncrementMs;
        }

        public boolean isRetryWhenNetworkRestored() {
            return retryWhenNetworkRestored;
        }

        /**
         * Collects raw settings. Setters store values unchecked, and range checks happen only in
         * build.
         */
        public static class Builder {
            int retryCount = 5;
            long retryDelay = 3000;
            boolean retryWhenNetworkRestored = true;
            long fastForwardIncrementMs = DEFAULT_FAST_FORWARD_MS;
            long rewindIncrementMs = DEFAULT_REWIND_MS;
            boolean shouldRememberState = false;
            PlayerAnalyticsListener playerAnalyticsListener = null;

            /**
             * Replaces out-of-range values with defaults before building. Example: a retryCount of
             * 0 becomes 5, a retryDelay of 500 becomes 3000 while 501 is kept, and a negative
             * increment becomes 10000. The fixes are written into the builder's own fields, so a
             * reused builder keeps the normalized values.
             */
            public KonsoleAutoConfig build() {
                if (retryCount <= 0) {
                    retryCount = 5;
                }

                if (retryDelay <= 500) {
                    retryDelay = 3000;
                }

                if (fastForwardIncrementMs <= 0) {
                    fastForwardIncrementMs = DEFAULT_FAST_FORWARD_MS;
                }

                if (rewindIncrementMs <= 0) {
                    rewindIncrementMs = DEFAULT_REWIND_MS;
                }

                return new KonsoleAutoConfig(retryCount, retryDelay, retryWhenNetworkRestored, playerAnalyticsListener,
                        fastForwardIncrementMs, rewindIncrementMs, shouldRememberState);
            }

            /**
             * Stores the raw increment in milliseconds. A value of zero or less is replaced in
             * build.
             */
            public Builder setFastForwardIncrementMs(long fastForwardIncrementMs) {
                this.fastForwardIncrementMs = fastForwardIncrementMs;
                return this;
            }

            /**
             * A null listener turns off every analytics call, because each call checks for null
             * first.
             */
            public Builder setPlayerAnalyticsListener(PlayerAnalyticsListener playerAnalyticsListener) {
                this.playerAnalyticsListener = playerAnalyticsListener;
                return this;
            }

            /**
             * Stores the raw count. A value of zero or less becomes 5 in build.
             */
            public Builder setRetryCount(int retryCount) {
                this.retryCount = retryCount;
                return this;
            }

            /**
             * Stores the raw delay in milliseconds. Values up to and including 500 become 3000 in
             * build.
             */
            public Builder setRetryDelay(long retryDelay) {
                this.retryDelay = retryDelay;
                return this;
            }

            /**
             * When false, onPlayerError never arms pendingResume, so a reconnect does not restart
             * playback.
             */
            public Builder setRetryWhenNetworkRestored(boolean retryWhenNetworkRestored) {
                this.retryWhenNetworkRestored = retryWhenNetworkRestored;
                return this;
            }

            /**
             * Stores the raw rewind step in milliseconds. A value of zero or less is replaced in
             * build.
             */
            public Builder setRewindIncrementMs(long rewindIncrementMs) {
                this.rewindIncrementMs = rewindIncrementMs;
                return this;
            }

            /**
             * Enables position saving on channel switches, state changes and the 10-second loop
             * started in onCreate, plus seeking to the stored position when a channel starts.
             */
            public Builder setShouldRememberState(boolean shouldRememberState) {
                this.shouldRememberState = shouldRememberState;
                return this;
            }
        }
    }

}
