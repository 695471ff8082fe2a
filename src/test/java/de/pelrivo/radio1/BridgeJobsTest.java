package de.pelrivo.radio1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import de.pelrivo.host.AppHost;
import de.pelrivo.analytics_atinternet.AnalyticsATInternetManager;
import de.pelrivo.standin.StandInServer;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.library.web.webbridge.WebBridge;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The jobs of the app's start and its bridge, as the web app uses them: through the
 * "NativeBridge" object of the started MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeJobsTest {

    private static final String MISSING = "MISSING PARAMETER FOR COMMAND";

    private ActivityController<MainActivity> controller;
    private WebBridge bridge;
    private ShadowWebView webView;
    private Application app;

    @Before
    public void startApp() {
        app = (Application) Application.getInstance();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = controller.get().getWebBridge();
        webView = shadowOf(AppHost.findWebView(controller.get().getWindow().getDecorView()));
    }

    private Map<String, Object> call(String command, String sub, String json) {
        Map<String, Object> response = JSONUtils.JSONToMap(bridge.call(command, sub, json));
        shadowOf(Looper.getMainLooper()).idle();
        return response;
    }

    private Map<String, Object> lastCallbackArgument(String callback) {
        String script = webView.getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith(callback + "(") && script.endsWith(")"));
        return JSONUtils.JSONToMap(script.substring(callback.length() + 1, script.length() - 1));
    }

    private static void assertError(String code, String msg, Map<String, Object> response) {
        assertEquals(code, response.get("error"));
        if (msg != null) assertEquals(msg, response.get("msg"));
    }

    @Test
    public void startLoadsWebAppWithBridgeAndTracksActivityState() {
        assertEquals("http://127.0.0.1:8089/app/", webView.getLastLoadedUrl());
        assertSame(bridge, webView.getJavascriptInterface("NativeBridge"));
        assertTrue(app.isMainActivityStarted());
        assertError("404", "SUB COMMMAND nope NOT FOUND", call("nope", "x", "{}"));
        assertError("404", null, call("push", "nope", "{}"));
        assertError("400", null, call("push", "getconfig", "[1]"));
        controller.pause().stop();
        assertFalse(app.isMainActivityStarted());
    }

    @Test
    public void pushConfigAndChannels() {
        // first start subscribed DEF, and only once
        assertEquals(1.0, call("push", "hassubscribed", "{\"channel\":\"DEF\"}").get("result"));
        assertTrue(call("push", "unsubscribe", "{\"channel\":\"DEF\"}").isEmpty());
        app.firstAppStartSettings();
        assertEquals(0.0, call("push", "hassubscribed", "{\"channel\":\"DEF\"}").get("result"));

        assertEquals(app.getDeviceKey(), call("push", "getconfig", "{\"k\":\"dk\"}").get("dk"));
        assertTrue(call("push", "setconfig", "{\"k\":\"region\",\"v\":\"north\"}").isEmpty());
        assertEquals("north", call("push", "getconfig", "{\"k\":\"region\"}").get("region"));
        assertEquals("", call("push", "getconfig", "{\"k\":\"unset\"}").get("unset"));
        assertTrue(call("push", "subscribe", "{\"channel\":\"NEWS\"}").isEmpty());
        assertTrue(call("push", "subscribelist", "{\"channels\":[{\"channel\":\"A\"},{\"channel\":\"B\"}]}").isEmpty());
        for (String ch : new String[]{"NEWS", "A", "B"}) {
            assertEquals(1.0, call("push", "hassubscribed", "{\"channel\":\"" + ch + "\"}").get("result"));
        }
        for (String sub : new String[]{"getlastnotification", "ispushenabled", "ispushpermissionenabled"}) {
            assertEquals("ok", call("push", sub, "{}").get("status"));
        }

        assertError("400", MISSING, call("push", "setconfig", "{\"k\":\"region\"}"));
        assertError("400", MISSING, call("push", "getconfig", "{}"));
        assertError("400", MISSING, call("push", "subscribe", "{}"));
        assertError("400", MISSING, call("push", "hassubscribed", "{}"));
        assertError("400", MISSING, call("push", "unsubscribe", "{}"));
        assertError("400", MISSING, call("push", "subscribelist", "{\"channels\":[{\"name\":\"C\"}]}"));
        assertError("404", "PARAMATER HAS BAD TYPE", call("push", "subscribelist", "{\"channels\":\"C\"}"));
    }

    @Test
    public void podcastSubscriptionReachesServerWithDeviceKey() throws Exception {
        StandInServer server = StandInServer.start(StandInServer.DEFAULT_PORT);
        try {
            // the app's own WorkManager start, on the device that the host sets up
            AppHost.setUpDevice(app);
            assertTrue(call("podcast", "subscribe", "{\"podcast\":\"pc1\"}").isEmpty());
            assertTrue(call("podcast", "unsubscribe", "{\"podcast\":\"pc2\"}").isEmpty());
            AppHost.idleUntil(() -> server.recorded().size() >= 2, 10000);
            // the two works run side by side
            List<StandInServer.Recorded> posts = server.recorded();
            posts.sort(Comparator.comparing(post -> post.path));
            assertEquals(2, posts.size());
            assertEquals("/podcastsubscription/subscribe", posts.get(0).path);
            assertEquals("dk=" + app.getDeviceKey() + "&podcastId=pc1", posts.get(0).bodyString());
            assertEquals("/podcastsubscription/unsubscribe", posts.get(1).path);
            assertEquals("dk=" + app.getDeviceKey() + "&podcastId=pc2", posts.get(1).bodyString());
        } finally {
            server.stop();
        }
        for (String sub : new String[]{"getsubscribed", "issubscribed", "subscribelist", "unsubscribelist"}) {
            assertTrue(call("podcast", sub, "{}").isEmpty());
        }
        assertError("400", MISSING, call("podcast", "subscribe", "{}"));
        assertError("404", "PARAMATER HAS BAD TYPE", call("podcast", "unsubscribe", "{\"podcast\":7}"));
    }

    @Test
    public void analyticsDoNotTrackAndTrackers() {
        // no choice yet counts as "do not track"
        assertEquals(true, call("analytics", "getdonottrack", "{}").get("result"));
        assertTrue(call("analytics", "setdonottrack", "{\"v\":false}").isEmpty());
        assertEquals(false, call("analytics", "getdonottrack", "{}").get("result"));
        assertFalse(app.getDoNotTrack(app));
        call("analytics", "setdonottrack", "{\"v\":\"1\"}");
        assertEquals(true, call("analytics", "getdonottrack", "{}").get("result"));
        assertTrue(app.getDoNotTrack(app));
        assertError("400", MISSING, call("analytics", "setdonottrack", "{}"));

        assertTrue(call("analytics", "matomoevent", "{\"category\":\"c\",\"action\":\"a\"}").isEmpty());
        assertError("400", "category or action fields are missing!", call("analytics", "matomoevent", "{\"category\":\"c\"}"));
        assertTrue(call("analytics", "matomopageview", "{\"title\":\"Home\",\"path\":\"/home\"}").isEmpty());
        // the page view is handed to the Matomo tracker one second later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        assertTrue(call("analytics", "quantyooevent", "{\"params\":{\"a\":1}}").isEmpty());
        assertError("400", "Invalid Request", call("analytics", "quantyooevent", "{\"params\":1}"));
        // this app's Quantyoo and Steady defaults accept no credentials and keep none
        assertError("400", "Invalid Request", call("analytics", "quantyooauthentication", "{\"userId\":\"u\"}"));
        assertError("400", "Invalid Request", call("analytics", "steadyauthentication", "{\"token\":\"t\"}"));
        assertTrue(call("analytics", "quantyoologout", "{}").isEmpty());
        assertTrue(call("analytics", "steadylogout", "{}").isEmpty());
        assertTrue(call("analytics", "getsteadycredentials", "{\"callback\":\"cb\"}").isEmpty());
        assertEquals("null", bridge.call("analytics", "getquantyoocredentials", "{}"));
        assertError("400", "App doesn't support Firebase Analytics", call("analytics", "firebaseevent", "{\"event\":\"e\"}"));
        assertError("400", "IVW not integrated in App", call("analytics", "ivwviewappeared", "{\"category\":\"c\"}"));

        // consent: by id needs a UserCentrics app (not this one); without id the stored TC string
        assertError("404", "error", call("analytics", "getusercentrixconsent", "{\"id\":7}"));
        assertError("404", "error", call("analytics", "getusercentrixconsent", "{}"));
        SettingsHelper.set(app, "IABTCF_TCString", "CP-tc");
        assertEquals("CP-tc", call("analytics", "getusercentrixconsent", "{}").get("consent"));
    }

    @Test
    public void atInternetViewReachesTrackerInitialisedFromManifest() {
        assertTrue(call("analytics", "atinternetviewappeared",
                "{\"page\":\"home\",\"chapter1\":\"c1\",\"chapter2\":\"c2\",\"customVars\":{\"3\":\"abc\",\"x\":\"y\"}}").isEmpty());
        AnalyticsATInternetManager tracker = AnalyticsATInternetManager.getInstance();
        Bundle config = tracker.getConfiguration();
        assertEquals("logc", config.getString("atinternet.subdomain"));
        assertEquals("1", config.getString("atinternet.siteid"));
        assertTrue(config.getBoolean("atinternet.subdomain.useSecureConnection"));
        List<Map<String, Object>> hits = tracker.getHits();
        Map<String, Object> hit = hits.get(hits.size() - 1);
        assertEquals("home", hit.get("page"));
        assertEquals("c1", hit.get("level2"));
        assertEquals("c2", hit.get("chapter1"));
        assertEquals("", hit.get("chapter2"));
        assertEquals(Map.of(3, "abc"), hit.get("customVars"));

        assertError("400", MISSING, call("analytics", "atinternetviewappeared", "{\"page\":\"home\"}"));
        assertEquals(hits.size(), tracker.getHits().size());
    }

    @Test
    public void billingAdsNotAvailableAndGeolocationReportsNoLocation() {
        for (String sub : new String[]{"getavailableproducts", "startpurchaseflow", "getactivepurchases"}) {
            assertError("501", "Feature : BILLING - Not Implemented for this App.", call("billing", sub, "{\"productIds\":[\"p\"]}"));
        }
        for (String sub : new String[]{"admobshowbanner", "admobhidebanner"}) {
            assertError("501", "Feature : ADMOB - Not Implemented for this App.", call("ads", sub, "{\"id\":\"b\"}"));
        }
        Map<String, Object> noLocation = Map.of("error", Map.of("status", 2.0, "message", "Location not available in this app"));
        assertEquals("ok", call("geolocation", "getpositiononetime", "{\"callback\":\"onPos\",\"enforcepreciselocation\":true}").get("status"));
        assertEquals(noLocation, lastCallbackArgument("onPos"));
        assertEquals("ok", call("geolocation", "getpositionperiodically", "{\"callback\":\"onPeriodic\"}").get("status"));
        assertEquals(noLocation, lastCallbackArgument("onPeriodic"));
        // without a callback there is no one to tell
        assertEquals("ok", call("geolocation", "getpositiononetime", "{}").get("status"));
        assertEquals(noLocation, lastCallbackArgument("onPeriodic"));
    }
}
