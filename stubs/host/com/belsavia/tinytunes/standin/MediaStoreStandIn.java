/*
 * Plain stand-in for the device's MediaStore provider (authority "media"), which Robolectric does
 * not have. It keeps the audio, artist, album and playlist tables the app queries in an in-memory
 * SQLite database, so the library and download jobs run on the host.
 */
package com.belsavia.tinytunes.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;

import org.robolectric.Robolectric;

import java.io.File;

/**
 * A content provider for MediaStore's authority, answering the URIs the app uses on the
 * "external" and "external_primary" volumes:
 * <ul>
 * <li>{@code audio/media} and {@code audio/media/<id>}: query, insert, delete. Columns
 * {@code _id, _data, title, artist, artist_id, album, album_id, duration, is_music, date_added,
 * date_modified}. An insert gives {@code artist} and {@code album} by name (missing ones are
 * {@link MediaStore#UNKNOWN_STRING}); their artist and album rows are made or reused, an album
 * being one name under one artist. A missing title is the {@code _data} file name without its
 * extension. {@code _data} is unique.</li>
 * <li>{@code audio/artists}: query. Columns {@code _id, artist, number_of_albums,
 * number_of_tracks}, counting music rows only; an artist without music is not listed.</li>
 * <li>{@code audio/albums}: query. Columns {@code _id, album, artist, artist_id, numsongs},
 * counting music rows only; an album without music is not listed.</li>
 * <li>{@code audio/playlists} and {@code audio/playlists/<id>}: query, insert (a {@code name}),
 * delete (with the playlists' members). Columns {@code _id, name, date_added, date_modified}.
 * Like the device's provider, an insert or bulk insert on {@code audio/playlists/<id>} adds
 * members to that playlist.</li>
 * <li>{@code audio/playlists/<id>/members}: query, insert, bulk insert, delete. Columns
 * {@code _id} (the member row), {@code audio_id, playlist_id, play_order} and the audio columns
 * above joined in. A missing {@code play_order} goes after the playlist's last one.</li>
 * </ul>
 * Queries take projection, selection, selection arguments and sort order as SQL over those
 * columns; a delete's selection names stored columns only (for audio, not artist or album).
 * Without a sort order, audio is sorted by title, artists by artist, albums by album, playlists by
 * name and members by play order. Deleting audio rows also drops their playlist members. Cursors
 * are notified of every change on the main looper, as a loader's observer would be on the device.
 * Updates are not supported; the app makes none.
 *
 * <p>A test or the start registers it once, before the app queries it, with {@link #register()}
 * (the same as {@code Robolectric.setupContentProvider(MediaStoreStandIn.class, "media")}).
 */
public class MediaStoreStandIn extends ContentProvider {

    private static final int AUDIO = 1;
    private static final int AUDIO_ID = 2;
    private static final int ARTISTS = 3;
    private static final int ALBUMS = 4;
    private static final int PLAYLISTS = 5;
    private static final int PLAYLIST_ID = 6;
    private static final int PLAYLIST_MEMBERS = 7;

