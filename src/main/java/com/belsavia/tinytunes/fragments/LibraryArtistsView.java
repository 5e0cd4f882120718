/*
 * Lists the media store's artists, ordered by name, with each artist's track count in parentheses.
 * onCreateView sets up the click handler, then an empty adapter, and starts loader 0. When loading
 * finishes, the cursor goes to both the adapter and artistCursor. A tap reads the artist at that
 * position and opens LibrarySongActivity for a result, with a selection that keeps only that
 * artist's songs. The action-mode methods only finish any action mode the application holds.
 */
package com.belsavia.tinytunes.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.belsavia.tinytunes.LibrarySongActivity;
import com.belsavia.tinytunes.MainActivity;
import com.belsavia.tinytunes.MainApplication;
import com.belsavia.tinytunes.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class LibraryArtistsView extends Fragment implements IActionFragment, LoaderManager.LoaderCallbacks<Cursor> {

	private MainApplication app;
	private MainActivity activity;
	
	private ListView list;
	private ArtistAdapter adapter;
	
	/**
	 * Null until the first load finishes; clicks are ignored while it is null.
	 */
	private Cursor artistCursor;
	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View v = inflater.inflate(R.layout.library_type_view, container, false);
    	
    	activity = (MainActivity) getActivity();
        app = (MainApplication) activity.getApplication();

    	list = (ListView) v.findViewById(android.R.id.list);
    	
    	setupList();
    	setupAdapter();
    	
        Tracker t = app.getDefaultTracker();
        // Screen-view hit whose "&cd" parameter names this screen.
        t.send(new HitBuilders.ScreenViewBuilder().set("&cd", "Library Artist Screen").build());
    	
    	return v;
    }
	
	/**
	 * Neither method opens an action mode; both finish the application-wide one if it exists.
	 */
	public void setupActionBar(){
    	if( app.getActionMode() != null ){
    		app.getActionMode().finish();
    	}
    }
    public void removeActionBar(){
    	if( app.getActionMode() != null ){
    		app.getActionMode().finish();
    	}
    }
    
    private void setupList(){
    	list.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if( artistCursor != null ){
					artistCursor.moveToPosition(position);
					// The cursor follows the list order, so the click position selects the
					// matching row.
					int artistId = artistCursor.getInt( artistCursor.getColumnIndex( MediaStore.Audio.Artists._ID ) );
					String artistName = artistCursor.getString( artistCursor.getColumnIndex( MediaStore.Audio.Artists.ARTIST ) );
			    	
					// For example, artist id 7 gives the selection "artist_id = 7".
					showLibrarySongView(artistName, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.ARTIST_ID + " = " + artistId);
				}
			}
    	});
    }
    private void showLibrarySongView(String title, Uri uri, String filter){
		Intent i = new Intent(activity, LibrarySongActivity.class);
		i.putExtra("mediaTitle", title);
		i.putExtra("mediaFilter", filter);
		i.putExtra("mediaUri", uri.toString());
		
		// Started through the activity so MainActivity receives the result under
		// PLAY_REQUEST_CODE.
		activity.startActivityForResult(i, MainActivity.PLAY_REQUEST_CODE);
    }
    
    private void setupAdapter(){
    	// With empty from/to arrays no column binds automatically, so populateView fills the row.
    	adapter = new ArtistAdapter(activity, R.layout.library_type_row, null, new String[] {}, new int[] {});
    	list.setAdapter(adapter);
        
    	getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	inflater.inflate(R.menu.library_main, menu);
    }
    
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// URI to use when retrieving data from the media database
	    Uri uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI; 

	    String[] fields = {
	            MediaStore.Audio.Artists._ID,
	            MediaStore.Audio.Artists.ARTIST,
	            MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
	            MediaStore.Audio.Artists.NUMBER_OF_TRACKS
	    };
	    
	    // No selection is given, so every artist is returned, ordered by name.
	    CursorLoader cursorLoader = new CursorLoader(activity, uri, fields, null, null, MediaStore.Audio.Artists.ARTIST);
	    return cursorLoader;
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		artistCursor = cursor;
    	// The loader keeps ownership of the cursor; swapCursor leaves the old one open for the
    	// loader to close.
    	adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
    	// Releases the adapter's hold on the cursor the loader is about to close.
    	adapter.swapCursor(null);
	}

	
	class ArtistAdapter extends SimpleCursorAdapter {
		protected int layout;
		
		public ArtistAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
			this.layout = layout;
		}
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final LayoutInflater inflater = LayoutInflater.from(context);
			View v = inflater.inflate(layout, parent, false);

			// CursorAdapter also calls bindView on a row right after newView, so a new row gets
			// populateView twice.
			populateView(cursor, v);
			return v;
		}
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			populateView(cursor, view);
		}
		protected void populateView(Cursor cursor, View view ){
			
				String artistName = cursor.getString( cursor.getColumnIndex( MediaStore.Audio.Artists.ARTIST ) );
				// The track count is shown in parentheses; for example, 30 tracks become "(30)".
				String songQuantity = "(" + cursor.getInt( cursor.getColumnIndex( MediaStore.Audio.Artists.NUMBER_OF_TRACKS ) ) + ")";

				TextView title = (TextView) view.findViewById(R.id.title);
				TextView count = (TextView) view.findViewById(R.id.count);
				
				title.setText(artistName);
				count.setText(songQuantity);
		}
	}
    	
}
