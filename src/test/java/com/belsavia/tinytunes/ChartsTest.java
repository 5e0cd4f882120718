/*
 * Robolectric tests of the chart screens: MainActivity's list of feeds with its search header,
 * FeedActivity's ranked items with their art, the search that an item opens, and the rules that
 * decide when feeds and the feed list are fetched again. Each test starts MainActivity through
 * startMain, which drains the background fetches before anything is read, and then goes on through
 * openFeed, which clicks a row and builds the FeedActivity from the intent the click started. rows
 * and ranking turn what the lists show and what Catalogue holds into lists of titles that can be
 * compared. ServerStandIn's failing feed is static, so tearDown clears it after every test.
 */
package com.belsavia.tinytunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belsavia.tinytunes.data.DataHelper;
import com.belsavia.tinytunes.data.FeedEntry;
import com.belsavia.tinytunes.data.SettingsManager;
import com.belsavia.tinytunes.standin.Catalogue;
import com.belsavia.tinytunes.standin.Host;
import com.belsavia.tinytunes.standin.MediaScannerStandIn;
import com.belsavia.tinytunes.standin.ServerStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaScannerStandIn.class})
public class ChartsTest {

    // Reads and writes the stored time of the last feed-list refresh, which
    // dailyRefreshRunsWhenTheListIsADayOld checks and moves back.
    private SettingsManager settings;

