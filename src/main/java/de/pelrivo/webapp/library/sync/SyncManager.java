/*
 * init runs on the caller's thread only to open the stores and read the server URL, then hands the
 * download to a daemon thread. pull loads both document lists and every image's bytes into memory
 * first, checking that each document has a string id. Only then does it replace the data-files
 * store, followed by the images store. fetchDocs parses JSON with the shared Gson instance. fetch
 * makes one blocking OkHttp call through the shared client and turns any unsuccessful answer into
 * an IOException.
 */
package de.pelrivo.webapp.library.sync;

import android.content.Context;
import android.util.Log;

import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.datasources.SyncDocumentStore;
import de.pelrivo.webapp.library.utils.Constants;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Opens the document stores and pulls the synced content from the sync server (setting
 * R.string.sync_server_url), off the main thread:
 * GET &lt;url&gt;data_files gives the documents of the data-files store (a JSON array),
 * GET &lt;url&gt;images the image documents ({id, name, content_type}) and
 * GET &lt;url&gt;images/&lt;name&gt; each image's bytes, kept as the document's attachment.
 * Everything is fetched before a store is written, so a failed fetch leaves the stores as they were.
 * Each store is replaced in its own transaction: when writing the images store fails after the
 * data-files store was replaced, the images store keeps its old content.
 */
public final class SyncManager {

    private static final String TAG = "SyncManager";

    /**
     * One client is shared by all requests so OkHttp can reuse connections. The timeouts limit how
     * long a stalled server holds the pull thread.
     */
    private static final OkHttpClient sHttpClient = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    private static final Gson sGson = new Gson();
    /**
     * The anonymous TypeToken subclass keeps the generic type, which erasure would otherwise lose.
     * With Object values, Gson reads numbers as Double and nested objects as maps.
     */
    private static final Type DOCS_TYPE = new TypeToken<List<Map<String, Object>>>() {}.getType();

    private SyncManager() {
    }

    /**
     * init: opens the stores and starts the pull in the background.
     * @param context any context
     */
    public static void init(Context context) {
        // Called first because the two store getters are read right after it.
        DocumentStoreManager.init(context);
        final String url = context.getString(R.string.sync_server_url);
        final SyncDocumentStore fileDataStore = DocumentStoreManager.getFileDataStore();
        final SyncDocumentStore imagesStore = DocumentStoreManager.getImagesStore();
        // The url and stores are read here on the calling thread, so the background thread never
        // touches the Context.
        Thread thread = new Thread(() -> pull(url, fileDataStore, imagesStore), "SyncManager-pull");
        // A daemon thread does not keep the JVM running; a pull still running at process end is
        // cut off.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * pull: fetches the synced content from url and writes it into the two stores.
     * @return true when both stores were replaced
     */
    static boolean pull(String url, SyncDocumentStore fileDataStore, SyncDocumentStore imagesStore) {
        try {
            // The url is concatenated as is, so it must end in a slash. A url ending in sync/
            // gives sync/data_files; without the slash the path would be syncdata_files.
            List<Map<String, Object>> dataDocs = fetchDocs(url + Constants.DATA_FILES_STORE_NAME);
            List<Map<String, Object>> imageDocs = fetchDocs(url + Constants.IMAGES_STORE_NAME);
            Map<String, byte[]> imageData = new HashMap<>();
            Map<String, String> contentTypes = new HashMap<>();
            for (Map<String, Object> doc : imageDocs) {
                // fetchDocs has already rejected every document without a String id, so this never
                // yields the text null. Two documents with the same id leave only the last one's
                // image and type in these maps.
                String id = String.valueOf(doc.get("id"));
                // Built through HttpUrl so the name is percent-encoded as one path segment. A
                // trailing empty segment of url is replaced, giving the same images/ prefix as the
                // concatenation above. HttpUrl.get throws IllegalArgumentException on a malformed
                // url, and the catch below turns that into false.
                String imageUrl = HttpUrl.get(url).newBuilder().addPathSegment(Constants.IMAGES_STORE_NAME)
                        .addPathSegment(String.valueOf(doc.get("name"))).build().toString();
                // bytes() reads the whole body into memory and closes it.
                imageData.put(id, fetch(imageUrl).bytes());
                contentTypes.put(id, String.valueOf(doc.get("content_type")));
            }
            // Because && short-circuits, the images store is written only after the data-files
            // store was replaced. The two empty maps give the data-file documents no attachments.
            return fileDataStore.replaceContent(dataDocs, new HashMap<>(), new HashMap<>())
                    && imagesStore.replaceContent(imageDocs, imageData, contentTypes);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "sync pull from " + url + " failed: " + e);
            return false;
        }
    }

    private static List<Map<String, Object>> fetchDocs(String url) throws IOException {
        // string() reads and closes the body. An empty body or the JSON literal null makes
        // fromJson return null; the loop's NullPointerException is then caught in pull as a failed
        // pull.
        List<Map<String, Object>> docs = sGson.fromJson(fetch(url).string(), DOCS_TYPE);
        for (Map<String, Object> doc : docs) {
            // instanceof is false for null, so a missing id and a non-string id (Gson reads
            // numbers as Double) both reject the whole list.
            if (!(doc.get("id") instanceof String)) {
                throw new IOException("document without id from " + url);
            }
        }
        return docs;
    }

    private static ResponseBody fetch(String url) throws IOException {
        Response response = sHttpClient.newCall(new Request.Builder().url(url).build()).execute();
        // Any status outside 200 to 299 fails. The response is closed before throwing so its
        // connection is released.
        if (!response.isSuccessful() || response.body() == null) {
            response.close();
            throw new IOException("HTTP " + response.code() + " for " + url);
        }
        // The caller owns the returned body and must read or close it.
        return response.body();
    }
}
