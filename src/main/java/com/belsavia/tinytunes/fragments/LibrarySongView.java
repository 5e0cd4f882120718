/*
 * Lists audio files from the media store, either the whole library or the rows of one playlist,
 * and lets the user pick several of them to play, queue, add to a playlist, remove from a playlist
 * or delete. A CursorLoader runs the query for the current source, and onLoadFinished hands the
 * cursor both to the adapter and to songCursor, which the click handlers and row refresh move
 * around to read song ids. The selection is a list of media ids shared by the row checkboxes, the
 * list clicks and the contextual action mode. Each change calls setupActionBar to start, retitle
 * or end that mode, which is stored on the application object, and each completed action clears
 * the selection and reloads the list.
 */
package com.belsavia.tinytunes.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.belsavia.exigolib.util.TimeUtil;
import com.belsavia.tinytunes.LibrarySongActivity;
import com.belsavia.tinytunes.MainActivity;
import com.belsavia.tinytunes.MainApplication;
import com.belsavia.tinytunes.R;
import com.belsavia.tinytunes.data.DataHelper;
import com.belsavia.tinytunes.data.SettingsManager;
import com.belsavia.tinytunes.util.CommonActions;
import com.google.android.gms.analytics.HitBuilders;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class LibrarySongView extends Fragment implements IActionFragment, LoaderManager.LoaderCallbacks<Cursor> {
	private static final String LOG_TAG = LibrarySongView.class.getName();

	protected AppCompatActivity activity;
	private MainApplication app;
	private SettingsManager settings;
	protected DataHelper dataHelper;
	
	private ListView list;
	private Cursor songCursor;

	private ImageLoader imageLoader;
	
	/**
	 * Media ids in the order they were picked; playSelected starts playback at the first entry.
	 */
	protected List<Integer> selectedSongs = new ArrayList<>();
	
	private boolean canGetEmbeddedPicture = false;
	/**
	 * With a null mediaFilter and no playlist name this source lists the whole external audio
	 * library.
	 */
	protected Uri mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	protected String mediaFilter;
	protected boolean isPlaylist = false;
	protected boolean isDownloadPlaylist = false;
	private SongAdapter adapter;
	private Handler handler = new Handler();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.library_type_view, container, false);
		this.activity = (AppCompatActivity)getActivity();
		
		app = (MainApplication) activity.getApplication();
		settings = new SettingsManager(app);
		dataHelper = app.getDataHelper();
		
		list = (ListView) view.findViewById(android.R.id.list);
        
        imageLoader = ImageLoader.getInstance();
		// The loader must be configured before setupAdapter, because rows bound after a load ask
		// it for album art.
		imageLoader.init(app.getImageLoaderConfig());
        
        setupList();
        setupAdapter();
        app.getDefaultTracker().send(new HitBuilders.ScreenViewBuilder().set("&cd", "Library Song Screen").build());
        return view;
	}
	
	@Override
	public void onDestroy(){
	    super.onDestroy();
	    System.gc();
	}

	@Override
	public void setupActionBar() {
		// A non-empty selection reuses the mode already stored on the application, or starts one,
		// and shows the count in its title; an empty selection tears the mode down.
		if (selectedSongs.size() > 0){
			if (app.getActionMode() == null)
				app.setActionMode(activity
						.startSupportActionMode(actionModeCallback));
			app.getActionMode().setTitle(
					activity.getResources().getString(R.string.selected, selectedSongs.size()));
		}
		else
			removeActionBar();
	}

	@Override
	public void removeActionBar() {
		// Finishing the mode also runs onDestroyActionMode, which clears the selection again and
		// drops the stored mode.
		selectedSongs.clear();
		updateVisibleRows();
		if (app.getActionMode() != null)
			app.getActionMode().finish();		
	}
	
	public void selectAll() {
		if ( songCursor != null ){
			// Walks every row of the loaded cursor, not just the visible ones, and skips ids that
			// are already selected, so running it twice adds nothing.
			songCursor.moveToFirst();
			while (!songCursor.isAfterLast()) {
				Integer songId = songCursor.getInt(songCursor.getColumnIndex(getCursorSongIdField()));
				if (!selectedSongs.contains(songId))
					selectedSongs.add(songId);
				songCursor.moveToNext();
			}
			setupActionBar();
			updateVisibleRows();
		}		
	}
	
	public void setSongSource(Uri mediaUri, String mediaFilter, String playlistName){
		this.mediaUri = mediaUri;
		this.mediaFilter = mediaFilter;
		// The flags must be set before the reload, because getCursorSongIdField and getSortOrder
		// read them inside onCreateLoader; a null playlistName means library mode.
		this.isDownloadPlaylist = "TinyTunes Downloads".equals(playlistName);
		this.isPlaylist = playlistName != null;
		setupActionBar();
		updateDisplay();
	}

	public void updateDisplay() {
		// Restarting loader 0 makes onCreateLoader build a new query from the current source; it
		// is skipped while the fragment is not attached.
		if ( isAdded() ) getLoaderManager().restartLoader(0, null, this);
	}

	public void updateVisibleRows() {
		try {
			int first = list.getFirstVisiblePosition();
			int last = list.getLastVisiblePosition();
			
            for (int i = first; i <= last; i++ ) {
                // Child views are indexed from the first visible row, so list position i is child
                // i - first.
                View view = list.getChildAt(i-first);
                // Rows past the end of the cursor keep their checkbox state; a null cursor before
                // the first load throws here and ends in the catch below.
                if ( songCursor.isClosed() || i >= songCursor.getCount() ) continue;
                songCursor.moveToPosition(i);
                Integer songId = songCursor.getInt(songCursor.getColumnIndex(getCursorSongIdField()));
                ((CheckBox) view.findViewById(R.id.song_checkbox)).setChecked(selectedSongs.contains(songId));
			
            }
		} catch ( Exception e ){
			Log.e(LOG_TAG, "Error updating visible rows", e);
		}
	}
	
	private void setupList() {
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				if ( songCursor != null){
					songCursor.moveToPosition(position);
					Integer songId = songCursor.getInt(songCursor.getColumnIndex(getCursorSongIdField()));
					CheckBox box = (CheckBox) view.findViewById(R.id.song_checkbox);
					if (selectedSongs.contains(songId)){
						// remove is called with an Integer, so it drops that id value rather than
						// the item at an index.
						selectedSongs.remove(songId);
						box.setChecked(false);
					}
					else{
						selectedSongs.add(songId);
						box.setChecked(true);
					}
					setupActionBar();
					updateVisibleRows();
				}
			}
		});

		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				if ( songCursor != null){
					songCursor.moveToPosition(position);
					Integer songId = songCursor.getInt(songCursor.getColumnIndex(getCursorSongIdField()));
					if (songId != null){
						CheckBox box = (CheckBox) view
								.findViewById(R.id.song_checkbox);
						if (selectedSongs.contains(songId)) {
							box.setChecked(false);
							selectedSongs.remove(songId);
						} else {
							box.setChecked(true);
							selectedSongs.add(songId);
						}
						setupActionBar();
					}
				}
				// Returning true consumes the long press, so the plain click handler does not also
				// toggle the same row.
				return true;
			}
		});
	}
	
	/**
	 * Because the from and to arrays are empty, SimpleCursorAdapter binds nothing itself and
	 * populateView fills every field.
	 */
	class SongAdapter extends SimpleCursorAdapter {

		protected int layout;

		public SongAdapter(Context context, int layout, Cursor c, String[] from,
				int[] to, int flags) {
			super(context, layout, c, from, to, flags);
			this.layout = layout;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = LayoutInflater.from(context).inflate(layout, parent,
					false);
			populateView(cursor, view);
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			populateView(cursor, view);

		}
		
		/**
		 * Fills a row with song details, album art (with a loading spinner) and selection state.
		 */
		protected void populateView(Cursor cursor, View view) {
			
			final Integer songId = cursor.getInt(cursor.getColumnIndex(getCursorSongIdField()));
			final Long albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
			String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
			String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
			String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
			long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
			// Zero or a negative duration shows as blank text instead of a formatted time.
			String durFormat = duration > 0 ? TimeUtil.timeToString(duration) : "";
			
			final ImageView art = (ImageView) view.findViewById(R.id.art);
			final ProgressBar spinner = (ProgressBar)view.findViewById(R.id.spinner);
			Uri artUri = Uri.parse("content://media/external/audio/albumart");
			artUri = ContentUris.withAppendedId(artUri, albumId);
			imageLoader.displayImage(artUri.toString(), art, new SimpleImageLoadingListener(){
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						// The spinner stays visible until loading either fails or completes, and
						// both of those hide it.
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
			
			TextView songView = (TextView) view.findViewById(R.id.song);
			TextView artistView = (TextView) view.findViewById(R.id.artist);
			TextView albumView = (TextView) view.findViewById(R.id.album);
			TextView durationView = (TextView) view.findViewById(R.id.song_duration);
			CheckBox box = ((CheckBox) view.findViewById(R.id.song_checkbox));
			box.setChecked(selectedSongs.contains(songId));
			
			songView.setText(title);
			artistView.setText(artist);
			albumView.setText(album);
			durationView.setText(durFormat);
			
			// The listener is replaced on each bind and captures this row's id, so a recycled row
			// view never toggles the song it showed before.
			box.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (selectedSongs.contains(songId))
						selectedSongs.remove(songId);
					else
						selectedSongs.add(songId);

					setupActionBar();
					updateVisibleRows();
				}
			});
		}
	}

	private void setupAdapter() {
		// The adapter starts with no cursor; onLoadFinished supplies one after initLoader finishes
		// its query.
		adapter = new SongAdapter(activity, R.layout.library_song_row, null, new String[] {}, new int[] {}, 0);
		list.setAdapter(adapter);
		getLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.library_song_main, menu);
		// Brings the action mode back in line with any selection that already exists.
		setupActionBar();
	}

	protected ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.song_menu_play:
				playSelected();
				return true;
			case R.id.remove_library_song:
				removeFromPlaylist();
				return true;
			case R.id.delete_library_song:
				deleteSongs();  	
				return true;
			case R.id.add_to_existing:
				saveToPlaylist();
				// This case breaks out of the switch and so reaches the final return false, unlike
				// the other actions.
				break;
			case R.id.add_to_new:
				createPlaylist();
				return true;
				
			case R.id.add_to_queue:
				// Appends the selected ids to the queue; setupActionBar then sees an empty
				// selection and ends the action mode.
				dataHelper.addMediaToTinyPlaylist(DataHelper.PLAYLIST_ID_QUEUE, selectedSongs);
				selectedSongs.clear();
				setupActionBar();
				updateDisplay();
				return true;
			default:
				break;
			}
			return false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(
					R.menu.library_song_context, menu);
			// The two conditions are negations of each other, so exactly one of these items shows:
			// remove for ordinary playlists, delete for the library and the downloads playlist.
			menu.findItem(R.id.remove_library_song).setVisible(
					isPlaylist && !isDownloadPlaylist);
			menu.findItem(R.id.delete_library_song).setVisible(
					!isPlaylist || isDownloadPlaylist);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			selectedSongs.clear();
			updateVisibleRows();
			app.setActionMode(null);
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

	};

	private void removeFromPlaylist() {
		dataHelper.removeFromPlaylist(mediaUri, selectedSongs);
		// The toast reads the count before the selection is cleared below, so this order matters.
		Toast.makeText(activity, activity.getResources().getString(R.string.message_songs_removed_from_playlist, selectedSongs.size()),
				Toast.LENGTH_SHORT).show();
		selectedSongs.clear();
		updateDisplay();
		setupActionBar();
	}

	private void createPlaylist() {
		CommonActions.showSaveNewPlaylist(activity, dataHelper,
				new CommonActions.OnAcceptPlaylist() {
					@Override
					public void onSelect(Integer playlistId) {
						// This runs later, once a playlist is chosen in the dialog, and uses
						// whatever is selected at that moment.
						dataHelper.addSongsToPlaylist(playlistId, selectedSongs);
						Toast.makeText(
								activity, 
								activity.getResources().getString(
										R.string.message_songs_added_to_new_playlist,
										selectedSongs.size()), 
								Toast.LENGTH_SHORT).show();
						selectedSongs.clear();
						updateDisplay();
						setupActionBar();
					}
				});
	}

	private void saveToPlaylist() {
		CommonActions.showSaveToPlaylist(activity, dataHelper,
				new CommonActions.OnAcceptPlaylist() {
					@Override
					public void onSelect(Integer playlistId) {
						dataHelper.addSongsToPlaylist(playlistId, selectedSongs);
						Toast.makeText(
								activity, 
								activity.getResources().getString(
										R.string.message_songs_added_to_existing_playlist,
										selectedSongs.size()), 
								Toast.LENGTH_SHORT).show();
						selectedSongs.clear();
						updateDisplay();
						setupActionBar();
					}
				});
	}

	private void playSelected() {
		// The appended songs begin at the old queue length, so that length is the first guess for
		// the current index; for example a queue of 5 songs plus picks [42, 17] gives index 5.
		int originalQueueCount = app.getQueueCount();
		dataHelper.addMediaToTinyPlaylist(DataHelper.PLAYLIST_ID_QUEUE, selectedSongs);
		settings.setCurrentSongIndex(originalQueueCount);
		dataHelper.loadCurrentSong();
		
		// This overrides the first guess with the queue position of the first selected song among
		// the songs just appended. Queue rows hold the media id in song_id, not in their own _id.
		Cursor queue = dataHelper.getTinyPlaylistSongs(DataHelper.PLAYLIST_ID_QUEUE);
		// The search starts at the first appended row and stops at the first row whose song id
		// equals the first pick; in the example, song 42 at position 5 keeps index 5.
		for (queue.moveToPosition(originalQueueCount); !queue.isAfterLast() && !selectedSongs.isEmpty(); queue.moveToNext()){
			if (queue.getInt(queue.getColumnIndex(DataHelper.KEY_SONG_ID)) == selectedSongs.get(0)) {
				settings.setCurrentSongIndex(queue.getPosition());
				dataHelper.loadCurrentSong();
				break;
			}
		}
		queue.close();

		// When the list is hosted by the standalone library activity, it returns a play result to
		// its caller and closes; the main activity starts playback directly.
		if (activity instanceof LibrarySongActivity) {
			Intent result = new Intent();
			result.putExtra("action", "play");
			activity.setResult(Activity.RESULT_OK, result);
			activity.finish();
		} else if ( activity instanceof MainActivity){
			((MainActivity)activity).startPlayback();
		} 
	}

	private void deleteSongs() {
		// Only the positive button deletes; cancel leaves the selection and the action mode as
		// they were.
		new AlertDialog.Builder(activity)
			.setNegativeButton(R.string.cancel, null)
			.setTitle(R.string.delete_songs_title)
			.setMessage(R.string.delete_songs_message)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dataHelper.deleteSongs(selectedSongs);
					selectedSongs.clear();
					setupActionBar();
					updateDisplay();
				}
		})
		.create().show();
	}

	private String getCursorSongIdField(){
		// Playlist member rows carry the media id in the "audio_id" column, while library rows use
		// _ID, so the selection always holds media ids.
		return isPlaylist ? "audio_id" : MediaStore.Audio.Media._ID;
	}
	
	private String getSortOrder(){
		// The downloads playlist sorts newest modified first, other playlists by their play order,
		// and the library by title.
		return isDownloadPlaylist ? 
				MediaStore.Audio.Media.DATE_MODIFIED + " DESC" : 
					isPlaylist ? "play_order" : MediaStore.Audio.Media.TITLE;
	}	

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
		// The id column comes first and may repeat _ID in library mode; DATA and IS_MUSIC are
		// queried but never read by the row code.
		String[] projection = new String[] { 
				getCursorSongIdField(),
				MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.DATA, 
				MediaStore.Audio.Media.TITLE, 
				MediaStore.Audio.Media.ARTIST, 
				MediaStore.Audio.Media.ALBUM_ID,
				MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media.DURATION,
				MediaStore.Audio.Media.IS_MUSIC
				};
		
		String sort = getSortOrder();
		String filter = MediaStore.Audio.Media.IS_MUSIC + " != 0";
		if (mediaFilter != null){
			// For example a filter of "album_id=3" gives "is_music != 0 AND album_id=3".
			filter += " AND " + mediaFilter;
		}
		return new CursorLoader(activity, mediaUri, projection, filter, null, sort);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		this.songCursor = cursor;
		if (adapter != null )
			try { 
				// swapCursor does not close the old cursor; the loader owns the cursors it
				// delivers.
				adapter.swapCursor(cursor);
			} catch (Exception ex){
				Log.e(LOG_TAG, "Failed to swap cursor", ex);
			}
		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (adapter != null)
			adapter.swapCursor(null);
	}
}
