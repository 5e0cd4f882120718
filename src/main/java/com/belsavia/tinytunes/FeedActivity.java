/*
 * Shows the stored items of one feed in a list and opens a search for an item's title when it is
 * tapped. onCreate wires the views and the shared image loader, then setupAdapter reads the feed
 * id and title from the intent, starts a background refresh when the feed's last update is missing
 * or more than a day old, and binds the feed's item cursor to FeedItemAdapter. LoadFeedTask runs
 * the update off the main thread, swapping the list for the loader view while it runs and
 * requerying the cursor on success. The loadFeedTask field lets only one refresh run at a time.
 */
package com.belsavia.tinytunes;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.belsavia.tinytunes.data.DataHelper;
import com.belsavia.tinytunes.data.Feed;
import com.belsavia.tinytunes.util.FeedUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.Date;

public class FeedActivity extends AppCompatActivity {


  private static final String LOG_TAG = "com.belsavia.tinytunes.FeedActivity";

  public static final String FEED_TITLE = "feed_title"; // string value
  public static final String FEED_ID = "feed_id"; // integer value

  /**
   * setupAdapter adds this to the feed's last update time; the product is 86,400,000, well inside
   * int range.
   */
  public static final int REFRESH_TIME = 60 * 60 * 24 * 1000; // milliseconds in one day (1 day = 60 sec * 60 min * 24 hr * 1000 ms)

