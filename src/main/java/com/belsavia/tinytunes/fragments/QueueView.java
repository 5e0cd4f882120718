/*
 * Shows the play queue as a drag-and-drop list backed by a cursor over the queue playlist, with
 * transport controls that drive a bound MusicPlaybackService. Attaching the fragment starts and
 * binds the service and launches a background thread that polls playback position every 200 ms,
 * posting seek bar and time updates through the fragment's Handler. Once the service connects, its
 * status handler refreshes the controls and the visible rows. Rows are selected by song id in
 * selectedSongs, which is shared by long clicks, checkbox handles, selectAll and the contextual
 * action mode; setupActionBar opens or finishes that mode from the selection size. Reorders and
 * deletes go through DataHelper, then updateDisplay requeries the cursor.
 */
package com.belsavia.tinytunes.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;

import com.belsavia.exigolib.util.TimeUtil;
import com.belsavia.tinytunes.MainActivity;
import com.belsavia.tinytunes.MainApplication;
import com.belsavia.tinytunes.R;
import com.belsavia.tinytunes.data.DataHelper;
import com.belsavia.tinytunes.data.PlayerState;
import com.belsavia.tinytunes.data.SettingsManager;
import com.belsavia.tinytunes.data.Song;
import com.belsavia.tinytunes.service.MusicPlaybackService;
import com.belsavia.tinytunes.widget.DDListView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class QueueView extends Fragment {

	private static final String LOG_TAG = QueueView.class.getName();
	
	private DDListView list;
	private Button play;
	private Button pause;
	private Button previous;
	private Button next;
	private Button shuffle;
	private Button repeat;
	private Button library;
	private SeekBar seekbar;
	private TextView songDuration;
	private TextView songPosition;
	private TextView playerStatus;
	private ProgressBar loader;
	private View empty;
	
	private MainActivity activity;
	private SongAdapter adapter;
	private DataHelper dataHelper;
	private SettingsManager settings;
	private MainApplication app;
	private ImageLoader imageLoader;
	private Cursor queueCursor;
	/**
	 * Written on the UI thread and read by the monitor thread, so it is volatile; the loop exits
	 * once it is false.
	 */
	private volatile boolean progressMonitorRunning;
	private Thread progressMonitor;
	private Handler handler;
	private MusicPlaybackService playbackService;
	/**
	 * True from the moment bindService is requested until unbindPlaybackService runs, so unbinding
	 * happens at most once per bind.
	 */
	private boolean playbackServiceBound;
	/**
	 * Set when play is pressed before the service has connected; onServiceConnected consumes it
	 * and starts playback.
	 */
	private boolean startPlaybackOnBind;
	
	/**
	 * Holds song _id values, not list positions. Because elements are Integer, remove(songId)
	 * removes by value rather than by index.
	 */
	private List<Integer> selectedSongs;
	
	/**
	 * The Handler is tied to the looper of the thread that constructs the fragment; the monitor
	 * thread posts UI updates to it.
	 */
	public QueueView(){
		super();
		progressMonitorRunning = false;
		handler = new Handler();
		playbackServiceBound = false;
		startPlaybackOnBind = false;
		selectedSongs = new ArrayList<Integer>();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.queue_view, container, false);
		// activity is also assigned in onAttach, which runs first; here it is refreshed for the
		// view setup that follows.
		activity  = (MainActivity)getActivity();
		app = (MainApplication)activity.getApplicationContext();
		dataHelper = app.getDataHelper();
		// settings must exist before setupControls, because it ends by calling updateControls,
		// which reads shuffle and repeat mode.
		settings = new SettingsManager(activity);
		loader = (ProgressBar) rootView.findViewById(R.id.loader);
		list = (DDListView)rootView.findViewById(android.R.id.list);
		empty = rootView.findViewById(R.id.empty);
		play = (Button) rootView.findViewById(R.id.play);
		pause = (Button) rootView.findViewById(R.id.pause);
		previous = (Button) rootView.findViewById(R.id.previous);
		next = (Button) rootView.findViewById(R.id.next);
		shuffle = (Button) rootView.findViewById(R.id.shuffle);
		repeat = (Button) rootView.findViewById(R.id.repeat);
		library = (Button) rootView.findViewById(R.id.empty_library_button);
		seekbar = (SeekBar) rootView.findViewById(R.id.seekbar);
		songDuration = (TextView) rootView.findViewById(R.id.duration);
		songPosition = (TextView) rootView.findViewById(R.id.progress_time);
		playerStatus = (TextView) rootView.findViewById(R.id.player_status_message);
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(app.getImageLoaderConfig());
		setupControls();
		setupList();
		// setupAdapter creates queueCursor, so it must run before updateDisplay, which decides on
		// the empty view from that cursor.
		setupAdapter();
		setHasOptionsMenu(true);
		updateDisplay();
		Tracker tracker = app.getDefaultTracker();
		tracker.send(new HitBuilders.ScreenViewBuilder().set("&cd", "Queue Screen").build());
		return rootView;
	}
	
	@Override
	public void onAttach(Activity activity) {
		this.activity = (MainActivity)activity;
		startPlaybackService();
		startProgressMonitor();
		super.onAttach(activity);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Scrolls the list to the index of the current song as stored in settings.
		list.setSelection(settings.getCurrentSongIndex());
		resetProgress();
	}
	
	@Override
	public void onDetach() {
		setupActionBar();
		unbindPlaybackService();
		stopProgressMonitor();
		super.onDetach();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		inflater.inflate(R.menu.queue_main, menu);
		setupActionBar();
	}
	
	/**
	 * Secondary progress starts at 100, a full buffer, until the service reports a buffer position
	 * through onBufferChanged.
	 */
	private void resetProgress(){
		songDuration.setText(TimeUtil.timeToString(0));
		songPosition.setText(TimeUtil.timeToString(0));
		seekbar.setProgress(0);
		seekbar.setSecondaryProgress(100);
	}
	
	/**
	 * DataHelper reorders by song id, so the dragged positions are first turned into the _id
	 * values of those rows. For example, dragging row 0 onto row 2 passes the ids found at
	 * positions 0 and 2. updateDisplay then requeries to show the new order.
	 */
	private DDListView.DropListener listItemDropListener = new DDListView.DropListener(){

		@Override
		public void drop(int from, int to) {
			queueCursor.moveToPosition(from);
			int fromId = queueCursor.getInt(queueCursor.getColumnIndex("_id"));
			queueCursor.moveToPosition(to);
			int toId = queueCursor.getInt(queueCursor.getColumnIndex("_id"));
			dataHelper.reOrderSong(DataHelper.PLAYLIST_ID_QUEUE, fromId, toId);
			updateDisplay();
		}
	};
	
	private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
	    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	    	MenuInflater inflater = mode.getMenuInflater();
	        inflater.inflate(R.menu.queue_context, menu);
	        return true;
	    }

	    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	        // Returning false tells the framework the menu was not changed.
	        return false;
	    }

	    // Delete consumes the click; download falls through and returns false.
	    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
	        int itemId = item.getItemId();
	        if (itemId == R.id.delete) {
	            deleteSelected();
	            return true;
	        } else if (itemId == R.id.song_download) {
	            downloadSelected();
	        }
	        return false;
	    }

	    // Clearing the selection and the stored mode lets setupActionBar start a fresh mode on the
	    // next selection.
	    public void onDestroyActionMode(ActionMode mode) {
	    	selectedSongs.clear();
	    	updateVisibleRows();
	    	app.setActionMode(null);
	    }
	};
	
	/**
	 * If the playing song is among those selected, it is stopped before its row is removed; this
	 * is skipped while the service is unbound. The selection is then emptied, so setupActionBar
	 * finishes the action mode.
	 */
	private void deleteSelected(){
		if(playbackService != null){
			if(app.getCurrentSong() != null &&
			   selectedSongs.contains(app.getCurrentSong().getId())){
				playbackService.stopSong();
			}
		}
		
		dataHelper.removeFromTinyPlaylist(DataHelper.PLAYLIST_ID_QUEUE, selectedSongs);
		selectedSongs.clear();
		updateDisplay();
		setupActionBar();
	}
	
	private void downloadSelected(){
		if(queueCursor != null && !queueCursor.isClosed()){
			List<Song> downloads = new ArrayList<Song>();
			queueCursor.moveToFirst();
			
			while(!queueCursor.isAfterLast()){
				Song song = dataHelper.createSong(queueCursor);
				if(selectedSongs.contains(song.getId())){
					if(song.getUri() != null && !song.getUri().startsWith("content://")){
						downloads.add(song);
					}
				} 
				queueCursor.moveToNext();
			}
			
			dataHelper.addSongsToTinyPlaylist(DataHelper.PLAYLIST_ID_DOWNLOADS, downloads);
			activity.startDownloads();
		}
	}
	
	private void startProgressMonitor(){
		// Stopping first ensures only one monitor thread runs at a time.
		stopProgressMonitor();
		progressMonitorRunning = true;
		Runnable loop = new Runnable(){
			public void run(){
				progressUpdateLoop();
			}
		};
		progressMonitor = new Thread(loop);	
		progressMonitor.start();
	}
	
	private void stopProgressMonitor(){
		// The flag is cleared before the interrupt, so a thread woken from sleep sees false at the
		// loop test and ends.
		progressMonitorRunning = false;
		if(progressMonitor != null){
			Thread temp = progressMonitor;
			progressMonitor = null;
			temp.interrupt();
		}
	}
	
	/**
	 * A do-while loop, so it polls at least once even if the flag was already cleared. Percent is
	 * position / duration * 100; for example, 30000 / 120000 * 100 = 25. At 0 / 0 the result is
	 * NaN, which intValue turns into 0. Every exception, including the interrupt from
	 * stopProgressMonitor, is swallowed, and the flag decides whether to continue.
	 */
	private void progressUpdateLoop(){
		do{
			try{
				if(playbackService != null){
					final Float percent = ((float)playbackService.getCurrentPosition() / (float)playbackService.getCurrentDuration()) * 100;
					// Views may only be touched on the Handler's thread, so the update is posted
					// there; errors such as views not yet created are ignored.
					handler.post(new Runnable(){
						public void run(){
							try{
								seekbar.setProgress(percent.intValue());
								songDuration.setText(TimeUtil.timeToString(playbackService.getCurrentDuration()));
								songPosition.setText(TimeUtil.timeToString(playbackService.getCurrentPosition()));
							} catch(Exception e){}
						}
					});
				}		
				Thread.sleep(200);			
			}catch(Exception e){
				
			}	
		} while(progressMonitorRunning);
	}
	
	/**
	 * Starting the service before binding keeps it alive after this fragment unbinds.
	 */
	public void startPlaybackService(){
		Intent intent = new Intent(activity, MusicPlaybackService.class);
		activity.startService(intent);
		bindPlaybackService();
	}
	
	public void stopPlaybackService(){
		unbindPlaybackService();
		Intent intent = new Intent(activity, MusicPlaybackService.class);
		activity.stopService(intent);
	}
	
	public void bindPlaybackService(){
		playbackServiceBound = true;
		Intent intent = new Intent(activity, MusicPlaybackService.class);
		// BIND_WAIVE_PRIORITY keeps this binding from raising the service's process priority.
		activity.bindService(intent, playbackConnection, Context.BIND_WAIVE_PRIORITY);
	}
	
	public void unbindPlaybackService(){
		// Exceptions from unbindService are logged rather than thrown, and the flag is cleared
		// either way.
		if(playbackServiceBound){
			if(playbackConnection != null){
				try {
					activity.unbindService(playbackConnection);
				} catch (Exception e) {
					Log.e(LOG_TAG, "Error unbinding playback connection", e);
				}
			}
			playbackServiceBound = false;
		}
	}
	
	private ServiceConnection playbackConnection = new ServiceConnection(){

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Removing the status handler stops the service from calling back into this fragment
			// after the connection drops.
			if(playbackService != null){
				playbackService.setOnStatusChangeHandler(null);
				playbackService = null;
			}
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast to the service's own binder class to obtain the service instance
			// directly.
			playbackService = ((MusicPlaybackService.MusicPlaybackServiceBinder)binder).getService();
			playbackService.setOnStatusChangeHandler(new MusicPlaybackService.MusicPlaybackStatusChangeHandler(){

				@Override
				public void onStatusChanged(PlayerState state) {
					updateControls();
					updateVisibleRows();
				}

				@Override
				public void onBufferChanged(int percentage) {
					// The percentage argument is not used; the secondary progress comes from the
					// service's buffer position.
					seekbar.setSecondaryProgress(playbackService.getCurrentBufferPosition());
				}
			});
			
			if(startPlaybackOnBind){
				startPlaybackOnBind = false;
				startPlayback();
			}
			
			updateControls();
		}

	};
	
	/**
	 * An action mode is started only when songs are selected and the queue is the activity's
	 * current fragment. An existing mode held by the app is reused and only its title is updated;
	 * for example, three selections format R.string.selected with 3. Otherwise any open mode is
	 * finished, which clears the selection through onDestroyActionMode.
	 */
	public void setupActionBar(){
		ActionBar ab = activity.getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(false);
		
		if(selectedSongs.size() > 0 &&
		   activity.getCurrentFragment() == activity.getQueueView()){
			if(app.getActionMode() == null){
				app.setActionMode(activity.startSupportActionMode(actionModeCallback));
			}
			Resources res = activity.getResources();
			app.getActionMode().setTitle(res.getString(R.string.selected, selectedSongs.size()));	
		} else if(app.getActionMode() != null){
			app.getActionMode().finish();
		}
	}
	
	/**
	 * Adds the _id of every row, skipping ids already selected. It does nothing when no cursor
	 * exists.
	 */
	public void selectAll(){
		if(queueCursor != null){
			queueCursor.moveToFirst();
			while(!queueCursor.isAfterLast()){
				Integer songId = queueCursor.getInt(queueCursor.getColumnIndex("_id"));
				if(!selectedSongs.contains(songId)){
					selectedSongs.add(songId);
				}
				queueCursor.moveToNext();
			}
			updateVisibleRows();
			setupActionBar();
		}
	}
	
	/**
	 * With no service yet, the request is deferred to onServiceConnected. When the service is
	 * paused, it resumes. In every other state, playSong is called with a null id, leaving the
	 * choice of song to the service.
	 */
	private void startPlayback(){
		if(playbackService == null){
			startPlaybackOnBind = true;
			bindPlaybackService();
		} else {
			if(playbackService.getState() == PlayerState.PAUSED){
				playbackService.resumeSong();
			} else {
				playbackService.playSong(null);
			}
		}
	}
	
	private void setupControls(){
		play.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				startPlayback();				
			}
			
		});
		
		pause.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(playbackService != null){
					playbackService.pauseSong();
				}
			}
			
		});
		
		next.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(playbackService != null){
					playbackService.nextSong();
				}
			}
			
		});
		
		previous.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(playbackService != null){
					playbackService.previousSong();
				}
			}
			
		});
		
		shuffle.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				settings.setShuffle(!settings.getShuffle());
				updateControls();
			}
			
		});
		
		repeat.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Cycles through three values: for example, 2 becomes (2 + 1) % 3 = 0.
				settings.setRepeatMode((settings.getRepeatMode() + 1) % 3);		
				updateControls();
			}
			
		});
		
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onStopTrackingTouch(SeekBar seekbar) {
				if(playbackService != null){
					playbackService.seek(seekbar.getProgress());
				}
			}
			
			public void onStartTrackingTouch(SeekBar seekbar) {};

			public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {};
			
		});
		
		library.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				activity.selectLibraryTab();
			}
		});
		
		updateControls();
	}	
	
	/**
	 * With no service or an unlisted state such as PAUSED, play shows and the status is empty. The
	 * status line is hidden when its text is empty. INVISIBLE, rather than GONE, keeps the hidden
	 * button's space in the layout.
	 */
	private void updateControls(){
		boolean showPlay = true;
		String status = "";
		if(playbackService != null){
			switch(playbackService.getState()){
				case PLAYING:
					showPlay = false;
					break;
				case FAILED:
					showPlay = true;
					status = activity.getResources().getString(R.string.failed_playing);
					break;				
				case BUFFERING:
					showPlay = false;
					status = activity.getResources().getString(R.string.buffering);
					break;									
				case LOADING:
					showPlay = false;
					status = activity.getResources().getString(R.string.loading);
					break;
				default:
					break;
			}
		} 
		
		playerStatus.setText(status);
		playerStatus.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
		play.setVisibility(showPlay ? View.VISIBLE : View.INVISIBLE);
		pause.setVisibility(showPlay ? View.INVISIBLE : View.VISIBLE);
		shuffle.setSelected(settings.getShuffle());

		// A repeat mode outside the three constants leaves the current background unchanged.
		switch(settings.getRepeatMode()){
			case SettingsManager.REPEAT_MODE_NONE:
				repeat.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.ic_media_repeat));
				break;
			case SettingsManager.REPEAT_MODE_ALL: 
				repeat.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.ic_media_repeat_on));
				break;
			case SettingsManager.REPEAT_MODE_ONE:
				repeat.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.ic_media_repeat_one_on));
				break;
		}		
	}

	private void setupList(){
		list.setDropListener(new DDListView.DropListener(){

			@Override
			public void drop(int from, int to) {
				listItemDropListener.drop(from, to);
				
			}});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap plays that row's song by id; it is ignored while the service is unbound.
				if(queueCursor != null && !queueCursor.isClosed() && playbackService != null){
					queueCursor.moveToPosition(position);
					Integer songId = queueCursor.getInt(queueCursor.getColumnIndex("_id"));
					playbackService.playSong(songId);
				}																						
			}
		});
		
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Toggles the row's selection like the checkbox handle does. Returning true
				// consumes the long press, so no item click follows.
				if(queueCursor != null && !queueCursor.isClosed()){
					queueCursor.moveToPosition(position);
					final Integer songId = queueCursor.getInt(queueCursor.getColumnIndex("_id"));
					if(songId != null){
						CheckBox checkbox = (CheckBox)view.findViewById(R.id.song_checkbox);	
					   
						if( selectedSongs.contains(songId) ){	
							checkbox.setChecked(false);
							selectedSongs.remove(songId);					
						} else {
							checkbox.setChecked(true);
							selectedSongs.add(songId);
						}
						setupActionBar();
					}
				}    
									
				return true;
			}
			
		});
	}
	
	/**
	 * requery refreshes the existing cursor in place, so the adapter picks up the changed rows.
	 * The empty view shows when the cursor is missing, closed or has no rows.
	 */
	public void updateDisplay(){
		boolean emptyShown;

		if(queueCursor != null && !queueCursor.isClosed()){
			queueCursor.requery();				
			emptyShown = queueCursor.getCount() < 1;					
		} else {
			emptyShown = true;
		}
				
		list.setVisibility(emptyShown ? View.GONE : View.VISIBLE);
		empty.setVisibility(emptyShown ?  View.VISIBLE : View.GONE);	
	}
	
	/**
	 * Refreshes checkboxes and the playing icon on visible rows only, without rebinding the
	 * adapter. A child index is position minus the first visible position; for example, with row
	 * 10 first visible, row 12 is child 2. Any failure is logged and the rest of the rows are
	 * skipped.
	 */
	public void updateVisibleRows(){
		try{
			int firstPos = list.getFirstVisiblePosition();
			int lastPos = list.getLastVisiblePosition();

			for(int i = firstPos; i <= lastPos; i++){
				View view = list.getChildAt(i - firstPos);
				queueCursor.moveToPosition(i);
				final Integer songId = queueCursor.getInt(queueCursor.getColumnIndex("_id"));
				CheckBox box = (CheckBox)view.findViewById(R.id.song_checkbox);
				ImageView playingIcon = (ImageView)view.findViewById(R.id.playing_icon);
				boolean isPlayingSong = app.getCurrentSong() != null && 
										app.getCurrentSong().getId() == songId;
				playingIcon.setVisibility(isPlayingSong ? View.VISIBLE : View.GONE);
				box.setChecked(selectedSongs.contains(songId));
			}
		}catch(Exception e){
			Log.e(LOG_TAG, "Error updating checkmarks", e);
		}
	}

	/**
	 * The loader and the list are shown alternately.
	 */
	public void setListShown(boolean shown){
		loader.setVisibility(shown ? View.GONE : View.VISIBLE);
		list.setVisibility(shown ? View.VISIBLE : View.GONE);
	}

	
	public void setupAdapter(){
		// The activity manages the cursor's lifecycle. The from/to arrays are empty because
		// populateView binds every field by hand.
		queueCursor = app.getDataHelper().getTinyPlaylistSongs(DataHelper.PLAYLIST_ID_QUEUE);
		activity.startManagingCursor(queueCursor);	
		adapter = new SongAdapter(activity, 
								  R.layout.queue_row,
								  queueCursor,
								  new String[] {},
								  new int[] {});
		list.setAdapter(adapter);
	}
	
	class SongAdapter extends SimpleCursorAdapter {

		protected int layout;

		public SongAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
			this.layout = layout;
		}

		/**
		 * Populates the new view at once from the adapter's cursor, which is already positioned on
		 * the row being created.
		 */
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			Cursor c = getCursor();

			final LayoutInflater inflater = LayoutInflater.from(context);
			View v = inflater.inflate(layout, parent, false);
			populateView(c, v);

			return v;

		}

		public void bindView(View v, Context context, Cursor c) {
			populateView(c, v);
		}

		protected void populateView(Cursor cursor, View view) {
			String title = (cursor.getPosition() + 1) + " - " + cursor.getString(cursor.getColumnIndex("title"));
			final Integer songId = cursor.getInt(cursor.getColumnIndex("_id"));
			final Integer albumId = cursor.getInt(cursor.getColumnIndex("album_id"));
			String duration = cursor.getString(cursor.getColumnIndex("length"));
			String artist = cursor.getString(cursor.getColumnIndex("artist_name"));
			String path = cursor.getString(cursor.getColumnIndex("song_uri"));
			
			TextView titleView = (TextView)view.findViewById(R.id.song_title);
			final CheckBox checkbox = (CheckBox)view.findViewById(R.id.song_checkbox);
			final ImageView playingIcon = (ImageView)view.findViewById(R.id.playing_icon);
			TextView durationView = (TextView)view.findViewById(R.id.song_duration);
			TextView artistView = (TextView)view.findViewById(R.id.artist);
			View streamingIcon = view.findViewById(R.id.song_stream);
			View checkboxHandle = view.findViewById(R.id.checkbox_handle);
			boolean isPlayingSong = QueueView.this.app.getCurrentSong() != null && 
					   				QueueView.this.app.getCurrentSong().getId() == songId;
			playingIcon.setVisibility(isPlayingSong ? View.VISIBLE : View.GONE);
			titleView.setText(title);
			artistView.setText(artist);
			durationView.setText(duration);
			streamingIcon.setVisibility(path != null && !path.startsWith("content:") ? View.VISIBLE : View.GONE );
			artistView.setVisibility(artist != null && artist.length() > 0 ? View.VISIBLE : View.GONE);
			checkbox.setChecked(selectedSongs.contains(songId));
			
			// A new listener is attached on each bind, and it captures this row's songId and
			// checkbox, so a recycled view always acts on its current song.
			checkboxHandle.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					if( selectedSongs.contains(songId) ){	
						checkbox.setChecked(false);
						selectedSongs.remove(songId);					
					} else {
						checkbox.setChecked(true);
						selectedSongs.add(songId);
					}
					setupActionBar();
				}
			});
			
			final ImageView artView = (ImageView)view.findViewById(R.id.art);
			final ProgressBar spinner = (ProgressBar)view.findViewById(R.id.spinner);
			Uri artUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
			
			imageLoader.displayImage(artUri.toString(), artView, new SimpleImageLoadingListener(){

				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					spinner.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingStarted(String imageUri, View view) {
					spinner.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					spinner.setVisibility(View.GONE);
				}
				
			});
		}
	}
}
