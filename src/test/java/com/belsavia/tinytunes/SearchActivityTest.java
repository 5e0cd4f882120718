/*
 * Robolectric tests that open SearchActivity from an intent, wait for its results and then check
 * what the list shows and what sorting, selection and the action-mode menu do. The search helpers
 * build the activity through its whole lifecycle and then block until the expected rows are shown
 * and both loading indicators are hidden. Each row is rendered as pipe-joined text, so assertions
 * compare plain strings. Other helpers reach the application's action mode, its playlists and the
 * next started activity. Host.setUp runs before every test, and each test starts its own activity.
 */
package com.belsavia.tinytunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belsavia.tinytunes.data.DataHelper;
import com.belsavia.tinytunes.data.SettingsManager;
import com.belsavia.tinytunes.fragments.SearchView;
import com.belsavia.tinytunes.provider.MusicSearchSuggestionProvider;
import com.belsavia.tinytunes.service.SongDownloadService;
import com.belsavia.tinytunes.standin.Host;
import com.belsavia.tinytunes.standin.MediaScannerStandIn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaScannerStandIn.class})
public class SearchActivityTest {

    /** Matches catalogue songs 3 "Paper Planes Again" and 5 "Slow Dance", on each of six sources. */
    private static final String TERM = "an";

    // Replaced by every call to search; list is refetched by awaitRows, so both always refer to
    // the most recent activity.
    private SearchActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        Host.setUp();
    }

    // Builds and sets up the activity, which starts the search from the intent, then waits for the
    // given number of result rows.
    private void search(Intent intent, int rows) {
        activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        awaitRows(rows);
    }

    private void awaitRows(int rows) {
        list = activity.findViewById(R.id.search_list);
        View loader = activity.findViewById(R.id.loader);
        View loadingMore = activity.findViewById(R.id.loading_more);
        // The adapter always holds one item more than the results, so 12 results mean a count of
        // 13 and zero results a count of 1. Waiting for the loader and loading_more to be hidden
        // as well keeps late answers from changing the list during asserts.
        Host.waitUntil(() -> list.getAdapter().getCount() - 1 == rows && loader.getVisibility() == View.GONE
                && loadingMore.getVisibility() == View.GONE);
    }

    private void search(String term, int rows) {
        search(new Intent().putExtra(SearchActivity.SEARCH_TERM, term), rows);
    }

    private View rowView(int position) {
        // A null convertView makes the adapter inflate a fresh view on every call, so each view
        // reflects the adapter's current state; the checkbox read in the selection test depends on
        // this.
        return list.getAdapter().getView(position, null, list);
    }

    /** What a row shows: title|artist|album|length|quality, hidden fields left out. */
    private String row(int position) {
        View row = rowView(position);
        StringBuilder text = new StringBuilder();
        for (int id : new int[] {R.id.song, R.id.artist, R.id.album, R.id.song_duration, R.id.quality}) {
            TextView view = row.findViewById(id);
            // A hidden field adds nothing between its pipes, so "Slow Dance|||3:47|…" means the
            // artist and album are hidden.
            text.append(view.getVisibility() == View.VISIBLE ? view.getText() : "").append('|');
        }
        return text.toString();
    }

    private List<String> rows(int from, int to) {
        List<String> rows = new ArrayList<>();
        for (int i = from; i < to; i++) {
            rows.add(row(i));
        }
        // Sorting makes the comparison independent of the order in which sources answer, including
        // ties within a sort.
        Collections.sort(rows);
        return rows;
    }

    private MainApplication app() {
        return (MainApplication) activity.getApplication();
    }

    private void action(int itemId) {
        // Needs an open action mode, so at least one row must be selected first; the item runs as
        // if tapped in that menu.
        app().getActionMode().getMenu().performIdentifierAction(itemId, 0);
    }

    private int playlistSize(Long playlistId) {
        try (Cursor cursor = app().getDataHelper().getTinyPlaylistSongs(playlistId)) {
            return cursor.getCount();
        }
    }

    private Intent nextActivity() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void termShowsBothSongsFromEachSourceAndSortsReorderThem() {
        search(TERM, 12);
        List<String> all = rows(0, 12);
        for (int source = 1; source <= 6; source++) {
            int count = 0;
            for (String row : all) {
                // The quality field ends with an arrow and the source number, so "→ 3|" picks the
                // rows from source 3.
                count += row.endsWith("\u2192 " + source + "|") ? 1 : 0;
            }
            assertEquals("rows of source " + source, 2, count);
        }
        assertTrue(all.toString(), all.contains("Slow Dance|Ketto and the Owls|Late Shows||  \u2192 2|"));
        assertTrue(all.toString(), all.contains("Slow Dance|Ketto and the Owls||3:47|256 kbps - 6.9 MB  \u2192 3|"));
        assertEquals(View.GONE, activity.findViewById(R.id.load_more).getVisibility());

        // Sorting by title puts the six "Paper Planes Again" rows before the six "Slow Dance"
        // rows.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.sort_title));
        for (int i = 0; i < 12; i++) {
            assertTrue(row(i), row(i).startsWith(i < 6 ? "Paper Planes Again|" : "Slow Dance|"));
        }
        // The two 256 kbps rows come first and the two 128 kbps rows after them; rows() sorts
        // within each pair, so their order among equals does not matter.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.sort_bitrate));
        assertEquals(rows(0, 2), List.of("Slow Dance|Ketto and the Owls||3:47|256 kbps - 6.9 MB  \u2192 3|",
                "Slow Dance|||3:47|256 kbps - 6.9 MB  \u2192 4|"));
        assertEquals(rows(2, 4), List.of("Paper Planes Again|June Harbor||2:58|128 kbps - 2.7 MB  \u2192 3|",
                "Paper Planes Again|||2:58|128 kbps - 2.7 MB  \u2192 4|"));
        // Sorting by size puts the 6.93 MB row from source 5 first.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.sort_size));
        assertEquals("Slow Dance|Ketto and the Owls|||6.93MB  \u2192 5|", row(0));
        assertTrue(row(3), row(3).startsWith("Paper Planes Again|June Harbor|||2.72MB"));
    }

    @Test
    public void noMatchShowsEmptyViewAndNoSourceShowsToast() {
        // Zero rows means waiting until the adapter holds only its extra item; the empty view then
        // replaces the list.
        search("no song is called this", 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        // With no sources chosen, no search runs and a toast reports it instead.
        new SettingsManager(activity).setSearchSources(new ArrayList<>());
        search(TERM, 0);
        assertEquals(activity.getString(R.string.no_search_sources), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchActionAndSharedTextSearchAndSaveTheTerm() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Enters a term in MainActivity's search field and submits it; the activity that this
        // starts is then handed to search.
        main.openSearch();
        EditText query = main.findViewById(R.id.search_src_text);
        query.setText("mira vale");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        search(shadowOf(main).getNextStartedActivity(), 12);
        assertTrue(row(0), row(0).matches("(Golden Hour|Northern Skies)\\|.*"));

        // A shared plain-text intent carries its term in EXTRA_SUBJECT.
        search(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, "low tides"), 12);
        assertTrue(row(0), row(0).matches("(Night Drive|City Rain)\\|.*"));

        Uri saved = Uri.parse("content://" + MusicSearchSuggestionProvider.AUTHORITY + "/suggestions");
        List<String> terms = new ArrayList<>();
        // Terms are saved in the background, so the suggestions provider is polled, sorted on its
        // query column, until both terms appear.
        Host.waitUntil(() -> {
            terms.clear();
            try (Cursor cursor = activity.getContentResolver().query(saved, null, null, null, "query")) {
                while (cursor.moveToNext()) {
                    terms.add(cursor.getString(cursor.getColumnIndex("query")));
                }
            }
            return terms.size() == 2;
        });
        assertEquals(List.of("low tides", "mira vale"), terms);
    }

    @Test
    public void aNewSearchShowsNoneOfTheOldOnesResults() throws InterruptedException {
        // With no term in the intent, searches are started through the fragment instead.
        activity = Robolectric.buildActivity(SearchActivity.class, new Intent()).setup().get();
        SearchView searchView = (SearchView) activity.getSupportFragmentManager().findFragmentById(R.id.search_fragment);
        searchView.search("mira vale");
        // The first search's answers arrive and wait for the main thread; the new term goes first.
        Thread.sleep(500);
        searchView.search("low tides");
        // The twelve rows that follow must all match the second term.
        awaitRows(12);
        for (int i = 0; i < 12; i++) {
            assertTrue(row(i), row(i).matches("(Night Drive|City Rain)\\|.*"));
        }
    }

    @Test
    public void tapLongPressCheckboxAndSelectAllSelect() {
        search(TERM, 12);
        // A tap opens the action mode with one selection; a long press and a checkbox tap each add
        // one more, and tapping row 0 again removes it, so the count goes 1, 3, then 2.
        list.performItemClick(rowView(0), 0, 0);
        assertEquals("1 selected", app().getActionMode().getTitle().toString());
        list.getOnItemLongClickListener().onItemLongClick(list, rowView(1), 1, 1);
        rowView(2).findViewById(R.id.song_checkbox).performClick();
        assertEquals("3 selected", app().getActionMode().getTitle().toString());
        assertTrue(((CheckBox) rowView(2).findViewById(R.id.song_checkbox)).isChecked());
        list.performItemClick(rowView(0), 0, 0);
        assertEquals("2 selected", app().getActionMode().getTitle().toString());

        // Ending the action mode clears the selection, so select-all counts all 12 from zero.
        app().getActionMode().finish();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.select_all_search));
        assertEquals("12 selected", app().getActionMode().getTitle().toString());
    }

    @Test
    public void downloadFillsDownloadsPlaylistAndOpensDownloadsTab() {
        search(TERM, 12);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.select_all_search));
        action(R.id.song_download);
        // Every selected song is added to the Downloads playlist.
        assertEquals(12, playlistSize(DataHelper.PLAYLIST_ID_DOWNLOADS));
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        // Services started earlier in the test are skipped until the download service is reached.
        while (!service.getComponent().getClassName().equals(SongDownloadService.class.getName())) {
            service = shadowOf(activity.getApplication()).getNextStartedService();
        }
        // Twelve downloads pass the interstitial's count rule, but no ad is ever ready: the
        // counter is not reset and the Downloads tab opens.
        assertEquals(12, new SettingsManager(activity).getDownloadCount());
        Intent next = nextActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // MainActivity gets the downloads tab's string resource id in its "tab" extra.
        assertEquals(R.string.downloads_tab, next.getIntExtra("tab", 0));
    }

    @Test
    public void addToQueueToastsCountAndPlayAppendsAndOpensQueueTab() {
        search(TERM, 12);
        list.performItemClick(rowView(0), 0, 0);
        list.performItemClick(rowView(1), 1, 1);
        action(R.id.song_add_queue);
        // Adding to the queue toasts the count and closes the action mode.
        assertEquals("2 song(s) added to the queue", ShadowToast.getTextOfLatestToast());
        assertNull(app().getActionMode());
        assertEquals(2, playlistSize(DataHelper.PLAYLIST_ID_QUEUE));

        // The text is read before the tap, then checked against the song now playing.
        String played = row(5);
        list.performItemClick(rowView(5), 5, 5);
        action(R.id.song_menu_play);
        // Playing appends the song to the two already queued and opens the queue tab.
        assertEquals(3, playlistSize(DataHelper.PLAYLIST_ID_QUEUE));
        assertTrue(played, played.startsWith(app().getCurrentSong().getTitle() + "|"));
        Intent next = nextActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(R.string.queue_tab, next.getIntExtra("tab", 0));
    }
}
