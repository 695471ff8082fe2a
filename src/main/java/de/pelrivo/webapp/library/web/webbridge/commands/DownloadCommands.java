/*
 * Serves the web bridge's download commands: handleSubCommand picks a handler by the lower-cased
 * call name, and each handler returns a response map for the page. Starting a download only posts
 * a Message to generalHandler, with the request map attached as obj and tagged with typ
 * local_downloads, so those methods return before any transfer begins. The status, cancel and
 * delete calls look up the download record in the local data store by k and typ and use the first
 * match. When the stored downloadStatus is not successful, they ask the system DownloadManager
 * through the record's downloadManagerId. Deleting removes the local file, the DownloadManager
 * entry and the store record together.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;

import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.utils.PermissionHelper;
import de.pelrivo.webapp.library.utils.Utils;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DownloadCommands extends SubCommandInterface {

    /**
     * The same typ value is put on the requests sent to the handler and used in every store query
     * below, which ties the stored download records to the status, cancel and delete calls.
     */
    public static final String DOWNLOAD_KEY_FOR_LOCAL_DB = "local_downloads";
    public static final int REQUEST_CODE_DOWNLOAD_FILE = 20001;

    public static final String DOWNLOAD_MODE_AUTO = "auto";
    public static final String DOWNLOAD_MODE_MANUAL = "manual";

    public static final String DOWNLOAD_STATUS_KEY = "status";
    /**
     * getDownloadStatus also returns -1 when DownloadManager has no answer; -1 matches none of
     * DownloadManager's STATUS_ values, so callers treat it as not successful.
     */
    public static final int DOWNLOAD_STATUS_FAILED = -1;
    public static final int DOWNLOAD_STATUS_PENDING = 0;
    public static final int DOWNLOAD_STATUS_AVAILABLE = 1;
    public static final int DOWNLOAD_STATUS_SCHEDULED_FOR_DELETION = 2;


    public static final String DOWNLOAD_FILE_LIST = "fileList";
    public static final String DOWNLOAD_FILE_URL = "url";
    public static final String DOWNLOAD_FILE_NAME = "name";
    public static final String DOWNLOAD_FILE_DESCRIPTION = "description";
    public static final String DOWNLOAD_FILE_TITLE = "title";
    public static final String DOWNLOAD_FILE_DOWNLOAD_ID = "downloadID";
    public static final String DOWNLOAD_FILE_DOWNLOAD_ID_LIST = "downloadIDList";
    public static final String DOWNLOAD_FILE_CALLBACK = "callback";
    public static final int REQUEST_CODE_DELETE_FILE = 20002;

    public static final String DOWNLOAD_HAS_PERMISSION_RESULT= "result";
    public static final String DOWNLOAD_HAS_PERMISSION_GRANTED = "granted";
    public static final String DOWNLOAD_HAS_PERMISSION_DENIED = "denied";
    public static final String DOWNLOAD_HAS_PERMISSION_PERMANENTLY_DENIED = "permanently_denied";

    public static final String DOWNLOAD_FILE_STORAGE = "storage";
    public static final String DOWNLOAD_FILE_STORAGE_EXTERNAL = "external";
    public static final String DOWNLOAD_FILE_STORAGE_INTERNAL = "internal";
    public static final String DOWNLOAD_FILE_STORAGE_SD_CARD = "sd_card";
    /**
     * Request code passed with the write-permission prompt in requestPermission.
     */
    public static final int REQUEST_CODE_REQUEST_WRITE_PERMISSION = 20003;


    @Override
    public Map<String, Object> handleSubCommand(String apiCall, Map<String, Object> config) {
        Map<String, Object> response;
        // Call names are matched after lower-casing, so apiCall must not be null; an unknown name
        // falls through to getResponseNotFound.
        switch (apiCall.toLowerCase()) {
            case "isdownloaded":  // check if file was downloaded: downloadID
                response = isDownloaded(config);
                break;
            case "downloadfile":  // download file locally: url, downloadID, optional name/description/title/callback/storage
                response = downloadFile(config);
                break;
            case "deletefile":  // delete a specific file: downloadID
                response = deleteFile(config);
                break;
            case "getstatus":  // get status of a download: downloadID
                response = getDownloadStatus(config);
                break;
            case "canceldownload":  // cancel ongoing/pending download: downloadID or url
                response = cancelDownload(config);
                break;
            case "downloadfilelist":  // download a list of files: fileList
                response = downloadFileList(config);
                break;
            case "deletefilelist":  // delete list of files: downloadIDList
                response = deleteFileList(config);
                break;
            case "haspermission": // checks if write permission was already granted
                response = hasPermission(config);
                break;
            case "requestpermission":
                response = requestPermission(config);
                break;
            default:
                response = getResponseNotFound(apiCall);
        }
        return response;
    }

    /**
     * Validates the request and queues a message with what 200 for generalHandler; no download
     * starts in this method, so the empty map returned on success means the request was accepted,
     * not that the file exists.
     */
    private Map<String, Object> downloadFile(Map<String, Object> request) {
        Map<String, Object> response = new HashMap<>();

        // Checking phone memory before download is started
        if (!Utils.checkDeviceMemory(generalHandler.mContext)) {
            // Low memory is reported as error 403 before any parameter is checked, so even a
            // malformed request gets this answer when memory is short.
            response.put("error", String.valueOf(403));
            response.put("msg", "NOT ENOUGH MEMORY");
            return response;
        }

        // check if necessary config values exist, else return error response
        if (request == null || !request.containsKey(DOWNLOAD_FILE_URL) || !request.containsKey(DOWNLOAD_FILE_DOWNLOAD_ID)) {
            return getResponseMissingParameter();
        }
        // Both url and downloadID must already be Strings; a numeric id such as 42 is rejected as
        // a wrong type rather than converted.
        if (!(request.get(DOWNLOAD_FILE_URL) instanceof String) || !(request.get(DOWNLOAD_FILE_DOWNLOAD_ID) instanceof String)) {
            return getResponseWrongParameterType();
        }

        // filling message with content
        String url = convertToString(request.get(DOWNLOAD_FILE_URL));
        // A url that fails isValidUrl is answered as a missing parameter, not as a wrong type.
        if (!isValidUrl(url)) {
            return getResponseMissingParameter();
        }

        Message msg = Message.obtain(generalHandler);
        msg.what = 200;
        Bundle bundle = new Bundle();
        bundle.putString(DOWNLOAD_FILE_URL, url);
        // The optional fields below are copied only when their keys are present, so absent keys
        // stay absent in the bundle.
        bundle.putString(DOWNLOAD_FILE_DOWNLOAD_ID, convertToString(request.get(DOWNLOAD_FILE_DOWNLOAD_ID)));
        if (request.containsKey(DOWNLOAD_FILE_NAME)) bundle.putString(DOWNLOAD_FILE_NAME, convertToString(request.get(DOWNLOAD_FILE_NAME)));
        if (request.containsKey(DOWNLOAD_FILE_DESCRIPTION)) bundle.putString(DOWNLOAD_FILE_DESCRIPTION, convertToString(request.get(DOWNLOAD_FILE_DESCRIPTION)));
        if (request.containsKey(DOWNLOAD_FILE_TITLE)) bundle.putString(DOWNLOAD_FILE_TITLE, convertToString(request.get(DOWNLOAD_FILE_TITLE)));
        if (request.containsKey(DOWNLOAD_FILE_CALLBACK)) bundle.putString(DOWNLOAD_FILE_CALLBACK, convertToString(request.get(DOWNLOAD_FILE_CALLBACK)));
        // When storage is absent it defaults to internal; when present it is copied as given,
        // without checking it against external, internal or sd_card.
        if (request.containsKey(DOWNLOAD_FILE_STORAGE)) {
            bundle.putString(DOWNLOAD_FILE_STORAGE, convertToString(request.get(DOWNLOAD_FILE_STORAGE)));
        }
        else {
            bundle.putString(DOWNLOAD_FILE_STORAGE, DOWNLOAD_FILE_STORAGE_INTERNAL);
        }
        // Both keys are written into the caller's own map, which then travels as msg.obj, so the
        // handler sees typ and mode next to the original parameters.
        request.put("typ", DOWNLOAD_KEY_FOR_LOCAL_DB);
        request.put("mode", DOWNLOAD_MODE_MANUAL);
        msg.setData(bundle);
        msg.obj = request;

        // delivering message with bundle to the handler
        generalHandler.sendMessage(msg);
        return response;
    }

    /**
     * Unlike downloadFile, this method does not type-check or unpack fileList; the whole request
     * goes to the handler as msg.obj with what 204 and no Bundle.
     */
    private Map<String, Object> downloadFileList(Map<String, Object> request) {
        Map<String, Object> response = new HashMap<>();

        // Checking phone memory before download is started
        if (!Utils.checkDeviceMemory(generalHandler.mContext)) {
            response.put("error", String.valueOf(403));
            response.put("msg", "NOT ENOUGH MEMORY");
            return response;
        }

        // check if necessary config values exist, else return error response
        if (request == null || !request.containsKey(DOWNLOAD_FILE_LIST)) {
            return getResponseMissingParameter();
        }
        else {
            // Any exception while tagging or sending the message is reported as a missing
            // parameter.
            try {
                request.put("typ", DOWNLOAD_KEY_FOR_LOCAL_DB);
                Message msg = Message.obtain(generalHandler);
                msg.what = 204;
                msg.obj = request;
                generalHandler.sendMessage(msg);
            }
            catch (Exception e) {
                return getResponseMissingParameter();
            }
        }
        return response;
    }

    /**
     * deleteDownload returns true on error, so the branches are inverted: true yields the generic
     * error and false the empty success map; request must not be null.
     */
    private Map<String, Object> deleteFile(Map<String, Object> request) {
        if (request.containsKey(DOWNLOAD_FILE_DOWNLOAD_ID)) {
            if (deleteDownload(String.valueOf(request.get(DOWNLOAD_FILE_DOWNLOAD_ID)))) {
                return getGenericErrorResponse();
            } else {
                return getEmptyResponse();
            }
        } else {
            return getResponseMissingParameter();
        }
    }

    // Returns true if an error occurred while deleting the download
    private boolean deleteDownload(String downloadID) {

        // Looks up the caller's id as k within the download typ; only the first matching record is
        // acted on.
        Map<String, Object> qry = new HashMap<>();
        qry.put("k", downloadID);
        qry.put("typ", DOWNLOAD_KEY_FOR_LOCAL_DB);
        Map<String, Object> result = DocumentStoreManager.getLocalDataStore().queryData(qry);

        // If download info exists, try to remove the download and delete the local file, if necessary
        if (result != null && result.size() > 0) {
            List<Map<String, Object>> resultsList = (List<Map<String, Object>>) result.get("data");
            if (resultsList != null && resultsList.size() > 0) {
                Map<String, Object> downloadInfo = resultsList.get(0);
                // an externally stored file without write permission counts as an error
                boolean errorDuringDownloadDeletion = StringUtils.equals(DOWNLOAD_FILE_STORAGE_EXTERNAL, convertToString(downloadInfo.get(DOWNLOAD_FILE_STORAGE)))
                        && !PermissionHelper.getInstance().permissionGranted(generalHandler.mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                // A permission error does not stop the cleanup: the file, the DownloadManager
                // entry and the store record are still processed, and only the returned flag
                // records the error.
                long downloadManagerDownloadID = convertToLong(downloadInfo.get("downloadManagerId"));
                // delete downloaded file locally
                String filePath = convertToString(downloadInfo.get("filePath"));
                // An empty filePath skips file deletion without error, while a path that no longer
                // exists or that names a directory marks the deletion as failed.
                if (StringUtils.isNotEmpty(filePath)) {
                    File file = new File(filePath);
                    if (file.exists() && !file.isDirectory()) {
                        file.delete();
                    } else {
                        errorDuringDownloadDeletion = true;
                    }
                }

                // Cancel and remove the download
                DownloadManager downloadManager = (DownloadManager) generalHandler.mContext.getSystemService(Context.DOWNLOAD_SERVICE);
                // DownloadManager.remove cancels a running transfer as well as dropping its entry;
                // the store record is deleted afterwards whatever the error flag says.
                if (downloadManager != null) {
                    downloadManager.remove(downloadManagerDownloadID);
                }

                // Remove local downloadInfo entry
                DocumentStoreManager.getLocalDataStore().deleteData(convertToString(downloadInfo.get("id")));
                return errorDuringDownloadDeletion;
            }
        }
        // record could not be found - with error return value
        return true;
    }

    private Map<String, Object> deleteFileList(Map<String, Object> request) {
        if (request.containsKey(DOWNLOAD_FILE_DOWNLOAD_ID_LIST) && request.get(DOWNLOAD_FILE_DOWNLOAD_ID_LIST) instanceof List) {
            boolean errorDuringDownloadDeletion = false;
            List<Object> downloadIDList = (List) request.get(DOWNLOAD_FILE_DOWNLOAD_ID_LIST);
            // Failures are OR-ed so one failure does not stop the rest; for ["a", 5, "b"] with "a"
            // unknown, "b" is still deleted, 5 is skipped, and the generic error is returned. An
            // empty list counts as success.
            for (Object o : downloadIDList) {
                if (o instanceof String) {
                    errorDuringDownloadDeletion |= deleteDownload(String.valueOf(o));
                }
            }
            if (errorDuringDownloadDeletion) {
                return getGenericErrorResponse();
            } else {
                return getEmptyResponse();
            }
        } else {
            return getResponseMissingParameter();
        }
    }

    /**
     * downloadID takes precedence over url when both are given, and the value goes into the query
     * as it arrived, without string conversion.
     */
    private Map<String, Object> cancelDownload(Map<String, Object> request) {
        Map<String, Object> response = new HashMap<>();
        Map<String, Object> qry = new HashMap<>();
        qry.put("typ", DOWNLOAD_KEY_FOR_LOCAL_DB);
        if (request.containsKey(DOWNLOAD_FILE_DOWNLOAD_ID)) qry.put("k", request.get(DOWNLOAD_FILE_DOWNLOAD_ID));
        else if (request.containsKey(DOWNLOAD_FILE_URL)) qry.put("url", request.get(DOWNLOAD_FILE_URL));
        else return getResponseMissingParameter();

        // query one existing record from local database
        Map<String, Object> result = DocumentStoreManager.getLocalDataStore().queryData(qry);

        // check query output, if the record exists...
        if (result != null && result.size() > 0) {
            List<Map<String, Object>> resultsList = (List<Map<String, Object>>) result.get("data");

            // ... and if the query delivered a result:
            if (resultsList != null && resultsList.size() > 0) {
                // extract download information from query output
                Map<String, Object> retrievedDownloadInfo = resultsList.get(0);

                // get DB status and if != 8: get latest status from download manager (update may not yet have been performed)
                int downloadStatus = convertToInteger(retrievedDownloadInfo.get("downloadStatus"));
                long downloadManagerDownloadID = convertToLong(retrievedDownloadInfo.get("downloadManagerId"));
                if (downloadStatus != DownloadManager.STATUS_SUCCESSFUL) {
                    downloadStatus = getDownloadStatus(generalHandler.mContext, downloadManagerDownloadID);
                }
                // check if the download was already finished successfully, if not...
                if (downloadStatus != DownloadManager.STATUS_SUCCESSFUL) {

                    // cancel the download using the download manager
                    DownloadManager downloadManager = (DownloadManager) generalHandler.mContext.getSystemService(Context.DOWNLOAD_SERVICE);
                    // Only unfinished downloads are removed; a completed one keeps its record and
                    // file, and the page gets DOWNLOAD ALREADY FINISHED instead.
                    if (downloadManager != null) {
                        downloadManager.remove(downloadManagerDownloadID);
                    }
                    // delete download data from local database
                    DocumentStoreManager.getLocalDataStore().deleteData(convertToString(retrievedDownloadInfo.get("id")));
                    // The cancel notification needs both the stored k and callback, so a record
                    // saved without a callback is cancelled without notifying the page.
                    if (JavaScriptDispatcher.getInstance() != null && retrievedDownloadInfo.get("k") != null && retrievedDownloadInfo.get("callback") != null) {
                        JavaScriptDispatcher.getInstance().dispatchDownloadCanceledFunction(convertToString(retrievedDownloadInfo.get("callback")), convertToString(retrievedDownloadInfo.get("k")));
                    }

                } else {
                    response.put("msg", "DOWNLOAD ALREADY FINISHED");
                }

            } else {
                response.put("msg", "RECORD NOT FOUND");
            }
        }
        else{
            response.put("msg", "RECORD NOT FOUND");
        }
        // An empty map means the download was cancelled; the not-found and already-finished
        // outcomes are reported only through msg, with no error code.
        return response;
    }

    /**
     * An empty map means the file is downloaded; every other case answers error 404, including a
     * record whose DownloadManager entry is gone (status -1).
     */
    private Map<String, Object> isDownloaded(Map<String, Object> request) {
        if (request.containsKey(DOWNLOAD_FILE_DOWNLOAD_ID)) {
            Map<String, Object> response = new HashMap<>();
            Map<String, Object> qry = new HashMap<>();
            qry.put("k", request.get(DOWNLOAD_FILE_DOWNLOAD_ID));
            qry.put("typ", DOWNLOAD_KEY_FOR_LOCAL_DB);
            Map<String, Object> result = DocumentStoreManager.getLocalDataStore().queryData(qry);

            // check if a record exists, else return error response
            if (result != null && result.size() > 0) {
                List<Map<String, Object>> resultsList = (List<Map<String, Object>>) result.get("data");
                // make sure there is a result entry
                if (resultsList != null && resultsList.size() > 0) {
                    Map<String, Object> downloadInfo = resultsList.get(0);

                    // if the stored status is not successful, obtain the latest one from the download manager
                    int downloadStatus = convertToInteger(downloadInfo.get("downloadStatus"));
                    if (downloadStatus != DownloadManager.STATUS_SUCCESSFUL) {
                        long downloadManagerDownloadID = convertToLong(downloadInfo.get("downloadManagerId"));
                        downloadStatus = getDownloadStatus(generalHandler.mContext, downloadManagerDownloadID);
                    }
                    // if the status says that the file couldn't be downloaded, return error that the file wasn't found
                    if (downloadStatus != DownloadManager.STATUS_SUCCESSFUL) {
                        response.put("error", String.valueOf(404));
                        response.put("msg", "FILE NOT FOUND");
                    }
                } else {
                    response.put("error", String.valueOf(404));
                    response.put("msg", "FILE NOT FOUND");
                }
            } else {
                response.put("error", String.valueOf(404));
                response.put("msg", "FILE NOT FOUND");
            }
            return response;
        } else {
            return getResponseMissingParameter();
        }
    }

    /**
     * Maps the status to READY, PROGRESS, PAUSED or ERROR. A stored status of 8 is trusted without
     * asking DownloadManager; otherwise the live status decides, pending and running both show as
     * PROGRESS, and the -1 fallback lands in the final ERROR branch.
     */
    public Map<String, Object> getDownloadStatus(Map<String, Object> request) {
        Map<String, Object> response = new HashMap<>();
        int downloadStatus;

        String downloadId = convertToString(request.get(DOWNLOAD_FILE_DOWNLOAD_ID));
        Map<String, Object> qry = new HashMap<>();
        qry.put("typ", DOWNLOAD_KEY_FOR_LOCAL_DB);
        qry.put("k", downloadId);

        Map<String, Object> resultMap = DocumentStoreManager.getLocalDataStore().queryData(qry);
        List<Map<String, Object>> downloadResultsList = (List<Map<String, Object>>) resultMap.get("data");

        // check if entry exists in the local database, else return error response
        if (downloadResultsList != null && downloadResultsList.size() > 0) {
            Map<String, Object> databaseEntry = downloadResultsList.get(0);
            // if status already succeeds we don't check with the download manager
            if (convertToInteger(convertToDouble(databaseEntry.get("downloadStatus"))) == DownloadManager.STATUS_SUCCESSFUL) {
                response.put("status", "READY");
            }
            // status didn't succeed, checking with the download manager if it was perhaps already finished downloading
            else {
                long downloadManagerDownloadID = convertToLong(convertToDouble(databaseEntry.get("downloadManagerId")));
                downloadStatus = getDownloadStatus(generalHandler.mContext, downloadManagerDownloadID);
                if (downloadStatus == DownloadManager.STATUS_FAILED) {
                    response.put("status", "ERROR");
                } else if (downloadStatus == DownloadManager.STATUS_RUNNING || downloadStatus == DownloadManager.STATUS_PENDING) {
                    response.put("status", "PROGRESS");
                } else if (downloadStatus == DownloadManager.STATUS_PAUSED) {
                    response.put("status", "PAUSED");
                } else if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                    response.put("status", "READY");
                } else {
                    response.put("status", "ERROR");
                }
            }
        } else {
            response.put("status", "ERROR");
        }
        return response;
    }

    /**
     * This method only ever returns granted or denied, never permanently_denied; mContext must be
     * an Activity for the cast to succeed.
     */
    private Map<String, Object> hasPermission(Map<String, Object> request) {

        Map<String, Object> response = new HashMap<>();
        if (PermissionHelper.getInstance().permissionGranted((Activity) generalHandler.mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            response.put(DOWNLOAD_HAS_PERMISSION_RESULT, DOWNLOAD_HAS_PERMISSION_GRANTED);
        }
        else {
            response.put(DOWNLOAD_HAS_PERMISSION_RESULT, DOWNLOAD_HAS_PERMISSION_DENIED);
        }
        return response;
    }

    /**
     * Success only means the prompt was requested; the user's decision is not part of this
     * response.
     */
    private Map<String, Object> requestPermission(Map<String, Object> request) {
        PermissionHelper.getInstance().askAndRequestPermission((Activity) generalHandler.mContext, REQUEST_CODE_REQUEST_WRITE_PERMISSION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return getResponseSuccessful();
    }

    /**
     * Returns the raw COLUMN_STATUS value for the given DownloadManager id, or -1 when the service
     * is unavailable, no row matches the id, or the status column is missing; the cursor is closed
     * on every path after the query.
     */
    public int getDownloadStatus(Context context, long downloadId) {

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        if (downloadManager == null) {
            return DOWNLOAD_STATUS_FAILED;
        }

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {

            int statusColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            if (statusColumnIndex < 0) {
                cursor.close();
                return DOWNLOAD_STATUS_FAILED;
            }
            int status = cursor.getInt(statusColumnIndex);
            cursor.close();
            return status;
        } else {
            cursor.close();
            return DOWNLOAD_STATUS_FAILED;
        }
    }

}