    @Before
    public void setUp() {
        // Host is reset before the SettingsManager is built so that each test starts from the same
        // host state.
        Host.setUp();
        settings = new SettingsManager(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Without this reset, a failing feed set by one test would make the next test's startup
        // fetch fail.
        ServerStandIn.setFailingFeed(null);
    }

    /**
     * Waits for the AsyncTasks queued so far (they run one at a time) and their results.
     */
    static void finishBackgroundTasks() {
        // AsyncTask.execute(Runnable) queues the marker on the serial executor, so it runs only
        // after every task queued before it. When the flag is set, those tasks have finished their
        // background work.
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.execute(() -> done.set(true));
        Host.waitUntil(done::get);
        // Their results are posted to the main looper, so it has to be idled before onPostExecute
        // has updated the views and stored data.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts MainActivity and lets its first-run feed list and daily feed refresh finish.
     */
    private static MainActivity startMain() {
        // setup() runs create, start and resume, which queue the first-run feed list and the daily
        // refresh that finishBackgroundTasks then waits for.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        finishBackgroundTasks();
        return main;
    }

    private static FeedActivity openFeed(MainActivity main, int position) {
        ListView feeds = main.findViewById(R.id.feed_list);
        // Positions count the header, so position 1 is "Top Songs" and position 3 is "Most
        // Downloaded". A fresh row view is bound for the click because the list in a test may have
        // no laid-out children.
        feeds.performItemClick(feeds.getAdapter().getView(position, null, feeds), position, position);
        // The click only records the intent; the FeedActivity is built from that recorded intent
        // and brought up to resumed.
        return Robolectric.buildActivity(FeedActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * The text of view id in each row the list shows, header and footer left out.
     */
    private static List<String> rows(Activity activity, int listId, int id) {
        ListView list = activity.findViewById(listId);
        List<String> texts = new ArrayList<>();
        // The loop skips headers at the front and footers at the end. For the feed list, with its
        // header and three feeds the adapter counts 4, so positions 1 to 3 are read.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            // Each row is bound fresh through the adapter rather than read from the laid-out
            // children, so rows that are off screen are read as well.
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static List<String> ranking(String feedName) {
        List<String> titles = new ArrayList<>();
        // The expected order of titles comes from Catalogue, so the tests compare what the screen
        // shows with the data the server serves, not with fixed strings.
        for (Catalogue.Track track : Catalogue.feed(feedName)) {
            titles.add(track.title);
        }
        return titles;
    }

    private static DataHelper dataHelper(Activity activity) {
        return ((MainApplication) activity.getApplication()).getDataHelper();
    }

    private static long lastUpdate(Activity activity, int feedId) {
        // getLastUpdate() is null for a feed that has never been fetched, as
        // feedNeverFetchedIsFetchedWhenOpened asserts, so this must only be called for a feed that
        // has been fetched.
        return dataHelper(activity).getFeed(feedId).getLastUpdate().getTime();
    }

    private static androidx.appcompat.widget.SearchView searchAction(View view) {
        if (view instanceof androidx.appcompat.widget.SearchView) {
            return (androidx.appcompat.widget.SearchView) view;
        }
        // The search goes depth first through the view tree and returns the first SearchView it
        // finds, or null if the tree has none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            androidx.appcompat.widget.SearchView found = searchAction(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void firstStartListsShippedFeedsUnderHeaderThatOpensSearch() {
        MainActivity main = startMain();
        assertEquals(Arrays.asList("Top Songs", "New Releases", "Most Downloaded"), rows(main, R.id.feed_list, R.id.title));

        ((ListView) main.findViewById(R.id.feed_list)).getChildAt(0).performClick();
        // The header's click posts its work to the main looper, so the looper is idled before the
        // search action is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The search action has been expanded when it is no longer iconified.
        assertFalse(searchAction(main.getWindow().getDecorView()).isIconified());
    }

    @Test
    public void feedShowsRankedItemsWithArtAndItemSearchesItsTitle() {
        FeedActivity feed = openFeed(startMain(), 1);
        assertEquals("Top Songs", feed.getSupportActionBar().getTitle());
        assertEquals(ranking("top"), rows(feed, android.R.id.list, R.id.title));
        ListView items = feed.findViewById(android.R.id.list);
        // Universal Image Loader replaces the 48 px placeholder with the stand-in's 32 px art
        Host.waitUntil(() -> {
            Drawable art = ((ImageView) items.getChildAt(0).findViewById(R.id.art)).getDrawable();
            return art instanceof BitmapDrawable && ((BitmapDrawable) art).getBitmap().getWidth() == 32;
        });

        items.performItemClick(items.getChildAt(0), 0, 0);
        Intent intent = shadowOf(feed).getNextStartedActivity();
        // The clicked item passes its own title as the search term, here the first title of the
        // "top" ranking.
        assertEquals("Northern Skies", intent.getStringExtra(SearchActivity.SEARCH_TERM));
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        // The search results arrive in the background, so the test waits until six rows are bound
        // and only then compares them.
        Host.waitUntil(() -> rows(search, R.id.search_list, R.id.song).size() == 6);
        assertEquals(Collections.nCopies(6, "Northern Skies"), rows(search, R.id.search_list, R.id.song));
    }

    @Test
    public void itemWithoutArtShowsPlaceholderAndSearchesCleanedTitle() {
        MainActivity main = startMain();
        FeedEntry entry = new FeedEntry();
        // The title has a number prefix and hyphens, while the term is the plain text. The click
        // has to send the term, not the title.
        entry.setTitle("12:Paper-Planes-Again");
        entry.setTerm("Paper Planes Again");
        // Feed 3's items are replaced with this one entry, which has no art URL, so its row has to
        // fall back to the missing_art placeholder.
        dataHelper(main).saveFeed(dataHelper(main).getFeed(3), Collections.singletonList(entry));

        FeedActivity feed = openFeed(main, 3);
        ListView items = feed.findViewById(android.R.id.list);
        assertEquals(Collections.singletonList("12:Paper-Planes-Again"), rows(feed, android.R.id.list, R.id.title));
        Drawable art = ((ImageView) items.getChildAt(0).findViewById(R.id.art)).getDrawable();
        assertEquals(R.drawable.missing_art, shadowOf(art).getCreatedFromResId());

        items.performItemClick(items.getChildAt(0), 0, 0);
        assertEquals("Paper Planes Again", shadowOf(feed).getNextStartedActivity().getStringExtra(SearchActivity.SEARCH_TERM));
    }

    @Test
    public void refreshMenuRefetchesAndFailedFetchKeepsOldItems() throws InterruptedException {
        MainActivity main = startMain();
        long fetched = lastUpdate(main, 1);
        // The pause makes sure the refresh below gets a strictly later timestamp, so refreshed >
        // fetched cannot fail on a tie within the same millisecond.
        Thread.sleep(5);
        FeedActivity feed = openFeed(main, 1);
        finishBackgroundTasks();
        // fetched less than a day ago: opening it fetches nothing
        assertEquals(fetched, lastUpdate(main, 1));

        feed.onOptionsItemSelected(new RoboMenuItem(R.id.option_refresh));
        finishBackgroundTasks();
        long refreshed = lastUpdate(main, 1);
        assertTrue(refreshed > fetched);

        ServerStandIn.setFailingFeed("top");
        feed.onOptionsItemSelected(new RoboMenuItem(R.id.option_refresh));
        // The loader is checked before the background tasks are drained, while the refresh is
        // still running.
        assertEquals(View.VISIBLE, feed.findViewById(R.id.loader).getVisibility());
        finishBackgroundTasks();
        assertEquals(View.GONE, feed.findViewById(R.id.loader).getVisibility());
        assertEquals(View.VISIBLE, feed.findViewById(android.R.id.list).getVisibility());
        // A failed fetch leaves the stored items and the last-update time as they were, so the
        // list shows the old ranking again.
        assertEquals(ranking("top"), rows(feed, android.R.id.list, R.id.title));
        assertEquals(refreshed, lastUpdate(main, 1));
    }

    @Test
    public void feedNeverFetchedIsFetchedWhenOpened() {
        // The "new" feed fails during the startup fetch, so feed 2 is never given a last-update
        // time, while "top" is still fetched and shows its ranking.
        ServerStandIn.setFailingFeed("new");
        MainActivity main = startMain();
        assertNull(dataHelper(main).getFeed(2).getLastUpdate());
        assertEquals(ranking("top"), rows(openFeed(main, 1), android.R.id.list, R.id.title));

        ServerStandIn.setFailingFeed(null);
        FeedActivity feed = openFeed(main, 2);
        // Feed 2 has no last update, so opening it counts as due and fetches it, even though the
        // startup fetch has already run.
        finishBackgroundTasks();
        assertEquals(ranking("new"), rows(feed, android.R.id.list, R.id.title));
    }

    @Test
    public void dailyRefreshRunsWhenTheListIsADayOld() {
        startMain();
        long firstRefresh = settings.getLastFeedListUpdate().getTime();
        assertTrue(firstRefresh > 0);
        // A second start within the refresh window leaves the stored time of the list refresh as
        // it was.
        startMain();
        assertEquals(firstRefresh, settings.getLastFeedListUpdate().getTime());

        // The stored time is set back by REFRESH_TIME plus one minute, so the next start finds the
        // list past due and refreshes it.
        settings.setLastFeedListUpdate(new Date(new Date().getTime() - FeedActivity.REFRESH_TIME - 60000));
        startMain();
        assertTrue(settings.getLastFeedListUpdate().getTime() > firstRefresh);
    }
}
