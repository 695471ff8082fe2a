// Stand-in for the device that runs the app: Robolectric is the host here. It starts the stand-in
// server (stubs/server), lets Robolectric create the Application from the manifest, runs it as a
// phone in its default process on validated mobile data, starts the launcher activity and the
// Android Auto service, prints what started and writes a screenshot of the activity window. Calls
// from a file (-Dhost.calls=FILE) then go to the app, one a line:
//   bridge COMMAND SUBCOMMAND JSON   the web app's call of NativeBridge.call(COMMAND, SUBCOMMAND, JSON)
//   browse MEDIA_ID                  Android Auto's browse of a node ("/" is the root)
//   play MEDIA_ID                    Android Auto's play from media id
//   pause, stop, next, previous, seek MILLISECONDS   Android Auto's other playback commands
// After each call the host carries out the downloads the app enqueued, as DownloadManager would,
// lets background work run and prints the POSTs its stand-in server received.
// Run: mvn -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false [-Dhost.calls=FILE] [-Dhost.screenshot=FILE]
package de.pelrivo.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.webkit.WebView;

import androidx.media.ResultProbe;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import com.pelrivo.automotiveutils.models.ChannelModel;

import com.pelrivo.automotiveutils.service.KonsoleAutoService;
import com.squareup.picasso.PicassoProvider;

