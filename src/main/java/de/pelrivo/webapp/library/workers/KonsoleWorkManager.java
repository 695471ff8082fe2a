/*
 * Queues podcast subscribe and unsubscribe calls as WorkManager one-time jobs that run only with a
 * network connection, and posts each one as a form in PodcastSubscriptionWorker. The public
 * methods copy the device key and the podcast id from the caller's map into the job's input Data,
 * together with the action. The worker reads them back under the same keys. Jobs are unique per
 * podcast id, so a newer request for a podcast cancels and replaces one that has not finished.
 */
package de.pelrivo.webapp.library.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Configuration;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import de.pelrivo.webapp.library.R;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

/**
 * Background work of the library. Podcast (un)subscriptions are sent to the podcast subscription
 * endpoint (setting podcast_subscription_url) once the device is online; the latest request for a
 * podcast replaces one still waiting.
 */
public class KonsoleWorkManager {

    /**
     * Serves both as the job tag and as the prefix of each job's unique name.
     */
    private static final String TAG_PODCAST_SUBSCRIPTION = "podcast_subscription";

    /**
     * These keys name the entries in the caller's map, in the work Data and in the posted form
     * alike.
     */
    private static final String PARAM_DEVICE_KEY = "dk";
    private static final String PARAM_PODCAST_ID = "podcastId";
    private static final String PARAM_ACTION = "action";

    private static final String ACTION_SUBSCRIBE = "subscribe";
    private static final String ACTION_UNSUBSCRIBE = "unsubscribe";

    private static KonsoleWorkManager instance = null;

    private KonsoleWorkManager() {
    }

    /**
     * Creates the single instance lazily, and synchronized keeps two threads from creating two.
     */
    public static synchronized KonsoleWorkManager getInstance() {
        if (instance == null) {
            instance = new KonsoleWorkManager();
        }
        return instance;
    }

    /**
     * sends dk and podcastId of workParams to the subscribe endpoint
     */
    public void addSubscribePodcastWorker(Context context, Map<String, String> workParams) {
        enqueuePodcastSubscription(context, ACTION_SUBSCRIBE, workParams);
    }

    /**
     * sends dk and podcastId of workParams to the unsubscribe endpoint
     */
    public void addUnsubscribePodcastWorker(Context context, Map<String, String> workParams) {
        enqueuePodcastSubscription(context, ACTION_UNSUBSCRIBE, workParams);
    }

    private void enqueuePodcastSubscription(Context context, String action, Map<String, String> workParams) {
        Data inputData = new Data.Builder()
                .putString(PARAM_ACTION, action)
                .putString(PARAM_DEVICE_KEY, workParams.get(PARAM_DEVICE_KEY))
                .putString(PARAM_PODCAST_ID, workParams.get(PARAM_PODCAST_ID))
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PodcastSubscriptionWorker.class)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInputData(inputData)
                .addTag(TAG_PODCAST_SUBSCRIPTION)
                .build();
        // The unique name is per podcast, e.g. podcast_subscription_42 for id 42. REPLACE cancels
        // a waiting subscribe for 42 when an unsubscribe for 42 arrives, so only the latest action
        // is sent.
        getWorkManager(context).enqueueUniqueWork(TAG_PODCAST_SUBSCRIPTION + "_" + workParams.get(PARAM_PODCAST_ID),
                ExistingWorkPolicy.REPLACE, request);
    }

    /**
     * WorkManager, initialised with the default configuration on first use
     */
    private static WorkManager getWorkManager(Context context) {
        // WorkManager.initialize throws when WorkManager is already set up, so the check and the
        // call share one lock.
        synchronized (KonsoleWorkManager.class) {
            if (!WorkManager.isInitialized()) {
                WorkManager.initialize(context.getApplicationContext(), new Configuration.Builder().build());
            }
        }
        return WorkManager.getInstance(context.getApplicationContext());
    }

    /**
     * Posts dk and podcastId as a form to podcast_subscription_url + action. Network errors and
     * server errors are retried later; a request the server rejects (4xx) or one without device
     * key or podcast id fails.
     */
    public static class PodcastSubscriptionWorker extends Worker {

        /**
         * One client is shared by every run of the worker, with 10-second connect and read limits.
         */
        private static final OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();

        public PodcastSubscriptionWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
            super(context, workerParams);
        }

        @NonNull
        @Override
        public Result doWork() {
            String action = getInputData().getString(PARAM_ACTION);
            String deviceKey = getInputData().getString(PARAM_DEVICE_KEY);
            String podcastId = getInputData().getString(PARAM_PODCAST_ID);
            // Missing input would be just as missing on a later try, so the job fails instead of
            // retrying.
            if (StringUtils.isEmpty(action) || StringUtils.isEmpty(deviceKey) || StringUtils.isEmpty(podcastId)) {
                return Result.failure();
            }

            Request request = new Request.Builder()
                    .url(getApplicationContext().getString(R.string.podcast_subscription_url) + action)
                    .post(new FormBody.Builder()
                            .add(PARAM_DEVICE_KEY, deviceKey)
                            .add(PARAM_PODCAST_ID, podcastId)
                            .build())
                    .build();
            // try-with-resources closes the response on every return path.
            try (Response response = httpClient.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    return Result.success();
                }
                // Server errors (500 and up) are retried later. Any other unsuccessful code, such
                // as 400 or 404, ends the job as failed.
                return response.code() >= 500 ? Result.retry() : Result.failure();
            } catch (IOException e) {
                // IOException covers no connection, timeouts and broken transfers, and all of them
                // are retried.
                return Result.retry();
            }
        }
    }
}
