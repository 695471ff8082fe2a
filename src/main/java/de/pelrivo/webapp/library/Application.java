/*
 * Base Android application class; each app subclasses it to supply its resource and UI helpers,
 * first-start settings, upload service and version data. onCreate runs a fixed sequence: it stores
 * the instance in a static field, builds the app config, initializes the sync and timer managers,
 * fetches the helpers from the subclass, creates three low-importance notification channels,
 * ensures a persisted device key, starts breaking push, asks the subclass to set up uploads,
 * builds the connectivity filter and helper, and finally runs the subclass's first-start hook. The
 * static getters expose this shared state to code that has no Context, so they return null before
 * onCreate has run. The protected fields hold preset tracking, advertising, billing, auth and
 * location implementations that subclasses may reassign, and the instance getters hand out
 * whatever is currently assigned.
 */
package de.pelrivo.webapp.library;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import com.pelrivo.breakingpush.BreakingPush;
import com.pelrivo.breakingpush.InitializationException;
import com.pelrivo.breakingpush.utils.PreferencesHelper;

import de.pelrivo.webapp.library.config.AppConfig;
import de.pelrivo.webapp.library.datasources.DatabaseConfig;
import de.pelrivo.webapp.library.datasources.KonsoleDatabaseConfig;
import de.pelrivo.webapp.library.interfaces.advertising.AdMobBanner;
import de.pelrivo.webapp.library.interfaces.advertising.AdMobBannerImpl;
import de.pelrivo.webapp.library.interfaces.advertising.Adswizz;
import de.pelrivo.webapp.library.interfaces.advertising.AdswizzEmptyImpl;
import de.pelrivo.webapp.library.interfaces.advertising.AdswizzImpl;
import de.pelrivo.webapp.library.interfaces.advertising.AdswizzInterface;
import de.pelrivo.webapp.library.interfaces.billing.BillingInterface;
import de.pelrivo.webapp.library.interfaces.billing.BillingInterfaceImpl;
import de.pelrivo.webapp.library.interfaces.location.GeoLocationEmptyImpl;
import de.pelrivo.webapp.library.interfaces.location.GeoLocationInterface;
import de.pelrivo.webapp.library.interfaces.oauth.SteadyAuth;
import de.pelrivo.webapp.library.interfaces.oauth.SteadyAuthEmptyImpl;
import de.pelrivo.webapp.library.interfaces.tracking.AdexInterface;
import de.pelrivo.webapp.library.interfaces.tracking.AdexInterfaceImpl;
import de.pelrivo.webapp.library.interfaces.tracking.FirebaseAnalyticsImpl;
import de.pelrivo.webapp.library.interfaces.tracking.FirebaseAnalyticsModuleInterface;
import de.pelrivo.webapp.library.interfaces.tracking.MatomoTracker;
import de.pelrivo.webapp.library.interfaces.tracking.MatomoTrackerImpl;
import de.pelrivo.webapp.library.interfaces.tracking.QuantyooTracking;
import de.pelrivo.webapp.library.interfaces.tracking.QuantyooTrackingImpl;
import de.pelrivo.webapp.library.sync.SyncManager;
import de.pelrivo.webapp.library.timer.TimerManager;
import de.pelrivo.webapp.library.utils.NetworkConnectionHelper;
import de.pelrivo.webapp.library.utils.ResourceHelper;
import de.pelrivo.webapp.library.utils.UIHelper;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public abstract class Application extends android.app.Application {

    protected static final String PREF_KEY_FIRST_START = "pref_key_first_start";
    /**
     * Channel ids for stream, sync and upload notifications. On Android O and later,
     * createNotificationChannels registers a channel under each id, and a notification must carry
     * the same id to appear in that channel.
     */
    public static final String PUSH_STREAM_CHANNEL_ID = "10001";
    public static final String SYNC_NOTIF_CHANNEL_ID = "10002";
    public static final String UPLOAD_NOTIF_CHANNEL_ID = "10003";

    // holding the application instance to get a context anywhere in the application when needed
    private static Application instance = null;

    /**
     * Set once in onCreate from the subclass factory methods; they are static so getResourceHelper
     * and getUiHelper work without an Application reference.
     */
    private static ResourceHelper resourceHelper;
    private static UIHelper uiHelper;

    // intent filter to register for connectivity change intents
    private static IntentFilter connectionIntentFilter;
    // an instance of the network connection helper
    private static NetworkConnectionHelper connectionHelper;

    /**
     * Flipped by onMainActivityStarted and onMainActivityStopped, and the only input to both
     * isMainActivityStarted and isAppInForeground.
     */
    private boolean mainActivityStarted = false;

    /**
     * Created during construction, before onCreate. A subclass may replace any of them, and each
     * getter returns the object assigned at the time of the call.
     */
    protected DatabaseConfig mDatabaseConfig = new KonsoleDatabaseConfig();
    protected QuantyooTracking mQuantyooTracker = new QuantyooTrackingImpl();
    protected SteadyAuth mSteadyAuth = new SteadyAuthEmptyImpl();
    protected AdexInterface mAdexInterface = new AdexInterfaceImpl();
    protected FirebaseAnalyticsModuleInterface mFirebaseAnalytics = new FirebaseAnalyticsImpl();
    protected MatomoTracker mMatomoTracker = new MatomoTrackerImpl();
    protected BillingInterface mBillingInterface = new BillingInterfaceImpl();
    protected AdswizzInterface mAdswizz = new AdswizzEmptyImpl();
    protected Adswizz mAdswizzSDK = new AdswizzImpl();
    protected AdMobBanner adMobBanner = new AdMobBannerImpl();
    /**
     * Null until onCreate assigns it; getAppConfig builds it lazily if it is asked for earlier.
     */
    protected AppConfig mAppConfig = null;
    protected GeoLocationInterface geoLocation = new GeoLocationEmptyImpl();

    @Override
    public void onCreate() {
        // The order below matters. The subclass hooks getResourceHelperInternal,
        // getUiHelperInternal, initUploadService and firstAppStartSettings all run after instance
        // and mAppConfig are set, so they can use getInstance and getAppConfig.
        // firstAppStartSettings runs last, so it sees every step above completed.
        super.onCreate();

        // saving instance of application
        instance = this;

        // create the app config object
        mAppConfig = new AppConfig(getApplicationContext());

        // initialize sync manager
        SyncManager.init(getApplicationContext());

        // initialize timer manager
        TimerManager.init(getApplicationContext());

        // creating resource helper
        resourceHelper = getResourceHelperInternal();

        // creating ui helper
        uiHelper = getUiHelperInternal();

        // create notification channel for new android versions
        createNotificationChannels(getApplicationContext());

        // create our own device key
        getDeviceKey();

        // init breaking push
        try {
            // A failed breaking push initialization is only printed, and startup continues without
            // it.
            BreakingPush.getInstance().onApplicationCreate(getApplicationContext());
        } catch (InitializationException e) {
            e.printStackTrace();
        }

        // init the upload service from implementing application
        initUploadService();

        // init broadcast filter to check for network connectivity
        connectionIntentFilter = new IntentFilter();
        // The filter and helper are only built here, and registering a receiver with them is left
        // to callers of the getters.
        connectionIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // This runs after breaking push and upload setup, so getConnectionIntentFilter and
        // getConnectionHelper return null until onCreate reaches this point.
        connectionHelper = new NetworkConnectionHelper();

        // check if this is the first application start and do some stuff
        firstAppStartSettings();
    }

    /**
     * Creates the stream, sync and upload channels, each with low importance, no badge, no Do Not
     * Disturb bypass and public lock-screen visibility. Below Android O channels do not exist, so
     * nothing happens. The platform allows creating a channel again with an existing id on every
     * start, and doing so does not reset settings the user has changed.
     */
    private void createNotificationChannels(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

            NotificationChannel notificationChannel = new NotificationChannel(
                    PUSH_STREAM_CHANNEL_ID,
                    context.getString(R.string.stream_channel_name),
                    NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setShowBadge(false);
            notificationChannel.setBypassDnd(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.setDescription(context.getString(R.string.stream_channel_description));

            // getSystemService may return null; in that case the channel is skipped rather than
            // crashing startup.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }

            // The sync and upload channels take their names from fixed strings, while their
            // descriptions come from string resources.
            notificationChannel = new NotificationChannel(
                    SYNC_NOTIF_CHANNEL_ID,
                    "Sync Service",
                    NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setShowBadge(false);
            notificationChannel.setBypassDnd(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.setDescription(context.getString(R.string.sync_channel_description));

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }

            notificationChannel = new NotificationChannel(
                    UPLOAD_NOTIF_CHANNEL_ID,
                    "Media Upload",
                    NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setShowBadge(false);
            notificationChannel.setBypassDnd(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.setDescription(context.getString(R.string.upload_channel_description));

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Clears the static reference. The platform calls onTerminate only in emulated process
        // environments, so on a device the instance normally lives until the process dies.
        instance = null;
    }

    /**
     * Called once from onCreate; the result is kept in the static field behind getResourceHelper.
     */
    protected abstract ResourceHelper getResourceHelperInternal();

    protected abstract UIHelper getUiHelperInternal();

    /**
     * Runs at the end of every onCreate; the subclass decides for itself whether this is really
     * the first start.
     */
    protected abstract void firstAppStartSettings();

    /**
     * Called from onCreate after breaking push setup and before the connectivity objects are
     * built.
     */
    protected abstract void initUploadService();

    /**
     * Returns null before onCreate and after onTerminate.
     */
    public static Application getInstance(){
        return instance;
    }

    public static ResourceHelper getResourceHelper() {
        return resourceHelper;
    }

    public static UIHelper getUiHelper() {
        return uiHelper;
    }

    /**
     * getter for the connection intent filter
     * @return IntentFilter
     */
    public static IntentFilter getConnectionIntentFilter() {
        return connectionIntentFilter;
    }

    /**
     * getter for the connection helper
     * @return NetworkConnectionHelper
     */
    public static NetworkConnectionHelper getConnectionHelper() {
        return connectionHelper;
    }

    /**
     * interface method for the external application id
     * @return String
     */
    public abstract String getApplicationID();

    /**
     * interface method for the external app version name
     * @return String
     */
    public abstract String getVersionName();

    /**
     * interface method for the external app version code
     * @return int
     */
    public abstract int getVersionCode();

    /**
     * getDeviceKey aka uuid
     * @return String
     */
    public String getDeviceKey() {
        // Reads the key stored under "dk". If it is null or empty, a random UUID is generated,
        // saved under the same key and returned, so later calls return the same string. onCreate
        // calls this once, so the key exists from the first start.
        String deviceKey = PreferencesHelper.with(getApplicationContext()).getString("dk");
        if (StringUtils.isEmpty(deviceKey)) {
            deviceKey = UUID.randomUUID().toString();
            PreferencesHelper.with(getApplicationContext()).putString("dk", deviceKey);
        }
        return deviceKey;
    }

    /**
     * getDatabaseConfig
     * @return DatabaseConfig
     */
    public DatabaseConfig getDatabaseConfig() {
        return mDatabaseConfig;
    }

    /**
     * getQuantyooTracker
     * @return QuantyooTracking
     */
    public QuantyooTracking getQuantyooTracker() {
        return mQuantyooTracker;
    }

    /**
     * getSteadyAuth
     * @return SteadyAuth
     */
    public SteadyAuth getSteadyAuth() {
        return mSteadyAuth;
    }

    /**
     * getAdexInterface
     * @return AdexInterface
     */
    public AdexInterface getAdexInterface() {
        return mAdexInterface;
    }

    /**
     * getFirebaseTracker
     * @return FirebaseAnalyticsModuleInterface
     */
    public FirebaseAnalyticsModuleInterface getFirebaseTracker() {
        return mFirebaseAnalytics;
    }

    /**
     * getMatomoTracker
     * @return MatomoTracker
     */
    public MatomoTracker getMatomoTracker() {
        return mMatomoTracker;
    }

    /**
     * getBillingInterface
     * @return BillingInterface
     */
    public BillingInterface getBillingInterface() {
        // Builds a new billing implementation if the field has been set to null, so this getter
        // does not return null.
        if (mBillingInterface == null) {
            mBillingInterface = new BillingInterfaceImpl();
        }
        return mBillingInterface;
    }

    /**
     * getAdswizz
     * @return AdswizzInterface
     */
    public AdswizzInterface getAdswizz() {
        return mAdswizz;
    }

    public Adswizz getAdswizzSDK() {
        return mAdswizzSDK;
    }

    /**
     * getAppConfig
     * @return AppConfig
     */
    public AppConfig getAppConfig() {
        // Covers calls made before onCreate sets the field, or after a subclass has set it to
        // null.
        if (mAppConfig == null) {
            mAppConfig = new AppConfig(getApplicationContext());
        }
        return mAppConfig;
    }

    /**
     * getAdMob
     * @return AdMobBanner
     */
    public AdMobBanner getAdMob() {
        return this.adMobBanner;
    }

    /**
     * getGeoLocation
     * @return GeoLocationInterface
     */
    public GeoLocationInterface getGeoLocation() {
        return this.geoLocation;
    }

    /**
     * onMainActivityStarted
     */
    public void onMainActivityStarted() {
        mainActivityStarted = true;
    }

    /**
     * onMainActivityStopped
     */
    public void onMainActivityStopped() {
        mainActivityStarted = false;
    }

    /**
     * isMainActivityStarted
     * @return boolean
     */
    public boolean isMainActivityStarted() {
        return mainActivityStarted;
    }

    /**
     * isAppInForeground
     * @return boolean
     */
    public boolean isAppInForeground() {
        // Reads the same flag as isMainActivityStarted, so the app counts as foreground only
        // between the main activity's start and stop reports.
        return mainActivityStarted;
    }

}
