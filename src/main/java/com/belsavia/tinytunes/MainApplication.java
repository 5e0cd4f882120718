/*
 * Holds the app-wide shared state for this music app: analytics trackers, the database helper,
 * image-loader settings, ad setup, and the playback and search state that activities read and
 * change through the accessors below. onCreate prepares the analytics, image and ad configuration
 * once per process. setupMopubFooterAdView depends on the sdkConfiguration built there, so it must
 * not run before onCreate. Activities reach everything by casting getApplication() to this class.
 */
package com.belsavia.tinytunes;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.appcompat.view.ActionMode;
import androidx.multidex.MultiDex;

import com.belsavia.tinytunes.data.DataHelper;
import com.belsavia.tinytunes.data.SettingsManager;
import com.belsavia.tinytunes.data.Song;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.mobileads.MoPubView;
import com.mopub.network.Networking;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.Stack;
import java.util.Vector;

import org.joda.time.DateTimeZone;

public class MainApplication extends Application {

    private static final String LOG_TAG = MainApplication.class.getName();

    private SettingsManager settings = new SettingsManager(this);

    /**
     * Sets the Joda-Time default zone to UTC before any component runs, so each DateTime created
     * without an explicit zone in the app, such as the interstitial timing checks, is in UTC.
     */
    public MainApplication(){
        super();
        DateTimeZone.setDefault(DateTimeZone.UTC);
    }

    /**
     * Creates the tracker on first call and returns the same one afterwards; synchronized so two
     * threads cannot both see null and build two trackers.
     */
    public synchronized Tracker getDefaultTracker(){
        if(tracker == null){
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            // Locally queued hits are sent every 15 seconds.
            analytics.setLocalDispatchPeriod(15);
            analytics.enableAutoActivityReports(this);

            tracker = analytics.newTracker(R.xml.global_tracker);
        }

        return tracker;
    }

    /**
     * Creates and opens the database helper on first use, so every caller gets an already opened
     * helper shared across the process.
     */
    public DataHelper getDataHelper() {
        if(dataHelper == null){
            dataHelper = new DataHelper(this);
            dataHelper.open();
        }

        return dataHelper;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run in attachBaseContext, before any class from a secondary dex file is loaded, so
        // the app works on platform versions without native multidex support.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //Init tracker
        getDefaultTracker();
        // Guarded like the tracker so the Firebase instance is fetched only once.
        if(firebaseAnalytics == null){
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }

        //Default image loader options
        imageOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.missing_art)
                .showImageForEmptyUri(R.drawable.missing_art)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();

        // Combines the display options built just above (missing_art placeholder, memory and disc
        // caching) with cache limits: 2 * 1024 * 1024 = 2 MiB in memory, 50 * 1024 * 1024 = 50 MiB
        // on disc, and at most 500 disc files.
        imageLoaderConfig = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(imageOptions)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .discCacheSize(50 * 1024 * 1024)
                .discCacheFileCount(500)
                .build();

        // Built once here and reused by setupMopubFooterAdView each time the SDK still needs
        // initializing.
        sdkConfiguration = new SdkConfiguration.Builder(FOOTER_AD_UNIT_ID).build();
    }

    /**
     * If the MoPub SDK is already initialized the footer ad loads immediately; otherwise the SDK
     * is initialized first and the ad loads from the completion callback, which also sets the flag
     * so later calls skip initialization.
     */
    public void setupMopubFooterAdView(final MoPubView adView){
        if(mopubIsInitialized){
            loadMopubAdView(adView);
        } else {
            // Gets the MoPub request queue for this context before the SDK initialization starts.
            Networking.getRequestQueue(this);
            MoPub.initializeSdk(this, sdkConfiguration, new SdkInitializationListener() {
                @Override
                public void onInitializationFinished() {
                    mopubIsInitialized = true;
                    loadMopubAdView(adView);
                }
            });
        }
    }

    /**
     * Any exception thrown while configuring or loading the ad is logged and swallowed, so a
     * failing ad never crashes the activity that hosts it.
     */
    private void loadMopubAdView(MoPubView adView){
        try{
            adView.setAdUnitId(FOOTER_AD_UNIT_ID);
            adView.setAutorefreshEnabled(true);
            adView.loadAd();
        } catch (Exception e){
            Log.e(LOG_TAG, "Loading the adview failed!", e);
        }
    }

    /**
     * Empties both song stacks together, leaving neither with entries from before the clear.
     */
    public void clearSongStacks(){
        songHistory.clear();
        songFuture.clear();
    }

    private ImageLoaderConfiguration imageLoaderConfig;
    private DisplayImageOptions imageOptions;
    private SdkConfiguration sdkConfiguration;
    private DataHelper dataHelper;
    private FirebaseAnalytics firebaseAnalytics;
    private Song currentSong;
    /**
     * Both stacks hold Integer values and are exposed directly through their getters, so callers
     * change these shared instances in place.
     */
    private Stack<Integer> songHistory = new Stack<>();
    private Stack<Integer> songFuture = new Stack<>();
    private Vector<Song> searchSongs = new Vector<>();
    private int queueCount = 0;
    private String lastSearchTerm;
    /**
     * Set only from the SDK initialization callback.
     */
    private boolean mopubIsInitialized = false;
    private Tracker tracker;

    /**
     * Read by SearchActivity: an interstitial is allowed only when at least this many minutes have
     * passed since the last one.
     */
    public final static int SHOW_INTERSTITIAL_MINUTE_INTERVAL = 3;
    /**
     * Read by SearchActivity: an interstitial is allowed only once the stored download count
     * reaches at least this value.
     */
    public final static int SHOW_INTERSTITIAL_DOWNLOAD_COUNT = 10;

    private Boolean canWriteToExternal;
    private Boolean canReadFromExternal;

    private ActionMode actionMode;

    /**
     * Two distinct ids, so the playing and download notifications can be posted and updated
     * independently.
     */
    public final static Integer PLAYING_NOTIFICATION_ID = 1;
    public final static Integer DOWNLOAD_NOTIFICATION_ID = 2;

    public static final String ACTION_RESUME_PLAYER = "resumePlayer";
    public static final String ACTION_SHOW_PLAYER = "showPlayer";
    public static final String ACTION_SHOW_DOWNLOADS = "showDownloads";

    public static final String FOOTER_AD_UNIT_ID = "YOUR_FOOTER_AD_UNIT_ID";
    public static final String INTERMITTENT_INTERSTITIAL_AD_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";

    //Generic accessors

    public Vector<Song> getSearchSongs() {
        return searchSongs;
    }

    public Song getCurrentSong() {
        return currentSong;
    }

    public void setCurrentSong(Song currentSong) {
        this.currentSong = currentSong;
    }

    public Stack<Integer> getSongHistory() {
        return songHistory;
    }

    public Stack<Integer> getSongFuture() {
        return songFuture;
    }

    public int getQueueCount() {
        return queueCount;
    }

    public void setQueueCount(int queueCount) {
        this.queueCount = queueCount;
    }

    public ActionMode getActionMode() {
        return actionMode;
    }

    public void setActionMode(ActionMode actionMode) {
        this.actionMode = actionMode;
    }

    public ImageLoaderConfiguration getImageLoaderConfig() {
        return imageLoaderConfig;
    }

    public String getLastSearchTerm() {
        return lastSearchTerm;
    }

    public void setLastSearchTerm(String lastSearchTerm) {
        this.lastSearchTerm = lastSearchTerm;
    }
}
