/*
 * Lists the media store's playlists by name and adds a contextual action mode for one selected
 * playlist. A tap opens LibrarySongActivity on that playlist's members. A long press stores the
 * playlist id in selectedPlaylistId and calls setupActionBar, which opens an action mode titled
 * with the playlist's name. That mode deletes the playlist or replaces the app queue with its
 * songs and starts playback. setupActionBar shows the mode while selectedPlaylistId is set and
 * removes it when the field is null. onDestroyActionMode clears both the selection and the stored
 * mode, and a delete restarts the loader so the list is queried again.
 */
package com.belsavia.tinytunes.fragments;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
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
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.belsavia.tinytunes.LibrarySongActivity;
import com.belsavia.tinytunes.MainActivity;
import com.belsavia.tinytunes.MainApplication;
import com.belsavia.tinytunes.R;
import com.belsavia.tinytunes.data.DataHelper;
import com.belsavia.tinytunes.data.SettingsManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class LibraryPlaylistsView extends Fragment implements IActionFragment,  LoaderManager.LoaderCallbacks<Cursor> {

	private MainApplication app;
	private SettingsManager settings;
	private MainActivity activity;
	private DataHelper dataHelper;
	
	private ContentResolver resolver;
	private Cursor playlistCursor;
	
	private ListView list;
	private PlaylistAdapter adapter;
	
	/**
	 * Null means no playlist is selected; a Long allows that state.
	 */
	private Long selectedPlaylistId;
	
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View v = inflater.inflate(R.layout.library_type_view, container, false);
    	
    	activity = (MainActivity) getActivity();
        app = (MainApplication) activity.getApplication();
        resolver = activity.getContentResolver();
        dataHelper = app.getDataHelper();
        settings = new SettingsManager(app) ;
        
    	list = (ListView) v.findViewById(android.R.id.list);

    	setupList();
    	setupAdapter();
    	
        Tracker t = app.getDefaultTracker();
        t.send(new HitBuilders.ScreenViewBuilder().set("&cd", "Library Playlist Screen").build());
    	
    	return v;
    }
    
    public void setupActionBar(){
    	if( selectedPlaylistId != null ){
    		// Enable the ActionBar before we set the display title.
    		if( app.getActionMode() == null ){
    			// The mode is stored on the application, so other library screens can finish it
    			// through their own setupActionBar or removeActionBar.
    			app.setActionMode( activity.startSupportActionMode(actionModeCallback) );
    		}
    		// Select the title column from our selected item, so we can set the ActionBar title.
        	Cursor cursor = activity.getContentResolver().query(
        			MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Playlists.NAME }, 
					MediaStore.Audio.Playlists._ID + " = " + selectedPlaylistId, null, null);
        	// Matching on _ID yields at most one row; its name becomes the action mode title.
        	cursor.moveToFirst();
        	String titleName = cursor.getString( cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME) );
        	cursor.close();
        	
        	app.getActionMode().setTitle(titleName);
        	
    	} else {
    		// Reached when the selection has been cleared, which closes the mode.
    		removeActionBar();
    		
    	}
    	
    }
    public void removeActionBar(){
    	// The selection is cleared before finish, which then runs onDestroyActionMode and nulls
    	// the stored mode.
    	selectedPlaylistId = null;
    	if( app.getActionMode() != null ){
    		app.getActionMode().finish();
    	}
    }
    protected ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

	    @Override
	    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	        // Inflate a menu resource providing context menu items
	        MenuInflater inflater = mode.getMenuInflater();
	        // This menu supplies the delete_playlist and playlist_menu_play items handled below.
	        inflater.inflate(R.menu.playlist_context, menu);
	        return true;
	    }

	    // Called each time the action mode is shown. Always called after onCreateActionMode, but
	    // may be called multiple times if the mode is invalidated.
	    @Override
	    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	        return false; // Return false if nothing is done
	    }

	    // Called when the user selects a contextual menu item
	    @Override
	    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
	        switch (item.getItemId()) {
            case R.id.delete_playlist:
            	// After the delete, clearing the selection sends setupActionBar down its closing
            	// branch, and updateDisplay requeries so the deleted playlist leaves the list.
            	dataHelper.deletePlaylist(selectedPlaylistId);
            	selectedPlaylistId = null;
		        setupActionBar();
		        updateDisplay();
		        break;
            	
            case R.id.playlist_menu_play:
            	// Nothing happens, and the mode stays open, unless DataHelper reports that
            	// external storage is writable.
            	if( dataHelper.getCanWriteToExternal() ){
            		// Get the cursor for the selected playlist.
            		Uri uri = MediaStore.Audio.Playlists.Members.getContentUri( "external", selectedPlaylistId );
            		// A null projection returns all member columns; the queue copy reads the
            		// AUDIO_ID column from each row.
            		Cursor cur = resolver.query( uri, null, null, null, null );
            		// Clear the Queue.
            		dataHelper.clearTinyPlaylist(DataHelper.PLAYLIST_ID_QUEUE);
            		// Add this playlist to our Queue.
                    dataHelper.addMediaToTinyPlaylist(DataHelper.PLAYLIST_ID_QUEUE, cur, MediaStore.Audio.Playlists.Members.AUDIO_ID);
                    
                    selectedPlaylistId = null;
            		// Set the song location to the beginning of our generated queue.
            		settings.setCurrentSongIndex(0);
            		dataHelper.loadCurrentSong();
                    
	            	activity.startPlayback();
	            	
                    // The cursor is closed only after the queue has been built from it.
                    cur.close();
                    // With the selection cleared, this closes the action mode, as delete does.
                    setupActionBar();
            	}
            	break;
            	
            default:
                break;
            }
	        // Both actions close the action mode themselves through setupActionBar.
	        return false;
	    }

	    // Called when the user exits the action mode
	    @Override
	    public void onDestroyActionMode(ActionMode mode) {
	    	// Covers the user dismissing the mode, so no stale selection survives. Clearing the
	    	// stored mode lets setupActionBar start a new one next time.
	    	selectedPlaylistId = null;
	    	app.setActionMode(null);
	    }
	};
	
	
    private void setupAdapter(){
    	adapter = new PlaylistAdapter(activity, R.layout.library_type_row, null, new String[] {}, new int[] {});
    	list.setAdapter(adapter);
        
    	getLoaderManager().initLoader(0, null, this);
    }
    
    private void updateDisplay(){
    	if( isAdded() ){
        	// restartLoader discards the old results and queries again. getLoaderManager needs the
        	// fragment to be attached, hence the isAdded guard.
        	getLoaderManager().restartLoader(0, null, this);
    	}
    }
    
    private void setupList(){
    	list.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps do nothing before the first load or when DataHelper reports external
				// storage unreadable.
				if( playlistCursor != null && dataHelper.getCanReadFromExternal() ){
					playlistCursor.moveToPosition(position);
					int playlistId = playlistCursor.getInt( playlistCursor.getColumnIndex( MediaStore.Audio.Playlists._ID ) );
					String playlistTitle = playlistCursor.getString( playlistCursor.getColumnIndex( MediaStore.Audio.Playlists.NAME ) );
					
					Uri uri = MediaStore.Audio.Playlists.Members.getContentUri( "external", playlistId );
					// No filter is needed, because the members URI already limits the rows to this
					// playlist.
					showLibrarySongView(playlistTitle, uri, null);
				}
			}
    	});
    	list.setOnItemLongClickListener(  new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if( playlistCursor != null ){
					playlistCursor.moveToPosition(position);
					// The id is kept in the field that drives setupActionBar; a later long press
					// simply replaces it and retitles the open mode.
					long playlistId = playlistCursor.getLong( playlistCursor.getColumnIndex( MediaStore.Audio.Playlists._ID ) );
					selectedPlaylistId = playlistId;
					
					setupActionBar();
					
				}
				// Returning true consumes the long press, so no click is delivered for it.
				return true;
			}
    	});
    }
    private void showLibrarySongView(String title, Uri uri, String filter){
		Intent i = new Intent(activity, LibrarySongActivity.class);
		i.putExtra("mediaTitle", title);
		i.putExtra("mediaFilter", filter);
		i.putExtra("mediaUri", uri.toString());
		
		activity.startActivityForResult(i, MainActivity.PLAY_REQUEST_CODE);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	inflater.inflate(R.menu.library_main, menu);
    }

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// URI to use when retrieving data from the media database
	    Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI; 

	    String[] fields = {
	            MediaStore.Audio.Playlists._ID,
	            MediaStore.Audio.Playlists.NAME
	    };
	    
	    // Every playlist is returned, ordered ascending by name.
	    CursorLoader cursorLoader = new CursorLoader(activity, uri, fields, null, null, MediaStore.Audio.Playlists.NAME);
	    return cursorLoader;
	}
	 
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		playlistCursor = cursor;
    	// The same cursor feeds both the adapter and the click handlers, so their positions match.
    	adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Clears the adapter before the loader closes the cursor.
		adapter.swapCursor(null);
	}
	
	
	class PlaylistAdapter extends SimpleCursorAdapter {
		protected int layout;
		
		public PlaylistAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
			this.layout = layout;
		}
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final LayoutInflater inflater = LayoutInflater.from(context);
			View v = inflater.inflate(layout, parent, false);

			// CursorAdapter calls bindView after newView, so a new row is filled twice.
			populateView(cursor, v);
			return v;
		}
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			populateView(cursor, view);
		}
		protected void populateView(Cursor cursor, View view ){
			
				// Only the name is shown; the row's other views are left untouched.
				String playlistTitle = cursor.getString( cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME) );
				
				TextView title = (TextView) view.findViewById(R.id.title);
				title.setText(playlistTitle);
		}
	}
    	
}
