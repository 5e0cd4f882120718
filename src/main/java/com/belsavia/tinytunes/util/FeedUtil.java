package com.belsavia.tinytunes.util;

import android.database.Cursor;
import android.util.Log;

import com.belsavia.tinytunes.MainApplication;
import com.belsavia.tinytunes.R;
import com.belsavia.tinytunes.data.DataHelper;
import com.belsavia.tinytunes.data.Feed;
import com.belsavia.tinytunes.data.FeedEntry;
import com.belsavia.tinytunes.data.SettingsManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the chart feeds: the list that ships with the app in res/raw/chart_feeds, and each feed's
 * items fetched from its URL. A feed answers JSON such as
 * {"items": [{"title": "Golden Hour", "image": "https://.../1.png", "term": "Golden Hour"}]}.
 * Every method here may touch the network or the database, so none runs on the main thread.
 */
public class FeedUtil {

    private static final String LOG_TAG = FeedUtil.class.getName();

    private MainApplication app;
    private DataHelper dataHelper;
    private SettingsManager settings;

    public FeedUtil(MainApplication app) {
        this.app = app;
        this.dataHelper = app.getDataHelper();
        this.settings = new SettingsManager(app);
    }

    /**
     * Replaces the stored feeds, and with them all feed items, by the shipped list: one
     * "id|title|url" a line, blank lines and lines starting with '#' skipped. If the list can't be
     * read the stored feeds are left as they are.
     */
    public void prepopulateFeedList() {
        List<Feed> feeds = new ArrayList<>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(app.getResources().openRawResource(R.raw.chart_feeds), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] fields = line.split("\\|");
                if (fields.length != 3) {
                    Log.w(LOG_TAG, "Skipping feed line: " + line);
                    continue;
                }
                Feed feed = new Feed();
                feed.setId(Integer.valueOf(fields[0].trim()));
                feed.setTitle(fields[1].trim());
                feed.setUrl(fields[2].trim());
                feeds.add(feed);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed reading the feed list", e);
            return;
        } finally {
            StreamUtil.close(reader);
        }
        dataHelper.populateFeeds(feeds);
    }

    /**
     * Fetches the items of every stored feed, then records the time of this update. A feed that
     * fails keeps its old items.
     */
    public void updateFeedList() {
        List<Integer> feedIds = new ArrayList<>();
        Cursor cursor = dataHelper.getFeeds();
        try {
            while (cursor.moveToNext()) {
                feedIds.add(cursor.getInt(cursor.getColumnIndex(DataHelper.KEY_PRIMARY_KEY)));
            }
        } finally {
            cursor.close();
        }
        for (Integer feedId : feedIds) {
            Feed feed = dataHelper.getFeed(feedId);
            if (feed != null) {
                updateFeed(feed);
            }
        }
        settings.setLastFeedListUpdate(new Date());
    }

    /**
     * Fetches the feed's URL and saves its items in place of the old ones. Returns false, saving
     * nothing, when the fetch fails, the status is not 200 or the body is not a feed. Items without
     * a title are dropped, and an item without a term is searched by its title.
     */
    public boolean updateFeed(Feed feed) {
        HttpClient httpClient = null;
        try {
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
            HttpConnectionParams.setSoTimeout(httpParameters, 30000);
            httpClient = new DefaultHttpClient(httpParameters);
            HttpResponse response = httpClient.execute(new HttpGet(feed.getUrl()));
            String body = EntityUtils.toString(response.getEntity(), "UTF-8");
            if (response.getStatusLine().getStatusCode() != 200) {
                Log.w(LOG_TAG, "Feed " + feed.getUrl() + " answered " + response.getStatusLine());
                return false;
            }

            List<FeedEntry> entries = new ArrayList<>();
            JSONArray items = new JSONObject(body).getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                String title = item != null ? item.optString("title").trim() : "";
                if (title.length() > 0) {
                    FeedEntry entry = new FeedEntry();
                    entry.setTitle(title);
                    entry.setImage(item.isNull("image") ? null : item.optString("image"));
                    String term = item.optString("term").trim();
                    entry.setTerm(term.length() > 0 ? term : title);
                    entries.add(entry);
                }
            }
            dataHelper.saveFeed(feed, entries);
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed updating feed " + feed.getUrl(), e);
            return false;
        } finally {
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
    }

}
