/*
 * Shows the device's albums from the media store as a list. Each row holds the album name, its
 * song count in parentheses and cover art loaded in the background. onCreateView sets up the click
 * handler, then creates an empty adapter and starts loader 0. When loading finishes, the cursor
 * goes both to the adapter and to albumCursor, which the click handler reads to find the tapped
 * album. A tap opens LibrarySongActivity, filtered to that album's songs, and starts it for a
 * result through the host activity.
 */
package com.belsavia.tinytunes.fragments;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

public class LibraryAlbumsView extends Fragment implements IActionFragment, LoaderManager.LoaderCallbacks<Cursor> {

	private MainApplication app;
	private MainActivity activity;
	
	private ListView list;
	private AlbumAdapter adapter;
	/**
	 * Stays null until the first load finishes; the click handler does nothing while it is null.
	 */
	private Cursor albumCursor;
	
	private ImageLoader imageLoader;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View v = inflater.inflate(R.layout.library_type_view, container, false);
    	
    	activity = (MainActivity) getActivity();
        app = (MainApplication) activity.getApplication();

    	list = (ListView) v.findViewById(android.R.id.list);

        // The shared image loader is configured from the application before any row can be bound,
        // because every row calls displayImage.
        imageLoader = ImageLoader.getInstance();
    	imageLoader.init( app.getImageLoaderConfig() );
    	
    	setupList();
    	setupAdapter();
    	
        Tracker t = app.getDefaultTracker();
        // The "&cd" parameter carries the screen name for this screen-view hit.
        t.send(new HitBuilders.ScreenViewBuilder().set("&cd", "Library Album Screen").build());
    	
    	return v;
    }
    
    /**
     * Both IActionFragment methods do the same here: they finish the application-wide action mode
     * if one is open.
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
    
    private void setupAdapter(){
    	// The adapter starts with no cursor and empty from/to arrays, so SimpleCursorAdapter binds
    	// no columns itself; populateView fills every row.
    	adapter = new AlbumAdapter(activity, R.layout.library_album_row, null, new String[] {}, new int[] {});
    	list.setAdapter(adapter);
        
    	// Loader 0 leads to onCreateLoader and later onLoadFinished; initLoader reuses an existing
    	// loader with that id instead of querying again.
    	getLoaderManager().initLoader(0, null, this);
    }
    
    private void setupList(){
    	list.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if( albumCursor != null ){
					// Cursor rows come in list order, so the clicked position indexes the cursor
					// directly.
					albumCursor.moveToPosition(position);
					int albumId = albumCursor.getInt( albumCursor.getColumnIndex( MediaStore.Audio.Albums._ID ) );
					String albumTitle = albumCursor.getString( albumCursor.getColumnIndex( MediaStore.Audio.Albums.ALBUM ) );
					
			    	// The selection matches songs by album id; for example, album 42 gives
			    	// "album_id = 42".
			    	showLibrarySongView(albumTitle, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.ALBUM_ID + " = " + albumId);
				}
			}
    	});
    }
    private void showLibrarySongView(String title, Uri uri, String filter){
		Intent i = new Intent(activity, LibrarySongActivity.class);
		i.putExtra("mediaTitle", title);
		i.putExtra("mediaFilter", filter);
		i.putExtra("mediaUri", uri.toString());
		
		// The activity, not the fragment, starts the request, so its result reaches MainActivity
		// under PLAY_REQUEST_CODE.
		activity.startActivityForResult(i, MainActivity.PLAY_REQUEST_CODE);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	inflater.inflate(R.menu.library_main, menu);
    }

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// URI to use when retrieving data from the media database
	    Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI; 

	    String[] fields = {
	            MediaStore.Audio.Albums._ID,
	            MediaStore.Audio.Albums.ALBUM,
	            MediaStore.Audio.Albums.ARTIST,
	            MediaStore.Audio.Albums.NUMBER_OF_SONGS
	    };
	    
	    // There is no selection, so every album is returned, ordered ascending by album name.
	    CursorLoader cursorLoader = new CursorLoader(activity, uri, fields, null, null, MediaStore.Audio.Albums.ALBUM);
	    return cursorLoader;
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		albumCursor = cursor;
    	// swapCursor does not close the old cursor; the loader owns and closes it.
    	adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		  // Drops the adapter's reference before the loader closes its cursor.
		  adapter.swapCursor(null);
	}
	
	
	class AlbumAdapter extends SimpleCursorAdapter {
		protected int layout;
		
		public AlbumAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
			// The adapter keeps its own copy of the row layout for newView.
			this.layout = layout;
		}
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final LayoutInflater inflater = LayoutInflater.from(context);
			View v = inflater.inflate(layout, parent, false);

			// CursorAdapter follows newView with bindView on the same row, so a new row is
			// populated in both calls.
			populateView(cursor, v);
			return v;
		}
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			populateView(cursor, view);
		}
		protected void populateView(Cursor cursor, View view ){
			
			String albumName = cursor.getString( cursor.getColumnIndex( MediaStore.Audio.Albums.ALBUM ) );
			// For example, 12 songs show as "(12)".
			String songQuantity = "(" + cursor.getInt( cursor.getColumnIndex( MediaStore.Audio.Albums.NUMBER_OF_SONGS ) ) + ")";
			final Integer albumId = cursor.getInt( cursor.getColumnIndex( MediaStore.Audio.Albums._ID ) );
			
			TextView title = (TextView) view.findViewById(R.id.title);
			TextView count = (TextView) view.findViewById(R.id.count);
			final ImageView albumArt = (ImageView) view.findViewById(R.id.art);
			final ProgressBar spinner = (ProgressBar) view.findViewById(R.id.spinner);
			
			title.setText(albumName);
			count.setText(songQuantity);
			
			Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
			Uri uri = ContentUris.withAppendedId(sArtworkUri, albumId);
			
			// The spinner is shown while the art loads and hidden on both success and failure.
			imageLoader.displayImage(uri.toString(), albumArt, new SimpleImageLoadingListener(){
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
		}
	}
    	
}
