/*
 * Android application object whose fields are injected by Hilt. The static block sets up logging,
 * the bookmark API and a global RxJava error handler once, when the class loads. onCreate() then
 * configures HTTP, the security provider, the player, metrics, image loading, alarms, the social
 * SDKs, the foreground service, process visibility tracking and messaging, in that order. Injected
 * fields exist only after super.onCreate() has run. Static helpers reach the running instance
 * through ctx(); they build the user agent, show toasts from any thread, and close or restart the
 * app.
 */
package com.calravel;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.accessibility.AccessibilityManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.facebook.FacebookSdk;
import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.utils.L;
import com.calravel.activity.InitialActivity;
import com.calravel.commons.android.AndroidLogger;
import com.calravel.commons.android.Log;
import com.calravel.commons.android.app.BaseApp;
import com.calravel.commons.android.app.Ctx;
import com.calravel.commons.connection.http.Httpx;
import com.calravel.commons.extension.android.content.res.Res;
import com.calravel.commons.lang.Arrays;
import com.calravel.commons.lang.LangUtils;
import com.calravel.component.UnderwritingManager;
import com.calravel.configuration.SettingsProvider;
import com.calravel.messaging.CloudMessaging;
import com.calravel.messaging.GoogleServices;
import com.calravel.messaging.MessagingService;
import com.calravel.model.AppComponents;
import com.calravel.model.MetricsModel;
import com.calravel.model.Model;
import com.calravel.player.SbtPlayer;
import com.calravel.pma.StationService;
import com.calravel.pma.common.alarm.AlarmManager;
import com.calravel.pma.common.alarm.AlarmManagerContext;
import com.calravel.pma.common.imageloader.Resizer;
import com.calravel.pma.common.uid.AppUidProvider;
import com.calravel.pma.core.assembly.AppInitializer;
import com.calravel.pma.core.navigation.AppNavigation;
import com.calravel.pma.feature.alarm.data.AlarmService;
import com.calravel.pma.feature.nowplaying.data.NpService;
import com.calravel.pma.feature.nowplaying.entity.NowPlayingService;
import com.calravel.pma.feature.pbs.tvss.ui.alarm.ProgramAlarmManager;
import com.calravel.pma.feature.player.NotificationHelper;
import com.calravel.pma.feature.player.Player;
import com.calravel.pma.feature.player.cast.CastHelper;
import com.calravel.pma.feature.player.service.ForegroundService;
import com.calravel.pma.feature.player.service.MediaSessionHelper;
import com.calravel.pra.app.cache.CacheDatabase;
import com.calravel.pra.initialization.Initialization;
import com.calravel.pra.metrics.Metrics;
import com.calravel.rbm.RbmApi;
import com.calravel.service.StationsCacheService;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;

import dagger.hilt.android.HiltAndroidApp;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.exceptions.UndeliverableException;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import java.io.InterruptedIOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

@HiltAndroidApp(BaseApp.class)
public class App extends Hilt_App implements AppComponents {

    public enum Network {
        MOBILE, WIFI, UNKNOWN
    }

    private static final String TAG = "Public Radio App";

    @Deprecated
    public static App ctx() {
        // Casts the instance registered with BaseApp, so it fails with ClassCastException if that
        // instance is not an App. Every static helper below depends on this call.
        return (App) BaseApp.getInstance();
    }

    static {
        // A static initializer runs once, when the class is first loaded and before onCreate(), so
        // the logger and handlers are in place before any instance code runs.
        Log.INSTANCE.setLogger(AndroidLogger.INSTANCE);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // Bookmark API configuration
        RbmApi.config.baseUrl = "https://www.station-links.example";
        // The supplier runs on each call, not here. It throws instead of returning null when no
        // station group id is present.
        RbmApi.config.brandStationIdSupplier =
                () -> StationService.getStationGroupId().orElseThrow();
        RbmApi.config.crashReporter = GoogleServices::reportCrash;

        // Customized RxJava Crash handling.
        RxJavaPlugins.setErrorHandler(e -> {
            if (e instanceof UndeliverableException) {
                // Unwraps the wrapper so the checks below test the real cause.
                e = e.getCause();
            }

            android.util.Log.w(TAG, "Undeliverable exception received", e);

            if (e instanceof InterruptedException) {
                // fine, some blocking code was interrupted by a dispose call
                return;
            }
            // Interrupted network I/O, for example a blocking read cut off by dispose, is dropped
            // in the same way as InterruptedException.
            if (e instanceof InterruptedIOException) {
                return;
            }
            GoogleServices.reportCrash(e);
        });
    }

