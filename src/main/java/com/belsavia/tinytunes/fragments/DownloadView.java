/*
 * Shows the downloads playlist as a reorderable, multi-select list and keeps each row in step with
 * a bound download service. The fragment binds to the service when it is attached. Once connected,
 * it registers a handler whose callbacks all refresh the list, and then asks the service to
 * download the next song. Selected song ids live in selectedSongs, which row clicks, checkboxes,
 * select-all and the contextual action mode all share. After each change, setupActionBar opens,
 * retitles or finishes the action mode to match the selection count, and delete or retry acts on
 * that set and then clears it.
 */
package com.belsavia.tinytunes.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;

import com.belsavia.tinytunes.MainActivity;
import com.belsavia.tinytunes.MainApplication;
import com.belsavia.tinytunes.R;
import com.belsavia.tinytunes.data.DataHelper;
import com.belsavia.tinytunes.data.DownloadItem;
import com.belsavia.tinytunes.data.DownloadItemState;
import com.belsavia.tinytunes.service.SongDownloadService;
import com.belsavia.tinytunes.widget.DDListView;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.List;

public class DownloadView extends Fragment {
	
	private static final String LOG_TAG = DownloadView.class.getName();
	private DataHelper dataHelper;
	private MainActivity activity;
	private MainApplication app;
	private DDListView list;
	private View empty;
	private ProgressBar loader;
	private Cursor downloadCursor;
    private Button emptySearch;
    private SongAdapter adapter;
	
	/**
	 * Guards bind and unbind so a bind is requested at most once until the next unbind. It is set
	 * before the connection arrives, so songService can still be null while this is true.
	 */
	private boolean songServiceBound = false;
	private SongDownloadService songService;
	
	/**
	 * Holds song ids from the "_id" column, not list positions, so a selection survives reordering
	 * and requery. Because the elements are Integer objects, remove(songId) removes by value
	 * rather than by index.
	 */
	private List<Integer> selectedSongs = new ArrayList<Integer>();
	
