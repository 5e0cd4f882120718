/*
 * Shows search results for a term passed in by intent and ties them to song downloads, music
 * playback and ads. onCreate wires the results fragment, starts and binds the playback service,
 * runs the search from the launch intent and sets up the footer and interstitial ads. When
 * downloads start, the activity decides whether to show an interstitial. Both the skip path and
 * the dismissal of the ad end by opening the downloads tab. The interstitial rules read and reset
 * the download count and last-interstitial date kept in SettingsManager.
 */
package com.belsavia.tinytunes;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import com.belsavia.tinytunes.data.DataHelper;
import com.belsavia.tinytunes.data.SettingsManager;
import com.belsavia.tinytunes.fragments.SearchView;
import com.belsavia.tinytunes.service.MusicPlaybackService;
import com.belsavia.tinytunes.service.SongDownloadService;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import org.joda.time.DateTime;

public class SearchActivity extends AppCompatActivity implements MoPubInterstitial.InterstitialAdListener {

    private static final String LOG_TAG = SearchActivity.class.getName();

    public static final String SEARCH_TERM = "searchTerm";

    private MusicPlaybackService playbackService;
    private boolean playbackServiceBound = false;
    /**
     * Keeps playbackService in step with the binding: set when the service connects, cleared when
     * it disconnects, so the reference is null until the asynchronous bind completes.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playbackService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            playbackService = ((MusicPlaybackService.MusicPlaybackServiceBinder)service).getService();
        }
    };


    private MainApplication app;
    private SettingsManager settings;
    private DataHelper dataHelper;
    private ActionMode actionMode;


    private SearchView searchView;
    private MoPubView adView;
    private MoPubInterstitial interstitial;
    private ActionBar actionbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, because the fragment and ad view looked up below come from
        // it.
        setContentView(R.layout.search_activity);

        app = (MainApplication)getApplication();
        dataHelper = app.getDataHelper();
        // Loads the stored current song through the shared helper before the search and playback
        // code needs it.
        dataHelper.loadCurrentSong();

        settings = new SettingsManager(this);

        searchView = (SearchView)getSupportFragmentManager().findFragmentById(R.id.search_fragment);
        adView = (MoPubView)findViewById(R.id.ad);

        actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);

        // The service is started and bound before the first search runs, though the binding itself
        // completes later through playbackConnection.
        startPlaybackService();

        handleIntent(getIntent());

        app.setupMopubFooterAdView(adView);
        try{
            // If creating the interstitial throws, it stays null; checkShowInterstitial and
            // onDestroy both allow for that.
            interstitial = new MoPubInterstitial(this, MainApplication.INTERMITTENT_INTERSTITIAL_AD_UNIT_ID);
            interstitial.setInterstitialAdListener(this);

            if(checkLoadInterstitial()){
                interstitial.load();
            }
        } catch(Exception e){
            Log.e(LOG_TAG, "Loading the adview failed!", e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        try{
            // Checks again on each resume, so an interstitial can load once the time and download
            // conditions are met while the activity is still alive.
            if(checkLoadInterstitial()){
                interstitial.load();
            }
        } catch(Exception e){
            Log.e(LOG_TAG, "Loading the adview failed!", e);
        }
    }

    @Override
    protected void onDestroy() {
        //unbind
        unbindPlaybackService();

        // Releases the footer ad and the interstitial so they do not outlive the activity.
        adView.destroy();
        if(interstitial != null){
            interstitial.destroy();
        }

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Runs a search for the new intent when this existing instance receives one, instead of
        // only for the launch intent.
        handleIntent(intent);

        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Only the three sort choices, select-all and home are handled; any other item returns
        // false.
        switch(item.getItemId()) {
            case R.id.sort_title:
                searchView.sortSongs(SearchView.SORT_TITLE);
                handled = true;
                break;
            case R.id.sort_bitrate:
                searchView.sortSongs(SearchView.SORT_BITRATE);
                handled = true;
                break;
            case R.id.sort_size:
                searchView.sortSongs(SearchView.SORT_SIZE);
                handled = true;
                break;
            case R.id.select_all_search:
                searchView.selectAll();
                handled = true;
                break;
            case android.R.id.home:
                finish();
                handled = true;
                break;
        }

        return handled;
    }

    private void handleIntent(Intent intent){
        if(intent != null){
            // A shared item (ACTION_SEND) supplies the search term through its subject extra;
            // otherwise the term comes from the SEARCH_TERM extra, and an intent with neither runs
            // no search.
            if (Intent.ACTION_SEND.equals(intent.getAction())) {
                String term = intent.getStringExtra(Intent.EXTRA_SUBJECT);
                search(term);
            } else if(intent.hasExtra(SEARCH_TERM)) {
                String term = intent.getStringExtra(SEARCH_TERM);
                search(term);
            }
        }
    }

    /**
     * All three conditions must pass. The app must have been installed or updated more than a day
     * ago, at least SHOW_INTERSTITIAL_MINUTE_INTERVAL (3) minutes must have passed since the last
     * interstitial, and the download count must be at least SHOW_INTERSTITIAL_DOWNLOAD_COUNT (10).
     * For example, an update 20 hours ago gives update + 1 day after now, so the result is false
     * whatever the other values are.
     */
    private boolean checkLoadInterstitial(){
        boolean loadInterstitial = true;

        DateTime now = new DateTime();
        DateTime lastInterstitial = settings.getLastInterstitialDate();
        // Defaults to the epoch, so if the package lookup fails the one-day check passes and the
        // other conditions decide.
        DateTime lastUpdateTime = new DateTime(0);

        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            lastUpdateTime = new DateTime(pinfo.lastUpdateTime);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed getting first run date from package info", e);
        }

