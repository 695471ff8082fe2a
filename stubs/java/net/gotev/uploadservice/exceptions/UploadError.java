// Stand-in for net.gotev.uploadservice.exceptions.UploadError of the upload service library (4.x API,
// not served by a registry): only the members the app calls.
package net.gotev.uploadservice.exceptions;

import net.gotev.uploadservice.network.ServerResponse;

/**
 * Given to RequestObserverDelegate.onError when the server answered with an error status.
 */
public class UploadError extends Throwable {

    private final ServerResponse serverResponse;

    public UploadError(ServerResponse serverResponse) {
        super("Upload error");
        this.serverResponse = serverResponse;
    }

    public ServerResponse getServerResponse() {
        return serverResponse;
    }
}
