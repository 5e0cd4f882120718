/*
 * Stores the app's own playlists, queued and downloaded songs, feeds and feed entries in a local
 * SQLite database, and bridges to Android MediaStore audio playlists and files on external
 * storage. Callers construct an instance, call open() before any database method and close() when
 * done. Every change to the queue playlist's song rows goes through playlistUpdated, which
 * recomputes the current song's position into the settings and reloads the current song into the
 * application object. A second group of methods picks a download directory from the settings,
 * derives file names for songs, and keeps the MediaStore download playlist in line with files on
 * disk. MediaStore calls are gated by storage flags that the constructor computes once.
 */
package com.belsavia.tinytunes.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Audio.AudioColumns;
import android.util.Log;

import com.belsavia.exigolib.util.TimeUtil;
import com.belsavia.tinytunes.MainApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataHelper {
	public static final String KEY_PRIMARY_KEY = "_id";
	/***Song table */
	public static final String DATABASE_TABLE_SONG = "song";
	/**
	 * Filled by the column default CURRENT_TIMESTAMP; none of the inserts here set it.
	 */
	public static final String KEY_ADD_DATE = "add_date";
	public static final String KEY_SOURCE = "source";
	public static final String KEY_TITLE = "title";
	/**
	 * Holds a MediaStore audio _ID for rows added from media, or the Song's own song id otherwise;
	 * KEY_PRIMARY_KEY is the local row id that remove, reorder and position lookups use.
	 */
	public static final String KEY_SONG_ID = "song_id";
	public static final String KEY_ALBUM_ID = "album_id";
	public static final String KEY_SONG_URI = "song_uri";
	public static final String KEY_BITRATE = "bitrate";
	public static final String KEY_LENGTH = "length";
	public static final String KEY_SIZE = "size";
	/**
	 * Each song row belongs to one playlist through this column, so the same track in two
	 * playlists is two rows with different primary keys.
	 */
	public static final String KEY_PLAYLIST_ID = "playlist_id";
	public static final String KEY_SONG_NAME = "song_name";
	public static final String KEY_ARTIST_NAME = "artist_name";
	public static final String KEY_ALBUM_NAME = "album_name";
	public static final String KEY_GENRE = "genre";
	public static final String KEY_YEAR = "year";
	public static final String KEY_TRACK_NUMBER = "track_number";
	public static final String KEY_COVER_ART_FILENAME = "cover_art_filename";
	/**
	 * Ascending track_order is playback order; appends take the playlist's current maximum plus
	 * one.
	 */
	public static final String KEY_TRACK_ORDER = "track_order";

	/***Playlist table */
	public static final String DATABASE_TABLE_PLAYLIST = "playlist";
	public static final String KEY_PLAYLIST_NAME = "name";
	/**
	 * Stored as the integer id of a PlaylistType and read back through PlaylistType.getById.
	 */
	public static final String KEY_PLAYLIST_TYPE = "type";

	/**Feed table*/
	public static final String DATABASE_TABLE_FEED = "feed";
	public static final String KEY_FEED_URI = "feed_uri";
	/**
	 * Epoch milliseconds written by saveFeed; NULL until a feed has been saved once.
	 */
	public static final String KEY_FEED_UPDATED = "feed_updated";

	/**Feed entry table*/
	public static final String DATABASE_TABLE_FEED_ENTRY = "feed_entry";
	public static final String KEY_FEED_ID = "feed_id";
	public static final String KEY_FEED_ITEM_TERM = "term";
	public static final String KEY_FEED_IMAGE = "feed_image";

	//Metadata not currently stored
	public static final String KEY_ESTIMATE_DURATION = "estimate_duration";
	public static final String KEY_AVERAGE_DURATION = "average_duration";
	public static final String KEY_SONG_COUNT = "song_count";

	public static final String DATABASE_NAME = "tinytunes";
	public static final String DOWNLOAD_PLAYLIST_NAME = "TinyTunes Downloads";

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the old number; each step there is
	 * guarded by oldVersion < n so a jump over several versions applies every step.
	 */
	private static final int DATABASE_VERSION = 3;
	
	/**
	 * Fixed local playlist ids; getNextLocalPlaylistId starts other playlists at 100 so they never
	 * collide with these.
	 */
	public static final Long PLAYLIST_ID_QUEUE = 1l;
	public static final Long PLAYLIST_ID_DOWNLOADS = 2l;
	public static final Long PLAYLIST_ID_DOWNLOADS_FINISHED = 3l;
	
	/**
	 * "if not exists" lets the statement run against a database that already has the table without
	 * failing.
	 */
	private static final String DATABASE_CREATE_SONG = " create table if not exists " + DATABASE_TABLE_SONG + " (" 
				+ KEY_PRIMARY_KEY + " integer primary key autoincrement, " 
				+ KEY_ADD_DATE + " timestamp default CURRENT_TIMESTAMP, " 
				+ KEY_SOURCE + " text, "
				+ KEY_TITLE + " text not null, " 
				+ KEY_SONG_ID + " integer, " 
				+ KEY_ALBUM_ID + " integer, " 
				+ KEY_SONG_URI + " text not null, " 
				+ KEY_BITRATE + " text, " 
				+ KEY_LENGTH + " text, " 
				+ KEY_SIZE + " text, " 
				+ KEY_PLAYLIST_ID + " integer, " 			
				+ KEY_SONG_NAME + " text, " 
				+ KEY_ARTIST_NAME + " text, " 
				+ KEY_ALBUM_NAME + " text, " 
				+ KEY_GENRE + " text, " 
				+ KEY_YEAR + " text, " 
				+ KEY_TRACK_NUMBER + " text, " 
				+ KEY_COVER_ART_FILENAME + " text, "
				+ KEY_TRACK_ORDER + " integer not null default 0"			
				+ ");";
	
	private static final String DATABASE_CREATE_PLAYLIST = "create table if not exists " + DATABASE_TABLE_PLAYLIST + " ("
				+ KEY_PRIMARY_KEY + " integer primary key autoincrement, "
				+ KEY_PLAYLIST_NAME + " text not null, "
				+ KEY_PLAYLIST_TYPE + " integer not null);";
	
	private static final String DATABASE_CREATE_FEED = "create table if not exists " + DATABASE_TABLE_FEED + " ("
				+ KEY_PRIMARY_KEY + " integer primary key autoincrement, "
				+ KEY_TITLE + " text not null, "
				+ KEY_FEED_URI + " text not null, "
				+ KEY_FEED_UPDATED + " int"
				+ ");";

	/**
	 * Entries point at a feed only through feed_id, with no foreign key, so populateFeeds clears
	 * both tables together to keep them consistent.
	 */
	private static final String DATABASE_CREATE_FEED_ENTRY = "create table if not exists " + DATABASE_TABLE_FEED_ENTRY + " ("
				+ KEY_PRIMARY_KEY + " integer primary key autoincrement, "
				+ KEY_FEED_ID + " integer not null, "
				+ KEY_TITLE + " text not null, "
				+ KEY_FEED_IMAGE + " text, "
				+ KEY_FEED_ITEM_TERM + " text not null"
				+ ");";

	/**
	 * Class.toString() yields "class " followed by the fully qualified name, which becomes the log
	 * tag.
	 */
	private static final String LOG_TAG = DataHelper.class.toString();
    /**
     * Character class of characters that cleanFilename strips from song titles before they become
     * file names.
     */
    private static final String RESERVED_CHAR_EXP = "[\\|\\\\?\\*<\":>\\+\\[\\]/']";

    private final Context context;
	private SQLiteDatabase db;
	
	private DatabaseHelper dbHelper;
    private MainApplication app;
    private SettingsManager settings;
    private ContentResolver resolver;
    /**
     * Both flags are set once in the constructor and are not re-evaluated if storage becomes
     * available or unavailable later.
     */
    private Boolean canWriteToExternal;
    private Boolean canReadFromExternal;
	
	/**
	 * Creates the schema on first open and migrates older schema versions in place.
	 */
	private static class DatabaseHelper  extends SQLiteOpenHelper {

		DatabaseHelper (Context context) {
			super (context, DATABASE_NAME, null, DATABASE_VERSION);		
		}
				
		@Override
		public void onCreate (SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE_PLAYLIST);
			db.execSQL(DATABASE_CREATE_SONG);
			db.execSQL(DATABASE_CREATE_FEED);
			db.execSQL(DATABASE_CREATE_FEED_ENTRY);
		}
		
		@Override
		public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion) {
			// A version 1 database receives both the feed_image column and the album_id column; a
			// version 2 database receives only album_id.
			if (oldVersion < 2) {
				db.execSQL("ALTER TABLE " + DATABASE_TABLE_FEED_ENTRY + " ADD COLUMN " + KEY_FEED_IMAGE + " text");
			}

			if (oldVersion < 3) {
				db.execSQL("ALTER TABLE " + DATABASE_TABLE_SONG + " ADD COLUMN " + KEY_ALBUM_ID + " integer");
			}
		}
	}
	
	/**
	 * The application context must be a MainApplication or the cast fails. The database is not
	 * opened here; open() must be called first.
	 */
	public DataHelper (Context context) {
		this.context = context;
		this.app = (MainApplication)context.getApplicationContext();
		this.settings = new SettingsManager(context);
		this.resolver = context.getContentResolver();
        // getSongDirectory may create the default directories and rewrite the setting; the read
        // flag uses the same write test, so both flags always start equal.
        this.canReadFromExternal = getSongDirectory() != null && canWriteTo(getSongDirectory().getAbsolutePath());
        this.canWriteToExternal = this.canReadFromExternal;
	}
	
	/**
	 * getWritableDatabase creates or upgrades the file as needed and can throw if the database
	 * cannot be opened for writing.
	 */
	public DataHelper open() throws SQLException {
		dbHelper = new DatabaseHelper(context);
		db = dbHelper.getWritableDatabase();
		return this;
	}
	
	/**
	 * Closes the database through the helper; the db field keeps its reference, so any later query
	 * on it fails until open() is called again.
	 */
	public void close() {
		dbHelper.close();
	}
	
	/**
	 * Replaces every feed and every feed entry in one transaction. On any exception the error is
	 * only logged and, because setTransactionSuccessful was not reached, the old rows stay. Feed
	 * ids come from the Feed objects, and feed_updated is left NULL for each new row.
	 */
	public void populateFeeds (List<Feed> feeds) {
		try {
			db.beginTransaction();
			db.delete(DATABASE_TABLE_FEED, null, null);
			db.delete(DATABASE_TABLE_FEED_ENTRY, null, null);
			// SQLite numbers named parameters by first appearance, so :id, :title and :uri bind as
			// indexes 1, 2 and 3.
			SQLiteStatement stt = db.compileStatement("INSERT INTO feed(" + KEY_PRIMARY_KEY + ", "  + KEY_TITLE + ", "  + KEY_FEED_URI + ")" +
					" VALUES (:id, :title, :uri)");
			for (Feed feed : feeds) {
				stt.bindLong(1, feed.getId());
				stt.bindString(2, feed.getTitle());
				stt.bindString(3, feed.getUrl());							
				stt.execute();
				stt.clearBindings();
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error inserting feeds", e);
		} finally {
			db.endTransaction();
		}
	}
	
	public Cursor getFeeds () {
		Cursor cur = db.rawQuery("SELECT " + KEY_PRIMARY_KEY + ", "  + KEY_TITLE + ", "  + KEY_FEED_URI + " FROM " + DATABASE_TABLE_FEED, 
				new String[] {});
		return cur;
	}
	
	public Feed getFeed (int id) {
		String sql = "SELECT " + KEY_PRIMARY_KEY + ", "  + KEY_TITLE + ", "  + KEY_FEED_URI + ", " + KEY_FEED_UPDATED 
					+ " FROM feed WHERE " + KEY_PRIMARY_KEY + " = " + id;		
		Cursor cursor = db.rawQuery(sql, new String[] {});
		Feed feed = null;
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			feed = new Feed();
			feed.setId(cursor.getInt(cursor.getColumnIndex(KEY_PRIMARY_KEY)));
			feed.setTitle(cursor.getString(cursor.getColumnIndex(KEY_TITLE)));
			feed.setUrl(cursor.getString(cursor.getColumnIndex(KEY_FEED_URI)));
			// A NULL feed_updated leaves the feed's last update unset instead of becoming a zero
			// date.
			Long lastUpdate = cursor.isNull(cursor.getColumnIndex(KEY_FEED_UPDATED)) ? null : cursor.getLong(cursor.getColumnIndex(KEY_FEED_UPDATED));
			if (lastUpdate != null) {
				feed.setLastUpdate(new Date(lastUpdate));
			}
		}
		cursor.close();
		return feed;
	}
	
	/**
	 * Replaces one feed's entries and stamps its feed_updated with the current time, all in one
	 * transaction; an exception is logged and rolls everything back, keeping the previous entries.
	 */
	public void saveFeed (Feed feed, List<FeedEntry> items) {
		try {
			db.beginTransaction();
			db.delete(DATABASE_TABLE_FEED_ENTRY, KEY_FEED_ID + " = :feedId", new String[] { feed.getId().toString() } );
			SQLiteStatement stt = db.compileStatement("INSERT INTO feed_entry(" + KEY_FEED_ID + ", "  + KEY_TITLE + ", "  + KEY_FEED_IMAGE + ", " + KEY_FEED_ITEM_TERM + ")" +
					" VALUES (:feedId, :title, :image, :term)");
			for (FeedEntry entry : items) {
				stt.bindLong(1, feed.getId());
				stt.bindString(2, entry.getTitle());
				// The image is optional; the clearBindings call at the end of each pass makes an
				// unbound image NULL instead of carrying over the previous entry's value.
				if (entry.getImage() != null) {
					stt.bindString(3, entry.getImage());
				}
				stt.bindString(4, entry.getTerm());							
				stt.execute();
				stt.clearBindings();
			}
			ContentValues values = new ContentValues();
			values.put(KEY_FEED_UPDATED, new Date().getTime());
			// If no feed row has this id the update changes nothing, but the entries are still
			// inserted and committed.
			db.update(DATABASE_TABLE_FEED, values, KEY_PRIMARY_KEY + " = :feedId", new String[] { feed.getId().toString() } );
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error inserting feeds", e);
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * The returned cursor is not positioned and must be closed by the caller.
	 */
	public Cursor getFeedItems (int feedId) {
		String sql = "SELECT " + KEY_PRIMARY_KEY + ", "  + KEY_TITLE + ", "  + KEY_FEED_ITEM_TERM + ", "  + KEY_FEED_IMAGE + " FROM " + DATABASE_TABLE_FEED_ENTRY 
				+ " WHERE " + KEY_FEED_ID + " = " + feedId;
		Cursor cur = db.rawQuery(sql, new String[] {});
		return cur;
	}
	
	/**
	 * Only the queue playlist has side effects. The current song is looked up by its local primary
	 * key in the new track order and its position saved; if it is no longer queued the old index
	 * stays and loadCurrentSong clamps it. Example: queue rows 5, 9, 7 in order with current song
	 * 7 gives index 2.
	 */
	public void playlistUpdated(Long playlistId) {
		if (playlistId == DataHelper.PLAYLIST_ID_QUEUE) {
			app.clearSongStacks();
			if (app.getCurrentSong() != null) {
				Integer newCurrentSongIndex = getPlaylistSongPosition(PLAYLIST_ID_QUEUE, app.getCurrentSong().getId());				
				if (newCurrentSongIndex != null) {
					settings.setCurrentSongIndex(newCurrentSongIndex);
				}
			}
			loadCurrentSong();
		}
	}
	
	/**
	 * Deletes MediaStore playlist members whose audio id is in the list; the ids are joined into
	 * an "in (...)" clause such as "in (4,8)".
	 */
	public void removeFromPlaylist(Uri playlist, List<Integer> audioIds) {
			String idList = "";
			for (Integer audioId : audioIds) {
				if (idList.length() > 0) {
					idList += ",";
				}
				idList += audioId;
			}
			String sql = MediaStore.Audio.Playlists.Members.AUDIO_ID + " in (" + idList + ")";
			resolver.delete(playlist, sql, null);
	}
	
	/**
	 * Single-song form; the removed-row count from the list form is discarded.
	 */
	public void removeFromTinyPlaylist(Long playlistId, Integer songId) {
		List<Integer> songIdList = new ArrayList<Integer>();
		songIdList.add(songId);
		this.removeFromTinyPlaylist(playlistId, songIdList);
	}
	
	/**
	 * The ids are local primary keys and only rows of the given playlist are removed. Returns the
	 * number of rows deleted, or -1 when an exception is logged.
	 */
	public int removeFromTinyPlaylist(Long playlistId, List<Integer> ids) {
		int rowsRemoved = -1;
		try {
			String idList = "";
			for (Integer id : ids) {
				if (idList.length() > 0) {
					idList += ",";
				}
				idList += id;
			}
			String sql = KEY_PLAYLIST_ID + " = " + playlistId.toString() +  
					" and " + KEY_PRIMARY_KEY + " in (" + idList + ")";
			rowsRemoved = db.delete(DATABASE_TABLE_SONG, sql, null);
			playlistUpdated(playlistId);
		} catch (Exception e) {
			Log.e("DataHelper", "Failed removing songs", e);
		}
		
		return rowsRemoved;
	}
	
	/**
	 * Returns the zero-based position of a row in the playlist's track order, or null if the row
	 * is not in that playlist. Example: rows 5, 9, 7 in track order and songId 9 give 1.
	 */
	public Integer getPlaylistSongPosition(Long playlistId, int songId) {
		Cursor cur = db.rawQuery("SELECT " + KEY_PRIMARY_KEY + 
				" FROM " + DATABASE_TABLE_SONG + 
				" WHERE " + KEY_PLAYLIST_ID + " = :playlistId " + 
				" ORDER BY " + KEY_TRACK_ORDER, 
				new String[] { playlistId.toString() });
		// On an empty result moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and null is returned.
		cur.moveToFirst();
		Integer index = null;
		while (!cur.isAfterLast()) {
			if (cur.getInt(cur.getColumnIndex(KEY_PRIMARY_KEY)) == songId) {
				index = cur.getPosition();
				break;
			}
			cur.moveToNext();
		}
		cur.close();
		return index;
	}
	
	public void addSongToTinyPlaylist(Long playlistId, Song song) {
		addSongsToTinyPlaylist(playlistId, Arrays.asList(song));
	}
	
	/**
	 * Appends songs after the playlist's current last track order. The download count is raised by
	 * the list size before any insert, whatever the inserts' outcome. Each song has its own try,
	 * so a failing row is logged and the rest still go in; it is not a transaction of its own
	 * unless the caller opened one.
	 */
	public void addSongsToTinyPlaylist(Long playlistId, List<Song> songs) {
		settings.setDownloadCount(settings.getDownloadCount() + songs.size());
		Integer lastTrackOrder = getPlaylistLastTrackOrder(playlistId);
		
		SQLiteStatement stt = db.compileStatement("INSERT INTO song(" + 
				KEY_SONG_ID + "," + 
				KEY_TITLE + ", " + 				
				KEY_ARTIST_NAME + ", " + 
				KEY_ALBUM_NAME + ", " +   
				KEY_SOURCE + ", " + 
				KEY_SONG_URI + ", " + 
				KEY_BITRATE + ", " + 
				KEY_LENGTH + ", " + 
				KEY_SIZE + ", " + 
				KEY_PLAYLIST_ID + ", " +
				KEY_ALBUM_ID + ", " +
				KEY_TRACK_ORDER + ")" + 
			" VALUES (:songId, :title, :artist, :album, :source, :url, :bitrate, :length, :size, :playlistId, :albumId, :trackOrder)");
		for(Song song : songs) {
			try {
				// Optional fields are bound only when present; fields left unbound are NULL.
				if(song.getSongId() != null) {
					stt.bindLong(1, song.getSongId());
				}
				stt.bindString(2, song.getTitle());
				if(song.getArtist() != null) {
					stt.bindString(3,  song.getArtist());
				}
				if(song.getAlbum() != null) {
					stt.bindString(4, song.getAlbum());
				}
				if(song.getSource() != null) {
					stt.bindString(5, song.getSource().name);				
				}
				stt.bindString(6, song.getUri());
				if(song.getBitrate() != null) {
					stt.bindString(7, song.getBitrate());
				}
				if(song.getLength() != null) {
					stt.bindString(8, song.getLength());
				}
				if(song.getSize() != null) {
					stt.bindString(9, song.getSize());
				}
				stt.bindLong(10, playlistId);
				if(song.getAlbumId() != null) {
					stt.bindLong(11, song.getAlbumId());
				}
				// Incremented before execute, so a row that fails to insert still uses up its
				// number. Example: last order 4 and three songs give orders 5, 6 and 7.
				stt.bindLong(12, ++lastTrackOrder);
				stt.execute();
				stt.clearBindings();				
			} catch (Exception e) {
				Log.e(LOG_TAG, "Failed inserting into Tiny playlist", e);
			}			
		}
		stt.close();
		playlistUpdated(playlistId);
	}
	
	/**
	 * Does nothing without external write access. MediaStore returns rows in its default order
	 * because no sort order is given, so the order of mediaIds does not carry over to the
	 * playlist.
	 */
	public void addMediaToTinyPlaylist(Long playlistId, List<Integer> mediaIds) {
		if (canWriteToExternal) {
			String commaSepFileIds = "";
			for (int fileId : mediaIds) {
				if (commaSepFileIds.length() > 0) {
					commaSepFileIds += ", ";
				}
				commaSepFileIds += fileId;
			}
					
			Cursor mediaCursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
					new String[] {BaseColumns._ID, AudioColumns.ALBUM_ID, AudioColumns.DURATION, AudioColumns.TITLE, AudioColumns.ARTIST}, 
					BaseColumns._ID + " in (" + commaSepFileIds + ")",
					null, 
					null);
			addMediaToTinyPlaylist(playlistId, mediaCursor, BaseColumns._ID);		
			mediaCursor.close();
		}
	}
	
	/**
	 * The cursor must provide _ID, TITLE, ARTIST, DURATION and ALBUM_ID. The uri is built from the
	 * column named songIdColumnName while song_id is always taken from _ID, so the two can differ
	 * when a different column is named. playlistUpdated runs even when nothing was inserted.
	 */
	public void addMediaToTinyPlaylist(Long playlistId, Cursor cursor, String songIdColumnName) {
		if (canWriteToExternal) {
			Integer lastTrackOrder = getPlaylistLastTrackOrder(playlistId);
			
			SQLiteStatement stt = this.db.compileStatement("INSERT INTO song(" + 
					KEY_SONG_ID + ", " + 
					KEY_TITLE + ", " + 				
					KEY_SONG_URI + ", " +
					KEY_ARTIST_NAME + ", " + 
					KEY_LENGTH + ", " + 
					KEY_PLAYLIST_ID + ", " + 
					KEY_ALBUM_ID +  ", " +
					KEY_TRACK_ORDER + ")" + 
					" VALUES (:songId, :title, :uri, :artist, :length, :playlistId, :albumId, :trackOrder)");
			List<String> uriList = new ArrayList<String>();
			// Reading starts at the first row whatever the cursor's position was.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				int mediaId = cursor.getInt(cursor.getColumnIndex(songIdColumnName));
				Uri fileUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						mediaId);
				String uri = fileUri.toString();
				uriList.add(uri);
				stt.bindLong(1, cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)));
				stt.bindString(2, cursor.getString(cursor.getColumnIndex(AudioColumns.TITLE)));
				stt.bindString(3, uri);
				stt.bindString(4, cursor.getString(cursor.getColumnIndex(AudioColumns.ARTIST)));
				// MediaStore duration in milliseconds is stored as text formatted by TimeUtil.
				stt.bindString(5, TimeUtil.timeToString(cursor.getLong(cursor.getColumnIndex(AudioColumns.DURATION))));
				stt.bindLong(6, playlistId);
				// A NULL album id in MediaStore stays NULL here because the slot is left unbound.
				if (!cursor.isNull(cursor.getColumnIndex(AudioColumns.ALBUM_ID))) {
					stt.bindLong(7, cursor.getInt(cursor.getColumnIndex(AudioColumns.ALBUM_ID)));
				}
				stt.bindLong(8, ++lastTrackOrder);
				stt.execute();
				stt.clearBindings();
				cursor.moveToNext();
			}
		}
		playlistUpdated(playlistId);		
	}
	
	/**
	 * Returns at once; the clean-up runs on a new thread with no handle kept, so callers cannot
	 * wait for it.
	 */
	public void reconcileDownloadPlaylist() {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				cleanupDownloadPlaylist();			
			}
		});
		thread.start();
	}
	
	/**
	 * Returns absolute paths of entries in the song directory that are not members of the
	 * MediaStore download playlist, matched on the DATA path. An unusable directory gives an empty
	 * set, and because the set is only filled at the end, any exception also gives an empty set.
	 * getDownloadPlaylistId may create the playlist as a side effect.
	 */
	public Set<String> findMissingDownloadPaths() {
		Set<String> missingPaths = new HashSet<String>();
		try {
			File mp3DownloadDirectory = getSongDirectory();
			if (mp3DownloadDirectory != null && mp3DownloadDirectory.exists() && mp3DownloadDirectory.isDirectory()) {
				Integer downloadsPlaylistId = getDownloadPlaylistId();
				Set<String> downloadPaths = new HashSet<String>();
				// listFiles returns every entry, including subdirectories and ".incomplete" files,
				// and all of them take part in the comparison.
				File[] mp3Files = mp3DownloadDirectory.listFiles();
				for (File file : mp3Files) {
					downloadPaths.add(file.getAbsolutePath());
				}
				Map<String, Integer> playlistSongIdMap = new HashMap<String, Integer>();
	
				Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", downloadsPlaylistId);
				String[] projection = new String[] { Audio.Playlists.Members.AUDIO_ID, Audio.Media.DATA };
				Cursor cursor = resolver.query(uri, projection, null, null, null);
				if (cursor != null) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						playlistSongIdMap.put(cursor.getString(cursor.getColumnIndex(Audio.Media.DATA)), cursor.getInt(cursor.getColumnIndex(Audio.Playlists.Members.AUDIO_ID)));
						cursor.moveToNext();
					}
					cursor.close();
				}
				// Set difference. Example: directory holds a.mp3 and b.mp3 and the playlist holds
				// a.mp3, giving {b.mp3}.
				missingPaths.addAll(downloadPaths);
				missingPaths.removeAll(playlistSongIdMap.keySet());
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Failed to reconcile download playlist", e);
		}
		return missingPaths;
	}
	
	/**
	 * Looks up MediaStore audio ids for the missing paths and adds them to the download playlist.
	 * Files that MediaStore has no row for are skipped, and any error is logged.
	 */
	private void cleanupDownloadPlaylist() {
		try {
			Set<String> missingPaths = findMissingDownloadPaths();
			if (missingPaths.size() > 0) {
				List<Integer> songIdsToAdd = new ArrayList<Integer>();
				
				String commaSepFilenames = "";
				for (String path : missingPaths) {
					if (commaSepFilenames.length() > 0) {
						commaSepFilenames += ",";
					}
					// Quotes inside a path are doubled so they stay part of the SQL literal
					commaSepFilenames += "'" + path.replace("'", "''") + "'";
				}
				
				Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				String[] projection = new String[] { Audio.Media._ID, Audio.Media.DATA };
				Cursor cursor = resolver.query(uri, projection, Audio.Media.DATA + " in (" + commaSepFilenames + ")", null, null);
				if (cursor != null) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						int songId = cursor.getInt(cursor.getColumnIndex(Audio.Media._ID));
						songIdsToAdd.add(songId);
						cursor.moveToNext();
					}
					cursor.close();
					if (songIdsToAdd.size() > 0) {
						// addSongsToPlaylist numbers play order from 0, so the added members get
						// orders starting at 0 even when the playlist already has members.
						addSongsToPlaylist(getDownloadPlaylistId(), songIdsToAdd);
					}
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Failed to reconcile download playlist", e);
		}
	}
	
	/**
	 * fileUri must be a MediaStore audio item whose _ID can be read; the id found is added to the
	 * download playlist.
	 */
	public void addSongToDownloadPlaylist(Uri fileUri) {
		Cursor cursor = resolver.query(fileUri, new String[] { Audio.Media._ID }, null, null, null);
		cursor.moveToFirst();
		Integer fileId = cursor.getInt(cursor.getColumnIndex(Audio.Media._ID));
		cursor.close();
		this.addSongsToPlaylist(getDownloadPlaylistId(), Arrays.asList(fileId));						
	}
	
	/**
	 * No-op without external write access; otherwise builds the MediaStore playlist uri from the
	 * id and delegates.
	 */
	public void addSongsToPlaylist(Integer playlistId, List<Integer> songIds) {
		if (canWriteToExternal) {
			Uri playlistUri = ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistId);
			addSongsToPlaylist(playlistUri, songIds);
		}
	}
	
	/**
	 * Play order equals the index in songIds, starting at 0. This form itself does not check the
	 * storage flag.
	 */
	public void addSongsToPlaylist(Uri playlistUri, List<Integer> songIds) {
		List<ContentValues> mediaValuesList = new ArrayList<ContentValues>();
		for(int i = 0; i < songIds.size(); i++) {
			ContentValues mediaValues = new ContentValues();
			mediaValues.put(Audio.Playlists.Members.PLAY_ORDER, i);
			mediaValues.put(Audio.Playlists.Members.AUDIO_ID, songIds.get(i));
			mediaValuesList.add(mediaValues);
		}
		ContentValues[] mediaValuesArray = mediaValuesList.toArray(new ContentValues[] {});
		//Insert the songs into the playlist
		resolver.bulkInsert(playlistUri, mediaValuesArray);					
	}
	
	/**
	 * Returns -1 without external write access; otherwise inserts a playlist with the given name
	 * and reads its new _ID back from the returned uri.
	 */
	public Integer createNewPlaylist(String name) {		
		Integer playlistId = -1;
		if (canWriteToExternal) {
			ContentValues values = new ContentValues(1);
			values.put(MediaStore.Audio.Playlists.NAME, name);
			Uri providerUri = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
			Cursor cursor = resolver.query(providerUri, new String[] { Audio.Playlists._ID }, null, null, null);
			cursor.moveToFirst();
			playlistId = cursor.getInt(cursor.getColumnIndex(Audio.Playlists._ID));				
			cursor.close();
		}
		return playlistId;
	}
	
	/**
	 * Ids below 100 are reserved for the fixed playlists. Example: max id 3 gives 100; max id 104
	 * gives 105.
	 */
	private Long getNextLocalPlaylistId () {
		Cursor cur = db.rawQuery("SELECT max(" + DataHelper.KEY_PRIMARY_KEY + ") as max FROM " + DataHelper.DATABASE_TABLE_PLAYLIST, new String[] {});
		cur.moveToFirst();
		Long newId = cur.getLong(cur.getColumnIndex("max"));
		cur.close();
		if (newId < 100) {
			newId = 100l;
		} else {
			newId++;
		}
		return newId;
	}
	
	/**
	 * Highest track order in the playlist, or 0 if it has no songs, so the first appended song
	 * gets 1.
	 */
	public Integer getPlaylistLastTrackOrder(Long playlistId) {
		Integer lastTrackOrder = 0;
		Cursor cur = db.rawQuery("SELECT " + KEY_TRACK_ORDER + " FROM " + DATABASE_TABLE_SONG + 
				" WHERE " + KEY_PLAYLIST_ID + " = :playlistId ORDER BY " + KEY_TRACK_ORDER + " DESC", new String[] { playlistId.toString() });
		if (cur.getCount() > 0) {
			cur.moveToFirst();
			lastTrackOrder = cur.getInt(cur.getColumnIndex(KEY_TRACK_ORDER));
		}
		cur.close();
		return lastTrackOrder;
	}
	
	/**
	 * songId is the local primary key; getTinyPlaylistSong has already moved to the first row, so
	 * a cursor still after the last row means no match.
	 */
	public boolean isSongAdded(Long playlistId, int songId) { 
		Cursor cur = getTinyPlaylistSong(playlistId, songId);
		Boolean songAdded = (cur != null && !cur.isAfterLast());
		if (cur != null) {
			cur.close();
		}
		return songAdded;
	}
	
	/**
	 * Looks up by local primary key across all playlists; returns null when no row matches.
	 */
	public Song getSong (Integer songId) {
		Cursor cur = db.rawQuery("select * from " + DATABASE_TABLE_SONG + " where " + KEY_PRIMARY_KEY + " = :songId", 
				new String[] {songId.toString()});
		Song song = null;
		if (cur != null && cur.getCount() > 0) {
			cur.moveToFirst();
			song = createSong(cur);					
		}
		cur.close();
		return song;		
	}
	
	/**
	 * Finds the MediaStore playlist with the fixed download name, creating it when none exists,
	 * and returns its id. Returns null without external write access or when an exception is
	 * logged. If several playlists share the name, the first row returned is used.
	 */
	public Integer getDownloadPlaylistId() {
		Cursor cursor = null;
		Cursor playlistCursor = null;
		Integer playlistId = null;
		
		try {
			if (canWriteToExternal) {
				cursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, 
					new String[] {Audio.Playlists._ID},
					MediaStore.Audio.Playlists.NAME + " = :playlistName", 
					new String[] {DataHelper.DOWNLOAD_PLAYLIST_NAME}, 
					null);
				if (cursor == null || cursor.getCount() <=0) {
					ContentValues values = new ContentValues(1);
					values.put(MediaStore.Audio.Playlists.NAME, DataHelper.DOWNLOAD_PLAYLIST_NAME);
					Uri providerUri = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
					playlistCursor = resolver.query(providerUri, 
							null,
							null, 
							null, 
							null);
					playlistCursor.moveToFirst();
					playlistId = playlistCursor.getInt(playlistCursor.getColumnIndex(Audio.Playlists._ID));				
					playlistCursor.close();
				} else {
					cursor.moveToFirst();
					playlistId = cursor.getInt(cursor.getColumnIndex(Audio.Playlists._ID));
				}
			}		
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error accessing playlists", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (playlistCursor != null) {
				playlistCursor.close();
			}
		}
		
		return playlistId;
	}
	
	/**
	 * Gets a song from a Tiny playlist.
	 * @param playlistId
	 * @param songId The Primary Key
	 * @return
	 */
	public Cursor getTinyPlaylistSong(Long playlistId, Integer songId) {
		// Moved to the first row so callers can read columns straight away; an empty result leaves
		// the cursor after the last row.
		Cursor cur = db.rawQuery("select * from " + DATABASE_TABLE_SONG + " where " + KEY_PLAYLIST_ID + " = :playlistId " +
				" and " + KEY_PRIMARY_KEY + " = :songId", 
				new String[] {playlistId.toString(), songId.toString()});
		if (cur != null) {
			cur.moveToFirst();
		}
		return cur;
	}
	
	/**
	 * Returns null when no playlist row has this id.
	 */
	public Playlist getTinyPlaylist(Long playlistId) {
		Cursor playlistCursor = db.rawQuery("SELECT * FROM " + DATABASE_TABLE_PLAYLIST + 
				" WHERE " + KEY_PRIMARY_KEY + " = :playlistId", 
				new String[] { playlistId.toString() });
		Playlist playlist = null;
		if (playlistCursor != null && playlistCursor.getCount() > 0) {
			playlistCursor.moveToFirst();
			playlist = new Playlist();
			playlist.setId(playlistCursor.getLong(playlistCursor.getColumnIndex(KEY_PRIMARY_KEY)));
			playlist.setName(playlistCursor.getString(playlistCursor.getColumnIndex(KEY_PLAYLIST_NAME)));
			playlist.setType(PlaylistType.getById(playlistCursor.getInt(playlistCursor.getColumnIndex(KEY_PLAYLIST_TYPE))));
		}
		playlistCursor.close();
		
		return playlist;
	}
	
	/**
	 * A null id becomes an empty string, which no integer playlist_id equals, so the cursor is
	 * empty.
	 */
	public Cursor getTinyPlaylistSongs(Long playlistId) {
		String playlistIdString = "";
		if (playlistId != null) {
			playlistIdString = playlistId.toString();
		}
		Cursor cur = db.rawQuery("select * from " + DATABASE_TABLE_SONG + " where " + KEY_PLAYLIST_ID + " = :playlistId " + 
				" order by " + KEY_TRACK_ORDER, new String[] {playlistIdString});
		if (cur != null) {
			cur.moveToFirst();
		}
		return cur;
	}
	
	/**
	 * Playlists of one type, sorted by name, with the cursor already on the first row.
	 */
	public Cursor getTinyPlaylists(PlaylistType type) {
		Cursor cur = db.rawQuery("select * from " + DATABASE_TABLE_PLAYLIST + " where " + KEY_PLAYLIST_TYPE + " = :playlistType " + 
				" order by " + KEY_PLAYLIST_NAME, new String[] {type.getId().toString()});   		
		if (cur != null) {
			cur.moveToFirst();
		}
		return cur;
	}
	
    /**
     * Returns null without read access; otherwise all MediaStore playlist columns, sorted by name.
     */
    public Cursor getPlaylists() {
    	Cursor cursor = null;
    	if (canReadFromExternal) {
    		cursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, 
				    null,
				    null, 
				    null, 
				    MediaStore.Audio.Playlists.NAME);
    	}
    	return cursor;
    }   
    
    /**
     * songIds are MediaStore audio ids. Each file on disk is deleted first, with a per-file
     * failure only logged, and then the MediaStore rows are deleted. Rows in the local song table
     * are not touched.
     */
    public void deleteSongs(List<Integer> songIds) {
    	if (canWriteToExternal) {
    		String idList = "";
    		for (Integer songId : songIds) {
    			if (idList.length() > 0) {
    				idList += ",";
    			}
    			idList += songId;
    		}
    		String deleteSql = Audio.Media._ID + " in (" + idList + ")";
    		
    		Cursor files = resolver.query(Audio.Media.EXTERNAL_CONTENT_URI, 
    				new String[] { Audio.Media.DATA }, 
    				deleteSql,
    				null,
    				null);
    		files.moveToFirst();
    		while(!files.isAfterLast()) {
    			String filePath = files.getString(files.getColumnIndex(Audio.Media.DATA));
    			try {
    				File file = new File(filePath);
    				if (file.exists()) {
    					file.delete();
    				}
    			} catch (Exception e) {
    				Log.e(LOG_TAG, "Could not delete file at: " + filePath, e);
    			}
    		    files.moveToNext();
    		}
    		files.close();
    		resolver.delete(
    				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
    				deleteSql, 
    				null);
    	}
    }
    
    public void deletePlaylist(long playlistId) {
    	if (canWriteToExternal) {
	    	Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistId);
	    	resolver.delete(uri, null, null);
    	}
    }
       
	/**
	 * Clears all songs from a Tiny playlist.
	 * @param playlistId
	 */
	public void clearTinyPlaylist(Long playlistId)	{
		// playlistUpdated runs right after, so clearing the queue also resets the current song,
		// which becomes null when nothing is left.
		db.execSQL("DELETE FROM " + DATABASE_TABLE_SONG + " WHERE " + KEY_PLAYLIST_ID + " = :playlistId", 
				new String[] { playlistId.toString() });
		playlistUpdated(playlistId);
	}    
    
	/**
	 * INSERT OR IGNORE keeps an existing playlist row unchanged, so a new name or type for an
	 * existing id is not stored. Songs are then replaced in the same transaction; an exception is
	 * not caught here, so it propagates and the transaction rolls back.
	 */
	public void saveTinyPlaylist(Playlist playlist, List<Song> songs) {
		try {
			db.beginTransaction();
			db.execSQL("INSERT OR IGNORE INTO " + DATABASE_TABLE_PLAYLIST + " (" + KEY_PRIMARY_KEY + ", " + KEY_PLAYLIST_NAME + ", " + KEY_PLAYLIST_TYPE + ") VALUES(:id, :name, :type)", 
					new String[] { playlist.getId().toString(), playlist.getName(), playlist.getType().getId().toString() });
			clearTinyPlaylist(playlist.getId());
			addSongsToTinyPlaylist(playlist.getId(), songs);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Moves the from-song to the to-song's track order and shifts the rows in between by one.
	 * Example with orders 1 to 5: moving order 5 to 2 adds 1 to orders 2 to 4, then sets the moved
	 * row to 2; moving 2 to 5 subtracts 1 from orders 3 to 5, then sets it to 5. If either song is
	 * missing, reading the empty cursor throws and the transaction rolls back. playlistUpdated is
	 * not called.
	 */
	public void reOrderSong(Long playlistId, int fromSongId, int toSongId) {
		try {
			db.beginTransaction();
			Cursor from = getTinyPlaylistSong(playlistId, fromSongId);
			Cursor to = getTinyPlaylistSong(playlistId, toSongId);
			
			Integer newOrder = to.getInt(to.getColumnIndex(DataHelper.KEY_TRACK_ORDER));
			Integer oldOrder = from.getInt(from.getColumnIndex(DataHelper.KEY_TRACK_ORDER));
			from.close();
			to.close();
			String orderWhereClause = DataHelper.KEY_TRACK_ORDER + " >= " + newOrder + " AND " + DataHelper.KEY_TRACK_ORDER + " < " + oldOrder;
			String orderNewClause = " + 1 ";
			// With equal orders the default range ">= x and < x" is empty, so only the moved row
			// is rewritten with its own value.
			if (newOrder > oldOrder) {
				orderWhereClause = DataHelper.KEY_TRACK_ORDER + " <= " + newOrder + " AND " + DataHelper.KEY_TRACK_ORDER + " > " + oldOrder;
				orderNewClause = " - 1 ";
			}
			String orderUpdateMiddleSongs = "UPDATE " + DATABASE_TABLE_SONG +
						" SET " + DataHelper.KEY_TRACK_ORDER + " = " + DataHelper.KEY_TRACK_ORDER + orderNewClause + 
						" WHERE " + DataHelper.KEY_PLAYLIST_ID + " = " + playlistId +
						" AND " + orderWhereClause;
			db.execSQL(orderUpdateMiddleSongs);
	
			String orderUpdateFirstSong = "UPDATE " + DATABASE_TABLE_SONG +
					" SET " + DataHelper.KEY_TRACK_ORDER + " = " + newOrder + 
					" WHERE " + DataHelper.KEY_PRIMARY_KEY + " = " + fromSongId +
					" AND " + DataHelper.KEY_PLAYLIST_ID + " = " + playlistId;
			db.execSQL(orderUpdateFirstSong);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
    
	/**
	 * Reads the queue, publishes its size, and sets the song at the saved index as current, or
	 * null for an empty queue. An index outside the queue resets to 0, for example index 5 with
	 * three songs.
	 */
	public void loadCurrentSong() {
		Cursor cur = getTinyPlaylistSongs(PLAYLIST_ID_QUEUE);		
		app.setQueueCount(cur.getCount());
		Song song = null;
		if (cur.getCount() > 0) {
			if (settings.getCurrentSongIndex() > cur.getCount()-1 || settings.getCurrentSongIndex() < 0) {
				settings.setCurrentSongIndex(0);
			}
			cur.moveToPosition(settings.getCurrentSongIndex());
			song = createSong(cur);
		}
		cur.close();								
		app.setCurrentSong(song);
	}
	
	/**
	 * The cursor must sit on a row with all song columns, as from "select *". The title fills both
	 * title and name; genre, year, track number, cover art and track order are not read.
	 */
	public Song createSong(Cursor cursor) {
		Song song = new Song();
		song.setId(cursor.getInt(cursor.getColumnIndex(KEY_PRIMARY_KEY)));
		song.setSongId(cursor.getInt(cursor.getColumnIndex(KEY_SONG_ID)));
		song.setAlbumId(cursor.getInt(cursor.getColumnIndex(KEY_ALBUM_ID)));
		song.setSource(SongSource.getValue(cursor.getString(cursor.getColumnIndex(KEY_SOURCE))));
		song.setTitle(cursor.getString(cursor.getColumnIndex(KEY_TITLE)));
		song.setName(cursor.getString(cursor.getColumnIndex(KEY_TITLE)));
		song.setArtist(cursor.getString(cursor.getColumnIndex(KEY_ARTIST_NAME)));
		song.setAlbum(cursor.getString(cursor.getColumnIndex(KEY_ALBUM_NAME)));
		song.setUri(cursor.getString(cursor.getColumnIndex(KEY_SONG_URI)));
		song.setBitrate(cursor.getString(cursor.getColumnIndex(KEY_BITRATE)));
		song.setSize(cursor.getString(cursor.getColumnIndex(KEY_SIZE)));
		song.setLength(cursor.getString(cursor.getColumnIndex(KEY_LENGTH)));
		return song;		
	}
	
	/**
	 * Null until open() has been called.
	 */
	public SQLiteDatabase getDb() {
		return db;
	}
	
	/**
	 * Creates the base folder and then the song folder one level at a time, since mkdir makes no
	 * parents; returns whether the song folder exists afterwards.
	 */
	private boolean createDefaultSongsDirectory() {
		boolean result = false;
		try {
			File tinytunesDir = new File(SettingsManager.TINYTUNES_PATH);
			if (!tinytunesDir.exists()) {
				tinytunesDir.mkdir();
			}		
			File downloadDir = new File(SettingsManager.TINYTUNES_SONG_PATH);
			if (!downloadDir.exists()) {
				downloadDir.mkdir();
			}
			result = downloadDir.exists();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error creating default song directory", e);
		}
		return result;
	}

	/**
	 * False for a null path, a path that does not exist, or one that is not writable.
	 */
	public boolean canWriteTo(String path) {
		boolean result = false;
		if (path != null) {
			File dir = new File(path);
			result = dir.exists() && dir.canWrite();
		}
		return result;
	}
	
	/**
	 * Null whenever getSongFilePath gives no path.
	 */
	public File getSongFile(int songId) {				
		String path = getSongFilePath(songId);
		File file = path != null ? new File(path) : null;
		return file;
	}
	
	/**
	 * songId is a local primary key. Builds a not-yet-existing path from the cleaned title:
	 * "Title.mp3", else "Title_1.mp3" up to "Title_99.mp3". After the 99th suffix the last
	 * candidate is returned even if it exists. Returns null when the directory is unusable or the
	 * song is not found.
	 */
	public String getSongFilePath(int songId) {
		String path = null;
		File songDirectory = getSongDirectory();
		if (songDirectory != null) {				
			Song song = getSong(songId);
			if (song != null) {
				String filename = cleanFilename(song.getTitle());				
				File songFile = null;
				String songBaseFile = songDirectory.getPath() + "/" + filename;
				int duplicateCount = 1;
				path = songBaseFile + ".mp3";
				songFile = new File(path);
				// Example: if "Song.mp3" and "Song_1.mp3" exist, the loop stops at "Song_2.mp3".
				while (songFile.exists() && duplicateCount < 100) {
					path = songBaseFile + "_" + duplicateCount + ".mp3";
					songFile = new File(path);
					duplicateCount++;
				}				
				path = songFile.getAbsolutePath();
			}
		}
		return path;
	}
	
	/**
	 * Appends ".incomplete" to the path for the song and creates that file empty when it does not
	 * exist; an existing file with that name is returned as is. Returns null if creation fails.
	 */
	public File getIncompleteSongFile(int songId) {
		File result = null;
		File songDirectory = getSongDirectory();
		if (songDirectory != null) {
			String path = getSongFilePath(songId);
			if (path != null) {
				path += ".incomplete";
				result = new File(path);
				if (!result.exists()) {
					try {
						result.createNewFile();
					} catch (IOException e) {
						Log.e(LOG_TAG, "Unable to create song file: " + path, e);
						result = null;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * When the setting equals the default song path, the default folders are created and the same
	 * value is saved again. The directory is returned only when it exists and is writable,
	 * otherwise null.
	 */
	public File getSongDirectory() {
		String path = settings.getDownloadDirectory();
		if (SettingsManager.TINYTUNES_SONG_PATH.equals(path)) {
			settings.setDownloadDirectory(settings.getDownloadDirectory());
			createDefaultSongsDirectory();
		}
		return canWriteTo(path) ? new File(path) : null;
	}

	/**
	 * Example: "AC/DC: Live?" becomes "ACDC Live".
	 */
	private String cleanFilename(String filename) {
		String cleanedFilename = filename.replaceAll(RESERVED_CHAR_EXP, "");
		return cleanedFilename;
	}
	
	/**
	 * Fixed at construction; see the constructor.
	 */
	public Boolean getCanWriteToExternal() {
		return canWriteToExternal;
	}

	public Boolean getCanReadFromExternal() {
		return canReadFromExternal;
	}
}