    /**
     * Builds namespaced intent strings. For example, action("play") gives INTENT_ACTION + ".play".
     */
    public static final class keys {
        public static final String INTENT_ACTION = "com.calravel.pra.kera.intent.action";
        public static final String INTENT_EXTRA = "com.calravel.pra.kera.intent.extra";

        public static String action(String value) {
            return INTENT_ACTION + '.' + value;
        }

        public static String extra(String value) {
            return INTENT_EXTRA + '.' + value;
        }
    }

    /**
     * close() broadcasts this action locally.
     */
    public static final String CLOSE_APPLICATION_EVENT = "close-application-event";

    /**
     * alarm manager target name for program alarms
     */
    private static final String ALARM_TARGET_PROGRAM_MANAGER = "ProgramManager";

    /**
     * Hilt fills these during super.onCreate(), so they are null before that call.
     */
    @Deprecated
    @Inject
    StationsCacheService stationCacheService;
    @Inject
    SettingsProvider settingsProvider;
    @Inject
    Model mModel;
    @Inject
    NowPlayingService nowPlaying;
    @Inject
    UnderwritingManager underwritingManager;
    @Inject
    CacheDatabase mCacheDb;
    @Inject
    Player player;
    @Inject
    MediaSessionHelper mediaSessionHelper;
    @Inject
    AppNavigation navigation;
    @Inject
    StationService stationService;
    @Inject
    Initialization initialization;
    @Inject
    CloudMessaging cloudMessaging;
    @Inject
    AlarmService alarmService;
    @Inject
    AppInitializer appInitializer;
    @Inject
    AppUidProvider appUidProvider;
    /**
     * Built in onCreate() rather than injected, so they stay null until onCreate() has run.
     */
    private MetricsModel mMetric;
    private NotificationHelper mPlayerNotification;
    private ProgramAlarmManager mProgramAlarmManager;
    private final NpService npService = new NpService();

    /**
     * Written only by the process lifecycle observer set up in onCreate().
     */
    private boolean visible;
    private Disposable autoRefreshService;

    @Override
    public void onCreate() {
        // Must come first, because Hilt injection happens here and the later steps use
        // alarmService, initialization, cloudMessaging and appInitializer.
        super.onCreate();

        FacebookSdk.sdkInitialize(getApplicationContext());

        // getUserAgent() reads resources and package info through ctx(), so the instance must
        // already be registered.
        Httpx.Config.GLOBAL.userAgent = getUserAgent();
        Httpx.Config.GLOBAL.readTimeout = 30_000L;
        Httpx.installSslGag();

        // Runs before any network client is used. Failures are only logged and startup continues.
        installProviders();

        // Player configuration
        SbtPlayer.GLOBAL_CONFIG.setYoutubeDevKey(Res.str(R.string.youtubeDeveloperKey));
        SbtPlayer.GLOBAL_CONFIG.setUserAgent(getUserAgent());
        // The cast flag is only ever set here, never cleared, and is set only when CastHelper
        // reports that casting is enabled.
        if (CastHelper.isEnabled(this)) {
            SbtPlayer.GLOBAL_CONFIG.useCastRemoteFlag = true;
        }

        mMetric = new Metrics(this);
        initImageLoader();


        // Gets a manager for the named program-alarm target from the shared alarm context and
        // hands it to ProgramAlarmManager.
        AlarmManager alarmManager = AlarmManagerContext.getSharedInstance(this).createManager(
                ALARM_TARGET_PROGRAM_MANAGER
        );

        this.mProgramAlarmManager = new ProgramAlarmManager(this, alarmManager);
        mPlayerNotification = new NotificationHelper();
        // Registration happens before locks are acquired.
        alarmService.register(this);
        alarmService.acquireLocks();

        TwitterConfig twitterConfig = new TwitterConfig.Builder(this)
                .logger(new DefaultLogger(android.util.Log.DEBUG))
                .twitterAuthConfig(new TwitterAuthConfig(
                        getString(R.string.twitterConsumerKey),
                        getString(R.string.twitterConsumerSecret))
                )
                .debug(true)
                .build();
        Twitter.initialize(twitterConfig);

        initialization.registerActivityOnCreateListener(this);
        // The call stays inside onCreate(), after initialization has been registered. A refusal to
        // start the service is handled inside the helper.
        startForegroundService();

        // ProcessLifecycleOwner reports start and stop for the process as a whole, so visible is
        // true while any activity is started, not per activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onStart(@NonNull LifecycleOwner owner) {
                App.this.setVisible(true);
            }