        if(lastUpdateTime.plusDays(1).isAfter(now)){
            loadInterstitial = false;
            Log.d(LOG_TAG, "Interstitial not loaded because last update was: " + lastUpdateTime);
        }

        if(lastInterstitial.plusMinutes(MainApplication.SHOW_INTERSTITIAL_MINUTE_INTERVAL).isAfter(now)){
            loadInterstitial = false;
            Log.d(LOG_TAG, "Interstitial not loaded because last interstitial was: " + lastInterstitial);
        }

        int downloadCount = settings.getDownloadCount();
        if(downloadCount < MainApplication.SHOW_INTERSTITIAL_DOWNLOAD_COUNT){
            loadInterstitial = false;
            Log.d(LOG_TAG, "Interstitial not loaded because download count is: " + downloadCount);
        }

        return loadInterstitial;
    }

    /**
     * Shows the interstitial only when checkLoadInterstitial passes and the ad exists and is
     * ready. On that path the download count is reset to 0 and the date stamped before showing,
     * which restarts both thresholds; otherwise the downloads screen opens at once.
     */
    private void checkShowInterstitial(){
        boolean showInterstitial = checkLoadInterstitial();

        if(interstitial == null){
            Log.d(LOG_TAG, "Interstitial not shown because it is null");
            showInterstitial = false;
        } else if(!interstitial.isReady()){
            Log.d(LOG_TAG, "Interstitial not shown because it is not ready");
            showInterstitial = false;
        }

        if(showInterstitial){
            //update the date and counter
            settings.setDownloadCount(0);
            settings.setLastInterstitialDate(new DateTime());
            interstitial.show();
        } else {
            showDownloads();
        }
    }

    /**
     * Starts the download service first, then lets the interstitial decision lead to the downloads
     * screen, directly or after the ad is dismissed.
     */
    public void startDownloads(){
        Intent downloadIntent = new Intent(SearchActivity.this, SongDownloadService.class);
        startService(downloadIntent);

        checkShowInterstitial();
    }

    private void showDownloads(){
        Intent main = new Intent(this, MainActivity.class);
        // Passes the downloads tab's string resource id under the "tab" key.
        main.putExtra("tab", R.string.downloads_tab);
        startActivity(main);
    }

    public void startPlayback(){
        // Does nothing until the bound service has connected.
        if(playbackService != null)
            playbackService.playSong(null);
    }

    public void startPlaybackService(){
        startService(new Intent(this, MusicPlaybackService.class));
        bindPlaybackService();
    }

    /**
     * BIND_WAIVE_PRIORITY keeps the binding from raising the service process's priority to match
     * this activity. The flag is set before the call so unbindPlaybackService knows a bind was
     * requested.
     */
    public void bindPlaybackService(){
        playbackServiceBound = true;
        bindService(new Intent(this, MusicPlaybackService.class), playbackConnection, Context.BIND_WAIVE_PRIORITY);
    }

    public void unbindPlaybackService(){
        // Unbinding is attempted only when a bind was requested, and any exception from
        // unbindService is logged, so calling this twice or after a failed bind does not crash.
        if(playbackServiceBound){
            if(playbackConnection != null){
                try {
                    unbindService(playbackConnection);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Error unbinding playback connection", e);
                }
            }

            playbackServiceBound = false;
        }
    }

    private void search(String term){
        // A null term, for example a share without a subject, is ignored; otherwise the term
        // becomes the action bar title and goes to the results fragment.
        if(term != null){
            actionbar.setTitle(term);
            searchView.search(term);
        }
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        Log.d(LOG_TAG, "Successfully loaded interstitial");
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        Log.d(LOG_TAG, "Failed to load interstitial: " + errorCode);
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {

    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {

    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        // Refreshes the interstitial after it closes, then continues to the downloads screen as
        // the skip path does.
        interstitial.forceRefresh();
        showDownloads();
    }
}
