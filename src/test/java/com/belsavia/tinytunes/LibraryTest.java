/*
 * Robolectric tests of the library tab: the five pages of MainActivity's pager (downloads, songs,
 * artists, albums, playlists), the LibrarySongActivity that a row opens, and the selection action
 * mode that MainApplication keeps. Songs are written into the song folder before the start, which
 * scans them into the library and the downloads playlist; insertMedia adds other media directly.
 * Tests move through the pages with page, read the rows that are laid out through rows and
 * assertRows, select rows with tap, longPress and the checkboxes, and then run action-mode items
 * through action. The results are checked in the queue, in MediaStore playlists, on disk and in
 * the selected navigation index.
 */
package com.belsavia.tinytunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Audio;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.belsavia.tinytunes.data.DataHelper;
import com.belsavia.tinytunes.data.SettingsManager;
import com.belsavia.tinytunes.standin.Host;
import com.belsavia.tinytunes.standin.MediaScannerStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaScannerStandIn.class})
public class LibraryTest {

    // These are the positions of the pages in the library pager.
    private static final int DOWNLOADS = 0, SONGS = 1, ARTISTS = 2, ALBUMS = 3, PLAYLISTS = 4;

    private MainActivity main;
    private MainApplication app;

    @Before
    public void setUp() {
        Host.setUp();
    }

    /** A small .mp3 in the song folder, modified the given minute (later is newer). */
    private static void writeSong(String title, int minute) throws Exception {
        File file = new File(SettingsManager.TINYTUNES_SONG_PATH, title + ".mp3");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // Each minute adds 60000 ms to a fixed base, so Charlie at minute 2 is 120000 ms newer
        // than Bravo at minute 0. The Downloads page lists the newest first.
        file.setLastModified(1_600_000_000_000L + minute * 60_000L);
    }

    /** Bravo, Alpha, Charlie (oldest to newest) in the folder; the start scans them into Downloads. */
    private void startWithSongs() throws Exception {
        writeSong("Bravo", 0);
        writeSong("Alpha", 1);
        writeSong("Charlie", 2);
        start();
        // The Downloads page orders songs by file time, newest first, unlike the Songs page, which
        // lists them by title.
        assertRows(page(DOWNLOADS), "Charlie", "Alpha", "Bravo");
    }