            @Override
            public void onStop(@NonNull LifecycleOwner owner) {
                App.this.setVisible(false);
            }
        });

        cloudMessaging.init();
        appInitializer.onStartup(this);

        MessagingService.createNotificationChannel(this);
    }

    private static void addOkHttpInterceptors(OkHttpClient.Builder builder) {
        // As an application interceptor, BASIC logging records each call once, with request line,
        // response code and timing.
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor()
                .setLevel(HttpLoggingInterceptor.Level.BASIC);
        builder.addInterceptor(loggingInterceptor);

        // A network interceptor also sees redirects and retries as separate requests.
        builder.addNetworkInterceptor(new StethoInterceptor());
    }

    private void printHash() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Logs the Base64 form of a SHA digest for each signing certificate. Both exceptions
            // end the method silently.
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                android.util.Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException ex) {
            /* ignore */
        } catch (NoSuchAlgorithmException ex) {
            /* ignore */
        }
    }

    @Override
    public void onTerminate() {
        if (autoRefreshService != null) {
            autoRefreshService.dispose();
        }
        super.onTerminate();
    }

    public boolean isForeground() {
        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        // getMyMemoryState fills in the object it is given. Both the foreground and the visible
        // importance count, so a visible but unfocused app still returns true.
        ActivityManager.getMyMemoryState(myProcess);
        return myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                || myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    public boolean isBackground() {
        return !isForeground();
    }

    private void installProviders() {
        try {
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e) {
            android.util.Log.e(TAG, "Can't repair Google Play Service", e);
        } catch (GooglePlayServicesNotAvailableException e) {
            android.util.Log.e(TAG, "Google Play Services not available.", e);
        }
    }

    // --------------------------------------------------------------------------------
    // region User Agent helpers
    public static String getUserAgentAppFlavor() {
        // Fills the pattern segment/version (model; Android release). Every argument is a String,
        // so MessageFormat does no number formatting.
        return MessageFormat.format(
                "{0}/{1} ({2}; {3} {4})",
                getUserAgentSegment(),
                getApplicationVersion(),
                Build.MODEL,
                "Android",
                Build.VERSION.RELEASE
        );
    }

    public static String getUserAgent() {
        return getUserAgentAppFlavor();
    }

    private static String getUserAgentOfSystem() {
        return System.getProperty("http.agent");
    }

    private static String getUserAgentSegment() {
        String param = Res.str(R.string.app__user_agent_segment);
        // An empty resource string falls back to "station".
        return param.isEmpty() ? "station" : param;
    }

    public static String getApplicationName() {
        return App.ctx().getString(R.string.app_name);
    }

    public static String getApplicationVersion() {
        try {
            return App.ctx().getPackageManager().getPackageInfo(App.ctx().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty version takes the place of the missing package info, so the user agent
            // still builds.
            return "";
        }
    }

    // endregion

    // --------------------------------------------------------------------------------

    @Deprecated
    public static StationsCacheService getStationsService() {
        return App.ctx().stationCacheService();
    }

    public static SettingsProvider getSettings() {
        return App.ctx().settingsProvider;
    }

    /**
     * The message is logged before any toast is created.
     */
    public static Toast toast(CharSequence text) {
        android.util.Log.d(TAG, "App.toast(\"" + text + "\")");
        Toast instance = null;
        // On the main thread the toast is created, shown and returned. From any other thread it is
        // posted to the main looper and null is returned, so callers must accept null.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            instance = ToastKt.toast(ctx(), text);
            instance.show();
        } else {
            // toasts can't be shown on a thread that has not called Looper.prepare()
            new Handler(Looper.getMainLooper()).post(
                    () -> ToastKt.toast(ctx(), text).show()
            );
        }
        return instance;
    }

    public static void toast(int resourceId, Object... args) {
        // Formats the resource with the arguments through getString, then delegates to the text
        // overload.
        toast(ctx().getString(resourceId, args));
    }

    private void initImageLoader() {
        // Images fade in over 500 ms, the view is cleared before each load, and images are cached
        // in memory and on disk.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .displayer(new FadeInBitmapDisplayer(500))
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // Two loader threads, a 100 MB disk cache and a 10 MB weakly held memory cache, with
        // decoded images capped at 800x800 in memory. Only one size of each image is kept in
        // memory. LIFO order loads the most recently requested images first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .threadPoolSize(2)
                .diskCacheSize(LangUtils.units.MB(100))
                .denyCacheImageMultipleSizesInMemory()
                .memoryCacheExtraOptions(800, 800)
                .memoryCache(new WeakMemoryCache())
                .memoryCacheSize(LangUtils.units.MB(10))
                .defaultDisplayImageOptions(options)
                .imageDownloader(new Resizer.CustomImageDownloader(this))
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();


        ImageLoader.getInstance().init(config);
        // Turns off the image loader library's own logging.
        L.writeLogs(false);
    }

    // --------------------------------------------------------------------------------
    // Foreground Service

    private void startForegroundService() {
        // Newer Android versions refuse startService() while the app is in the background by
        // throwing IllegalStateException. That case is swallowed, so the app starts without the
        // service.
        try {
            startService(new Intent(this, ForegroundService.class));
        } catch (IllegalStateException ignored) {
        }
    }

    // ================================================================================
    // <target interface="com.calravel.model.AppComponents">

    @Override
    public MetricsModel metrics() {
        return mMetric;
    }

    @Override
    public Model model() {
        return mModel;
    }

    public NotificationHelper notification() {
        return mPlayerNotification;
    }

    @Override
    public NowPlayingService nowPlaying() {
        return nowPlaying;
    }

    // </target>
    // --------------------------------------------------------------------------------

    @Override
    @Deprecated
    public StationsCacheService stationCacheService() {
        return stationCacheService;
    }

    // --------------------------------------------------------------------------------

    @Deprecated
    public static Player getAudioService() {
        return App.ctx().player;
    }

    // ================================================================================

    public NpService nowPlayingLiveData() {
        return npService;
    }

    @Override
    public Player player() {
        return player;
    }

    public static void restart(Boolean... param) {
        // The first flag is passed to close() to decide whether the process exits. The second
        // decides whether the toast is shown.
        boolean closeThisActivityOnRestart = Arrays.getElement(param, 0, true);
        boolean showRestartToast = Arrays.getElement(param, 1, true);

        // close all and re-login
        if (showRestartToast) {
            App.toast("Restarting...");
        }

        // close() broadcasts first and, when forced, exits the process after 1000 ms. The relaunch
        // timer below fires at 750 ms, so InitialActivity is started 250 ms before the exit.
        App.close(closeThisActivityOnRestart);

        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Intent i = new Intent(App.ctx(), InitialActivity.class);
                // NEW_TASK is needed because the start comes from the application context, not
                // from an activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                App.ctx().startActivity(i);
                // Cancelling after the single run ends the Timer's background thread.
                timer.cancel();
            }
        }, 750);
    }

    public static void restart(Context context) {
        // Looks up the package's launch intent, finishes the current activity's task affinity if
        // the context belongs to an activity, starts the launch intent, then ends the process at
        // once.
        Intent mStartActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Ctx.activity(context);
        if (activity != null) {
            activity.finishAffinity();
        }
        context.startActivity(mStartActivity);
        System.exit(0);
    }

    public static void close(Boolean... param) {
        boolean forceCloseMe = Arrays.getElement(param, 0, true);

        // send a notification to the activity stack to close
        ctx().sendLocalBroadcast(new Intent(CLOSE_APPLICATION_EVENT));

        if (forceCloseMe) {
            // new Handler() binds to the calling thread's Looper, so a forced close must run on a
            // thread that has one, such as the main thread.
            new Handler().postDelayed(() -> System.exit(0), 1000);
        }
    }

    public static boolean isDeviceOnline() {
        ConnectivityManager cm = (ConnectivityManager) ctx().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo() returns null when there is no default network. Connecting counts
        // as online.
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    public static boolean isAccessibilityWithTouchEnabled() {
        AccessibilityManager am = (AccessibilityManager) ctx().getSystemService(Context.ACCESSIBILITY_SERVICE);
        // A missing AccessibilityManager is treated the same as touch exploration being enabled.
        return (am == null || am.isTouchExplorationEnabled());
    }

    // negative values are mapped above Integer.MAX_VALUE
    private static long toPositiveLong(int integer) {
        // For example, -1 maps to 2147483648 and Integer.MIN_VALUE maps to 4294967295, while 0 and
        // positive values are unchanged.
        return integer >= 0 ? integer : (long) Integer.MAX_VALUE - integer;
    }

    public boolean isVisible() {
        return this.visible;
    }

    void setVisible(boolean val) {
        // Package-private, and called only from the lifecycle observer set up in onCreate().
        this.visible = val;
    }

    public CacheDatabase cacheDb() {
        return mCacheDb;
    }

    public UnderwritingManager getUnderwritingManager() {
        return underwritingManager;
    }

    public ProgramAlarmManager getProgramAlarmManager() {
        return this.mProgramAlarmManager;
    }

    public AlarmService getAlarmService() {
        return alarmService;
    }

    public AppUidProvider getAppUidProvider() {
        return appUidProvider;
    }

    public MediaSessionHelper getMediaSessionHelper() {
        return mediaSessionHelper;
    }

    public Initialization getInitialization() {
        return initialization;
    }

    public StationService stationService() {
        return stationService;
    }

    public AppNavigation getNavigation() {
        return navigation;
    }

    public CloudMessaging getCloudMessaging() {
        return cloudMessaging;
    }
}
