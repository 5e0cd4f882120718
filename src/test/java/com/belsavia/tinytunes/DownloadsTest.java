/*
 * Robolectric tests of the song download queue: SongDownloadService fetching the queued songs one
 * at a time, the downloads tab showing each row's state and progress, the notification, and the
 * files and MediaStore playlist that downloads produce. download queues the songs a search finds,
 * openDownloads shows the tab, and rows reads each bound row as one line of text. step drives the
 * main looper one task at a time, so the passing states of a download can be caught between
 * updates. ServerStandIn can hold chosen songs halfway (their rows show 50%) or make one fail, and
 * tearDown clears both settings because they are static.
 */
package com.belsavia.tinytunes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.belsavia.tinytunes.data.DataHelper;
import com.belsavia.tinytunes.data.DownloadItemState;
import com.belsavia.tinytunes.data.SettingsManager;
import com.belsavia.tinytunes.data.Song;
import com.belsavia.tinytunes.data.SongSource;
import com.belsavia.tinytunes.service.SongDownloadService;
import com.belsavia.tinytunes.standin.Catalogue;
import com.belsavia.tinytunes.standin.Host;
import com.belsavia.tinytunes.standin.MediaScannerStandIn;
import com.belsavia.tinytunes.standin.ServerStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaScannerStandIn.class})
public class DownloadsTest {

    private MainActivity activity;
    /** The row views rows() binds again, as the list reuses its rows. */
    private final Map<Integer, View> rowViews = new HashMap<>();

    @Before
    public void setUp() {
        Host.setUp();
        // As on a device: unbinding does not call the connection's onServiceDisconnected.
        shadowOf(app()).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    @After
    public void tearDown() {
        // setHeldSongs() with no arguments releases every held song, so no download thread is left
        // blocked after a test ends.
        ServerStandIn.setFailingSong(null);
        ServerStandIn.setHeldSongs();
    }

    private static MainApplication app() {
        return (MainApplication) RuntimeEnvironment.getApplication();
    }

    /** Searches VK as the search screen does and queues what it finds, as its download action does. */
    @SuppressWarnings("unchecked")
    private static void download(String term) {
        // The search goes through SongSource.VK's service instance with the term and 1 as
        // arguments. Its result map holds the found songs under "songs"; "Mira Vale", for example,
        // finds Golden Hour and Northern Skies.
        Map<String, Object> result = (Map<String, Object>) SongSource.VK.serviceInstance.searchSongs(term, 1).getResult();
        // Adding the songs to the downloads playlist is what queues them; the service downloads
        // them in this order.
        app().getDataHelper().addSongsToTinyPlaylist(DataHelper.PLAYLIST_ID_DOWNLOADS, (List<Song>) result.get("songs"));
    }

    private void openDownloads() {
        // The cached row views belong to the previous activity's list and must not be reused by
        // the new one.
        rowViews.clear();
        // The "tab" extra makes MainActivity open straight on the downloads tab.
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("tab", R.string.downloads_tab)).setup().get();
    }

    private ListView list() {
        return activity.getDownloadView().getView().findViewById(android.R.id.list);
    }

    /** Each row as the list binds it: its title, then its message (red ones marked), its bar's percent or its length. */
    private List<String> rows() {
        ListView list = list();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A row shows one of three things, checked in this order: a visible message (with "
            // (red)" added when its colour is Color.RED), otherwise the bar's percent, otherwise
            // the song's length. For example, "1 - Golden Hour: bar 50%" or "2 - Northern Skies:
            // 5:10".
            View row = list.getAdapter().getView(i, rowViews.get(i), list);
            rowViews.put(i, row);
            TextView message = row.findViewById(R.id.progress_message);
            String shows;
            if (message.getVisibility() == View.VISIBLE) {
                shows = message.getText() + (message.getCurrentTextColor() == Color.RED ? " (red)" : "");
            } else if (row.findViewById(R.id.progress_bar).getVisibility() == View.VISIBLE) {
                shows = "bar " + ((TextView) row.findViewById(R.id.progress_percent)).getText();
            } else {
                shows = ((TextView) row.findViewById(R.id.song_duration)).getText().toString();
            }
            rows.add(((TextView) row.findViewById(R.id.song_title)).getText() + ": " + shows);
        }
        return rows;
    }

