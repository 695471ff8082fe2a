// Stand-in for net.gotev.uploadservice.data.UploadInfo of the upload service library (4.x API,
// not served by a registry): only the members the app calls.
package net.gotev.uploadservice.data;

/**
 * State of one upload, handed to the RequestObserverDelegate methods.
 */
public class UploadInfo {

    private final String uploadId;
    private final long startTime;
    private final long uploadedBytes;
    private final long totalBytes;

    public UploadInfo(String uploadId, long startTime, long uploadedBytes, long totalBytes) {
        this.uploadId = uploadId;
        this.startTime = startTime;
        this.uploadedBytes = uploadedBytes;
        this.totalBytes = totalBytes;
    }
}
