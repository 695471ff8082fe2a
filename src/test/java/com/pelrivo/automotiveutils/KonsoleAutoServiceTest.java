package com.pelrivo.automotiveutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;
import androidx.media.ResultProbe;
import androidx.media3.common.Metadata;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.extractor.metadata.icy.IcyInfo;

import com.pelrivo.automotiveutils.service.KonsoleAutoService;

import de.pelrivo.host.AppHost;
import de.pelrivo.standin.StandInServer;
import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.utils.Utils;

import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * KonsoleAutoService as Android Auto binds it, on radio1's Application with its stores synced from
 * the stand-in server. Robolectric's session binder drops what a session publishes and sends no
 * commands, so commands go to the callback the session holds and metadata and queue are read from
 * the compat session.
 */
@RunWith(RobolectricTestRunner.class)
public class KonsoleAutoServiceTest {

    /**
     * Static, so one server serves every test of the class: it is started once and stopped after
     * the last test.
     */
    private static StandInServer server;
    private ServiceController<KonsoleAutoService> serviceController;
    private KonsoleAutoService service;
    private MediaControllerCompat controller;
    private Object session;
    private MediaSessionCompat.Callback controls;

    @BeforeClass
    public static void startServer() throws Exception {
        // Other test runs may hold the port for a while.
        for (int i = 0; server == null; i++) {
            try {
                // Retries once a second while the port is taken, and gives up when the attempt
                // with i = 301 fails, about five minutes after the first try.
                server = StandInServer.start(8089);
            } catch (BindException e) {
                if (i > 300) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        // Waits up to 100 × 100 ms = 10 s for the synced cfg_liveStreamLQ document to reach the
        // file store, and goes on without failing if it never arrives.
        for (int i = 0; i < 100 && DocumentStoreManager.getFileDataStore().getDoc("cfg_liveStreamLQ") == null; i++) {
            Thread.sleep(100);
        }
        serviceController = Robolectric.buildService(KonsoleAutoService.class).create();
        service = serviceController.get();
        // The controller is used only to read playback state.
        controller = new MediaControllerCompat(service, service.getSessionToken());
        MediaSessionCompat mediaSession = (MediaSessionCompat) AppHost.field(service, "mediaSession");
        session = AppHost.field(mediaSession, "mImpl");
        // Calling this callback stands in for the commands a car would send.
        controls = (MediaSessionCompat.Callback) AppHost.field(session, "mCallback");
    }

    @After
    public void tearDown() {
        // Each test gets a newly created service, and this destroys the previous one.
        serviceController.destroy();
    }

    @Test
    public void browseGivesStreamsPodcastsAndEpisodes() throws Exception {
        // The caller package and uid 1 are arbitrary values.
        MediaBrowserServiceCompat.BrowserRoot root = service.onGetRoot("com.example.car", 1, null);
        assertEquals("/", root.getRootId());
        assertEquals(Arrays.asList("streams_chn", "podcasts_chn"), children("/"));
        // streams_chn holds the live stream directly and the music folder as a sub-folder.
        assertEquals(Arrays.asList("liveStreamLQ", "streams_chn_music"), children("streams_chn"));
        // sorted by "pos"
        assertEquals(Arrays.asList("stream_jazz", "stream_rock", "stream_pop"), children("streams_chn_music"));
        assertEquals(Arrays.asList("pc_talk", "pc_musik"), children("podcasts_chn"));
        List<String> episodes = children("pc_talk");
        assertEquals(30, episodes.size());
        assertEquals("pc_talk_32", episodes.get(0));

        Bundle recent = new Bundle();
        recent.putBoolean(MediaBrowserServiceCompat.BrowserRoot.EXTRA_RECENT, true);
        String recentRoot = service.onGetRoot("com.example.car", 1, recent).getRootId();
        // A client asking for recent items gets a root whose children are empty in a freshly
        // created service.
        assertEquals(new ArrayList<>(), children(recentRoot));
    }

    @Test
    public void playFromMediaIdWithQueueSkipAndStop() throws Exception {
        // The folders are browsed before playing, as in every test here, so the ids played are
        // ones the service has listed.
        children("/");
        children("streams_chn_music");
        controls.onPlayFromMediaId("stream_pop", null);
        awaitState(PlaybackStateCompat.STATE_PLAYING);
        assertEquals("http://127.0.0.1:8089/files/pop.mp3", playing());
        assertTrue(((MediaSessionCompat) AppHost.field(service, "mediaSession")).isActive());
        assertEquals("Pop", metadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        List<?> queue = (List<?>) AppHost.field(session, "mQueue");
        // The queue holds the three streams of the music folder. Pop is third in pos order (jazz,
        // rock, pop) and has queue id 2, so queue ids are zero-based positions.
        assertEquals(3, queue.size());
        assertEquals(2, controller.getPlaybackState().getActiveQueueItemId());

        controls.onPause();
        awaitState(PlaybackStateCompat.STATE_PAUSED);
        controls.onPlay();
        awaitState(PlaybackStateCompat.STATE_PLAYING);

        // From the last item, skip to next wraps round to jazz, the first; previous goes back to
        // pop; queue id 1 is rock, the second.
        controls.onSkipToNext();
        assertEquals("http://127.0.0.1:8089/files/jazz.mp3", playing());
        controls.onSkipToPrevious();
        assertEquals("http://127.0.0.1:8089/files/pop.mp3", playing());
        controls.onSkipToQueueItem(1);
        assertEquals("http://127.0.0.1:8089/files/rock.mp3", playing());

        controls.onStop();
        awaitState(PlaybackStateCompat.STATE_STOPPED);
        assertFalse(((MediaSessionCompat) AppHost.field(service, "mediaSession")).isActive());

        // the only item of its queue ends and is not started again
        children("streams_chn");
        controls.onPlayFromMediaId("liveStreamLQ", null);
        awaitState(PlaybackStateCompat.STATE_PLAYING);
        // Steps of 100 ms give up to 50 s of fake time for the live stream file to end. The extra
        // 2 s idle below shows that it stays stopped rather than starting again.
        await(() -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_STOPPED, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(PlaybackStateCompat.STATE_STOPPED, controller.getPlaybackState().getState());
    }

    @Test
    public void playFromSearchPlaysTheNamedOrTheFirstChannel() throws Exception {
        children("/");
        children("streams_chn_music");
        controls.onPlayFromSearch("jazz", null);
        awaitState(PlaybackStateCompat.STATE_PLAYING);
        assertEquals("http://127.0.0.1:8089/files/jazz.mp3", playing());

        // An empty query plays the first channel, here the live stream that heads streams_chn.
        controls.onPlayFromSearch("", null);
        assertEquals("http://127.0.0.1:8089/files/live_lq.mp3", playing());
    }

    @Test
    public void seekOnEpisodeAndPositionIsRestored() throws Exception {
        children("/");
        children("podcasts_chn");
        children("pc_talk");
        controls.onPlayFromMediaId("pc_talk_32", null);
        awaitState(PlaybackStateCompat.STATE_PLAYING);
        PlaybackStateCompat state = controller.getPlaybackState();
        // Episodes offer fast forward and put rewind first among the custom actions.
        assertTrue((state.getActions() & PlaybackStateCompat.ACTION_FAST_FORWARD) != 0);
        assertEquals("rewind", state.getCustomActions().get(0).getAction());

        ExoPlayer player = player();
        controls.onSeekTo(12000);
        assertEquals(12000, player.getCurrentPosition());
        // Rewind steps back 10 s, so 12000 becomes 2000. The custom rewind from 2000 stops at 0
        // rather than going negative.
        controls.onRewind();
        assertEquals(2000, player.getCurrentPosition());
        controls.onCustomAction("rewind", null);
        assertEquals(0, player.getCurrentPosition());
        // Fast forward steps 10 s the same way, and the custom fast_forward does too: 0, then
        // 10000, then 20000.
        controls.onFastForward();
        controls.onCustomAction("fast_forward", null);
        assertEquals(20000, player.getCurrentPosition());

        controls.onSeekTo(15000);
        // Waiting until playing lets the position move past 15000 before the switch, hence the
        // accepted range up to 16000.
        await(player::isPlaying);
        controls.onPlayFromMediaId("pc_talk_31", null);
        awaitState(PlaybackStateCompat.STATE_PLAYING);
        controls.onPlayFromMediaId("pc_talk_32", null);
        long restored = player.getCurrentPosition();
        assertTrue("restored " + restored, restored >= 15000 && restored < 16000);

        // A paused episode keeps its position when the user switches away.
        awaitState(PlaybackStateCompat.STATE_PLAYING);
        controls.onSeekTo(7000);
        controls.onPause();
        awaitState(PlaybackStateCompat.STATE_PAUSED);
        controls.onPlayFromMediaId("pc_talk_31", null);
        awaitState(PlaybackStateCompat.STATE_PLAYING);
        controls.onPlayFromMediaId("pc_talk_32", null);
        // While paused the position can't move, so it comes back exactly.
        assertEquals(7000, player.getCurrentPosition());

        awaitState(PlaybackStateCompat.STATE_PLAYING);
        controls.onSeekTo(25000);
        // Fast forward is capped at the duration, checked within 1 ms, which ends the episode.
        controls.onFastForward();
        assertEquals(player.getDuration(), player.getCurrentPosition(), 1);
        // the finished episode is stored as complete, then the next one of the queue starts
        await(() -> playing().endsWith("pc_talk_31"));
        // complete is read back as a Double: 1.0 for the finished episode and 0.0 for the one just
        // started.
        assertEquals(1.0, progress("pc_talk_32").get("complete"));
        assertEquals(0.0, progress("pc_talk_31").get("complete"));
    }

    @Test
    public void songInfoOfLiveStreamAndIcyTitle() throws Exception {
        children("/");
        controls.onPlayFromMediaId("liveStreamLQ", null);
        // polled 2 s after play
        await(() -> "Morning Song".equals(metadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE)));
        assertEquals("The Standins", metadata().getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        assertEquals("http://127.0.0.1:8089/sync/images/cover_streams.png",
                metadata().getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI));

        // a music stream has no song info URL: the ICY title is split into artist and song
        children("streams_chn_music");
        controls.onPlayFromMediaId("stream_rock", null);
        awaitState(PlaybackStateCompat.STATE_PLAYING);
        // onMetadata is called directly with an ICY title. Split at " - ", the first part becomes
        // the artist and the second the song, and the third part, Live, appears in neither.
        service.onMetadata(new Metadata(new IcyInfo(new byte[0], "Some Artist - Some Song - Live", null)));
        await(() -> "Some Song".equals(metadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE)));
        assertEquals("Some Artist", metadata().getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
    }

    @Test
    public void failingStreamSetsErrorState() throws Exception {
        children("/");
        children("podcasts_chn");
        children("pc_musik");
        controls.onPlayFromMediaId("pc_musik_02", null);
        // radio1 retries 20 times, 3 s apart
        await(() -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_ERROR, 1000);
        // The message has two lines: a general playback failure, then the cause.
        assertEquals("The stream could not be played.\nNo internet connection.",
                controller.getPlaybackState().getErrorMessage().toString());
    }

    /**
     * Calls onLoadChildren with a probe, waits until the result is sent and returns the media ids
     * in the order given.
     */
    private List<String> children(String parentId) throws Exception {
        ResultProbe<MediaBrowserCompat.MediaItem> result = new ResultProbe<>();
        service.onLoadChildren(parentId, result);
        await(() -> result.sent);
        List<String> ids = new ArrayList<>();
        for (MediaBrowserCompat.MediaItem item : result.items) {
            ids.add(item.getMediaId());
        }
        return ids;
    }

    private Map<String, Object> progress(String episode) {
        // Progress is stored in the local data store under the MD5 of the episode's URL, which is
        // the shared episode file with the episode id as its e parameter.
        return DocumentStoreManager.getLocalDataStore().getDoc(
                Utils.convertUrlToMD5("http://127.0.0.1:8089/files/episode.mp3?e=" + episode));
    }

    private ExoPlayer player() throws Exception {
        return (ExoPlayer) AppHost.field(service, "player");
    }

    private String playing() {
        try {
            // Reflection errors become AssertionError because the lambdas passed to await may not
            // throw checked exceptions.
            return String.valueOf(player().getCurrentMediaItem().localConfiguration.uri);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private MediaMetadataCompat metadata() {
        try {
            return (MediaMetadataCompat) AppHost.field(session, "mMetadata");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void awaitState(int state) throws Exception {
        await(() -> controller.getPlaybackState().getState() == state);
    }

    private void await(BooleanSupplier condition) throws Exception {
        // Default steps of 20 ms allow at most 500 steps, so 10 s of fake time.
        await(condition, 20);
    }

    /**
     * Lets the main looper and the player's fake clock run, stepMs at a time, until the condition
     * holds.
     */
    private void await(BooleanSupplier condition, long stepMs) throws Exception {
        // Each step advances the main looper's fake time by stepMs and sleeps 5 ms of real time.
        // After 500 steps the final assert fails without a message.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }
}
