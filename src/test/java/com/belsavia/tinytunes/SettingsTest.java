/*
 * Robolectric tests that change preferences in SettingsActivity and then check their effects, both
 * in dialogs and in other activities that read the same settings. Each test begins with Host.setUp
 * and a SettingsManager on the application context, which is used to read saved values back.
 * Update checks read a versions list that each test writes to a temporary file and hands to
 * ServerStandIn; tearDown clears it. The helpers tap a preference's row and run the main looper,
 * fetch the latest alert dialog and press its buttons, wait for asynchronous result dialogs, and
 * search view trees for buttons. The tests cover update checks, about, search sources, the
 * download folder, startup checks and scans, and the reset of sources after an upgrade.
 */
package com.belsavia.tinytunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belsavia.tinytunes.data.DataHelper;
import com.belsavia.tinytunes.data.SettingsManager;
import com.belsavia.tinytunes.data.Song;
import com.belsavia.tinytunes.data.SongSource;
import com.belsavia.tinytunes.service.SongDownloadService;
import com.belsavia.tinytunes.standin.Host;
import com.belsavia.tinytunes.standin.MediaScannerStandIn;
import com.belsavia.tinytunes.standin.ServerStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaScannerStandIn.class})
public class SettingsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SettingsManager settings;

    @Before
    public void setUp() {
        Host.setUp();
        settings = new SettingsManager(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // The versions file is held statically, so clearing it keeps one test's list from reaching
        // the next.
        ServerStandIn.setVersionsFile(null);
    }

    /**
     * A versions list offering this package at the given code, named "code.0".
     */
    private Path versions(int code, String storeUrl) throws Exception {
        // versions(2, "") writes one entry with currentCode 2, versionName "2.0" and apk
        // "tinytunes-2.0.apk"; with an empty store URL, the update dialog's link goes to that apk.
        Path file = tmp.newFile().toPath();
        Files.write(file, ("[{\"name\":\"TinyTunes\",\"packageName\":\"com.belsavia.tinytunes\",\"currentCode\":" + code
                + ",\"versions\":[{\"versionCode\":" + code + ",\"versionName\":\"" + code + ".0\",\"apk\":\"tinytunes-" + code
                + ".0.apk\",\"playStoreUrl\":\"" + storeUrl + "\",\"amazonStoreUrl\":\"\"}]}]").getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static SettingsActivity start() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Taps the preference's row in the settings list.
     */
    @SuppressWarnings("deprecation")
    private static void click(SettingsActivity activity, String key) {
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched by preference identity, not by key text.
            if (adapter.getItem(i) == activity.findPreference(key)) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                // Running queued main-thread work lets dialogs and started activities triggered by
                // the click appear before the caller checks them.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no row of the list holds that preference.
        fail("no row for " + key);
    }

    private static AlertDialog latestDialog() {
        // ProgressDialog extends AlertDialog, so the latest dialog can still be the loader.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(int button) {
        latestDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(Dialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    private static AlertDialog awaitResultDialog() {
        // The result arrives asynchronously; waiting until the latest dialog is a showing dialog
        // that is not a ProgressDialog skips the loader.
        Host.waitUntil(() -> latestDialog() != null && !(latestDialog() instanceof ProgressDialog) && latestDialog().isShowing());
        return latestDialog();
    }

    // Counts every dialog shown so far with this exact title, so repeated displays are counted
    // too.
    private static int shown(String title) {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            count += title(dialog).equals(title) ? 1 : 0;
        }
        return count;
    }

    private static List<Boolean> checked(ListView choices) {
        List<Boolean> checked = new ArrayList<>();
        for (int i = 0; i < choices.getCount(); i++) {
            checked.add(choices.isItemChecked(i));
        }
        return checked;
    }

    // Depth-first search for a Button whose text matches exactly; returns null when none is found.
    private static Button button(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
            return (Button) view;
        }
        // The instanceof test in the condition guards the casts, so plain views end the loop at
        // once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static SearchActivity search(String term) {
        return Robolectric.buildActivity(SearchActivity.class, new Intent().putExtra(SearchActivity.SEARCH_TERM, term)).setup().get();
    }

    @Test
    public void checkForUpdateShowsLoaderThenNewerVersionAndOpensItsLink() throws Exception {
        // A code of 2 is above the installed 1.0, so a newer version is offered.
        ServerStandIn.setVersionsFile(versions(2, ""));
        SettingsActivity activity = start();
        click(activity, "check_update");
        AlertDialog update = awaitResultDialog();
        assertEquals("Version 2.0 is available", title(update));
        assertEquals("A new version of TinyTunes (2.0) is available. Download it now?", shadowOf(update).getMessage().toString());
        // The first dialog shown was the loader, and it has been dismissed by the time the result
        // shows.
        Dialog loader = ShadowDialog.getShownDialogs().get(0);
        assertTrue(loader instanceof ProgressDialog && title(loader).equals("Checking for updates") && !loader.isShowing());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://app-updates.example/apk/tinytunes-2.0.apk", link.getDataString());

        // With a store URL present, the positive button opens that URL instead of the apk link.
        ServerStandIn.setVersionsFile(versions(3, "market://details?id=com.belsavia.tinytunes"));
        click(activity, "check_update");
        Host.waitUntil(() -> title(latestDialog()).equals("Version 3.0 is available"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.belsavia.tinytunes", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void checkForUpdateSaysNoneForLowerVersion() throws Exception {
        // A code of 0 is below the installed version, so no update is offered.
        ServerStandIn.setVersionsFile(versions(0, ""));
        click(start(), "check_update");
        AlertDialog none = awaitResultDialog();
        assertEquals("No update", title(none));
        assertEquals("You have the latest version of TinyTunes.", shadowOf(none).getMessage().toString());
    }

    @Test
    public void aboutShowsVersion() {
        click(start(), "about");
        assertEquals("About TinyTunes v1.0", title(latestDialog()));
    }

    @Test
    public void chosenSearchSourcesAreSavedAndTheOnlyOnesSearched() {
        SettingsActivity activity = start();
        click(activity, "search_sources");
        ListView choices = latestDialog().getListView();
        // All six sources start checked.
        assertEquals(Arrays.asList(true, true, true, true, true, true), checked(choices));
        // Unchecking items 1 and 3 leaves the other four, in list order, as the saved choice.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        choices.performItemClick(choices.getChildAt(3), 3, 3);
        press(DialogInterface.BUTTON_POSITIVE);
        List<SongSource> chosen = Arrays.asList(SongSource.MP3FREE, SongSource.VK, SongSource.MP3DIRECT, SongSource.FREE_MP3_CLOUD);
        assertEquals(chosen, settings.getSearchSources());

        click(activity, "search_sources");
        choices = latestDialog().getListView();
        // Reopening the dialog shows the saved state, not the defaults.
        assertEquals(Arrays.asList(true, false, true, false, true, true), checked(choices));
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        // Cancelling drops the toggle of item 0, so the saved sources stay the same.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(chosen, settings.getSearchSources());

        // each source lists "Golden Hour" once
        SearchActivity search = search("Golden Hour");
        List<Song> rows = ((MainApplication) search.getApplication()).getSearchSongs();
        // Four rows, one from each chosen source; waiting for loading_more to hide keeps later
        // answers from adding rows during the check.
        Host.waitUntil(() -> rows.size() == 4 && search.findViewById(R.id.loading_more).getVisibility() == View.GONE);
        Set<SongSource> asked = EnumSet.noneOf(SongSource.class);
        for (Song song : rows) {
            asked.add(song.getSource());
        }
        assertEquals(EnumSet.copyOf(chosen), asked);
    }

    @Test
    public void chosenDirectoryIsSavedShownAndDownloadedTo() {
        SettingsActivity activity = start();
        click(activity, "song_download_directory");
        Intent chooserIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The chooser is built from the intent that the settings activity started.
        DirectoryChooserActivity chooser = Robolectric.buildActivity(DirectoryChooserActivity.class, chooserIntent).setup().get();
        button(chooser.getWindow().getDecorView(), "New folder").performClick();
        // Confirms the new-folder dialog, after which "Choose" returns that folder.
        press(DialogInterface.BUTTON_POSITIVE);
        button(chooser.getWindow().getDecorView(), "Choose").performClick();
        // Hands the chooser's result code and data back to the settings activity, as the system
        // would.
        shadowOf(activity).receiveResult(chooserIntent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        File chosen = new File(Environment.getExternalStorageDirectory(), "tinytunesdownloads");
        assertEquals(chosen.getAbsolutePath(), settings.getDownloadDirectory());
        // The summary ends with a newline followed by the chosen path.
        assertTrue(activity.findPreference("song_download_directory").getSummary().toString().endsWith("\n" + chosen));

        SearchActivity search = search("Golden Hour");
        MainApplication app = (MainApplication) search.getApplication();
        Host.waitUntil(() -> app.getSearchSongs().size() > 0);
        // Queues the first result in the Downloads playlist so the service has something to fetch.
        app.getDataHelper().addSongsToTinyPlaylist(DataHelper.PLAYLIST_ID_DOWNLOADS, app.getSearchSongs().subList(0, 1));
        Host.bind(SongDownloadService.class).downloadNextSong();
        // The song is saved under its title with an .mp3 extension in the chosen folder.
        Host.waitUntil(() -> new File(chosen, "Golden Hour.mp3").isFile());
    }

    @Test
    public void unusableDirectoryShowsItsWarningAndChangesNothing() throws Exception {
        SettingsActivity activity = start();
        String saved = settings.getDownloadDirectory();
        String summary = activity.findPreference("song_download_directory").getSummary().toString();
        click(activity, "song_download_directory");
        Intent chooserIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The missing path is never created; song.mp3 exists but is a file.
        String missing = new File(tmp.getRoot(), "missing").getAbsolutePath();
        String file = tmp.newFile("song.mp3").getAbsolutePath();
        // Linux refuses writing into /proc/sys to every user, root included
        String[][] cases = {{missing, "The folder " + missing + " does not exist"}, {file, file + " is not a folder"},
                {"/proc/sys", "The folder /proc/sys cannot be written to"}};
        // Each case pairs a selected path with the toast it must produce; the saved directory and
        // the summary must stay as they were.
        for (String[] c : cases) {
            shadowOf(activity).receiveResult(chooserIntent, DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED,
                    new Intent().putExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR, c[0]));
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            assertEquals(saved, settings.getDownloadDirectory());
            assertEquals(summary, activity.findPreference("song_download_directory").getSummary().toString());
        }
    }

    @Test
    public void startChecksForUpdateDailyUnlessTurnedOff() throws Exception {
        ServerStandIn.setVersionsFile(versions(2, ""));
        SettingsActivity activity = start();
        // The first tap turns the daily check off, so starting MainActivity shows no update
        // dialog.
        click(activity, "auto_update_check");
        Robolectric.buildActivity(MainActivity.class).setup();
        ChartsTest.finishBackgroundTasks();
        assertEquals(0, shown("Version 2.0 is available"));

        // Turning the check back on makes the next start show the update once.
        click(activity, "auto_update_check");
        Robolectric.buildActivity(MainActivity.class).setup();
        ChartsTest.finishBackgroundTasks();
        assertEquals(1, shown("Version 2.0 is available"));
        // checked less than a day ago
        Robolectric.buildActivity(MainActivity.class).setup();
        ChartsTest.finishBackgroundTasks();
        assertEquals(1, shown("Version 2.0 is available"));
    }

    // Counts MediaStore audio rows whose DATA column is the file's absolute path: 1 once it has
    // been scanned, 0 before.
    private static int indexed(Context context, File file) {
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Audio.Media.DATA + " = ?", new String[] {file.getAbsolutePath()}, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void startScansSongFolderUnlessTurnedOff() throws Exception {
        File song = new File(SettingsManager.TINYTUNES_SONG_PATH, "Left Behind.mp3");
        // A three-byte file is written into the song folder.
        Files.write(song.toPath(), new byte[] {1, 2, 3});
        SettingsActivity activity = start();
        // The first tap turns scanning off, so a start leaves the file unindexed; the second turns
        // it back on.
        click(activity, "scan_media_on_load");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(0, indexed(activity, song));

        click(activity, "scan_media_on_load");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, indexed(activity, song));
    }

    @Test
    public void upgradeClearsSearchSourcesOncePerVersion() {
        // The first MainActivity start replaces the single chosen source with all six; after VK
        // alone is set again, the next start keeps it, so the reset happens only once.
        settings.setSearchSources(Arrays.asList(SongSource.VK));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(6, settings.getSearchSources().size());

        settings.setSearchSources(Arrays.asList(SongSource.VK));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(Arrays.asList(SongSource.VK), settings.getSearchSources());
    }
}
