// Stand-in for net.gotev.uploadservice.protocols.multipart.MultipartUploadRequest of the upload service
// library (4.x API, not served by a registry): only the members the app calls. The request is sent as
// multipart/form-data POST with OkHttp (UploadServiceConfig's client) instead of the library's service.
package net.gotev.uploadservice.protocols.multipart;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import net.gotev.uploadservice.UploadServiceConfig;
import net.gotev.uploadservice.data.UploadInfo;
import net.gotev.uploadservice.exceptions.UploadError;
import net.gotev.uploadservice.network.ServerResponse;
import net.gotev.uploadservice.observer.request.RequestObserverDelegate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * HTTP multipart/form-data upload: parameters first, then the files.
 */
public class MultipartUploadRequest {

    private final String serverUrl;
    private final List<String[]> parameters = new ArrayList<>();
    private final List<Object[]> files = new ArrayList<>();

    /**
     * @throws IllegalArgumentException when the url is blank or not http(s)
     */
    public MultipartUploadRequest(Context context, String serverUrl) {
        if (serverUrl == null || !(serverUrl.startsWith("http://") || serverUrl.startsWith("https://"))) {
            throw new IllegalArgumentException("Specify either http:// or https:// as protocol");
        }
        this.serverUrl = serverUrl;
    }

    /**
     * @param filePath      file to send
     * @param parameterName form field that carries the file
     * @throws FileNotFoundException when the file does not exist
     */
    public MultipartUploadRequest addFileToUpload(String filePath, String parameterName) throws FileNotFoundException {
        if (filePath == null || filePath.trim().isEmpty() || parameterName == null || parameterName.trim().isEmpty()) {
            throw new IllegalArgumentException("Please specify valid filePath and parameterName. They cannot be blank.");
        }
        File file = new File(filePath);
        if (!file.isFile()) {
            throw new FileNotFoundException("File not found: " + filePath);
        }
        files.add(new Object[]{parameterName, file});
        return this;
    }

    public MultipartUploadRequest addParameter(String paramName, String paramValue) {
        parameters.add(new String[]{paramName, paramValue});
        return this;
    }

    /**
     * Starts the upload; the delegate hears its outcome on the main thread while the lifecycle
     * owner is not destroyed.
     */
    public void subscribe(Context context, LifecycleOwner lifecycleOwner, RequestObserverDelegate delegate) {
        // Unlike the library, whose subscribe starts the upload through its UploadService with a
        // notification and progress reports and returns a RequestObserver, this stub returns
        // nothing and sends the request itself with OkHttp.
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (String[] parameter : parameters) {
            body.addFormDataPart(parameter[0], parameter[1]);
        }
        for (Object[] entry : files) {
            File file = (File) entry[1];
            String contentType = URLConnection.guessContentTypeFromName(file.getName());
            MediaType mediaType = MediaType.parse(contentType != null ? contentType : "application/octet-stream");
            body.addFormDataPart((String) entry[0], file.getName(), RequestBody.Companion.create(file, mediaType));
        }
        Request request = new Request.Builder().url(serverUrl).post(body.build()).build();

        Handler mainHandler = new Handler(Looper.getMainLooper());
        UploadServiceConfig.getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(() -> deliver(context, lifecycleOwner, delegate, null, e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (response) {
                    ServerResponse serverResponse = new ServerResponse(response.code(), response.body().bytes());
                    mainHandler.post(() -> deliver(context, lifecycleOwner, delegate, serverResponse, null));
                } catch (IOException e) {
                    // the body could not be read
                    onFailure(call, e);
                }
            }
        });
    }

    private static void deliver(Context context, LifecycleOwner lifecycleOwner, RequestObserverDelegate delegate,
                                ServerResponse serverResponse, Throwable failure) {
        if (lifecycleOwner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            return;
        }
        UploadInfo info = new UploadInfo();
        if (serverResponse != null && serverResponse.isSuccessful()) {
            // The library also calls onCompleted after onSuccess or onError; this stub calls only
            // one of those two.
            delegate.onSuccess(context, info, serverResponse);
        } else {
            delegate.onError(context, info, serverResponse != null ? new UploadError(serverResponse) : failure);
        }
    }
}
