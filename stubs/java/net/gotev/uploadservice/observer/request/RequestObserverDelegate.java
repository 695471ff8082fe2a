// Stand-in for net.gotev.uploadservice.observer.request.RequestObserverDelegate of the upload service
// library (4.x API, not served by a registry): only the methods the app needs.
package net.gotev.uploadservice.observer.request;

import android.content.Context;

import net.gotev.uploadservice.data.UploadInfo;
import net.gotev.uploadservice.network.ServerResponse;

/**
 * Hears about one upload request, on the main thread.
 */
public interface RequestObserverDelegate {

    /**
     * the server answered with a success status (200-399)
     */
    void onSuccess(Context context, UploadInfo uploadInfo, ServerResponse serverResponse);

    /**
     * the upload failed: an UploadError for an error status, else the I/O problem
     */
    void onError(Context context, UploadInfo uploadInfo, Throwable exception);
}
