// Stand-in for net.gotev.uploadservice.data.UploadInfo of the upload service library (4.x API,
// not served by a registry): only the members the app calls.
package net.gotev.uploadservice.data;

/**
 * State of one upload, handed to the RequestObserverDelegate methods (the app reads none of it,
 * so the stand-in carries none).
 */
public class UploadInfo {
}
