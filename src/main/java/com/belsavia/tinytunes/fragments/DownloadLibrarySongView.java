/*
 * Library song list that, when a download playlist id exists, points the loader at that playlist's
 * members and flags it as the download playlist before delegating to the parent's loader setup;
 * with no id, the parent's settings are left unchanged.
 */
package com.belsavia.tinytunes.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.loader.content.Loader;

public class DownloadLibrarySongView extends LibrarySongView {

    /* LOADER CALLBACKS */

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Integer downloadPlaylistId = dataHelper.getDownloadPlaylistId();
        if(downloadPlaylistId != null) {
            mediaUri = MediaStore.Audio.Playlists.Members.getContentUri("external", downloadPlaylistId);
            isPlaylist = true;
            isDownloadPlaylist = true;
        }

        return super.onCreateLoader(id, args);
    }
}