  private DataHelper dataHelper;
  private LoadFeedTask loadFeedTask;
  private FeedItemAdapter feedAdapter;
  private Cursor feedCursor;
  private View loader;
  private ListView list;
  private ActionBar actionbar;
  private ActionMode actionMode;
  private Feed feed;
  private ImageLoader imageLoader;
  private MainApplication app;
  private FeedUtil feedUtil;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.feed_item_view);


    app = (MainApplication)this.getApplication();
    feedUtil = new FeedUtil(app);
    dataHelper = app.getDataHelper();


    // Get a reference to the ListView in our layout
    list = (ListView) findViewById(android.R.id.list);

    loader = findViewById(R.id.loader);

    actionbar = getSupportActionBar();
    actionbar.setDisplayHomeAsUpEnabled(true);

    imageLoader = ImageLoader.getInstance();
    // The singleton must be initialised before populateView calls displayImage for any row.
    imageLoader.init(app.getImageLoaderConfig());

    // setupList only attaches the click handler, while setupAdapter needs the action bar and list
    // set above, so both come last.
    setupList();
    setupAdapter();
  }

  @Override
  protected void onDestroy() {
    // Cancelling a running refresh makes AsyncTask call onCancelled instead of onPostExecute.
    stopRefreshing();
    super.onDestroy();
  }

  private void setupList() {
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
        // The list is backed by this same cursor, so the clicked position is also the cursor row
        // whose title is read.
        feedCursor.moveToPosition(position);
        Intent intent = new Intent(FeedActivity.this, SearchActivity.class);

        String searchTerm = feedCursor.getString(feedCursor.getColumnIndex(MediaStore.MediaColumns.TITLE));

        try {
          // For "12:Some-Song" the leading digits and colon go first, giving "Some-Song", then the
          // dashes become spaces, giving "Some Song". A null title throws here, the exception is
          // swallowed, and the extra carries null.
          searchTerm = searchTerm.replaceAll("^[0-9]+:", "");
          searchTerm = searchTerm.replaceAll("-"," ");

        }
        catch (Exception e){}
        intent.putExtra("searchTerm", searchTerm);

        FeedActivity.this.startActivity(intent);
      }
    });
  }

  private void showLoader(boolean showLoader) {
    // The loader and the list are never visible at the same time.
    loader.setVisibility((showLoader) ? View.VISIBLE : View.GONE);
    list.setVisibility((showLoader) ? View.GONE : View.VISIBLE);
  }


  private void setupAdapter() {
    Intent intent = getIntent();
    // A missing id becomes -1, which is then passed to both database lookups.
    int feedId = intent.getIntExtra(FEED_ID, -1);
    String feedTitle = intent.getStringExtra(FEED_TITLE);

    actionbar.setTitle(feedTitle);

    feed = dataHelper.getFeed(feedId);

    // With no stored feed no refresh starts, but its items are still queried and shown.
    if(feed != null) {
      // If the last update was yesterday at 10:00, adding one day gives today 10:00, which is
      // before a current time of 10:01, so a refresh starts.
      if(feed.getLastUpdate() == null || (feed.getLastUpdate().getTime() + REFRESH_TIME) < (new Date()).getTime()) {
        refreshFeed(); // Automatic refresh once a day
      }
    }

    feedCursor = dataHelper.getFeedItems(feedId);
    // The activity now owns the cursor's lifecycle and deactivates it along with itself.
    startManagingCursor(feedCursor);

    // The from and to arrays are empty because populateView fills every row by hand.
    feedAdapter = new FeedItemAdapter(FeedActivity.this, R.layout.feed_item_row, feedCursor, new String[]{}, new int[]{});
    list.setAdapter(feedAdapter);
  }

  private void updateDisplay() {
    // Requerying reloads the rows, so items stored by the refresh appear in the list.
    feedCursor.requery();
  }

  private void stopRefreshing() {
    if (loadFeedTask != null) {
      loadFeedTask.cancel(true);
    }
  }

  private void refreshFeed() {
    // A refresh requested from the menu while one is running is ignored, because the field is
    // cleared only in onPostExecute.
    if (loadFeedTask == null) {
      loadFeedTask = new LoadFeedTask();
      loadFeedTask.execute(this.feed);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {


    // Returning false for other ids leaves them to other handlers.
    switch (item.getItemId()) {
      case R.id.option_refresh:
        refreshFeed();
        return true;
      case android.R.id.home:
        this.finish();
        return true;
      default:
        return false;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.feed_items_main, menu);
    return true;
  }

  class LoadFeedTask extends AsyncTask<Feed, Void, Boolean> {

    private Feed feed;

    @Override
    protected Boolean doInBackground(Feed... params) {
      this.feed = params[0];
      return feedUtil.updateFeed(this.feed);
    }

    @Override
    protected void onPostExecute(final Boolean success) {
      // The list is reloaded only on success, but the loader is hidden either way.
      if (success) {
        updateDisplay();
      }
      // Clearing the field lets the next refreshFeed call start a new task.
      loadFeedTask = null;
      showLoader(false);
    }

    @Override
    protected void onCancelled() {
      showLoader(false);
    }

    @Override
    protected void onPreExecute() {
      showLoader(true);
    }

  }

  /**
   * Binds each row's title and artwork by hand from the feed item cursor instead of through column
   * mappings.
   */
  class FeedItemAdapter extends SimpleCursorAdapter {

    /**
     * Kept so that newView can inflate the same row layout passed to the superclass.
     */
    protected int layout;

    public FeedItemAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
      super(context, layout, c, from, to);

      this.layout = layout;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
      LayoutInflater inflater = LayoutInflater.from(context);
      View v = inflater.inflate(this.layout, parent, false);

      // A new row is filled at once; recycled rows are refilled through bindView.
      populateView(cursor, v);

      return v;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {
      populateView(cursor, v);
    }

    protected void populateView(Cursor cursor, View view) {
      String title = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.TITLE));
      // This column must be present in the cursor returned by getFeedItems; its value is the
      // address handed to the image loader.
      String feedImage = cursor.getString(cursor.getColumnIndex("feed_image"));

      TextView title_view = (TextView) view.findViewById(R.id.title);
      final ImageView art = (ImageView) view.findViewById(R.id.art);
      final ProgressBar spinner = (ProgressBar) view.findViewById(R.id.spinner);

      // The spinner shows while the artwork loads and hides on either failure or completion; the
      // views are final so that the listener can reach them.
      imageLoader.displayImage(feedImage, art, new SimpleImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
          spinner.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
          spinner.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
          spinner.setVisibility(View.GONE);
        }
      });

      title_view.setText(title);

    }
  }
}
