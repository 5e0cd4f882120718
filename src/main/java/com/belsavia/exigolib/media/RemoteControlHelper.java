package com.belsavia.exigolib.media;

import android.media.AudioManager;
import android.util.Log;

/**
 * Registers a {@link RemoteControlClientCompat} with the {@link AudioManager} and takes it off
 * again. Failures are logged only, so media buttons and playback keep working without it.
 */
@SuppressWarnings("deprecation")
public class RemoteControlHelper {

    private static final String LOG_TAG = RemoteControlHelper.class.getName();

    private RemoteControlHelper() {
    }

    public static void registerRemoteControlClient(AudioManager audioManager,
            RemoteControlClientCompat remoteControlClient) {
        if (audioManager == null || remoteControlClient == null
                || remoteControlClient.getActualRemoteControlClientObject() == null) {
            return;
        }
        try {
            audioManager.registerRemoteControlClient(
                    remoteControlClient.getActualRemoteControlClientObject());
        } catch (Exception e) {
            Log.e(LOG_TAG, "Could not register the remote control client", e);
        }
    }

    public static void unregisterRemoteControlClient(AudioManager audioManager,
            RemoteControlClientCompat remoteControlClient) {
        if (audioManager == null || remoteControlClient == null
                || remoteControlClient.getActualRemoteControlClientObject() == null) {
            return;
        }
        try {
            audioManager.unregisterRemoteControlClient(
                    remoteControlClient.getActualRemoteControlClientObject());
        } catch (Exception e) {
            Log.e(LOG_TAG, "Could not unregister the remote control client", e);
        }
    }
}
