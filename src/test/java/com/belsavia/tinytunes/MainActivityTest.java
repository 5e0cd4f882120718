/*
 * Drives MainActivity under Robolectric to check its four action-bar tabs and how the "tab" intent
 * extra picks the tab, both at launch and when a new intent arrives. It also checks that the
 * chosen tab survives recreation, covers the settings and exit menu items and the storage warning,
 * and confirms the other activities start. Every test calls Host.setUp before building any
 * activity. The storage test writes its download folder setting before that call, so the activity
 * sees the bad folder on its first start.
 */
package com.belsavia.tinytunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.MediaStore;

import com.belsavia.tinytunes.data.SettingsManager;
import com.belsavia.tinytunes.service.MusicPlaybackService;
import com.belsavia.tinytunes.service.SongDownloadService;
import com.belsavia.tinytunes.standin.Host;
import com.belsavia.tinytunes.standin.MediaScannerStandIn;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaScannerStandIn.class})
public class MainActivityTest {

    // setup() takes the activity through create, start, resume and visible, so the returned
    // activity already has its tabs built. A null intent means no "tab" extra, which leaves the
    // default tab.
    private MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    // The selected navigation index of the support action bar is the position of the selected tab,
    // counted from 0.
    private static int selectedTab(MainActivity activity) {
        return activity.getSupportActionBar().getSelectedNavigationIndex();
    }

    @Test
    public void startsOnChartsWithFourTabs() {
        Host.setUp();
        MainActivity activity = start(null);
        assertEquals(4, activity.getSupportActionBar().getTabCount());
        assertEquals(0, selectedTab(activity));
        // The fragments are compared by reference, so the current fragment must be the very object
        // the feed getter returns.
        assertTrue(activity.getCurrentFragment() == activity.getFeedView());
    }

    @Test
    public void tabExtraSelectsDownloadsQueueOrCharts() {
        Host.setUp();
        // The extra holds a string resource id that names the tab, not a position; downloads_tab
        // lands on position 1 and queue_tab on position 3.
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("tab", R.string.downloads_tab);
        MainActivity activity = start(intent);
        assertEquals(1, selectedTab(activity));
        assertTrue(activity.getCurrentFragment() == activity.getDownloadView());

        activity = start(new Intent(Intent.ACTION_MAIN).putExtra("tab", R.string.queue_tab));
        assertEquals(3, selectedTab(activity));
        assertTrue(activity.getCurrentFragment() == activity.getQueueView());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("tab", R.string.queue_tab)).setup();
        // On screen, a new intent arrives between pause and resume; onStart does not run.
        controller.pause().newIntent(new Intent(Intent.ACTION_MAIN).putExtra("tab", R.string.search_tab)).resume();
        // search_tab selects position 0, the same position the activity starts on with no extra.
        assertEquals(0, selectedTab(controller.get()));
        controller.pause().newIntent(new Intent(Intent.ACTION_MAIN).putExtra("tab", R.string.downloads_tab)).resume();
        assertEquals(1, selectedTab(controller.get()));
    }

    @Test
    public void selectedTabSurvivesRecreate() {
        Host.setUp();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("tab", R.string.downloads_tab)).setup();
        // The activity was launched on downloads and the user then picked tab 2. After recreate
        // the activity still holds the downloads extra, so reading 2 shows that the saved state
        // wins over the launch extra.
        controller.get().getSupportActionBar().getTabAt(2).select();
        controller.recreate();
        assertEquals(2, selectedTab(controller.get()));
        // getLibraryTabPosition returns an Integer, and it must read 0 once the activity has been
        // recreated.
        assertEquals(0, controller.get().getLibraryTabPosition().intValue());
    }

    @Test
    public void settingsItemOpensSettings() {
        Host.setUp();
        MainActivity activity = start(null);
        // A RoboMenuItem that carries only the id is enough for onOptionsItemSelected. The intent
        // it starts is read back from the activity's shadow instead of being launched.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void exitStopsBothServicesAndCloses() {
        Host.setUp();
        MainActivity activity = start(null);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.exit));
        ShadowApplication app = shadowOf(activity.getApplication());
        Set<String> stopped = new HashSet<>();
        Intent intent;
        // Each call pops one recorded stop intent and returns null once none remain, so the loop
        // gathers every stopped service in whatever order they stopped.
        while ((intent = app.getNextStoppedService()) != null) {
            stopped.add(intent.getComponent().getClassName());
        }
        assertTrue(stopped.contains(MusicPlaybackService.class.getName()));
        assertTrue(stopped.contains(SongDownloadService.class.getName()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storageWarningWhenTheSongFolderCantBeWritten() {
        // The setting goes in before Host.setUp and before the activity starts, so the first start
        // reads a folder that does not exist.
        new SettingsManager(RuntimeEnvironment.getApplication()).setDownloadDirectory("/no/such/folder");
        Host.setUp();
        start(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The title is compared with the resource string rather than literal text, so the check
        // holds in any locale.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_storage_title),
                shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void otherActivitiesOpen() {
        Host.setUp();
        // Each builder gets the extras its activity reads: a search term that matches nothing,
        // feed id 1 with a title, and the external audio content URI for the library songs.
        Intent search = new Intent().putExtra(SearchActivity.SEARCH_TERM, "nothing matches this");
        assertNotNull(Robolectric.buildActivity(SearchActivity.class, search).setup().get());
        Intent feed = new Intent().putExtra(FeedActivity.FEED_ID, 1).putExtra(FeedActivity.FEED_TITLE, "Top Songs");
        assertNotNull(Robolectric.buildActivity(FeedActivity.class, feed).setup().get());
        Intent songs = new Intent().putExtra(LibrarySongActivity.MEDIA_URI_KEY, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString());
        assertNotNull(Robolectric.buildActivity(LibrarySongActivity.class, songs).setup().get());
        assertNotNull(Robolectric.buildActivity(SettingsActivity.class).setup().get());
    }
}
