/*
 * Lists the stored feeds under a search header and opens a feed's own screen when one is tapped.
 * onCreateView wires the controls, builds a cursor adapter over the feeds, and hides the loader.
 * updateDisplay and showLoader switch between the loading indicator and the list content. The
 * action mode callback only inflates a menu and refreshes the list when the mode closes.
 */
package com.belsavia.tinytunes.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;

import com.belsavia.tinytunes.FeedActivity;
import com.belsavia.tinytunes.MainActivity;
import com.belsavia.tinytunes.MainApplication;
import com.belsavia.tinytunes.R;
import com.belsavia.tinytunes.data.DataHelper;
import com.belsavia.tinytunes.data.SettingsManager;
import com.google.android.gms.analytics.HitBuilders;

import java.util.concurrent.ExecutorService;

public class FeedView extends Fragment {
	
	private static final String LOG_TAG = "com.belsavia.tinytunes.fragments.FeedView";
	private MainActivity activity;
	private DataHelper dataHelper;
	private FeedAdapter feedAdapter;
	private MainApplication app;
	private SettingsManager settings;
	private Handler handler = new Handler();
	private ExecutorService executor;
	private ListView feedList;
	private View empty;
	private View loader;
	private View feeds;
	private View header;
	private Cursor feedCursor;

	/**
	 * No menu item is handled, so the mode can be created but its items do nothing.
	 */
	private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.search_context, menu);

			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			item.getItemId();
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			updateDisplay();
			app.setActionMode(null);
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}
	};


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.search_feed_view, container, false);

		activity = (MainActivity) getActivity();
        app = (MainApplication)activity.getApplicationContext();
        dataHelper =  app.getDataHelper();
        settings = new SettingsManager(app);

		loader = view.findViewById(R.id.loader);
		empty = view.findViewById(R.id.empty);
        feeds = view.findViewById(R.id.feed_view);
		feedList = (ListView)view.findViewById(R.id.feed_list);
		// The header is added before setupAdapter runs. It takes list position 0, which shifts
		// every feed row down by one.
		header = inflater.inflate(R.layout.search_header, null, false);
        feedList.addHeaderView(header);

		setupControls();
        setupAdapter();
		updateDisplay();
		setHasOptionsMenu(true);

        app.getDefaultTracker().send(new HitBuilders.ScreenViewBuilder().set("&cd", "Feed Screen").build());

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.feeds_main, menu);
	}

	/**
	 * Both null checks let this run before onCreateView has created the cursor and views.
	 */
	public void updateDisplay() {
        if (feedCursor!=null)
            feedCursor.requery();
        if (loader!=null)
            loader.setVisibility(View.GONE);
	}

    public void showLoader() {
        loader.setVisibility(View.VISIBLE);
        empty.setVisibility(View.GONE);
    }

	public void setupActionBar() {
	}

    private void setupControls() {
        feedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The first list row is the search header
                int feedPosition = position - 1;
                // Maps the list position to a cursor row and drops taps outside the feed rows. For
                // example, position 3 opens cursor row 2, while position 0 gives -1 and is
                // ignored.
                if (feedPosition>-1 && feedPosition<feedCursor.getCount()) {
                    feedCursor.moveToPosition(feedPosition);
                    Intent intent = new Intent(activity, FeedActivity.class);
                    // FeedActivity receives the feed's "_id" and title as the "feed_id" and
                    // "feed_title" extras.
                    intent.putExtra("feed_id", feedCursor.getInt(feedCursor.getColumnIndex("_id")));
                    intent.putExtra("feed_title", feedCursor.getString(feedCursor.getColumnIndex("title")));
                    activity.startActivity(intent);
                }
            }
        });

        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openSearch();
            }
        });
    }

	private void setupAdapter() {
		feedCursor = dataHelper.getFeeds();
		// The activity manages the cursor's lifecycle, and updateDisplay reloads it with requery.
		activity.startManagingCursor(feedCursor);

		String[] from = new String[] {};
		int[] to = new int[] {};

		feedAdapter = new FeedAdapter(activity, R.layout.feed_row, feedCursor, from, to);
		feedList.setAdapter(feedAdapter);
	}

	class FeedAdapter extends SimpleCursorAdapter {
		protected int layout;

    	public FeedAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
    		super(context, layout, c, from, to);
    		this.layout = layout;
    	}

    	@Override
    	public View newView(Context context, Cursor cursor, ViewGroup parent) {
    		// Inflates the layout passed to the constructor, here R.layout.feed_row.
    		View view =  LayoutInflater.from(context).inflate(this.layout, parent, false);
    		populateView(cursor, view);
    		return view;
    	}

    	@Override
    	public void bindView(View view, Context context, Cursor cursor) {
    		populateView(cursor, view);
    	}

    	protected void populateView(Cursor cursor, View view) {
    		// Only the title column is shown on each row.
    		String feedTitle = cursor.getString(cursor.getColumnIndex("title"));

    		TextView titleText = (TextView)view.findViewById(R.id.title);
    		titleText.setText(feedTitle);
        }
    };
}
