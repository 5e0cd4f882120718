/*
 * Shows music search results from several configured sources at once and lets the user pick songs
 * to queue, play or download. search() cancels any running work, clears the application's shared
 * result list and submits one SearchTask per source to a fixed thread pool. Each task blocks on
 * its service, removes itself from searchTasks and posts its songs back through handler, which
 * appends them and calls updateDisplay. searchSources keeps the newest SearchSource per service;
 * it feeds nextPage and lets results from replaced searches be dropped. Row taps, long presses and
 * checkboxes toggle selectedSongs, and setupActionBar opens or closes the action mode to match.
 */
package com.belsavia.tinytunes.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.SearchRecentSuggestions;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.belsavia.exigolib.data.ServiceResponse;
import com.belsavia.tinytunes.MainActivity;
import com.belsavia.tinytunes.MainApplication;
import com.belsavia.tinytunes.R;
import com.belsavia.tinytunes.SearchActivity;
import com.belsavia.tinytunes.data.DataHelper;
import com.belsavia.tinytunes.data.SettingsManager;
import com.belsavia.tinytunes.data.Song;
import com.belsavia.tinytunes.data.SongSource;
import com.belsavia.tinytunes.provider.MusicSearchSuggestionProvider;
import com.belsavia.tinytunes.searchengines.AbstractMusicService;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchView extends Fragment
{
	private static final String LOG_TAG = SearchView.class.getName();

	/**
	 * Size of the pool built for each search; with more sources than this, the extra tasks wait in
	 * the pool's queue.
	 */
	private static final int MAX_THREADS = 10;

	/**
	 * Field codes for sortSongs; the values 0, 1 and 2 are the cases its comparator switches on.
	 */
	public static final Integer SORT_TITLE = 0;
	public static final Integer SORT_BITRATE = 1;
	public static final Integer SORT_SIZE = 2;
	/**
	 * Used with find(), the lazy prefix first matches nothing, so group 1 is the run of digits and
	 * dots at the very start: "320 kbps" gives "320", "4.5 MB" gives "4.5", but "~4 MB" gives an
	 * empty group.
	 */
	private static final Pattern NUMBER_MATCH = Pattern.compile(".*?([0-9\\.]*)");

	private SearchActivity activity;
	private MainApplication app;
	private DataHelper dataHelper;
	private SettingsManager settings;

	private View loader;
	private View empty;
	private View searchResults;
	private View footer;
	private View loadingMore;
	private View loadMore;
	private Button emptySearchButton;
	private Button emptyChartButton;
	private ListView searchList;
	private View header;

	private SongAdapter songAdapter;
	private SearchRecentSuggestions suggestions;
	private String currentSearch;
	/**
	 * Set in onCreateOptionsMenu; the empty-search button and the header expand it, so they rely
	 * on the menu having been created.
	 */
	private MenuItem searchMenuItem;

	/**
	 * Tasks submitted but not yet finished. Pool threads remove from it while the UI adds and
	 * reads, hence the synchronized wrapper; its size drives the loading footer and isEmpty.
	 */
	private List<SearchTask> searchTasks = Collections.synchronizedList(new ArrayList<SearchTask>());
	/**
	 * Futures of the first-page tasks from search(), popped and cancelled when the next search
	 * starts.
	 */
	private Stack<Future> runningTasks = new Stack<Future>();
	/**
	 * Newest SearchSource per service, written by each SearchTask constructor; it carries the page
	 * counters for nextPage and is the identity postResult checks against.
	 */
	private Map<SongSource, SearchSource> searchSources = new HashMap<SongSource, SearchSource>();
	private ExecutorService executor;
	/**
	 * Created with the fragment, so posted results run on the thread that created it, where the
	 * views are touched.
	 */
	private Handler handler = new Handler();

	/**
	 * Songs the user has ticked; every toggle goes through contains, so a song is added or removed
	 * by Song equality.
	 */
	private List<Song> selectedSongs = new ArrayList<Song>();
	/**
	 * Contextual bar shown while songs are selected; each action works on selectedSongs.
	 */
	private ActionMode.Callback actionModeCallback = new ActionMode.Callback()
	{
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.search_context, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			// The menu never changes after creation, so false reports that nothing was updated.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			switch(item.getItemId())
			{
				case R.id.song_download:
					downloadSelected();
					return true;
				case R.id.song_menu_play:
					playSelected();
					return true;
				case R.id.song_add_queue:
					dataHelper.addSongsToTinyPlaylist(DataHelper.PLAYLIST_ID_QUEUE, selectedSongs);
					Toast.makeText(activity, activity.getResources().getString(R.string.added_to_queue, selectedSongs.size()), Toast.LENGTH_SHORT).show();
					// Clearing first makes setupActionBar finish the mode, which then runs
					// onDestroyActionMode.
					selectedSongs.clear();
					setupActionBar();
					return true;
				default:
					return false;
			}
		}

		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			// Runs however the mode ends, including the back button, so selection and checkboxes
			// are reset here.
			selectedSongs.clear();
			updateDisplay();
			app.setActionMode(null);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.search_results_view, container, false);
		activity = (SearchActivity) getActivity();
		app = (MainApplication) activity.getApplicationContext();
		dataHelper = app.getDataHelper();
		settings = new SettingsManager(app);
		suggestions = new SearchRecentSuggestions(activity, MusicSearchSuggestionProvider.AUTHORITY, MusicSearchSuggestionProvider.MODE);

		loader = view.findViewById(R.id.loader);
		empty = view.findViewById(R.id.empty);
		emptySearchButton = (Button) view.findViewById(R.id.empty_search_button);
		emptyChartButton = (Button) view.findViewById(R.id.empty_chart_button);
		searchResults = view.findViewById(R.id.results_view);
		searchList = (ListView) view.findViewById(R.id.search_list);
		footer = inflater.inflate(R.layout.search_footer, null, false);
		loadingMore = footer.findViewById(R.id.loading_more);
		loadMore = footer.findViewById(R.id.load_more);
		// The footer is added before the adapter is set, an order older ListView versions require;
		// it holds the loading and load-more indicators.
		searchList.addFooterView(footer);
		header = inflater.inflate(R.layout.search_header, null, false);

		// Views are looked up first because setupControls and setupAdapter attach to them.
		setupControls();
		setupAdapter();
		updateDisplay();
		// Needed for onCreateOptionsMenu to be called, which is what creates searchMenuItem.
		setHasOptionsMenu(true);

		// Reports a screen view to Google Analytics, with the screen name in the "&cd" field.
		app.getDefaultTracker().send(
			(new HitBuilders.ScreenViewBuilder())
				.set("&cd", "Search Screen")
				.build());

		return view;
	}

	@Override
	public void onDestroy()
	{
		// The last search's pool ends with the screen.
		if(executor != null)
			executor.shutdownNow();
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.search_main, menu);
		searchMenuItem = menu.findItem(R.id.search_menu_item);
		final androidx.appcompat.widget.SearchView searchAction = (androidx.appcompat.widget.SearchView) MenuItemCompat.getActionView(searchMenuItem);
		setupSearchAction(searchAction);
	}

	private void setupSearchAction(final androidx.appcompat.widget.SearchView searchAction)
	{
		searchAction.setSubmitButtonEnabled(true);
		searchAction.setQueryHint(getResources().getString(R.string.menu_search_hint));
		searchAction.setOnSearchClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Prefills the last term and selects all of it, so typing replaces it while
				// submitting unchanged repeats it.
				searchAction.setQuery(app.getLastSearchTerm(), false);
				EditText searchText = (EditText) v.findViewById(R.id.search_src_text);
				if(searchText != null) {
					searchText.selectAll();
				}
			}
		});

		searchAction.setOnQueryTextListener(new androidx.appcompat.widget.SearchView.OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextSubmit(String query)
			{
				// Start a new activity to do the search
				Intent intent = new Intent(activity, SearchActivity.class);
				intent.putExtra("searchTerm", query);
				startActivity(intent);
				MenuItemCompat.collapseActionView(searchMenuItem);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText)
			{
				// False leaves typing to the widget; no live search runs as the text changes.
				return false;
			}
		});
	}

	/**
	 * Records the term for the search field and the recent-query suggestions, then replaces
	 * whatever search is running.
	 */
	public void search(String term)
	{
		Log.d(LOG_TAG, "Start search for term: " + term);
		app.setLastSearchTerm(term);
		suggestions.saveRecentQuery(term, null);

		// Cancel whatever the previous search still has running, so a new term starts from a fresh
		// pool of MAX_THREADS workers. A cancelled task may never run to leave searchTasks, so the
		// list starts empty too.
		if(executor != null && !executor.isShutdown())
			executor.shutdownNow();

		// cancel(true) also interrupts tasks that are mid-request.
		while(!runningTasks.empty())
			runningTasks.pop().cancel(true);
		searchTasks.clear();

		executor = Executors.newFixedThreadPool(MAX_THREADS);

		// With no sources only the toast shows, and the previous results stay on screen.
		if(settings.getSearchSources().size() > 0)
		{
			currentSearch = term;
			app.getSearchSongs().clear();
			setupAdapter();
			// The fresh adapter is bound to the just-cleared shared list, and showLoader hides it
			// until the first result arrives.
			showLoader();

			for(SongSource source : settings.getSearchSources())
			{
				try
				{
					// Every source starts as page 1 of 1 until its first result sets totalPages.
					// Building the task registers this source in searchSources, replacing the
					// previous search's entry.
					SearchTask task = new SearchTask(new SearchSource(source.serviceInstance, term, 1, 1));
					searchTasks.add(task);
					runningTasks.push(executor.submit(task));
				}
				catch(Exception e)
				{
					// A failing source is logged and skipped, so the others still run.
					Log.e(LOG_TAG, "Failed adding search source: " + source.name, e);
				}
			}
		}
		else
		{
			Toast.makeText(activity, getResources().getString(R.string.no_search_sources), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks each source that reported more pages for its next one. The same SearchSource is reused
	 * with currentPage raised, so postResult's identity check still accepts it; page 1 of 3
	 * becomes page 2.
	 */
	public void nextPage()
	{
		for(SongSource source : settings.getSearchSources())
		{
			SearchSource search = searchSources.get(source);

			if(search != null && search.currentPage < search.totalPages)
			{
				// Only while this search's pool is live; onDestroy shuts it down.
				if(executor != null && !executor.isShutdown())
				{
					search.currentPage += 1;
					SearchTask task = new SearchTask(search);
					searchTasks.add(task);
					executor.submit(task);

					// The new task is already in searchTasks, so this shows the loading footer at
					// once.
					updateDisplay();
				}
			}
		}
	}

	/**
	 * Brings every view in line with the shared song list, searchTasks and searchSources. The null
	 * checks let it be called before onCreateView has found the views.
	 */
	public synchronized void updateDisplay()
	{
		// Empty means no songs and no pending task, so a search in flight never shows the empty
		// view.
		boolean empty = isEmpty();

		if(songAdapter != null)
			songAdapter.notifyDataSetChanged();

		// Every call hides the full-screen loader, so the first posted result replaces it with the
		// list.
		if(loader != null)
			loader.setVisibility(View.GONE);

		if(this.empty != null)
			this.empty.setVisibility(empty ? View.VISIBLE : View.GONE);

		if(searchList != null)
			searchList.setVisibility(empty ? View.GONE : View.VISIBLE);

		if(footer != null)
		{
			loadingMore.setVisibility(View.GONE);
			loadMore.setVisibility(View.GONE);

			// While any page is being fetched only the spinner shows; otherwise load-more appears
			// if some source has a later page, e.g. currentPage 1 with totalPages 4.
			if(searchTasks.size() > 0)
			{
				loadingMore.setVisibility(View.VISIBLE);
			}
			else
			{
				for(SongSource source : searchSources.keySet())
				{
					SearchSource search = searchSources.get(source);

					if(search.currentPage < search.totalPages)
						loadMore.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	public void showLoader()
	{
		loader.setVisibility(View.VISIBLE);
		searchList.setVisibility(View.GONE);
		empty.setVisibility(View.GONE);
	}

	/**
	 * Starts the action mode on the first selection and keeps its count current; with nothing
	 * selected it finishes the mode, whose callback clears the state.
	 */
	public void setupActionBar()
	{
		int selected = selectedSongs.size();

		if(selected > 0)
		{
			if(app.getActionMode() == null)
				app.setActionMode(activity.startSupportActionMode(actionModeCallback));

			app.getActionMode().setTitle(activity.getResources().getString(R.string.selected, selectedSongs.size()));
		}
		else
		{
			if(app.getActionMode() != null)
				app.getActionMode().finish();
		}
	}

	public void selectAll()
	{
		selectedSongs.addAll(app.getSearchSongs());
		updateDisplay();
		setupActionBar();
	}

	/**
	 * Sorts the shared list in place, so the adapter shows the new order after updateDisplay.
	 * Titles go A to Z ignoring case; bitrate and size go largest first because their comparison
	 * is negated. Any other field compares all as equal, and the stable sort keeps the order.
	 */
	public void sortSongs(final int field)
	{
		Collections.sort(app.getSearchSongs(), new Comparator()
		{
			@Override
			public int compare(Object object1, Object object2)
			{
				Song song1 = (Song) object1;
				Song song2 = (Song) object2;

				int comparison = 0;

				switch(field)
				{
					case 0:
						// Title
						comparison = compareStrings(song1.getTitle(), song2.getTitle());
						break;
					case 1:
						// Bitrate
						comparison = compareNumbers(song1.getBitrate(), song2.getBitrate());
						comparison = comparison * -1;
						break;
					case 2:
						// Size
						comparison = compareNumbers(song1.getSize(), song2.getSize());
						comparison = comparison * -1;
						break;
				}

				return comparison;
			}
		});

		updateDisplay();
	}

	/**
	 * Compares the leading numbers of two strings as floats. Null, empty or non-numeric text
	 * counts as 0, because an empty capture makes Float.valueOf throw and the catch keeps the
	 * default: "128 kbps" against "n/a" compares 128 with 0.
	 */
	private int compareNumbers(String string1, String string2)
	{
		Float float1 = 0f;
		Float float2 = 0f;

		try
		{
			if (string1 != null && string1.length() > 0)
			{
				Matcher matcher = NUMBER_MATCH.matcher(string1);
				float1 = Float.valueOf(matcher.find() ? matcher.group(1) : "0");
			}
		}
		catch (Exception e)
		{
			// Not a number
		}

		try
		{
			if (string2 != null && string2.length() > 0)
			{
				Matcher matcher = NUMBER_MATCH.matcher(string2);
				float2 = Float.valueOf(matcher.find() ? matcher.group(1) : "0");
			}
		}
		catch (Exception e)
		{
			// Not a number
		}

		return float1.compareTo(float2);
	}

	/**
	 * Lowercases with Locale.US so the order does not vary with device language; null titles sort
	 * after all text.
	 */
	private int compareStrings(String string1, String string2)
	{
		if (string1 == null && string2 == null)
			return 0;
		if (string1 == null)
			return 1;
		if (string2 == null)
			return -1;

		return string1.toLowerCase(Locale.US).compareTo(string2.toLowerCase(Locale.US));
	}

	private boolean isEmpty()
	{
		return app.getSearchSongs().size() < 1 && searchTasks.size() < 1;
	}

	private void setupControls()
	{
		emptySearchButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Opens the search field in the action bar; searchMenuItem must exist by then.
				MenuItemCompat.expandActionView(searchMenuItem);
			}
		});

		emptyChartButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Returns to the main screen, naming the tab by its string resource id.
				Intent intent = new Intent(activity, MainActivity.class);
				intent.putExtra("tab", R.string.search_tab);
				startActivity(intent);
			}
		});

		searchList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		searchList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The bound check ignores taps on the footer, whose position equals the song
				// count: with 20 songs the footer is position 20.
				if(position > -1 && position < app.getSearchSongs().size())
				{
					try
					{
						// Update selected song items
						Song song = app.getSearchSongs().get(position);

						if(selectedSongs.contains(song))
							selectedSongs.remove(song);
						else
							selectedSongs.add(song);

						updateDisplay();
						setupActionBar();
					}
					catch (Exception e)
					{
						Log.e(LOG_TAG, "Failed selecting row", e);
					}
				}
			}
		});

		searchList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				if(position > -1 && position < app.getSearchSongs().size())
				{
					try
					{
						// Update selected song items
						Song song = app.getSearchSongs().get(position);
						// The checkbox is set directly because no updateDisplay follows here.
						CheckBox checkMark = (CheckBox) view.findViewById(R.id.song_checkbox);

						if(selectedSongs.contains(song))
						{
							checkMark.setChecked(false);
							selectedSongs.remove(song);
						}
						else
						{
							checkMark.setChecked(true);
							selectedSongs.add(song);
						}

						setupActionBar();
					}
					catch (Exception e)
					{
						Log.e(LOG_TAG, "Failed long click on row", e);
					}
				}

				// True consumes the press, so the click listener does not toggle the song straight
				// back.
				return true;
			}
		});

		loadMore.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				nextPage();
			}
		});

		header.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MenuItemCompat.expandActionView(searchMenuItem);
			}
		});
	}

	/**
	 * Binds a new adapter to the application's shared result list; tasks append to that list, so
	 * the adapter sees new songs once notified.
	 */
	private void setupAdapter()
	{
		songAdapter = new SongAdapter(activity, R.layout.search_row, app.getSearchSongs());
		searchList.setAdapter(songAdapter);
	}

	/**
	 * Adds the selection to the queue and makes its first song current: with 5 songs queued,
	 * startIndex is 5, the first added song's index when the add appends. Playback then starts and
	 * the main screen opens on the queue tab.
	 */
	private void playSelected()
	{
		// The selection is still non-empty here, so this only refreshes the title and the mode
		// stays open.
		setupActionBar();

		int startIndex = app.getQueueCount();
		dataHelper.addSongsToTinyPlaylist(DataHelper.PLAYLIST_ID_QUEUE, selectedSongs);
		settings.setCurrentSongIndex(startIndex);
		dataHelper.loadCurrentSong();

		activity.startPlayback();

		Intent intent = new Intent(activity, MainActivity.class);
		intent.putExtra("tab", R.string.queue_tab);
		startActivity(intent);
	}

	private void downloadSelected()
	{
		dataHelper.addSongsToTinyPlaylist(DataHelper.PLAYLIST_ID_DOWNLOADS, selectedSongs);
		activity.startDownloads();
	}

	/**
	 * One service's query with its paging state; totalPages comes from the last accepted result
	 * and currentPage is the page last requested.
	 */
	class SearchSource
	{
		public AbstractMusicService service;
		public String search;
		public int totalPages;
		public int currentPage;

		public SearchSource(AbstractMusicService service, String search, int totalPages, int currentPage)
		{
			this.service = service;
			this.search = search;
			this.totalPages = totalPages;
			this.currentPage = currentPage;
		}
	}

	/**
	 * Fetches one page for one source on a pool thread and hands the outcome back through handler.
	 */
	class SearchTask implements Runnable
	{
		private SearchSource source;

		public SearchTask(SearchSource source)
		{
			this.source = source;
			// Registering at construction is what makes a newer task for the same service
			// supersede an older one.
			searchSources.put(source.service.getSongSource(), source);
		}

		@Override
		public void run()
		{
			// Blocks this pool thread until the service answers.
			final ServiceResponse result = source.service.searchSongs(source.search, source.currentPage);

			// Removed before posting so the spinner can clear when the last page lands; once a new
			// search has cleared the list, contains is false and nothing changes.
			if(searchTasks.contains(this))
				searchTasks.remove(this);

			postResult(result);
		}

		private void postResult(final ServiceResponse result)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// On failure nothing is added and the page count stays as it was, and so it is
					// for a search that a newer one has replaced. The display is still refreshed
					// so the loading footer clears.
					if(result.getSuccess() && searchSources.get(source.service.getSongSource()) == source)
					{
						Map resultMap = (Map) result.getResult();
						// Appended rather than replaced, so later pages extend earlier ones.
						app.getSearchSongs().addAll((List<Song>) resultMap.get("songs"));
						// Without a "total" entry the source counts as one page, which hides
						// load-more for it.
						source.totalPages = resultMap.containsKey("total") ? (Integer) resultMap.get("total") : 1;

						Log.d(LOG_TAG, source + " results total pages: " + source.totalPages);
					}

					updateDisplay();
				}
			});
		}
	}

	/**
	 * Binds rows to the shared song list by position and mirrors selectedSongs in each checkbox.
	 */
	class SongAdapter extends ArrayAdapter<Song>
	{
		private Context context;

		public SongAdapter(Context context, int layoutId, List<Song> songs)
		{
			super(context, layoutId, songs);
			this.context = context;
		}

		@Override
		public View getView(int position, View row, ViewGroup parent)
		{
			// Reuses a recycled row when offered; its texts, check state and listener are all
			// overwritten below.
			if(row == null)
			{
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.search_row, null);
			}

			try
			{
				final Song song = app.getSearchSongs().get(position);
				TextView title = (TextView) row.findViewById(R.id.song);
				TextView artist = (TextView) row.findViewById(R.id.artist);
				TextView album = (TextView) row.findViewById(R.id.album);
				TextView length = (TextView) row.findViewById(R.id.song_duration);
				TextView details = (TextView) row.findViewById(R.id.quality);
				CheckBox checkMark = (CheckBox) row.findViewById(R.id.song_checkbox);

				title.setText(song.getName() != null ? song.getName() : song.getTitle());
				artist.setText(song.getArtist());
				album.setText(song.getAlbum());
				length.setText(song.getLength());

				String qualityString = "";
				qualityString += (song.getBitrate() != null ? song.getBitrate() : "");
				qualityString += song.getSize() != null ? (qualityString.length() > 0 ? " - " : "") + song.getSize() : "";
				// Bitrate and size are joined by " - " only when both exist, and the source
				// ordinal is always appended: "320", "5 MB" and ordinal 2 give "320 - 5 MB  → 2".
				qualityString += "  \u2192 " + song.getSource().ordinal();
				details.setText(qualityString);
				details.setVisibility(qualityString.length() > 0 ? View.VISIBLE : View.GONE);

				length.setVisibility(song.getLength() != null ? View.VISIBLE : View.GONE);
				artist.setVisibility(song.getArtist() != null ? View.VISIBLE : View.GONE);
				album.setVisibility(song.getAlbum() != null ? View.VISIBLE : View.GONE);

				checkMark.setChecked(selectedSongs.contains(song));
				// Set again on every bind so a recycled row toggles the song it now shows.
				checkMark.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if(selectedSongs.contains(song))
							selectedSongs.remove(song);
						else
							selectedSongs.add(song);

						setupActionBar();
						updateDisplay();
					}
				});
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, "Failed getting view", e);
			}

			return row;
		}
	}
}
