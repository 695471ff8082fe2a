package de.pelrivo.radio1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.os.Looper;

import de.pelrivo.host.AppHost;
import de.pelrivo.standin.StandInServer;
import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.web.webbridge.WebBridge;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The download jobs as the web app uses them: the "download" bridge commands of the started
 * MainActivity, with a file of the stand-in server. Robolectric's DownloadManager transfers
 * nothing: the host's completeDownloads() does its part (fetch, status, completion broadcast).
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {

    private static final String FILE_URL = "http://127.0.0.1:8089/files/sample.txt";
    private static StandInServer server;

    private MainActivity activity;
    private WebBridge bridge;
    private ShadowDownloadManager downloads;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(StandInServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = activity.getWebBridge();
        downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private Map<String, Object> call(String sub, String json) {
        Map<String, Object> response = JSONUtils.JSONToMap(bridge.call("download", sub, json));
        shadowOf(Looper.getMainLooper()).idle();
        return response;
    }

    private static String file(String downloadId, String name) {
        return "{\"url\":\"http://127.0.0.1:8089/files/" + name + "\",\"downloadID\":\"" + downloadId + "\",\"callback\":\"onDl\"}";
    }

    private static List<Map<String, Object>> records(String downloadId) {
        Map<String, Object> qry = new HashMap<>();
        qry.put("typ", "local_downloads");
        if (downloadId != null) qry.put("k", downloadId);
        return (List<Map<String, Object>>) DocumentStoreManager.getLocalDataStore().queryData(qry).get("data");
    }

    private static long managerId(String downloadId) {
        return ((Double) records(downloadId).get(0).get("downloadManagerId")).longValue();
    }

    private ShadowDownloadManager.ShadowRequest request(String downloadId) {
        return shadowOf(downloads.getRequest(managerId(downloadId)));
    }

    /** the last script the web app got is onDl({"downloadID": downloadId, "status": status}) */
    private void assertCallback(String downloadId, String status) {
        String script = shadowOf(AppHost.findWebView(activity.getWindow().getDecorView())).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("onDl(") && script.endsWith(")"));
        Map<String, Object> argument = JSONUtils.JSONToMap(script.substring(5, script.length() - 1));
        assertEquals(downloadId, argument.get("downloadID"));
        assertEquals(status, argument.get("status"));
    }

    @Test
    public void downloadFileThenStatusAndErrors() throws Exception {
        assertTrue(call("downloadfile", "{\"url\":\"" + FILE_URL + "\",\"downloadID\":\"ep1\",\"title\":\"Episode 1\","
                + "\"callback\":\"onDl\"}").isEmpty());
        ShadowDownloadManager.ShadowRequest request = request("ep1");
        assertEquals(FILE_URL, request.getUri().toString());
        assertEquals("Episode 1", request.getTitle().toString());
        Map<String, Object> record = records("ep1").get(0);
        assertEquals("internal", record.get("storage"));
        assertEquals((double) DownloadManager.STATUS_PENDING, record.get("downloadStatus"));

        request.setStatus(DownloadManager.STATUS_RUNNING);
        assertEquals("PROGRESS", call("getstatus", "{\"downloadID\":\"ep1\"}").get("status"));
        assertEquals("404", call("isdownloaded", "{\"downloadID\":\"ep1\"}").get("error"));

        AppHost.completeDownloads(activity);
        assertEquals("READY", call("getstatus", "{\"downloadID\":\"ep1\"}").get("status"));
        assertTrue(call("isdownloaded", "{\"downloadID\":\"ep1\"}").isEmpty());
        File downloaded = new File((String) records("ep1").get(0).get("filePath"));
        assertEquals(new String(Files.readAllBytes(new File(server.getDataDir(), "files/sample.txt").toPath())),
                new String(Files.readAllBytes(downloaded.toPath())));
        assertCallback("ep1", "READY");

        String missing = "MISSING PARAMETER FOR COMMAND";
        assertEquals(missing, call("downloadfile", "{\"downloadID\":\"x\"}").get("msg"));
        assertEquals(missing, call("downloadfile", "{\"url\":\"" + FILE_URL + "\"}").get("msg"));
        assertEquals("PARAMATER HAS BAD TYPE", call("downloadfile", "{\"url\":5,\"downloadID\":\"x\"}").get("msg"));
        assertEquals("ERROR", call("getstatus", "{\"downloadID\":\"x\"}").get("status"));
    }

    @Test
    public void downloadFileListWritesOneRecordEach() throws Exception {
        assertTrue(call("downloadfilelist", "{\"fileList\":[" + file("a", "sample.txt") + "," + file("b", "missing.txt")
                + ",{\"url\":\"no url\",\"downloadID\":\"c\"}]}").isEmpty());
        assertEquals(2, records(null).size());
        assertEquals(2, downloads.getRequestCount());
        // the stand-in server has no missing.txt
        AppHost.completeDownloads(activity);
        assertCallback("b", "ERROR");
        assertEquals("ERROR", call("getstatus", "{\"downloadID\":\"b\"}").get("status"));
        assertEquals("MISSING PARAMETER FOR COMMAND", call("downloadfilelist", "{}").get("msg"));
    }

    @Test
    public void deleteFileAndFileList() throws Exception {
        call("downloadfile", file("ep1", "sample.txt"));
        AppHost.completeDownloads(activity);
        File downloaded = new File((String) records("ep1").get(0).get("filePath"));
        assertTrue(downloaded.exists());
        assertTrue(call("deletefile", "{\"downloadID\":\"ep1\"}").isEmpty());
        assertFalse(downloaded.exists());
        assertTrue(records("ep1").isEmpty());
        assertEquals(0, downloads.getRequestCount());
        assertEquals("404", call("deletefile", "{\"downloadID\":\"ep1\"}").get("error"));

        call("downloadfilelist", "{\"fileList\":[" + file("a", "sample.txt") + "," + file("b", "sample.txt") + "]}");
        assertTrue(call("deletefilelist", "{\"downloadIDList\":[\"a\",\"b\"]}").isEmpty());
        assertTrue(records(null).isEmpty());
        assertEquals("404", call("deletefilelist", "{\"downloadIDList\":[\"a\"]}").get("error"));
    }

    @Test
    public void cancelPendingAndFinishedDownload() throws Exception {
        call("downloadfile", file("ep1", "sample.txt"));
        assertTrue(call("canceldownload", "{\"downloadID\":\"ep1\"}").isEmpty());
        assertTrue(records("ep1").isEmpty());
        assertEquals(0, downloads.getRequestCount());
        assertCallback("ep1", "CANCELED");
        assertEquals("RECORD NOT FOUND", call("canceldownload", "{\"downloadID\":\"ep1\"}").get("msg"));

        call("downloadfile", file("ep2", "sample.txt"));
        AppHost.completeDownloads(activity);
        assertEquals("DOWNLOAD ALREADY FINISHED", call("canceldownload", "{\"url\":\"" + FILE_URL + "\"}").get("msg"));
        assertEquals(1, records("ep2").size());
    }

    @Test
    public void writePermission() {
        assertEquals("denied", call("haspermission", "{}").get("result"));
        assertEquals("ok", call("requestpermission", "{}").get("status"));
        assertTrue(List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals("granted", call("haspermission", "{}").get("result"));
    }
}