import de.pelrivo.radio1.Application;
import de.pelrivo.radio1.MainActivity;
import de.pelrivo.standin.StandInServer;
import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.web.webbridge.WebBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    private static StandInServer server;
    private static int serverRequestsShown;
    private static ShadowWebView page;
    private static String lastScript;

    @BeforeClass
    public static void startServer() throws IOException {
        try {
            server = StandInServer.start(StandInServer.DEFAULT_PORT);
            System.out.println("stand-in server started on http://127.0.0.1:" + server.getPort() + "/");
        } catch (BindException e) {
            System.out.println("stand-in server: port " + StandInServer.DEFAULT_PORT + " in use, using the server running there");
        }
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void start() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        setUpDevice(app);
        // a device creates the manifest's providers at start; Robolectric leaves that to the host
        Robolectric.setupContentProvider(PicassoProvider.class);
        for (int i = 0; i < 100 && DocumentStoreManager.getFileDataStore().getDoc("baseCfg") == null; i++) {
            Thread.sleep(100);
        }
        System.out.println("Application " + app.getClass().getName() + " " + app.getVersionName()
                + " created; device key " + app.getDeviceKey()
                + "; synced: " + (DocumentStoreManager.getFileDataStore().getDoc("baseCfg") != null));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = findWebView(activity.getWindow().getDecorView());
        ShadowWebView shadowWebView = shadowOf(webView);
        System.out.println("MainActivity started; WebView loads " + shadowWebView.getLastLoadedUrl()
                + "; bridge " + WebBridge.JS_NAME + " added: " + (shadowWebView.getJavascriptInterface(WebBridge.JS_NAME) != null)
                + "; onboarding shown: " + (activity.findViewById(de.pelrivo.radio1.R.id.onboarding_page_holder) != null));

        ServiceController<KonsoleAutoService> serviceController = Robolectric.buildService(KonsoleAutoService.class).create();
        KonsoleAutoService service = serviceController.get();
        MediaControllerCompat controller = new MediaControllerCompat(service, service.getSessionToken());
        // Robolectric's session binder passes no commands on and keeps no metadata: Android Auto's
        // commands go to the callback the session holds, the metadata is read from the session
        Object session = field(field(service, "mediaSession"), "mImpl");
        MediaSessionCompat.Callback controls = (MediaSessionCompat.Callback) field(session, "mCallback");
        System.out.println("KonsoleAutoService created; root: " + browse(service, "/"));

        File screenshot = new File(System.getProperty("host.screenshot", "target/app-screenshot.png"));
        writeScreenshot(activity.getWindow().getDecorView(), screenshot);
        System.out.println("screenshot: " + screenshot.getAbsolutePath());

        String calls = System.getProperty("host.calls");
        if (calls != null && !calls.isEmpty()) {
            call(new File(calls), app, activity.getWebBridge(), shadowWebView, service, controller, controls, session);
        }
        serviceController.destroy();
    }

    private static void call(File calls, Application app, WebBridge bridge, ShadowWebView shadowWebView, KonsoleAutoService service,
                             MediaControllerCompat controller, MediaSessionCompat.Callback controls, Object session) throws Exception {
        page = shadowWebView;
        lastScript = page.getLastEvaluatedJavascript();
        for (String line : Files.readAllLines(calls.toPath(), StandardCharsets.UTF_8)) {
            String[] parts = line.trim().split("\\s+", 4);
            if (parts[0].isEmpty() || parts[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            if (parts[0].equals("bridge")) {
                String answer = bridge.call(parts[1], parts[2], parts.length > 3 ? parts[3] : "{}");
                idle(500);
                System.out.println(answer);
                printPageCallback();
            } else if (parts[0].equals("browse")) {
                System.out.println(browse(service, parts[1]));
            } else {
                ChannelModel left = (ChannelModel) field(service, "currentChannel");
                if (parts[0].equals("play")) {
                    controls.onPlayFromMediaId(parts[1], null);
                } else if (parts[0].equals("next")) {
                    controls.onSkipToNext();
                } else if (parts[0].equals("previous")) {
                    controls.onSkipToPrevious();
                } else if (parts[0].equals("pause")) {
                    controls.onPause();
                } else if (parts[0].equals("stop")) {
                    controls.onStop();
                } else if (parts[0].equals("seek")) {
                    controls.onSeekTo(Long.parseLong(parts[1]));
                } else if (parts[0].equals("wait")) {
                    // the user lets it play on
                    idle(Long.parseLong(parts[1]));
                } else {
                    System.out.println("unknown call");
                    continue;
                }
                // the state once a starting item has buffered; the other commands take effect at once
                shadowOf(Looper.getMainLooper()).idle();
                long waited = idleUntil(() -> controller.getPlaybackState().getState() != PlaybackStateCompat.STATE_BUFFERING, 3000);
                PlaybackStateCompat state = controller.getPlaybackState();
                if (parts[0].equals("play") || parts[0].equals("next") || parts[0].equals("previous")) {
                    // the song info arrives 2 s after play
                    idle(3000 - waited);
                }
                if (left != null && field(service, "currentChannel") != left) {
                    System.out.println("stored position of " + left.channelId + ": " + app.getPositionOfEpisode(left));
                }
                MediaMetadataCompat metadata = (MediaMetadataCompat) field(session, "mMetadata");
                System.out.println("state " + state + "\nmetadata "
                        + (metadata == null ? null : metadata.getDescription()));
            }
            deviceStep(app);
        }
    }

    /**
     * What the device does at the app's start: the app runs in its default process (its process
     * name is the package name) and is online on a connected, validated mobile network.
     */
    public static void setUpDevice(Context context) {
        ShadowApplication.setProcessName(context.getPackageName());
        context.getApplicationInfo().processName = context.getPackageName();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // A device reports the network it is actually on, but here the active network always gets
        // these capabilities, whatever the machine's real connection.
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /**
     * What the device does after a call: background work that can run runs (up to 10 s), the
     * downloads the app enqueued are carried out, and the POSTs the host's stand-in server received
     * since the last step are printed.
     */
    private static void deviceStep(Context context) throws Exception {
        if (WorkManager.isInitialized()) {
            for (int i = 0; i < 500 && hasWorkToRun(context); i++) {
                idle(20);
            }
        }
        completeDownloads(context);
        if (server != null) {
            List<StandInServer.Recorded> requests = server.recorded();
            for (StandInServer.Recorded request : requests.subList(serverRequestsShown, requests.size())) {
                System.out.println("server got POST " + request.path + " "
                        + (request.body.length > 300 ? request.body.length + " bytes" : request.bodyString()));
            }
            serverRequestsShown = requests.size();
        }
    }

    /**
     * true while work runs or waits for its first run
     */
    private static boolean hasWorkToRun(Context context) throws Exception {
        for (WorkInfo work : WorkManager.getInstance(context).getWorkInfos(
                WorkQuery.fromStates(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING)).get()) {
            // Enqueued work that has run once counts as done, so work waiting for a retry or a
            // later periodic run is left waiting. A device's WorkManager would run it again after
            // its backoff or interval.
            if (work.getState() == WorkInfo.State.RUNNING || work.getRunAttemptCount() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Carries out the downloads that are not finished, as DownloadManager does: fetches each file
     * from its URL into the request's destination, marks the download successful (failed when
     * the fetch fails) and sends ACTION_DOWNLOAD_COMPLETE with its id. Also used by the tests.
     */
    public static void completeDownloads(Context context) throws IOException {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        List<Long> ids = new ArrayList<>();
        try (Cursor cursor = manager.query(new DownloadManager.Query())) {
            while (cursor.moveToNext()) {
                int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                if (status != DownloadManager.STATUS_SUCCESSFUL && status != DownloadManager.STATUS_FAILED) {
                    ids.add(cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)));
                }
            }
        }
        for (long id : ids) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
            int status = DownloadManager.STATUS_SUCCESSFUL;
            // DownloadManager downloads in the background, sends the request's headers, honours
            // its allowed network types and retries transient errors. Here each pending download
            // is fetched at once on the calling thread, with none of the request's headers, and is
            // marked failed at the first IOException.
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                File destination = new File(request.getDestination().getPath());
                destination.getParentFile().mkdirs();
                Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                status = DownloadManager.STATUS_FAILED;
            }
            request.setStatus(status);
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            shadowOf(Looper.getMainLooper()).idle();
            printPageCallback();
        }
    }

    /**
     * prints the JavaScript that the app ran last in the page of the host's activity, when it is new
     */
    private static void printPageCallback() {
        String script = page == null ? null : page.getLastEvaluatedJavascript();
        if (script != null && !script.equals(lastScript)) {
            System.out.println("page callback: " + script);
        }
        lastScript = script;
    }

    private static List<String> browse(KonsoleAutoService service, String parentId) throws InterruptedException {
        ResultProbe<MediaBrowserCompat.MediaItem> result = new ResultProbe<>();
        service.onLoadChildren(parentId, result);
        idleUntil(() -> result.sent, 10000);
        List<String> items = new ArrayList<>();
        if (result.items != null) {
            for (MediaBrowserCompat.MediaItem item : result.items) {
                items.add(item.getMediaId() + " \"" + item.getDescription().getTitle() + "\"" + (item.isPlayable() ? " playable" : " browsable"));
            }
        }
        return items;
    }

    /**
     * a field of the object or of one of its classes' superclasses, also used by the tests
     */
    public static Object field(Object object, String name) throws ReflectiveOperationException {
        for (Class<?> c = object.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(object);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    private static void idle(long millis) throws InterruptedException {
        idleUntil(() -> false, millis);
    }

    /**
     * lets the main looper run, 20 ms at a time, until the condition holds or maxMillis have
     * passed; also used by the tests
     *
     * @return the milliseconds waited
     */
    public static long idleUntil(BooleanSupplier condition, long maxMillis) throws InterruptedException {
        long waited = 0;
        for (; waited < maxMillis && !condition.getAsBoolean(); waited += 20) {
            // Each step advances the main looper's clock by 20 ms but sleeps only 5 ms of real
            // time. Looper time therefore runs about four times faster than the wall clock, and
            // background threads get just those 5 ms per step, unlike a device, where both clocks
            // advance together.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        return waited;
    }

    /**
     * the WebView below the view (the activity's window), also used by the tests
     */
    public static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void writeScreenshot(View root, File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
