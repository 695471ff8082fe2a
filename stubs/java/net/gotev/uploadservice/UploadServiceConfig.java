// Stand-in for net.gotev.uploadservice.UploadServiceConfig of the upload service library (4.x API,
// not served by a registry): only the members the app calls. The HTTP work is done by OkHttp.
package net.gotev.uploadservice;

import android.app.Application;

import okhttp3.OkHttpClient;

/**
 * Global configuration of the upload service; initialize must run in the Application's onCreate
 * before any upload starts.
 */
public final class UploadServiceConfig {

    private static OkHttpClient httpClient;

    private UploadServiceConfig() {
    }

    /**
     * @param context the application
     * @param defaultNotificationChannel notification channel of the uploads (unused: no notifications are shown here)
     * @param debug true for development logging (unused: the stand-in does not log)
     */
    public static void initialize(Application context, String defaultNotificationChannel, boolean debug) {
        // Channel and debug flag are dropped here; the library uses them for upload notifications
        // and logging.
        UploadServiceConfig.httpClient = new OkHttpClient();
    }

    /**
     * The HTTP stack the upload requests use (stand-in internal: the library's httpStack).
     */
    public static OkHttpClient getHttpClient() {
        return httpClient;
    }
}
