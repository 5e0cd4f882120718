/*
 * Builds the app's main screen, where four action-bar tabs choose what is shown: three swap a
 * single fragment into one container, and the library tab instead reveals a five-page ViewPager.
 * It starts and binds the music playback service so finished play requests can reach it, and it
 * runs startup checks for media scanning, first-run and daily feed-list population, version
 * upgrades, update checks and external storage. Intents record a requested tab in preselectTab,
 * which onResume applies. isShowingLibrary chooses the options menu, and currentPagerPosition
 * tells select-all which library page to act on. Search submissions are forwarded to
 * SearchActivity.
 */
package com.belsavia.tinytunes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBar.Tab;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.belsavia.exigolib.UpdateCheck;
import com.belsavia.tinytunes.data.DataHelper;
import com.belsavia.tinytunes.data.SettingsManager;
import com.belsavia.tinytunes.fragments.DownloadLibrarySongView;
import com.belsavia.tinytunes.fragments.DownloadView;
import com.belsavia.tinytunes.fragments.FeedView;
import com.belsavia.tinytunes.fragments.LibraryAlbumsView;
import com.belsavia.tinytunes.fragments.LibraryArtistsView;
import com.belsavia.tinytunes.fragments.LibraryPlaylistsView;
import com.belsavia.tinytunes.fragments.LibrarySongView;
import com.belsavia.tinytunes.fragments.QueueView;
import com.belsavia.tinytunes.service.MusicPlaybackService;
import com.belsavia.tinytunes.service.SongDownloadService;
import com.belsavia.tinytunes.util.FeedUtil;
import com.mopub.mobileads.MoPubView;
import com.nostra13.universalimageloader.utils.L;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class MainActivity extends AppCompatActivity {

    private static final String LOG_TAG = MainActivity.class.getName();
    /**
     * onActivityResult starts playback only when a result with this request code comes back as
     * RESULT_OK.
     */
    public final static int PLAY_REQUEST_CODE = 9;
    public final static int SEARCH_REQUEST_CODE = 10;

    private ActionBar.Tab queueTab;
    private ActionBar.Tab downloadsTab;
    private ActionBar.Tab libraryTab;
    private ActionBar.Tab feedTab;
    private MenuItem searchMenuItem;

    private Fragment currentFragment;
    private FeedView feedView;
    private QueueView queueView;
    private DownloadView downloadView;

    private LibraryCollectionPagerAdapter libraryCollectionPagerAdapter;
    private ViewPager viewPager;

    private View fragmentContainer;

    private MoPubView adView;

    /**
     * Index of the selected library page, kept current by the page-change listener; select-all
     * acts on page 0 (downloads) or page 1 (songs) only.
     */
    private int currentPagerPosition = 0;

    private MainApplication app;
    private DataHelper dataHelper;

    private SettingsManager settings;

    private AlertDialog storageDialog;

    private FeedUtil feedUtil;
    private MusicPlaybackService playbackService;
    /**
     * Set by bindPlaybackService and cleared by unbindPlaybackService, so unbindService is only
     * attempted after a bind call and not twice.
     */
    private boolean playbackServiceBound = false;
    /**
     * Written only by showLibrary; onCreateOptionsMenu reads it to choose between the library menu
     * and the main menu.
     */
    private boolean isShowingLibrary = false;
    private int preselectTab = 0;

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which fits in int arithmetic before widening
     * to long.
     */
    private static final long UPDATE_CHECK_MILLS = 1000 * 60 * 60 * 24;
    private static final long FEED_LIST_UPDATE_MILLS = 1000 * 60 * 60 * 24;

    /**
     * playbackService is non-null only between the connect and disconnect callbacks; binding is
     * asynchronous, so callers must check for null.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playbackService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast relies on the binder being MusicPlaybackService's local binder, which is
            // what binding to that class in this process yields.
            MusicPlaybackService.MusicPlaybackServiceBinder binder = (MusicPlaybackService.MusicPlaybackServiceBinder) service;
            playbackService = binder.getService();
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        L.disableLogging();

        app = (MainApplication) getApplication();
        settings = new SettingsManager(this);
        dataHelper = app.getDataHelper();
        dataHelper.loadCurrentSong();
        feedUtil = new FeedUtil(app);
        viewPager = (ViewPager) findViewById(R.id.pager);
        fragmentContainer = findViewById(R.id.fragment_container);

        adView = (MoPubView) findViewById(R.id.ad);

        final ActionBar actionBar = getSupportActionBar();
        // Tab navigation mode must be set before tabs are added for the action bar to show them.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        feedTab = actionBar.newTab().setText(R.string.charts);
        libraryTab = actionBar.newTab().setText(R.string.library_tab);
        downloadsTab = actionBar.newTab().setText(R.string.downloads_tab);
        queueTab = actionBar.newTab().setText(R.string.queue_tab);

        feedView = new FeedView();
        queueView = new QueueView();
        downloadView = new DownloadView();

        // The feed, queue and downloads tabs share fragment_container; the library tab toggles
        // visibility between that container and the pager instead.
        feedTab.setTabListener(new MainTabListener(feedView));
        queueTab.setTabListener(new MainTabListener(queueView));
        downloadsTab.setTabListener(new MainTabListener(downloadView));
        libraryTab.setTabListener(new LibraryTabListener());

        // The pager gets its adapter before any tab is added, because adding the first tab selects
        // it and fires its listener.
        libraryCollectionPagerAdapter = new LibraryCollectionPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(libraryCollectionPagerAdapter);

        // Add order fixes the tab indexes saved under "currentTabPosition": feed 0, downloads 1,
        // library 2, queue 3.
        actionBar.addTab(feedTab);
        actionBar.addTab(downloadsTab);
        actionBar.addTab(libraryTab);
        actionBar.addTab(queueTab);

        // The service is started and bound here so that it is connected as early as possible
        // before any play request arrives.
        startPlaybackService();
        setupViewPager();

        if (settings.getScanMediaOnLoad()) {
            scanDownloadDirectory();
        }

        // checkFirstRun and checkFeedListUpdate each may start a PopulateFeedsTask, the first
        // asking for prepopulation and the second for an update.
        checkFirstRun();
        checkUpgrade();
        checkForUpdate();
        checkFeedListUpdate();
        checkStorage();

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("currentTabPosition")) {
                // Restores the tab index written by onSaveInstanceState, using the add order
                // above.
                actionBar.setSelectedNavigationItem(savedInstanceState.getInt("currentTabPosition"));
            }
        }

        // Only records the requested tab; onResume selects it. A restored state keeps its own tab.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
        app.setupMopubFooterAdView(adView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume follows both onStart and onNewIntent, so a request recorded by either is applied.
        // preselectTab holds a string resource id, not a tab index, and 0 means none. search_tab
        // maps to the feed tab. Any other value is ignored, but it is still cleared so a request
        // is applied at most once.
        if (preselectTab != 0) {
            switch (preselectTab) {
                case R.string.downloads_tab:
                    downloadsTab.select();
                    break;
                case R.string.queue_tab:
                    queueTab.select();
                    break;
                case R.string.search_tab:
                    feedTab.select();
                    break;
            } // switch
            preselectTab = 0;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The intent only records a tab request here; onResume, which runs after onNewIntent,
        // applies it.
        handleIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // Any open action mode is finished before the activity goes away, then the service binding
        // is released.
        clearPagerActionBar();
        unbindPlaybackService();

        if (storageDialog != null && storageDialog.isShowing()) {
            // A dialog still showing when its activity is destroyed would leak its window, hence
            // the dismiss.
            storageDialog.dismiss();
        }
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            if (getSupportActionBar() != null) {
                // Saves the selected tab's index in add order so onCreate can reselect it after
                // recreation.
                outState.putInt("currentTabPosition", getSupportActionBar().getSelectedNavigationIndex());
            }
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Both services are stopped and the activity finished; the playback service stays alive until
     * onDestroy unbinds it, since a bound service is not destroyed while a client is bound.
     */
    private void exitApp() {
        try {
            Intent intent = new Intent(this, MusicPlaybackService.class);
            stopService(intent);
            intent = new Intent(this, SongDownloadService.class);
            stopService(intent);
            finish();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error exiting app", e);
        }
    }

    private void handleIntent(Intent intent) {
        if (intent != null) {
            // A missing "tab" extra gives 0, meaning no request; any other value is treated by
            // onResume as a string resource id.
            preselectTab = intent.getIntExtra("tab", 0);
        }
    }

    public void openSearch() {
        // searchMenuItem is set only in onCreateOptionsMenu, so calling this before the menu
        // exists does nothing.
        if (searchMenuItem != null) {
            MenuItemCompat.expandActionView(searchMenuItem);
        }
    }

    public void scanDownloadDirectory() {
        // Each path from findMissingDownloadPaths is handed to the media scanner; null MIME types
        // let the scanner infer types from file extensions.
        final Set<String> paths = dataHelper.findMissingDownloadPaths();
        final List<String> scannedPaths = new ArrayList<>();
        MediaScannerConnection.scanFile(this, paths.toArray(new String[0]), null,
                new MediaScannerConnection.OnScanCompletedListener() {

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        // One callback arrives per scanned path; with 3 paths,
                        // reconcileDownloadPlaylist runs after the third, and clearing the list
                        // restarts the count.
                        scannedPaths.add(path);
                        // reconcile once every requested path has been scanned
                        if (scannedPaths.size() >= paths.size()) {
                            dataHelper.reconcileDownloadPlaylist();
                            scannedPaths.clear();
                        }
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unknown ids return false so the framework can continue its own handling of the item.
        boolean wasHandled = true;
        switch (item.getItemId()) {
            case R.id.rescan_downloads:
                scanDownloadDirectory();
                Toast.makeText(this, R.string.scanning_downloads, Toast.LENGTH_SHORT).show();
                break;
            case R.id.select_all_downloads:
                downloadView.selectAll();
                break;
            case R.id.select_all_queue:
                queueView.selectAll();
                break;
            case R.id.select_all_library:
                if (libraryCollectionPagerAdapter != null) {
                    // Only the downloads and songs pages support select-all; on pages 2 to 4 this
                    // item does nothing.
                    if (currentPagerPosition == 0 && libraryCollectionPagerAdapter.downloadFragment != null) {
                        libraryCollectionPagerAdapter.downloadFragment.selectAll();
                    } // if
                    if (currentPagerPosition == 1 && libraryCollectionPagerAdapter.songFragment != null) {
                        libraryCollectionPagerAdapter.songFragment.selectAll();
                    } // if
                } // if
                break;
            case R.id.exit:
                exitApp();
                break;
            case R.id.start_downloads:
                downloadView.startDownloaderService();
                break;
            case R.id.stop_downloads:
                downloadView.stopDownloaderService();
                break;
            case R.id.settings:
                Intent settingsIntent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(settingsIntent);
                break;
            default:
                wasHandled = false;
                break;
        }
        return wasHandled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu resource depends on whether the library pager is showing; both resources need
        // search_menu_item, since its action view is set up without a null check.
        if (isShowingLibrary) {
            getMenuInflater().inflate(R.menu.library_main, menu);
        }
        else {
            getMenuInflater().inflate(R.menu.activity_main, menu);
        }
        searchMenuItem = menu.findItem(R.id.search_menu_item);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        setupSearchAction(searchView);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // Other request codes and non-OK results are ignored.
        if (requestCode == PLAY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                startPlayback();
            }
        }
    }

    private void setupSearchAction(final SearchView searchView) {
        searchView.setSubmitButtonEnabled(true);
        searchView.setQueryHint(getResources().getString(R.string.menu_search_hint));

        // When the search view opens, it is prefilled with the last search term and its text
        // selected, so typing replaces it and submitting repeats it.
        searchView.setOnSearchClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                searchView.setQuery(app.getLastSearchTerm(), false);
                EditText editText = (EditText) view.findViewById(R.id.search_src_text);
                if (editText != null) {
                    editText.selectAll();
                }
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning true marks the submit as handled, so SearchView does not run its
                // default search action; the view is collapsed after SearchActivity is launched.
                try {
                    Intent searchIntent = new Intent(MainActivity.this, SearchActivity.class);
                    searchIntent.putExtra("searchTerm", query);
                    startActivity(searchIntent);
                    MenuItemCompat.collapseActionView(searchMenuItem);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Failed submitting search", e);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves text changes to SearchView's default handling.
                return false;
            }

        });
    }

    private void checkForUpdate() {
        if (settings.getAutoUpdateCheck()) {
            // If the last check was at time T, a new one runs once now exceeds T + 86,400,000 ms;
            // the timestamp is saved before starting, so at most one check runs per day.
            if (settings.getLastUpdateCheck().getTime() + UPDATE_CHECK_MILLS < new Date().getTime()) {
                settings.setLastUpdateCheck(new Date());
                UpdateCheck.startUpdateCheckProcess(this, false, false);
            }
        }
    }

    private void checkFeedListUpdate() {
        // Passing true makes PopulateFeedsTask call updateFeedList rather than
        // prepopulateFeedList.
        if (settings.getLastFeedListUpdate().getTime() + FEED_LIST_UPDATE_MILLS < new Date().getTime()) {
            new PopulateFeedsTask().execute(true);
        }
    }

    private void checkFirstRun() {
        if (settings.isFirstRun()) {
            // No argument is passed, so the task's parameter array is empty and it prepopulates
            // the feed list.
            new PopulateFeedsTask().execute();
        }
    }

    private void checkUpgrade() {
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            // With a stored version of 12 and an installed versionCode of 13, search sources are
            // cleared and 13 is stored; an equal or lower code changes nothing.
            if (info.versionCode > settings.getLastVersion()) {
                settings.clearSearchSources();
                settings.setLastVersion(info.versionCode);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed checking for upgraded version", e);
        }
    }

    private void checkStorage() {
        if (!dataHelper.getCanWriteToExternal()) {
            // The dialog is kept in a field so onDestroy can dismiss it; the OK button has no
            // listener and just closes it.
            storageDialog = new AlertDialog.Builder(this).setTitle(R.string.no_storage_title).setMessage(R.string.no_storage_message).
                    setPositiveButton(R.string.ok, null).create();
            storageDialog.show();
        }
    }

    public void searchSongs(String term) {
        // Same launch as a search submission, without touching the search action view.
        final Intent searchIntent = new Intent(this, SearchActivity.class);
        searchIntent.putExtra("searchTerm", term);
        startActivity(searchIntent);
    }

    public void startPlayback() {
        // The Handler uses the calling thread's looper, so the queue-tab switch runs after the
        // current callback returns; playSong is called right away, and only if the service is
        // connected.
        Handler handler = new Handler();
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (queueTab != null) {
                    queueTab.select();
                }
            }
        });
        if (playbackService != null) {
            playbackService.playSong(null);
        }
    }

    public void startPlaybackService() {
        // Starting before binding lets the service outlive this binding; a bind alone would tie
        // its lifetime to the activity.
        Intent playIntent = new Intent(this, MusicPlaybackService.class);
        startService(playIntent);
        bindPlaybackService();
    }

    public void stopPlaybackService() {
        // Unbinding first means stopService leaves no bound client keeping the service alive.
        unbindPlaybackService();
        Intent playIntent = new Intent(this, MusicPlaybackService.class);
        stopService(playIntent);
    }

    public void bindPlaybackService() {
        playbackServiceBound = true;
        Intent i = new Intent(this, MusicPlaybackService.class);
        // Without BIND_AUTO_CREATE the bind does not create the service, so the connection arrives
        // only once startService has it running; BIND_WAIVE_PRIORITY keeps the binding from
        // raising the service's process priority.
        bindService(i, playbackConnection, Context.BIND_WAIVE_PRIORITY);
    }

    public void unbindPlaybackService() {
        if (playbackServiceBound) {
            if (playbackConnection != null) {
                try {
                    // unbindService throws if the connection is not registered; that is logged and
                    // the flag is still cleared.
                    unbindService(playbackConnection);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Error unbinding playback connection", e);
                }
            }
            playbackServiceBound = false;
        }
    }

    class LibraryTabListener implements ActionBar.TabListener {

        @Override
        public void onTabUnselected(Tab tab, FragmentTransaction ft) {
            // Hiding the pager shows the shared fragment container again for the next tab.
            showLibrary(false);
        }

        @Override
        public void onTabSelected(Tab tab, FragmentTransaction ft) {
            // Any action mode from the previous tab is finished before the library pager is shown.
            clearPagerActionBar();
            showLibrary(true);
        }

        @Override
        public void onTabReselected(Tab tab, FragmentTransaction ft) {
        }

    }

    class MainTabListener implements ActionBar.TabListener {

        public Fragment fragment;

        public MainTabListener(Fragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onTabReselected(Tab tab, FragmentTransaction ft) {
        }

        @Override
        public void onTabSelected(Tab tab, FragmentTransaction ft) {
            clearPagerActionBar();
            currentFragment = fragment;
            // The action bar commits the transaction it passes in, so no commit is made here; the
            // same fragment instance is reused each time the tab is selected.
            ft.replace(R.id.fragment_container, fragment);
        }

        @Override
        public void onTabUnselected(Tab tab, FragmentTransaction ft) {
            // Removing the fragment on unselect leaves the container empty for the next tab's
            // replace.
            ft.remove(fragment);
        }

    }

    /**
     * Each page fragment is created once with the adapter and returned from getItem. The fields
     * are also read directly for select all, so instantiateItem points them at the fragments the
     * pager shows, which after a recreate are the ones it restored. Page order must agree across
     * getItem, getPageTitle and getCount.
     */
    public class LibraryCollectionPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Created eagerly with the adapter; downloadFragment is an instance of
         * DownloadLibrarySongView typed as LibrarySongView, so both select-all targets share a
         * type.
         */
        LibrarySongView songFragment = new LibrarySongView();
        LibrarySongView downloadFragment = new DownloadLibrarySongView();
        LibraryArtistsView artistFragment = new LibraryArtistsView();
        LibraryAlbumsView albumFragment = new LibraryAlbumsView();
        LibraryPlaylistsView playlistFragment = new LibraryPlaylistsView();

        public LibraryCollectionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Positions outside 0 to 4 would return null; getCount keeps the pager within that
            // range.
            Fragment fragment = null;
            switch (i) {
                case 0:
                    fragment = downloadFragment;
                    break;
                case 1:
                    fragment = songFragment;
                    break;
                case 2:
                    fragment = artistFragment;
                    break;
                case 3:
                    fragment = albumFragment;
                    break;
                case 4:
                    fragment = playlistFragment;
                    break;
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // After a recreate, the restored page-1 fragment replaces the freshly built
            // LibrarySongView, so select_all_library reaches the list the user sees; other pages
            // are not tracked because select-all does not use them.
            if (position == 0) {
                downloadFragment = (LibrarySongView) fragment;
            } else if (position == 1) {
                songFragment = (LibrarySongView) fragment;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // An out-of-range position yields an empty title.
            String title = "";
            switch (position) {
                case 0:
                    title = getResources().getString(R.string.library_downloads);
                    break;
                case 1:
                    title = getResources().getString(R.string.library_songs);
                    break;
                case 2:
                    title = getResources().getString(R.string.library_artists);
                    break;
                case 3:
                    title = getResources().getString(R.string.library_albums);
                    break;
                case 4:
                    title = getResources().getString(R.string.library_playlists);
                    break;
            }
            return title;
        }

        @Override
        public int getCount() {
            // Five pages: downloads, songs, artists, albums, playlists, at positions 0 to 4.
            return 5;
        }

    }

    private void setupViewPager() {
        OnPageChangeListener onPageChangeListener = new OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Changing pages ends any action mode started on the previous page before
                // recording the new position.
                clearPagerActionBar();
                currentPagerPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        };

        viewPager.setOnPageChangeListener(onPageChangeListener);
    }

    private void clearPagerActionBar() {
        // The action mode is held on the application object; it is finished and then cleared so
        // later calls see none.
        if (app.getActionMode() != null) {
            app.getActionMode().finish();
            app.setActionMode(null);
        }
    }

    public void startDownloads() {
        // Starts the download service, then brings the downloads tab forward so its progress is
        // visible.
        Intent downloadsIntent = new Intent(this, SongDownloadService.class);
        startService(downloadsIntent);
        downloadsTab.select();
    }

    public void selectLibraryTab() {
        libraryTab.select();
    }

    public void showLibrary(boolean isShown) {
        isShowingLibrary = isShown;
        // After this call exactly one of the pager and the fragment container is visible;
        // INVISIBLE rather than GONE keeps each view's layout space.
        viewPager.setVisibility(isShown ? View.VISIBLE : View.INVISIBLE);
        fragmentContainer.setVisibility(isShown ? View.INVISIBLE : View.VISIBLE);
    }

    @SuppressLint("CommitTransaction")
    private void switchFragment(Fragment fragment) {
        currentFragment = fragment;

        showLibrary(false);

        if (!isFinishing()) {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(R.id.fragment_container, fragment);
            transaction.commitAllowingStateLoss();
        }
    }

    public FeedView getFeedView() {
        return feedView;
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    public QueueView getQueueView() {
        return queueView;
    }

    public DownloadView getDownloadView() {
        return downloadView;
    }

    public Integer getLibraryTabPosition() {
        // Returns the library page index 0 to 4 while the pager is visible, or -1 when another tab
        // is showing.
        return (viewPager.getVisibility() == View.VISIBLE ? viewPager.getCurrentItem() : -1);
    }

    class PopulateFeedsTask extends AsyncTask<Boolean, Void, Void> {

        @Override
        protected Void doInBackground(Boolean... params) {
            // An empty or false parameter means prepopulating; true means updating the existing
            // list. This runs on a worker thread.
            boolean updateExisting = false;
            if (params.length > 0) {
                updateExisting = params[0];
            }
            if (updateExisting) {
                feedUtil.updateFeedList();
            } else {
                feedUtil.prepopulateFeedList();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // onPostExecute runs on the main thread, so the feed view can refresh its display
            // directly.
            if (feedView != null) {
                feedView.updateDisplay();
            }
        }

    }

}
