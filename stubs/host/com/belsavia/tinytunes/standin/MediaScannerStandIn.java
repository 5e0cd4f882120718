/*
 * Plain stand-in for the device's media scanner, which Robolectric does not have. It indexes a
 * scanned audio file into the MediaStore stand-in (MediaStoreStandIn) and reports its row's URI.
 */
package com.belsavia.tinytunes.standin;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * A Robolectric shadow of {@link MediaScannerConnection}. A test enables it with
 * {@code @Config(shadows = {MediaScannerStandIn.class})} and registers the provider with
 * {@link MediaStoreStandIn#register()} first.
 *
 * <p>Both ways the app scans work: the static {@code scanFile(Context, String[], String[],
 * OnScanCompletedListener)}, and a connection's {@code connect}, {@code scanFile(path, mimeType)}
 * and {@code disconnect}. {@code connect} connects at once and calls
 * {@code onMediaScannerConnected}. A scan runs and calls back {@code onScanCompleted(path, uri)} on
 * the caller's thread before it returns.
 *
 * <p>Indexing follows a simple rule. An existing audio file (its MIME type starts with "audio/",
 * or its extension is one of {@link #AUDIO_EXTENSIONS}) gets one audio row with {@code _data} its
 * absolute path, the title its file name without the extension, the artist
 * {@link MediaStore#UNKNOWN_STRING}, the album the name of its folder (as the device names an
 * untagged file's album), duration 0, {@code is_music} 1 and {@code date_modified} the file's
 * time; the artist and album rows are made or reused. A file scanned again keeps its row. The
 * callback gets that row's {@code content://media/external/audio/media/<id>}; a missing or
 * non-audio file gets null.
 */
@Implements(MediaScannerConnection.class)
public class MediaScannerStandIn {

    /** Extensions indexed as audio when no MIME type is given. */
    private static final Set<String> AUDIO_EXTENSIONS = new HashSet<String>(
            Arrays.asList("mp3", "m4a", "aac", "ogg", "oga", "opus", "flac", "wav", "amr", "mid"));

    private Context context;
    private MediaScannerConnectionClient client;
    private boolean connected;

    @Implementation
    protected void __constructor__(Context context, MediaScannerConnectionClient client) {
        this.context = context;
        this.client = client;
    }

    @Implementation
    protected void connect() {
        connected = true;
        if (client != null) {
            client.onMediaScannerConnected();
        }
    }

    @Implementation
    protected void disconnect() {
        connected = false;
    }

    @Implementation
    protected boolean isConnected() {
        return connected;
    }

    /**
     * Scans one file and calls the client back, as the device does once connected.
     */
    @Implementation
    protected void scanFile(String path, String mimeType) {
        if (!connected) {
            throw new IllegalStateException("not connected to MediaScannerService");
        }
        Uri uri = scan(context, path, mimeType);
        if (client != null) {
            client.onScanCompleted(path, uri);
        }
    }

    /**
     * Scans each path in turn (mimeTypes may be null) and calls the callback, if any, per path.
     */
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            OnScanCompletedListener callback) {
        for (int i = 0; i < paths.length; i++) {
            String mimeType = mimeTypes != null && i < mimeTypes.length ? mimeTypes[i] : null;
            Uri uri = scan(context, paths[i], mimeType);
            if (callback != null) {
                callback.onScanCompleted(paths[i], uri);
            }
        }
    }

    /**
     * Indexes the file into the MediaStore stand-in and returns its audio row's URI, or null when
     * the file is missing or not audio.
     */
    private static Uri scan(Context context, String path, String mimeType) {
        File file = new File(path);
        if (!file.isFile() || !isAudio(file, mimeType)) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        ContentProviderClient provider =
                resolver.acquireContentProviderClient(MediaStore.AUTHORITY);
        if (provider == null) {
            throw new IllegalStateException(
                    "No MediaStore: call MediaStoreStandIn.register() first");
        }
        provider.close();

        Uri media = Audio.Media.EXTERNAL_CONTENT_URI;
        String data = file.getAbsolutePath();
        Cursor cursor = resolver.query(media, new String[] { Audio.Media._ID },
                Audio.Media.DATA + " = ?", new String[] { data }, null);
        try {
            if (cursor.moveToFirst()) {
                return ContentUris.withAppendedId(media, cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }

        ContentValues values = new ContentValues();
        values.put(Audio.Media.DATA, data);
        values.put(Audio.Media.ARTIST, MediaStore.UNKNOWN_STRING);
        File folder = file.getParentFile();
        values.put(Audio.Media.ALBUM, folder != null && !folder.getName().isEmpty()
                ? folder.getName() : MediaStore.UNKNOWN_STRING);
        values.put(Audio.Media.DURATION, 0L);
        values.put(Audio.Media.IS_MUSIC, 1);
        values.put(Audio.Media.DATE_MODIFIED, file.lastModified() / 1000);
        // The title is left out: the provider takes it from the file name.
        return resolver.insert(media, values);
    }

    private static boolean isAudio(File file, String mimeType) {
        if (mimeType != null) {
            return mimeType.startsWith("audio/");
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0
                && AUDIO_EXTENSIONS.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }
}