    private void awaitRows(String... expected) throws InterruptedException {
        try {
            // When step times out it fails with an AssertionError; this is caught so that
            // assertEquals can report the expected rows next to the ones actually shown.
            step(() -> rows().equals(Arrays.asList(expected)));
        } catch (AssertionError timedOut) {
            assertEquals(Arrays.asList(expected), rows());
        }
    }

    /** Runs the main looper one task at a time, waiting for background threads, until the condition holds. */
    private static void step(BooleanSupplier condition) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The test gives up after 10 seconds of wall-clock time; no single step waits that long.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met within 10 s", System.currentTimeMillis() < end);
            if (looper.isIdle()) {
                // When the looper has nothing to run, the work still pending is on background
                // threads, so the method sleeps briefly and checks again instead of spinning.
                Thread.sleep(5);
            } else {
                // Running one task, not idling, lets the condition see every state that is posted
                // in turn. Short states such as "Saving file…" would otherwise be skipped.
                looper.runOneTask();
            }
        }
    }

    /** Taps the row, then picks the item in the action mode the selection opened. */
    private void selectAndPick(int position, int itemId) {
        // rowViews must already hold this position, so rows() or awaitRows has to run before this
        // call.
        list().performItemClick(rowViews.get(position), position, 0);
        // The tap starts a selection whose action mode is kept by MainApplication; its menu item
        // is run directly.
        app().getActionMode().getMenu().performIdentifierAction(itemId, 0);
    }

    /** The _id of the first song in the downloads playlist. */
    private static int firstDownloadId() {
        Cursor cursor = app().getDataHelper().getTinyPlaylistSongs(DataHelper.PLAYLIST_ID_DOWNLOADS);
        // The id is read from the cursor as getTinyPlaylistSongs returns it; the cursor is then
        // closed.
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        cursor.close();
        return id;
    }

    private static File songFile(String name) {
        return new File(SettingsManager.TINYTUNES_SONG_PATH, name);
    }

    /** Paths of the members of the MediaStore playlist "TinyTunes Downloads". */
    private static Set<String> downloadPlaylist() {
        Set<String> paths = new HashSet<>();
        // The id of the MediaStore playlist is the one DataHelper keeps for the downloads; its
        // members' DATA column gives the file paths.
        Integer id = app().getDataHelper().getDownloadPlaylistId();
        Cursor cursor = app().getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", id),
                new String[] {MediaStore.Audio.Media.DATA}, null, null, null);
        while (cursor.moveToNext()) {
            paths.add(cursor.getString(0));
        }
        cursor.close();
        return paths;
    }

    @Test
    public void searchedSongsDownloadOneAtATimeIntoFilesAndTheLibrary() throws Exception {
        // Song 1 (Golden Hour) stops halfway, so the queue can be checked while a download is
        // running.
        ServerStandIn.setHeldSongs(1);
        download("Mira Vale");
        // As on a device: the search's startService creates the service once songs wait, then the tab binds it.
        Host.bind(SongDownloadService.class);
        openDownloads();
        awaitRows("1 - Golden Hour: bar 50%", "2 - Northern Skies: 5:10");

        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(MainApplication.DOWNLOAD_NOTIFICATION_ID);
        assertEquals("Downloading songs", shadowOf(notification).getContentTitle());
        assertEquals("Golden Hour", shadowOf(notification).getContentText());
        assertEquals(50, shadowOf(notification).getProgress());
        // The notification's intent carries the downloads tab, so tapping it reopens that tab.
        assertEquals(R.string.downloads_tab, shadowOf(notification.contentIntent).getSavedIntent().getIntExtra("tab", 0));

        ServerStandIn.setHeldSongs();
        List<List<String>> seen = new ArrayList<>();
        step(() -> {
            List<String> now = new ArrayList<>();
            for (String row : rows()) {
                // The exact percent is removed so that progress ticks do not each count as a new
                // state; only changes in what a row shows are recorded.
                now.add(row.replaceAll("bar \\d+%", "bar"));
            }
            // A state is recorded only when it differs from the last one recorded, so the list
            // holds the sequence of distinct screens.
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(now)) {
                seen.add(now);
            }
            return now.isEmpty();
        });
        // Rows are numbered by their place in the queue, so once Golden Hour has finished and
        // left, Northern Skies becomes row 1. A download that starts later passes through
        // "Starting download…" and "Connecting…", while the song that was already held
        // mid-download shows only its bar and then "Saving file…".
        assertEquals(Arrays.asList(
                Arrays.asList("1 - Golden Hour: bar", "2 - Northern Skies: 5:10"),
                Arrays.asList("1 - Golden Hour: Saving file…", "2 - Northern Skies: 5:10"),
                Arrays.asList("1 - Northern Skies: Starting download…"),
                Arrays.asList("1 - Northern Skies: Connecting…"),
                Arrays.asList("1 - Northern Skies: bar"),
                Arrays.asList("1 - Northern Skies: Saving file…"),
                Arrays.asList()), seen);
        assertEquals(new HashSet<>(Arrays.asList("Golden Hour.mp3", "Northern Skies.mp3")),
                new HashSet<>(Arrays.asList(new File(SettingsManager.TINYTUNES_SONG_PATH).list())));
        // The saved bytes must equal the audio that Catalogue serves for that song id.
        assertArrayEquals(Catalogue.byId(1).audio(), Files.readAllBytes(songFile("Golden Hour.mp3").toPath()));
        assertArrayEquals(Catalogue.byId(4).audio(), Files.readAllBytes(songFile("Northern Skies.mp3").toPath()));
        Set<String> files = new HashSet<>(Arrays.asList(songFile("Golden Hour.mp3").getAbsolutePath(), songFile("Northern Skies.mp3").getAbsolutePath()));
        // The files reach the MediaStore playlist after a scan that finishes later, so the test
        // waits for it instead of checking once.
        step(() -> downloadPlaylist().equals(files));

        // Navigation item 2 shows the pager whose download fragment lists the saved songs from the
        // library.
        activity.getSupportActionBar().setSelectedNavigationItem(2);
        MainActivity.LibraryCollectionPagerAdapter pages = (MainActivity.LibraryCollectionPagerAdapter) ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
        ListView library = pages.downloadFragment.getView().findViewById(android.R.id.list);
        step(() -> library.getAdapter() != null && library.getAdapter().getCount() == 2);
        Set<String> titles = new HashSet<>();
        // The order of the library rows is not asserted, so the titles are compared as a set.
        for (int i = 0; i < 2; i++) {
            titles.add(((TextView) library.getAdapter().getView(i, null, library).findViewById(R.id.song)).getText().toString());
        }
        assertEquals(new HashSet<>(Arrays.asList("Golden Hour", "Northern Skies")), titles);
    }

    @Test
    public void failedSongShowsItsErrorInRedAndStaysUntilRetried() throws Exception {
        // Song 4 (Northern Skies) fails, while Golden Hour still downloads and leaves the queue.
        ServerStandIn.setFailingSong(4);
        download("Mira Vale");
        openDownloads();
        // The failed row stays in the list with the server's error shown in red.
        awaitRows("1 - Northern Skies: Download failed: server answered 500 (red)");
        assertTrue(songFile("Golden Hour.mp3").exists());
        // With nothing left that it can download, the service stops itself.
        assertEquals(SongDownloadService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());

        ServerStandIn.setFailingSong(null);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.select_all_downloads));
        assertEquals("1 selected", app().getActionMode().getTitle());
        // Retry acts on the rows selected in the action mode, here the one failed song.
        app().getActionMode().getMenu().performIdentifierAction(R.id.option_retry_downloads, 0);
        step(() -> rows().isEmpty());
        assertArrayEquals(Catalogue.byId(4).audio(), Files.readAllBytes(songFile("Northern Skies.mp3").toPath()));

        // The download folder is set to a directory that does not exist, so the next download
        // cannot create its file.
        new SettingsManager(app()).setDownloadDirectory(SettingsManager.TINYTUNES_PATH + "/missing");
        download("City Rain");
        // Start downloads asks the service to work through the queue again.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.start_downloads));
        awaitRows("1 - City Rain: Could not create the file for this song (red)");
    }

    @Test
    public void deletingTheRunningSongCancelsItAndTheNextStarts() throws Exception {
        // Both songs are held halfway, so after Golden Hour is deleted, Northern Skies stays
        // visibly at 50%.
        ServerStandIn.setHeldSongs(1, 4);
        download("Mira Vale");
        openDownloads();
        awaitRows("1 - Golden Hour: bar 50%", "2 - Northern Skies: 5:10");
        // The id is read while Golden Hour is still first in the playlist, before the delete
        // removes it.
        int goldenHourId = firstDownloadId();
        selectAndPick(0, R.id.delete);
        awaitRows("1 - Northern Skies: bar 50%");

        // The cancelled download ends once its read returns, still cancelled, not failed; the
        // running one goes on alone.
        ServerStandIn.setHeldSongs(4);
        // The released read needs time to return on its thread; the looper is then idled so that
        // its end is handled before the state is checked.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // downloadItems is static and keyed by the song's id, so the deleted song's item can still
        // be looked up after its row has gone.
        assertEquals(DownloadItemState.CANCELLED, SongDownloadService.downloadItems.get(goldenHourId).getState());
        assertEquals(Arrays.asList("1 - Northern Skies: bar 50%"), rows());
        ServerStandIn.setHeldSongs();
        step(() -> rows().isEmpty());
        // The cancelled song leaves no file behind, so only the finished song is in the folder.
        assertEquals(Arrays.asList("Northern Skies.mp3"), Arrays.asList(new File(SettingsManager.TINYTUNES_SONG_PATH).list()));
        assertArrayEquals(Catalogue.byId(4).audio(), Files.readAllBytes(songFile("Northern Skies.mp3").toPath()));
    }

    @Test
    public void aStartRequestAloneDownloadsTheWaitingSongs() throws Exception {
        download("Golden Hour");
        // The service is created and sent a start command without any binding, so the test shows
        // that the start request alone is enough to begin the queue.
        Robolectric.buildService(SongDownloadService.class).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted as soon as the queue begins, before the file exists.
        assertEquals("Downloading songs", shadowOf(shadowOf(notifications).getNotification(MainApplication.DOWNLOAD_NOTIFICATION_ID)).getContentTitle());
        step(() -> songFile("Golden Hour.mp3").exists());
        assertArrayEquals(Catalogue.byId(1).audio(), Files.readAllBytes(songFile("Golden Hour.mp3").toPath()));
    }

    /** Drags the row at list position from by its left edge and lets go on the row at position to. */
    private void drag(int from, int to) {
        ListView list = list();
        // The touch points are 10 px below each row's top, so they fall inside the rows picked by
        // from and to.
        float fromY = list.getChildAt(from).getTop() + 10;
        float toY = list.getChildAt(to).getTop() + 10;
        long time = SystemClock.uptimeMillis();
        // All three events share the down time, and their event times are 100 ms apart, making up
        // one press, move and release gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 20, fromY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, 20, toY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, 20, toY, 0));
    }

    @Test
    public void dragMovesARowAndTheNewOrderIsKept() throws Exception {
        ServerStandIn.setHeldSongs(1);
        download("Mira Vale");
        // The second search adds Night Drive and City Rain after the first two songs, making four
        // rows.
        download("The Low Tides");
        openDownloads();
        awaitRows("1 - Golden Hour: bar 50%", "2 - Northern Skies: 5:10", "3 - Night Drive: 4:02", "4 - City Rain: 3:12");
        // City Rain moves from the last row to the second, and the rows are numbered again in the
        // new order.
        drag(3, 1);
        String[] moved = {"1 - Golden Hour: bar 50%", "2 - City Rain: 3:12", "3 - Northern Skies: 5:10", "4 - Night Drive: 4:02"};
        awaitRows(moved);
        // Opening the tab again builds a new list from the stored queue, so seeing the same order
        // again shows that the move was saved.
        openDownloads();
        awaitRows(moved);
        // Dragging the second row to the fourth puts the first order back.
        drag(1, 3);
        awaitRows("1 - Golden Hour: bar 50%", "2 - Northern Skies: 5:10", "3 - Night Drive: 4:02", "4 - City Rain: 3:12");
    }

    @Test
    public void stopCancelsTheRunningDownloadAndStartResumesIt() throws Exception {
        ServerStandIn.setHeldSongs(1);
        download("Golden Hour");
        SongDownloadService service = Host.bind(SongDownloadService.class);
        openDownloads();
        awaitRows("1 - Golden Hour: bar 50%");
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Golden Hour", shadowOf(shadowOf(notifications).getNotification(MainApplication.DOWNLOAD_NOTIFICATION_ID)).getContentText());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop_downloads));
        // Stop downloads stops the service rather than only pausing it.
        assertEquals(SongDownloadService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        // Stopped and no longer bound, the service is destroyed, as the system would.
        service.onDestroy();
        // The running download ends as cancelled and is shown in red, and the notification is
        // removed.
        awaitRows("1 - Golden Hour: Download cancelled (red)");
        assertNull(shadowOf(notifications).getNotification(MainApplication.DOWNLOAD_NOTIFICATION_ID));
        ServerStandIn.setHeldSongs();
        // After the held read is released, the thread needs time to finish; the looper is then
        // idled so that its end is handled.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DownloadItemState.CANCELLED, SongDownloadService.downloadItems.get(firstDownloadId()).getState());
        // The stopped download keeps its partial file under the ".incomplete" name, and no
        // finished file is written.
        assertEquals(Arrays.asList("Golden Hour.mp3.incomplete"), Arrays.asList(new File(SettingsManager.TINYTUNES_SONG_PATH).list()));

        // Starting creates a new service, which the tab binds.
        Host.bind(SongDownloadService.class);
        // Earlier start requests are cleared, so that the check below sees only the one sent by
        // the start action.
        shadowOf(app()).clearStartedServices();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.start_downloads));
        assertEquals(SongDownloadService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        // Idling delivers the start request and the new binding before the test waits for the
        // queue to empty.
        shadowOf(Looper.getMainLooper()).idle();
        step(() -> rows().isEmpty());
        assertArrayEquals(Catalogue.byId(1).audio(), Files.readAllBytes(songFile("Golden Hour.mp3").toPath()));
    }

    @Test
    public void rescanAddsSongFilesMissingFromTheDownloadsPlaylist() throws Exception {
        openDownloads();
        File file = songFile("Copied.mp3");
        // The file is written straight into the song folder, so no download has added it to the
        // playlist.
        Files.write(file.toPath(), Catalogue.byId(3).audio());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.rescan_downloads));
        assertEquals("Scanning the download folder for songs…", ShadowToast.getTextOfLatestToast());
        // The scan runs in the background, so the test waits until the playlist holds exactly this
        // one path.
        step(() -> downloadPlaylist().equals(new HashSet<>(Arrays.asList(file.getAbsolutePath()))));
    }
}