    private void start() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = (MainApplication) main.getApplication();
        // The library tab must be selected before the pager and its fragments exist to be found.
        main.selectLibraryTab();
    }

    private ListView page(int position) {
        ViewPager pager = main.findViewById(R.id.pager);
        pager.setCurrentItem(position);
        // The fragment is taken from the adapter for that position; its view is created only after
        // the page change has been laid out, which is why the method waits for it.
        Fragment fragment = ((MainActivity.LibraryCollectionPagerAdapter) pager.getAdapter()).getItem(position);
        Host.waitUntil(() -> fragment.getView() != null);
        return fragment.getView().findViewById(android.R.id.list);
    }

    private static ListView songList(LibrarySongActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.song_fragment).getView()
                .findViewById(android.R.id.list);
    }

    /** A song row reads as its title; other rows as their title and count. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Only laid-out children are read, so rows the list has not yet drawn, or has scrolled
        // off, are not counted.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView song = row.findViewById(R.id.song);
            TextView count = row.findViewById(R.id.count);
            // Song rows have a song view; artist, album and playlist rows have a title view
            // instead.
            String text = song != null ? song.getText().toString()
                    : ((TextView) row.findViewById(R.id.title)).getText().toString();
            // A count is added only when its view exists and is not empty, giving "<unknown> (3)"
            // for an artist row and "Alpha" for a song row.
            rows.add(count != null && count.length() > 0 ? text + " " + count.getText() : text);
        }
        return rows;
    }

    private static void assertRows(ListView list, String... expected) {
        List<String> want = Arrays.asList(expected);
        try {
            // When the wait fails with an AssertionError, it is caught so that assertEquals can
            // show the expected rows next to the actual ones.
            Host.waitUntil(() -> rows(list).equals(want));
        } catch (AssertionError e) {
            assertEquals(want, rows(list));
        }
    }

    /** Waits for the row to show and returns its position. */
    private static int indexOf(ListView list, String title) {
        // Lists fill in after their cursor loads, so the test waits for the row before using its
        // index.
        Host.waitUntil(() -> rows(list).contains(title));
        return rows(list).indexOf(title);
    }

    private static void tap(ListView list, String title) {
        int i = indexOf(list, title);
        // The child index also serves as the adapter position, which holds only while the list's
        // first child is position 0.
        list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
    }

    private static void longPress(ListView list, String title) {
        int i = indexOf(list, title);
        // The long-click listener is called directly with the row's position and id.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i), i, list.getItemIdAtPosition(i));
    }

    private static boolean checked(ListView list, String title) {
        return ((CheckBox) list.getChildAt(indexOf(list, title)).findViewById(R.id.song_checkbox)).isChecked();
    }

    private void action(int itemId) {
        app.getActionMode().getMenu().performIdentifierAction(itemId, 0);
        // Items can post their work, such as dialogs, toasts and list reloads, so the looper is
        // idled before the results are checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> queueTitles() {
        // The queue is read in its stored order, which is the order the songs were added or
        // played.
        Cursor cursor = app.getDataHelper().getTinyPlaylistSongs(DataHelper.PLAYLIST_ID_QUEUE);
        List<String> titles = new ArrayList<>();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            titles.add(cursor.getString(cursor.getColumnIndex(DataHelper.KEY_TITLE)));
        }
        cursor.close();
        return titles;
    }

    private LibrarySongActivity openFromRow(ListView list, String row) {
        tap(list, row);
        // Rows on the artist, album and playlist pages start LibrarySongActivity for a result, and
        // the activity is built from that intent.
        Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(LibrarySongActivity.class, next).setup().get();
    }

    @Test
    public void pagesListScannedSongs() throws Exception {
        // A non-music file with no artist is added, and it must not show up on any page.
        insertMedia("/ringtones/Ring.ogg", null, 0);
        startWithSongs();
        assertRows(page(SONGS), "Alpha", "Bravo", "Charlie");
        View row = page(SONGS).getChildAt(0);
        // Scanned files without tags show "<unknown>" as artist and "songs" as album.
        assertEquals("<unknown>", ((TextView) row.findViewById(R.id.artist)).getText().toString());
        assertEquals("songs", ((TextView) row.findViewById(R.id.album)).getText().toString());
        assertRows(page(ARTISTS), "<unknown> (3)");
        assertRows(page(ALBUMS), "songs (3)");
        ImageView art = page(ALBUMS).getChildAt(0).findViewById(R.id.art);
        // An album without art shows the missing_art drawable.
        assertEquals(R.drawable.missing_art, shadowOf(art.getDrawable()).getCreatedFromResId());
        assertRows(page(PLAYLISTS), "TinyTunes Downloads");
    }

    @Test
    public void artistAlbumAndPlaylistOpenTheirSongs() throws Exception {
        // Delta is a music file outside the song folder with its own artist, so Zed appears beside
        // the scanned songs.
        insertMedia("/music/Delta.mp3", "Zed", 1);
        startWithSongs();
        assertRows(page(ARTISTS), "<unknown> (3)", "Zed (1)");
        LibrarySongActivity artist = openFromRow(page(ARTISTS), "Zed (1)");
        assertEquals("Zed", artist.getSupportActionBar().getTitle());
        assertRows(songList(artist), "Delta");
        assertRows(songList(openFromRow(page(ALBUMS), "songs (3)")), "Alpha", "Bravo", "Charlie");
        // The downloads playlist keeps the order in which the songs were added, newest file first,
        // as the Downloads page does.
        assertRows(songList(openFromRow(page(PLAYLISTS), "TinyTunes Downloads")), "Charlie", "Alpha", "Bravo");
    }

    @Test
    public void songSelectionByTapLongPressCheckboxAndSelectAll() throws Exception {
        startWithSongs();
        ListView songs = page(SONGS);
        // Tapping a song while nothing is selected starts the selection with it.
        tap(songs, "Alpha");
        longPress(songs, "Bravo");
        // The long press and the checkbox each add a song to the same selection, which then counts
        // all three.
        songs.getChildAt(indexOf(songs, "Charlie")).findViewById(R.id.song_checkbox).performClick();
        assertTrue(checked(songs, "Bravo") && checked(songs, "Charlie"));
        assertEquals("3 selected", app.getActionMode().getTitle());
        // Tapping a selected song again removes it from the selection.
        tap(songs, "Alpha");
        assertFalse(checked(songs, "Alpha"));
        assertEquals("2 selected", app.getActionMode().getTitle());
        main.onOptionsItemSelected(new RoboMenuItem(R.id.select_all_library));
        assertEquals("3 selected", app.getActionMode().getTitle());
        assertTrue(checked(songs, "Alpha") && checked(songs, "Bravo") && checked(songs, "Charlie"));
        // Ending the action mode clears it from MainApplication and unchecks every row.
        app.getActionMode().finish();
        assertNull(app.getActionMode());
        assertFalse(checked(songs, "Alpha") || checked(songs, "Bravo") || checked(songs, "Charlie"));
    }

    @Test
    public void selectAllAfterRecreateActsOnTheShownPage() throws Exception {
        writeSong("Alpha", 0);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().selectLibraryTab();
        ((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(SONGS);
        // Recreating builds a new activity and new fragments while the pager stays on the Songs
        // page.
        controller.recreate();
        main = controller.get();
        app = (MainApplication) main.getApplication();
        ListView songs = page(SONGS);
        assertRows(songs, "Alpha");
        // Select all acts on the page shown after the recreate, so Alpha is checked in the new
        // list.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.select_all_library));
        assertEquals("1 selected", app.getActionMode().getTitle());
        assertTrue(checked(songs, "Alpha"));
    }

    @Test
    public void addToQueueFromDownloadsThenPlayFromSongs() throws Exception {
        startWithSongs();
        ListView downloads = page(DOWNLOADS);
        // Select all acts on the Downloads page, which page(DOWNLOADS) has just made the current
        // page.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.select_all_library));
        action(R.id.add_to_queue);
        // The queue receives the songs in title order, not in the order the Downloads page shows
        // them.
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), queueTitles());
        assertNull(app.getActionMode());
        assertFalse(checked(downloads, "Alpha"));
        tap(page(SONGS), "Charlie");
        action(R.id.song_menu_play);
        // Play adds Charlie to the end of the queue again and makes it the current song, at queue
        // index 3.
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie", "Charlie"), queueTitles());
        assertEquals("Charlie", app.getCurrentSong().getTitle());
        assertEquals(3, new SettingsManager(app).getCurrentSongIndex());
        // After playing, the activity switches to navigation index 3.
        assertEquals(3, main.getSupportActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void playInLibrarySongActivityHandsPlaybackToMain() throws Exception {
        startWithSongs();
        LibrarySongActivity album = openFromRow(page(ALBUMS), "songs (3)");
        ListView songs = songList(album);
        assertRows(songs, "Alpha", "Bravo", "Charlie");
        album.onOptionsItemSelected(new RoboMenuItem(R.id.select_all_library_songs));
        // Select all checks all three songs; tapping Alpha removes it, leaving two.
        tap(songs, "Alpha");
        assertEquals("2 selected", app.getActionMode().getTitle());
        action(R.id.song_menu_play);
        // Play in LibrarySongActivity replaces the queue with the selection, so only Bravo and
        // Charlie remain.
        assertEquals(Arrays.asList("Bravo", "Charlie"), queueTitles());
        assertEquals("Bravo", app.getCurrentSong().getTitle());
        assertTrue(album.isFinishing());
        Intent result = shadowOf(album).getResultIntent();
        assertEquals("play", result.getStringExtra("action"));
        // The result is handed to MainActivity as the system would do, and MainActivity then
        // switches to the playing index.
        shadowOf(main).receiveResult(album.getIntent(), shadowOf(album).getResultCode(), result);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, main.getSupportActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void addToNewAndExistingPlaylist() throws Exception {
        startWithSongs();
        ListView songs = page(SONGS);
        tap(songs, "Bravo");
        tap(songs, "Alpha");
        action(R.id.add_to_new);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button stays disabled until a name is typed.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText("Road Trip");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("2 song(s) added to the new playlist", ShadowToast.getTextOfLatestToast());
        assertNull(app.getActionMode());
        // User playlists are listed before the downloads playlist.
        assertRows(page(PLAYLISTS), "Road Trip", "TinyTunes Downloads");
        // The new playlist keeps the order of the selection, Bravo being tapped before Alpha.
        assertRows(songList(openFromRow(page(PLAYLISTS), "Road Trip")), "Bravo", "Alpha");

        tap(page(SONGS), "Charlie");
        action(R.id.add_to_existing);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("Road Trip", "TinyTunes Downloads"), Arrays.asList(shadowOf(dialog).getItems()));
        // The items list the same playlists as the page, so item 0 is Road Trip.
        shadowOf(dialog).clickOnItem(0);
        assertEquals("1 song(s) added to the playlist", ShadowToast.getTextOfLatestToast());
        ListView roadTrip = songList(openFromRow(page(PLAYLISTS), "Road Trip"));
        Host.waitUntil(() -> roadTrip.getChildCount() == 3);
        // The order of the added song is not asserted, only that all three songs are there.
        assertTrue(rows(roadTrip).containsAll(Arrays.asList("Alpha", "Bravo", "Charlie")));
    }

    @Test
    public void removeFromPlaylistOnlyInPlainPlaylist() throws Exception {
        startWithSongs();
        DataHelper data = app.getDataHelper();
        // The playlist is filled directly through DataHelper with the songs' MediaStore ids.
        data.addSongsToPlaylist(data.createNewPlaylist("Road Trip"), mediaIds("Alpha", "Bravo"));
        tap(page(SONGS), "Alpha");
        // On the Songs page the action mode offers delete, not remove.
        assertRemoveNotDelete(false);
        app.getActionMode().finish();
        LibrarySongActivity downloads = openFromRow(page(PLAYLISTS), "TinyTunes Downloads");
        tap(songList(downloads), "Alpha");
        // The downloads playlist also offers delete, not remove.
        assertRemoveNotDelete(false);
        app.getActionMode().finish();

        ListView roadTrip = songList(openFromRow(page(PLAYLISTS), "Road Trip"));
        assertRows(roadTrip, "Alpha", "Bravo");
        tap(roadTrip, "Alpha");
        // Only a plain user playlist offers removing a song from it.
        assertRemoveNotDelete(true);
        action(R.id.remove_library_song);
        assertEquals("1 song(s) removed from the playlist", ShadowToast.getTextOfLatestToast());
        assertRows(roadTrip, "Bravo");
        // Removing drops the song from the playlist only; it stays in the library.
        assertRows(page(SONGS), "Alpha", "Bravo", "Charlie");
    }

    @Test
    public void deleteAsksThenRemovesFileAndRow() throws Exception {
        startWithSongs();
        File alpha = new File(SettingsManager.TINYTUNES_SONG_PATH, "Alpha.mp3");
        tap(page(SONGS), "Alpha");
        action(R.id.delete_library_song);
        // The negative button cancels the delete, and the file stays on disk.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(alpha.exists());
        action(R.id.delete_library_song);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // The positive button deletes the file and ends the selection.
        assertFalse(alpha.exists());
        assertNull(app.getActionMode());
        assertRows(page(SONGS), "Bravo", "Charlie");
        assertRows(page(DOWNLOADS), "Charlie", "Bravo");
        // The deleted song leaves every page, and the artist and album counts drop from 3 to 2.
        assertRows(page(ARTISTS), "<unknown> (2)");
        assertRows(page(ALBUMS), "songs (2)");
    }

    @Test
    public void playlistLongPressPlaysAsQueueOrDeletes() throws Exception {
        startWithSongs();
        DataHelper data = app.getDataHelper();
        // Road Trip holds Charlie before Alpha, and that order is kept when it is played as the
        // queue.
        data.addSongsToPlaylist(data.createNewPlaylist("Road Trip"), mediaIds("Charlie", "Alpha"));
        tap(page(SONGS), "Bravo");
        // Bravo is queued first, so the check below can show that playing a playlist replaces the
        // queue instead of adding to it.
        action(R.id.add_to_queue);
        longPress(page(PLAYLISTS), "Road Trip");
        // A long press on a playlist starts an action mode titled with the playlist's name.
        assertEquals("Road Trip", app.getActionMode().getTitle());
        app.getActionMode().getMenu().performIdentifierAction(R.id.playlist_menu_play, 0);
        // The played selection is cleared, so no mode is left to play or delete it again.
        assertNull(app.getActionMode());
        // The playback that the item posted is run before the queue and the current song are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Charlie", "Alpha"), queueTitles());
        assertEquals("Charlie", app.getCurrentSong().getTitle());
        assertEquals(3, main.getSupportActionBar().getSelectedNavigationIndex());

        main.selectLibraryTab();
        longPress(page(PLAYLISTS), "Road Trip");
        action(R.id.delete_playlist);
        assertRows(page(PLAYLISTS), "TinyTunes Downloads");
        longPress(page(PLAYLISTS), "TinyTunes Downloads");
        action(R.id.playlist_menu_play);
        // Playing the downloads playlist gives the queue in title order, not in the Downloads
        // page's newest-first order.
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), queueTitles());
    }

    @Test
    public void rescanAddsSongsTheDownloadsPlaylistLacks() throws Exception {
        // Scanning on start is turned off, so the start leaves the library empty until a rescan is
        // run.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(SettingsManager.PREF_KEY_SCAN_MEDIA_ON_LOAD, false).commit();
        writeSong("Bravo", 0);
        writeSong("Alpha", 1);
        start();
        ListView downloads = page(DOWNLOADS);
        // With no arguments, this asserts that the Songs page shows no rows.
        assertRows(page(SONGS));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.rescan_downloads));
        assertEquals("Scanning the download folder for songs…", ShadowToast.getTextOfLatestToast());
        assertRows(downloads, "Alpha", "Bravo");
        writeSong("Charlie", 2);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.rescan_downloads));
        // The second rescan adds only the new file, which is listed first as the newest.
        assertRows(downloads, "Charlie", "Alpha", "Bravo");
        assertRows(page(SONGS), "Alpha", "Bravo", "Charlie");
    }

    private void assertRemoveNotDelete(boolean remove) {
        Menu menu = app.getActionMode().getMenu();
        // Remove and delete are each visible exactly when the other is hidden.
        assertEquals(remove, menu.findItem(R.id.remove_library_song).isVisible());
        assertEquals(!remove, menu.findItem(R.id.delete_library_song).isVisible());
    }

    /** Another song on the device, outside the song folder. */
    private static void insertMedia(String path, String artist, int isMusic) {
        ContentValues values = new ContentValues();
        values.put(Audio.Media.DATA, path);
        // The artist may be null; a null value in ContentValues leaves the column without a value.
        values.put(Audio.Media.ARTIST, artist);
        values.put(Audio.Media.IS_MUSIC, isMusic);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    private List<Integer> mediaIds(String... titles) {
        List<Integer> ids = new ArrayList<>();
        for (String title : titles) {
            Cursor cursor = app.getContentResolver().query(Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[] {Audio.Media._ID}, Audio.Media.TITLE + " = ?", new String[] {title}, null);
            cursor.moveToFirst();
            ids.add(cursor.getInt(0));
            cursor.close();
        }
        return ids;
    }
}
