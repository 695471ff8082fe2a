/*
 * Robolectric tests against a local server that serves the sync data; the server is started once
 * for the whole class, on the port the expected addresses name. Each test gets a new application
 * whose start begins the pull, and the setup waits for that pull before reading the stores from
 * DocumentStoreManager. The tests check the pulled documents and image bytes, that a failed pull
 * keeps them, the "data" bridge commands of a started MainActivity, and the application's reads of
 * streams, podcasts, covers and playback positions.
 */
package de.pelrivo.webapp.library.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;


import com.pelrivo.automotiveutils.models.ChannelModel;

import de.pelrivo.radio1.Application;
import de.pelrivo.radio1.MainActivity;
import de.pelrivo.standin.StandInServer;
import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.datasources.SyncDocumentStore;
import de.pelrivo.webapp.library.web.webbridge.WebBridge;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The app starts with the stand-in server running: the sync, the data commands and radio1's reads of the synced content. */
@RunWith(RobolectricTestRunner.class)
public class SyncedContentTest {

    private static StandInServer server;
    private SyncDocumentStore data;
    private SyncDocumentStore images;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(8089);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Application.onCreate started the pull; wait until it has written both stores. */
    @Before
    public void waitForSync() throws InterruptedException {
        data = DocumentStoreManager.getFileDataStore();
        images = DocumentStoreManager.getImagesStore();
        // Polls every 100 ms for at most 100 rounds, about 10 s; a timeout does not fail the test
        // here, and the assertions below fail instead.
        for (int i = 0; i < 100 && images.getAttachmentFromDoc("cover_streams") == null; i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void syncPullsDocumentsAndImagesAndFailedPullKeepsThem() throws Exception {
        assertEquals("http://127.0.0.1:8089/api/", data.getDoc("baseCfg").get("getDataPcUrl"));
        assertEquals(3, ((List<?>) data.getData("stream", 0, 0, null).get("data")).size());
        // The attachment must match the PNG in the server's own data directory byte for byte.
        byte[] png = Files.readAllBytes(new File(server.getDataDir(), "sync/images/cover_streams.png").toPath());
        assertArrayEquals(png, images.getAttachmentFromDoc("cover_streams").getInputStream().readAllBytes());

        // A pull from a path the server does not serve returns false and leaves the earlier
        // content of both stores in place.
        assertFalse(SyncManager.pull("http://127.0.0.1:8089/missing/", data, images));
        assertNotNull(data.getDoc("baseCfg"));
        assertNotNull(images.getAttachmentFromDoc("cover_streams"));
    }

    @Test
    public void dataCommandsReadSyncedStore() {
        // A newly started activity's bridge, whose "data" commands read the synced store.
        WebBridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getWebBridge();
        assertEquals("http://127.0.0.1:8089/api/",
                JSONUtils.JSONToMap(bridge.call("data", "getdoc", "{\"id\":\"baseCfg\"}")).get("getDataPcUrl"));
        // getdocs keeps the order of the requested ids.
        assertEquals(List.of("stream_pop", "cfg_liveStreamHQ"),
                ids(bridge.call("data", "getdocs", "{\"id\":[\"stream_pop\",\"cfg_liveStreamHQ\"]}")));
        // These two calls pin the pos order: descending with limit 2 gives pop then rock, and the
        // query on pos 2 gives rock, so pop's pos is above 2. This matches the ascending Jazz,
        // Rock, Pop expected in radioReadsSyncedContent.
        assertEquals(List.of("stream_pop", "stream_rock"),
                ids(bridge.call("data", "getdata", "{\"typ\":\"stream\",\"sort\":[{\"pos\":\"desc\"}],\"limit\":2}")));
        assertEquals(List.of("stream_rock"),
                ids(bridge.call("data", "getdata", "{\"qry\":{\"typ\":\"stream\",\"pos\":2},\"skip\":0}")));
        // This is the same address that getStreamChannels returns on cellular below.
        assertEquals("http://127.0.0.1:8089/files/live_lq.mp3",
                JSONUtils.JSONToMap(bridge.call("data", "getconfig", "{\"k\":\"liveStreamLQ\"}")).get("v"));
        assertEquals("ok", JSONUtils.JSONToMap(bridge.call("data", "getstreams", "{}")).get("status"));
        // Errors come back with a string code: 404 for an unknown config key and for getdata with
        // neither typ nor qry, and 400 for getdoc without an id.
        assertEquals("404", JSONUtils.JSONToMap(bridge.call("data", "getconfig", "{\"k\":\"none\"}")).get("error"));
        assertEquals("404", JSONUtils.JSONToMap(bridge.call("data", "getdata", "{}")).get("error"));
        assertEquals("400", JSONUtils.JSONToMap(bridge.call("data", "getdoc", "{}")).get("error"));
    }

    @Test
    public void radioReadsSyncedContent() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        // podcasts: loadBaseConfig finds getDataPcUrl, the stand-in's podcast API answers
        ChannelModel podcasts = new ChannelModel();
        podcasts.channelId = "podcasts_chn";
        assertEquals("pc_talk", app.getSubChannels(app, podcasts).get(0).channelId);

        // live stream: HQ on Wi-Fi, LQ otherwise
        setTransport(app, NetworkCapabilities.TRANSPORT_WIFI);
        assertEquals("http://127.0.0.1:8089/files/live_hq.mp3", app.getStreamChannels(app).get(0).subChannels.get(0).streamUrl);
        // Each setTransport replaces the active network's capabilities, so the Wi-Fi transport set
        // above does not linger into this check.
        setTransport(app, NetworkCapabilities.TRANSPORT_CELLULAR);
        assertEquals("http://127.0.0.1:8089/files/live_lq.mp3", app.getStreamChannels(app).get(0).subChannels.get(0).streamUrl);

        // music streams sorted by pos
        ChannelModel music = new ChannelModel();
        music.channelId = "streams_chn_music";
        List<String> names = new ArrayList<>();
        for (ChannelModel stream : app.getSubChannels(app, music)) {
            names.add(stream.name);
        }
        assertEquals(List.of("Jazz", "Rock", "Pop"), names);

        // cover from an image attachment
        ChannelModel cover = new ChannelModel();
        cover.coverUrl = "cover_streams";
        Bitmap bitmap = app.getBitmapForChannel(app, cover);
        assertEquals(4, bitmap.getWidth());

        // podcast position: seconds stored, milliseconds returned
        ChannelModel episode = new ChannelModel();
        episode.streamType = ChannelModel.StreamType.PODCAST;
        episode.streamUrl = "http://127.0.0.1:8089/files/episode.mp3";
        Bundle state = new Bundle();
        state.putSerializable("channel", episode);
        // 95_500 ms is 95.5 s, and getting exactly 95_500 back means the half second survives the
        // conversion both ways.
        state.putLong("position", 95_500);
        state.putLong("duration", 1_800_000);
        app.setPositionPlaybackState(state);
        assertEquals(95_500, app.getPositionOfEpisode(episode));
    }

    /**
     * Sets only the transport, without the internet and validated capabilities that
     * AppHost.setUpDevice adds.
     */
    private static void setTransport(Application app, int transport) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    /**
     * An answer without a "data" list, such as an error answer, makes this throw a
     * NullPointerException.
     */
    private static List<Object> ids(String json) {
        List<Object> ids = new ArrayList<>();
        for (Object doc : (List<?>) JSONUtils.JSONToMap(json).get("data")) {
            ids.add(((Map<?, ?>) doc).get("id"));
        }
        return ids;
    }
}