    /** Cursors watch this URI and its descendants; every change is notified below it. */
    private static final Uri NOTIFY_URI = Uri.parse("content://" + MediaStore.AUTHORITY + "/"
            + MediaStore.VOLUME_EXTERNAL);

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/media", AUDIO);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/media/#", AUDIO_ID);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/artists", ARTISTS);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/albums", ALBUMS);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/playlists", PLAYLISTS);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/playlists/#", PLAYLIST_ID);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/playlists/#/members", PLAYLIST_MEMBERS);
    }

    private static final String[] SCHEMA = {
        "CREATE TABLE artists (_id INTEGER PRIMARY KEY AUTOINCREMENT, artist TEXT NOT NULL UNIQUE)",
        "CREATE TABLE albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT NOT NULL,"
                + " artist_id INTEGER NOT NULL, UNIQUE (album, artist_id))",
        "CREATE TABLE audio_files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                + " title TEXT NOT NULL, artist_id INTEGER NOT NULL, album_id INTEGER NOT NULL,"
                + " duration INTEGER NOT NULL DEFAULT 0, is_music INTEGER NOT NULL DEFAULT 1,"
                + " date_added INTEGER, date_modified INTEGER)",
        "CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL,"
                + " date_added INTEGER, date_modified INTEGER)",
        "CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " playlist_id INTEGER NOT NULL, audio_id INTEGER NOT NULL,"
                + " play_order INTEGER NOT NULL)",
        "CREATE VIEW audio AS SELECT f._id AS _id, f._data AS _data, f.title AS title,"
                + " f.artist_id AS artist_id, ar.artist AS artist, f.album_id AS album_id,"
                + " al.album AS album, f.duration AS duration, f.is_music AS is_music,"
                + " f.date_added AS date_added, f.date_modified AS date_modified"
                + " FROM audio_files f JOIN artists ar ON ar._id = f.artist_id"
                + " JOIN albums al ON al._id = f.album_id",
        "CREATE VIEW artist_info AS SELECT ar._id AS _id, ar.artist AS artist,"
                + " COUNT(DISTINCT f.album_id) AS number_of_albums,"
                + " COUNT(f._id) AS number_of_tracks"
                + " FROM artists ar JOIN audio_files f ON f.artist_id = ar._id"
                + " WHERE f.is_music != 0 GROUP BY ar._id",
        "CREATE VIEW album_info AS SELECT al._id AS _id, al.album AS album,"
                + " al.artist_id AS artist_id, ar.artist AS artist, COUNT(f._id) AS numsongs"
                + " FROM albums al JOIN artists ar ON ar._id = al.artist_id"
                + " JOIN audio_files f ON f.album_id = al._id"
                + " WHERE f.is_music != 0 GROUP BY al._id",
        "CREATE VIEW member_audio AS SELECT m._id AS _id, m.audio_id AS audio_id,"
                + " m.playlist_id AS playlist_id, m.play_order AS play_order, a._data AS _data,"
                + " a.title AS title, a.artist_id AS artist_id, a.artist AS artist,"
                + " a.album_id AS album_id, a.album AS album, a.duration AS duration,"
                + " a.is_music AS is_music, a.date_added AS date_added,"
                + " a.date_modified AS date_modified"
                + " FROM playlist_members m JOIN audio a ON a._id = m.audio_id",
    };

    private SQLiteDatabase db;

    /**
     * Creates the provider, attaches it to the application and registers it for authority
     * "media". Call it in the test (or the start) before the app first uses MediaStore.
     */
    public static MediaStoreStandIn register() {
        return Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String statement : SCHEMA) {
            db.execSQL(statement);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String view;
        String where = selection;
        String defaultSort;
        switch (match(uri)) {
            case AUDIO:
                view = "audio";
                defaultSort = Audio.Media.TITLE;
                break;
            case AUDIO_ID:
                view = "audio";
                where = and("_id = " + ContentUris.parseId(uri), selection);
                defaultSort = null;
                break;
            case ARTISTS:
                view = "artist_info";
                defaultSort = Audio.Artists.ARTIST;
                break;
            case ALBUMS:
                view = "album_info";
                defaultSort = Audio.Albums.ALBUM;
                break;
            case PLAYLISTS:
                view = "playlists";
                defaultSort = Audio.Playlists.NAME;
                break;
            case PLAYLIST_ID:
                view = "playlists";
                where = and("_id = " + ContentUris.parseId(uri), selection);
                defaultSort = null;
                break;
            default:
                view = "member_audio";
                where = and("playlist_id = " + playlistId(uri), selection);
                defaultSort = Audio.Playlists.Members.PLAY_ORDER;
                break;
        }
        Cursor cursor = db.query(view, projection, where, selectionArgs, null, null,
                sortOrder != null ? sortOrder : defaultSort);
        cursor.setNotificationUri(getContext().getContentResolver(), NOTIFY_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
        long now = System.currentTimeMillis() / 1000;
        Uri result;
        switch (match(uri)) {
            case AUDIO:
                result = ContentUris.withAppendedId(uri, insertAudio(row, now));
                break;
            case PLAYLISTS:
                putIfAbsent(row, Audio.Playlists.DATE_ADDED, now);
                putIfAbsent(row, Audio.Playlists.DATE_MODIFIED, now);
                result = ContentUris.withAppendedId(uri, db.insertOrThrow("playlists", null, row));
                break;
            case PLAYLIST_ID:
            case PLAYLIST_MEMBERS:
                result = insertMember(uri, row);
                break;
            default:
                throw new UnsupportedOperationException("Insert not supported on " + uri);
        }
        notifyChange(uri);
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        switch (match(uri)) {
            case AUDIO:
            case AUDIO_ID:
                String audioWhere = match(uri) == AUDIO ? selection
                        : and("_id = " + ContentUris.parseId(uri), selection);
                count = db.delete("audio_files", audioWhere, selectionArgs);
                db.execSQL("DELETE FROM playlist_members"
                        + " WHERE audio_id NOT IN (SELECT _id FROM audio_files)");
                break;
            case PLAYLISTS:
            case PLAYLIST_ID:
                String playlistWhere = match(uri) == PLAYLISTS ? selection
                        : and("_id = " + ContentUris.parseId(uri), selection);
                count = db.delete("playlists", playlistWhere, selectionArgs);
                db.execSQL("DELETE FROM playlist_members"
                        + " WHERE playlist_id NOT IN (SELECT _id FROM playlists)");
                break;
            case PLAYLIST_MEMBERS:
                count = db.delete("playlist_members",
                        and("playlist_id = " + playlistId(uri), selection), selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException("Delete not supported on " + uri);
        }
        notifyChange(uri);
        return count;
    }

    /** Not supported: the app updates no MediaStore row. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Update not supported on " + uri);
    }

    /** Returns null: nothing in the app asks for MediaStore types. */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Inserts an audio row, turning its artist and album names into ids of rows made or reused.
     */
    private long insertAudio(ContentValues row, long now) {
        String artist = nameOrUnknown(row.getAsString(Audio.Media.ARTIST));
        String album = nameOrUnknown(row.getAsString(Audio.Media.ALBUM));
        row.remove(Audio.Media.ARTIST);
        row.remove(Audio.Media.ALBUM);
        if (row.getAsString(Audio.Media.TITLE) == null) {
            row.put(Audio.Media.TITLE, titleFromPath(row.getAsString(Audio.Media.DATA)));
        }
        putIfAbsent(row, Audio.Media.DATE_ADDED, now);
        putIfAbsent(row, Audio.Media.DATE_MODIFIED, now);
        db.beginTransaction();
        try {
            ContentValues artistRow = new ContentValues();
            artistRow.put(Audio.Artists.ARTIST, artist);
            long artistId = findOrInsert("artists", artistRow);
            ContentValues albumRow = new ContentValues();
            albumRow.put(Audio.Albums.ALBUM, album);
            albumRow.put(Audio.Media.ARTIST_ID, artistId);
            row.put(Audio.Media.ARTIST_ID, artistId);
            row.put(Audio.Media.ALBUM_ID, findOrInsert("albums", albumRow));
            long id = db.insertOrThrow("audio_files", null, row);
            db.setTransactionSuccessful();
            return id;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Adds one member to the playlist the URI names and returns the member row's URI under
     * {@code audio/playlists/<id>/members}.
     */
    private Uri insertMember(Uri uri, ContentValues row) {
        long playlistId = playlistId(uri);
        row.put(Audio.Playlists.Members.PLAYLIST_ID, playlistId);
        if (!row.containsKey(Audio.Playlists.Members.PLAY_ORDER)) {
            Cursor last = db.rawQuery("SELECT COALESCE(MAX(play_order) + 1, 0)"
                    + " FROM playlist_members WHERE playlist_id = " + playlistId, null);
            last.moveToFirst();
            row.put(Audio.Playlists.Members.PLAY_ORDER, last.getLong(0));
            last.close();
        }
        long memberId = db.insertOrThrow("playlist_members", null, row);
        String volume = uri.getPathSegments().get(0);
        return ContentUris.withAppendedId(
                Audio.Playlists.Members.getContentUri(volume, playlistId), memberId);
    }

    /** The id of the row whose columns equal the given values, inserted when there is none. */
    private long findOrInsert(String table, ContentValues row) {
        StringBuilder where = new StringBuilder();
        String[] whereArgs = new String[row.size()];
        int i = 0;
        for (String column : row.keySet()) {
            where.append(i > 0 ? " AND " : "").append(column).append(" = ?");
            whereArgs[i++] = row.getAsString(column);
        }
        Cursor found = db.query(table, new String[] { "_id" }, where.toString(), whereArgs,
                null, null, null);
        try {
            if (found.moveToFirst()) {
                return found.getLong(0);
            }
        } finally {
            found.close();
        }
        return db.insertOrThrow(table, null, row);
    }

    /** The match code, for a known path on the external volume only. */
    private static int match(Uri uri) {
        int code = MATCHER.match(uri);
        String volume = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
        if (code == UriMatcher.NO_MATCH || !(MediaStore.VOLUME_EXTERNAL.equals(volume)
                || MediaStore.VOLUME_EXTERNAL_PRIMARY.equals(volume))) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return code;
    }

    /** The playlist id of {@code <volume>/audio/playlists/<id>[/members]}. */
    private static long playlistId(Uri uri) {
        return Long.parseLong(uri.getPathSegments().get(3));
    }

    private static String and(String condition, String selection) {
        return selection == null || selection.isEmpty() ? condition
                : condition + " AND (" + selection + ")";
    }

    private static String nameOrUnknown(String name) {
        return name == null || name.isEmpty() ? MediaStore.UNKNOWN_STRING : name;
    }

    /** The file name without its extension, or {@link MediaStore#UNKNOWN_STRING}. */
    private static String titleFromPath(String path) {
        if (path == null) {
            return MediaStore.UNKNOWN_STRING;
        }
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static void putIfAbsent(ContentValues row, String column, long value) {
        if (!row.containsKey(column)) {
            row.put(column, value);
        }
    }

    /** Tells the cursors about a change on the main looper, where a loader's observer runs. */
    private void notifyChange(Uri uri) {
        new Handler(Looper.getMainLooper()).post(
                () -> getContext().getContentResolver().notifyChange(uri, null));
    }
}
