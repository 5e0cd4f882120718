package com.belsavia.exigolib.media;

import android.app.PendingIntent;
import android.media.RemoteControlClient;
import android.util.Log;

/**
 * Holds an {@link RemoteControlClient} for the lock screen and other remote transport controls.
 * The client is made once from the media button PendingIntent; when the platform refuses to make
 * one, every call here does nothing, so playback never depends on it.
 */
@SuppressWarnings("deprecation")
public class RemoteControlClientCompat {

    private static final String LOG_TAG = RemoteControlClientCompat.class.getName();

    private RemoteControlClient actualRemoteControlClient;

    /**
     * @param pendingIntent the broadcast sent when a transport control is pressed
     */
    public RemoteControlClientCompat(PendingIntent pendingIntent) {
        try {
            actualRemoteControlClient = new RemoteControlClient(pendingIntent);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Could not create the remote control client", e);
            actualRemoteControlClient = null;
        }
    }

    /**
     * @param state one of the RemoteControlClient.PLAYSTATE_* values
     */
    public void setPlaybackState(int state) {
        if (actualRemoteControlClient != null) {
            try {
                actualRemoteControlClient.setPlaybackState(state);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Could not set the playback state", e);
            }
        }
    }

    /**
     * @param transportControlFlags RemoteControlClient.FLAG_KEY_MEDIA_* values or-ed together
     */
    public void setTransportControlFlags(int transportControlFlags) {
        if (actualRemoteControlClient != null) {
            try {
                actualRemoteControlClient.setTransportControlFlags(transportControlFlags);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Could not set the transport control flags", e);
            }
        }
    }

    /**
     * Starts an edit of the metadata the remote controls show; nothing changes until
     * {@link MetadataEditorCompat#apply()}.
     *
     * @param startEmpty true to drop all metadata not put in this edit
     */
    public MetadataEditorCompat editMetadata(boolean startEmpty) {
        RemoteControlClient.MetadataEditor editor = null;
        if (actualRemoteControlClient != null) {
            try {
                editor = actualRemoteControlClient.editMetadata(startEmpty);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Could not edit the metadata", e);
            }
        }
        return new MetadataEditorCompat(editor);
    }

    /**
     * Collects metadata for the remote controls; does nothing when there is no client.
     */
    public static class MetadataEditorCompat {

        private final RemoteControlClient.MetadataEditor actualMetadataEditor;

        private MetadataEditorCompat(RemoteControlClient.MetadataEditor actualMetadataEditor) {
            this.actualMetadataEditor = actualMetadataEditor;
        }

        /**
         * @param key a MediaMetadataRetriever.METADATA_KEY_* text key
         * @param value the text; null clears it
         */
        public MetadataEditorCompat putString(int key, String value) {
            if (actualMetadataEditor != null) {
                try {
                    actualMetadataEditor.putString(key, value);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Could not put metadata " + key, e);
                }
            }
            return this;
        }

        /**
         * Sends the collected metadata to the remote controls.
         */
        public void apply() {
            if (actualMetadataEditor != null) {
                try {
                    actualMetadataEditor.apply();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Could not apply the metadata", e);
                }
            }
        }
    }

    /**
     * The wrapped client, or null when none could be made. Used by {@link RemoteControlHelper}.
     */
    RemoteControlClient getActualRemoteControlClientObject() {
        return actualRemoteControlClient;
    }
}
