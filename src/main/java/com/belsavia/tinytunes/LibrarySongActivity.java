/*
 * Lists the songs behind a media URI and filter taken from the intent, leaving the list itself to
 * a LibrarySongView fragment from the layout. onCreate loads the current song through DataHelper,
 * finds the fragment and action bar, then setupSongView reads the extras, sets the title and
 * passes the source to the fragment. The title is also passed as the playlist name, but only when
 * the URI lies under the external playlists URI. The menu offers select-all and up navigation.
 */
package com.belsavia.tinytunes;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import com.belsavia.tinytunes.data.DataHelper;
import com.belsavia.tinytunes.fragments.LibrarySongView;
import com.nostra13.universalimageloader.utils.L;

public class LibrarySongActivity extends AppCompatActivity {

  public static final String MEDIA_FILTER_KEY = "mediaFilter";
  public static final String MEDIA_URI_KEY = "mediaUri";
  public static final String MEDIA_TITLE_KEY = "mediaTitle";
  private static final String LOG_TAG = "com.belsavia.tinytunes.LibrarySongActivity";

  private DataHelper dataHelper;
  private LibrarySongView songView;
  private ActionBar actionbar;
  private ActionMode actionMode;
  private MainApplication app;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.library_song_activity);

    // This switches off logging in the image loader library for the whole process, not just for
    // this screen.
    L.disableLogging(); // turn off imageloader logs

    app = (MainApplication)this.getApplication();
    dataHelper = app.getDataHelper();

    dataHelper.loadCurrentSong();

    // The fragment is declared in the layout, so it can only be found after setContentView.
    songView = (LibrarySongView) getSupportFragmentManager().findFragmentById(R.id.song_fragment);
    actionbar = getSupportActionBar();
    actionbar .setDisplayHomeAsUpEnabled(true);

    setupSongView();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.select_all_library_songs:
        // The fragment does the selecting; returning true marks the item as handled.
        songView.selectAll();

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
    inflater.inflate(R.menu.library_song_main, menu);
    return true;
  }

  private void setupSongView() {
    Intent intent = getIntent();
    // The URI extra is expected to be present as a string.
    Uri uri = Uri.parse(intent.getStringExtra(MEDIA_URI_KEY));
    String mediaFilter = intent.getStringExtra(MEDIA_FILTER_KEY);
    String mediaTitle = intent.getStringExtra(MEDIA_TITLE_KEY);

    actionbar.setTitle(mediaTitle);
    songView.setSongSource(uri, mediaFilter, (uri.toString().startsWith(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI.toString())) ? mediaTitle : null);
  }
}
