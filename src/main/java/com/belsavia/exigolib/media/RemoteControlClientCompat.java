package com.belsavia.exigolib.media;

import android.app.PendingIntent;
import android.media.RemoteControlClient;

/**
 * Holds a {@link RemoteControlClient} for the lock screen and other remote transport controls,
 * made from the media button PendingIntent.
 */
@SuppressWarnings("deprecation")
public class RemoteControlClientCompat {

    private final RemoteControlClient actualRemoteControlClient;

    /**
     * @param pendingIntent the broadcast sent when a transport control is pressed
     */
    public RemoteControlClientCompat(PendingIntent pendingIntent) {
        actualRemoteControlClient = new RemoteControlClient(pendingIntent);
    }

    /**
     * @param state one of the RemoteControlClient.PLAYSTATE_* values
     */
    public void setPlaybackState(int state) {
        actualRemoteControlClient.setPlaybackState(state);
    }

    /**
     * @param transportControlFlags RemoteControlClient.FLAG_KEY_MEDIA_* values or-ed together
     */
    public void setTransportControlFlags(int transportControlFlags) {
        actualRemoteControlClient.setTransportControlFlags(transportControlFlags);
    }

    /**
     * Starts an edit of the metadata the remote controls show; nothing changes until
     * {@link MetadataEditorCompat#apply()}.
     *
     * @param startEmpty true to drop all metadata not put in this edit
     */
    public MetadataEditorCompat editMetadata(boolean startEmpty) {
        return new MetadataEditorCompat(actualRemoteControlClient.editMetadata(startEmpty));
    }

    /**
     * Collects metadata for the remote controls.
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
            actualMetadataEditor.putString(key, value);
            return this;
        }

        /**
         * Sends the collected metadata to the remote controls.
         */
        public void apply() {
            actualMetadataEditor.apply();
        }
    }

    /**
     * The wrapped client. Used by {@link RemoteControlHelper}.
     */
    RemoteControlClient getActualRemoteControlClientObject() {
        return actualRemoteControlClient;
    }
}