	/**
	 * Moves the dropped song to the position of the song it was dropped on.
	 */
	private DDListView.DropListener listItemDropListener = new DDListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// Both ids are read before the reorder. For example, dragging row 0 onto row 3 passes
			// the ids at cursor positions 0 and 3 to reOrderSong, and updateDisplay then requeries
			// so the rows show the new order. Any failure, such as a position outside the cursor,
			// is logged instead of thrown.
			try {
				int fromId;
				downloadCursor.moveToPosition(from);
				fromId = downloadCursor.getInt(downloadCursor.getColumnIndex("_id"));
				downloadCursor.moveToPosition(to);
				int toId = downloadCursor.getInt(downloadCursor.getColumnIndex("_id"));
				
				dataHelper.reOrderSong(DataHelper.PLAYLIST_ID_DOWNLOADS, fromId, toId);
				updateDisplay();
			}catch (Exception ex) {
				Log.e(LOG_TAG, "Error re-ordering songs", ex);
			}
		}
    };
	
	private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
		
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu was not changed, so it stays as
			// onCreateActionMode built it.
			return false;
		}
		
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing here covers the user closing the mode with back or done, so checkboxes come
			// back unchecked on the next redraw. Nulling the stored mode lets setupActionBar start
			// a fresh one later.
			selectedSongs.clear();
			updateDisplay();
			app.setActionMode(null);
		}
		
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.download_context, menu);
			
			return true;
		}
		
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
				case R.id.delete:
					// Removes the selected songs from the downloads playlist, and if the service
					// is connected it cancels those songs too. After the clear, setupActionBar
					// sees an empty selection and finishes the mode.
					dataHelper.removeFromTinyPlaylist(DataHelper.PLAYLIST_ID_DOWNLOADS, selectedSongs);
					if (songService!=null)
						songService.cancelIfDownloading(selectedSongs);
					selectedSongs.clear();
					updateDisplay();
					setupActionBar();
					
					return true;
				case R.id.option_retry_downloads:
					// retryDownloads clears the selection and updates the action bar itself.
					retryDownloads();
					
					return true;
				default:
					return false;
			}
		}
	};
	
	private ServiceConnection connection = new ServiceConnection() {
		@Override
        public void onServiceDisconnected(ComponentName name) {
        	// Detaching the handler stops the service from calling back into this fragment once
        	// the connection is lost.
        	if (songService != null) {
				songService.setSongServiceHandler(null);
				songService = null;
        	}
        }
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        	// Each handler callback runs updateDisplay, which requeries the cursor so rows redraw
        	// with the current entries in SongDownloadService.downloadItems. downloadFinished also
        	// unbinds and stops the service.
        	songService = ((SongDownloadService.SongDownloadServiceBinder)service).getService();
        	songService.setSongServiceHandler(new SongDownloadService.SongServiceHandler() {
				@Override
				public void downloadStart(DownloadItem download) {
					updateDisplay();
				}
				
				@Override
				public void downloadProgressUpdate(DownloadItem download) {
					updateDisplay();
				}
				
				@Override
				public void downloadError(DownloadItem download) {
					updateDisplay();
				}
				
				@Override
				public void downloadComplete(Integer songId) {
					updateDisplay();
				}
				
				@Override
				public void downloadCancel(DownloadItem download) {
					updateDisplay();
				}
				
				@Override
				public void downloadFinished() {
					stopDownloaderService();
					updateDisplay();
				}
			});
        	// Each new connection asks the service to move on to its next download.
        	songService.downloadNextSong();
        }
    };


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.download_view, container, false);

		// The host must be a MainActivity whose application is a MainApplication, or these casts
		// throw.
		activity = (MainActivity) getActivity();
        app = (MainApplication)activity.getApplicationContext();
        dataHelper =  app.getDataHelper();
		
		loader = view.findViewById(R.id.loader);
		empty = view.findViewById(R.id.empty);
        emptySearch = (Button)view.findViewById(R.id.empty_search_button);
		list = (DDListView)view.findViewById(android.R.id.list);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        emptySearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.openSearch();
			}
		});
		
		// setupAdapter must run before updateDisplay, because updateDisplay picks between the list
		// and the empty view from the cursor that setupAdapter creates.
		setupList();
        setupAdapter();
		setHasOptionsMenu(true);
		updateDisplay();

        app.getDefaultTracker().send(new HitBuilders.ScreenViewBuilder().set("&cd", "Download Screen").build());

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		this.activity = (MainActivity) activity;
		// Binding starts at attach time, and songService stays null until onServiceConnected
		// arrives.
		bindDownloadService();
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		// Finishes the action mode if one is open, since this fragment is leaving or is no longer
		// current.
		setupActionBar();
		// Unbinding does not call onServiceDisconnected, so the service's handler is let go here.
		if (songService != null) {
			songService.setSongServiceHandler(null);
		}
		unbindDownloaderService();
		super.onDetach();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.download_main, menu);
		setupActionBar();
	}

	public void selectAll() {
		// Walks the cursor from the first row and adds each id not already selected. A second call
		// therefore adds nothing, and a null cursor does nothing.
		if (downloadCursor!=null) {
			downloadCursor.moveToFirst();
			while(!downloadCursor.isAfterLast()) {
				Integer songId = downloadCursor.getInt(downloadCursor.getColumnIndex("_id"));
				if (!selectedSongs.contains(songId))
					selectedSongs.add(songId);
				downloadCursor.moveToNext();
			}
			updateDisplay();
			setupActionBar();
		}
	}
	
	private void retryDownloads() {
		// Removing a selected song's entry from the shared downloadItems drops its old status, so
		// the row shows its duration again until the service records it anew. Either way the
		// service is then started and bound.
		if (songService!=null && SongDownloadService.downloadItems!=null) {
			for (Integer songId : selectedSongs) {
				// indexOfKey returns a negative value when the key is absent, so > -1 means the
				// entry exists.
				if (SongDownloadService.downloadItems.indexOfKey(songId) > -1)
					SongDownloadService.downloadItems.remove(songId);
			}
		}
		
		startDownloaderService();
		
		selectedSongs.clear();
		updateDisplay();
		setupActionBar();
	}

	public void updateDisplay() {
		boolean showEmpty = true;
		// The empty view shows when the cursor is null, closed or has no rows. Requery reloads the
		// playlist and makes the adapter rebind rows with current progress and checkbox state.
		if (downloadCursor!=null && !downloadCursor.isClosed()) {
			if (downloadCursor.getCount() >= 1)
				showEmpty = false;
			downloadCursor.requery();
		}
		
		list.setVisibility(showEmpty ? View.GONE : View.VISIBLE);
		empty.setVisibility(showEmpty ? View.VISIBLE : View.GONE);
	}

	public void setupActionBar() {
		activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		
		// A mode opens only with at least one selected song while this fragment is current. For
		// example, 3 selected gives the R.string.selected title formatted with 3. Otherwise an
		// open mode is finished, which runs onDestroyActionMode and clears the selection.
		if (selectedSongs.size() > 0 && activity.getCurrentFragment() == activity.getDownloadView()) {
			if (app.getActionMode() == null)
				app.setActionMode(activity.startSupportActionMode(actionModeCallback));
			app.getActionMode().setTitle(activity.getResources().getString(R.string.selected, selectedSongs.size()));
		} else {
			if (app.getActionMode() != null)
				app.getActionMode().finish();
		}
	}

	public void setListShown(boolean shown) {
		loader.setVisibility(shown ? View.GONE : View.VISIBLE);
		list.setVisibility(shown ? View.VISIBLE : View.GONE);
	}

    public void setupAdapter() {
    	// startManagingCursor hands the cursor's lifecycle to the activity.
    	downloadCursor = app.getDataHelper().getTinyPlaylistSongs(DataHelper.PLAYLIST_ID_DOWNLOADS);
		activity.startManagingCursor(downloadCursor);

		// The from/to arrays are empty because populateView binds every column by hand.
		String[] from = new String[] {};
		int[] to = new int[] {};

		adapter = new SongAdapter(activity, R.layout.download_row, downloadCursor, from, to);
		list.setAdapter(adapter);
    }
	
	private void setupList() {
		list.setDropListener(new DDListView.DropListener() {
			@Override
			public void drop(int from, int to) {
				listItemDropListener.drop(from, to);
			}
        });
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	// The list has no header, so the click position equals the cursor position. The
            	// tap toggles that song's id in the selection.
            	downloadCursor.moveToPosition(position);
            	
            	Integer songId = downloadCursor.getInt(downloadCursor.getColumnIndex("_id"));
            	if (songId != null) {
            		if (selectedSongs.contains(songId))
            			selectedSongs.remove(songId);
            		else
            			selectedSongs.add(songId);
            		
            		setupActionBar();
            		updateDisplay();
            	}
            }
        });
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
            	downloadCursor.moveToPosition(position);
            	
            	Integer songId = downloadCursor.getInt(downloadCursor.getColumnIndex("_id"));
            	if (songId != null) {
            		// A long click flips the row's checkbox directly instead of requerying, so
            		// only this row redraws.
            		CheckBox songCheckBox = (CheckBox)v.findViewById(R.id.song_checkbox);
            		if (selectedSongs.contains(songId)) {
            			songCheckBox.setChecked(false);
            			selectedSongs.remove(songId);
            		} else {
            			songCheckBox.setChecked(true);
            			selectedSongs.add(songId);
            		}
            		
            		setupActionBar();
            	}
				return true;
			}
		});
	}

	public void startDownloaderService() {
		Intent serviceIntent = new Intent(activity, SongDownloadService.class);
		// The service is started as well as bound, so it keeps running after an unbind until
		// stopDownloaderService stops it. The bind is skipped if one is already in place.
		activity.startService(serviceIntent);
		bindDownloadService();
	}

	public void stopDownloaderService() {
		if (activity!=null) {
			// Unbinding comes before stopService, and the whole step is skipped while the fragment
			// has no activity.
			unbindDownloaderService();
			Intent intent = new Intent(activity, SongDownloadService.class);
			activity.stopService(intent);
		}
	}

	public void bindDownloadService() {
		if (!songServiceBound) {
			songServiceBound = true;
			Intent bindIntent = new Intent(activity, SongDownloadService.class);
			// BIND_WAIVE_PRIORITY keeps this binding from raising the service process's scheduling
			// or memory priority.
			activity.bindService(bindIntent, connection, Context.BIND_WAIVE_PRIORITY);
		}
	}

	public void unbindDownloaderService() {
		if (songServiceBound) {
			if (connection != null) {
				try { activity.unbindService(connection); }
				catch (Exception ex) { Log.e(LOG_TAG, "Error unbinding connection", ex); }
			}
			// The flag is reset even when unbindService throws, so a later bind is allowed.
			songServiceBound = false;
		}
	}
	
	class SongAdapter extends SimpleCursorAdapter {
		protected int layout;
	    LayoutInflater inflater;
	    
    	public SongAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
    		super(context, layout, c, from, to);
    		this.layout = layout;
    		inflater = LayoutInflater.from(context);
    	}
    	
    	@Override
    	public View newView(Context context, Cursor cursor, ViewGroup parent) {
    		// Replaces the passed cursor with the adapter's own cursor, which the adapter has
    		// already moved to the row being built.
    		cursor = getCursor();
    		View view =  inflater.inflate(R.layout.download_row, parent, false);
    		populateView(cursor, view);
    		return view;
    	}
    	
    	@Override
    	public void bindView(View view, Context context, Cursor cursor) {
    		populateView(cursor, view);
    	}
    	
    	protected void populateView(Cursor cursor, View view) {
    		// Prefixes a 1-based position, so the row at cursor position 0 titled "My Song" reads
    		// "1 - My Song".
    		String position = (cursor.getPosition()+1) + " - ";
    		String title = position + cursor.getString(cursor.getColumnIndex("title"));
    		final Integer songId = cursor.getInt(cursor.getColumnIndex("_id"));
    		String duration = cursor.getString(cursor.getColumnIndex("length"));
    		
    		TextView songTitle = (TextView)view.findViewById(R.id.song_title);
    		CheckBox songCheckBox = (CheckBox)view.findViewById(R.id.song_checkbox);
    		
    		TextView progressStatus = (TextView)view.findViewById(R.id.progress_message);
    		TextView progressPercent = (TextView)view.findViewById(R.id.progress_percent);
    		ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
    		TextView songDuration = (TextView)view.findViewById(R.id.song_duration);
    		
    		DownloadItem download;
            // Progress is read only while the service is connected. Otherwise every row shows its
            // duration.
            if (songService != null)
            	download = SongDownloadService.downloadItems.get(songId);
            else
            	download = null;
            
    		if (download!=null) {
    			songDuration.setVisibility(View.GONE);
    			progressStatus.setText(download.getMessage());
    			progressPercent.setText(download.getProgressPercent() + "%");
    			progressBar.setProgress(download.getProgressPercent());
    			// While DOWNLOADING, the percent and bar show and the message hides; any other
    			// state shows only the message. That message is green for DOWNLOADING or
    			// PROCESSING and red for anything else.
    			progressStatus.setVisibility(download.getState() == DownloadItemState.DOWNLOADING ? View.GONE : View.VISIBLE);
    			progressPercent.setVisibility(download.getState() == DownloadItemState.DOWNLOADING ? View.VISIBLE : View.GONE);
    			progressBar.setVisibility(download.getState() == DownloadItemState.DOWNLOADING ? View.VISIBLE : View.GONE);
    			switch (download.getState()) {
					case DOWNLOADING:
					case PROCESSING:
						progressStatus.setTextColor(Color.GREEN);
						break;
					default:
						progressStatus.setTextColor(Color.RED);
						break;
    			}
    		} else {
    			songDuration.setVisibility(View.VISIBLE);
    			progressStatus.setVisibility(View.GONE);
    			progressPercent.setVisibility(View.GONE);
    			progressBar.setVisibility(View.GONE);
    		}

    		songTitle.setText(title);
    		songDuration.setText(duration);
    		
    		//Update check boxes
    		songCheckBox.setChecked(selectedSongs.contains(songId));
    		// A fresh listener is set on each bind because rows are recycled and songId must be
    		// the one for the current row.
    		songCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (selectedSongs.contains(songId))
						selectedSongs.remove(songId);
					else
						selectedSongs.add(songId);
					
            		setupActionBar();
            		updateDisplay();
				}
			});
        }
    };
}
