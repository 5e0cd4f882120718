/*
 * Passes the RemoteControlClient inside a RemoteControlClientCompat to the AudioManager,
 * registering it with or unregistering it from the remote transport controls.
 */
package com.belsavia.exigolib.media;

import android.media.AudioManager;

/**
 * Registers a {@link RemoteControlClientCompat} with the {@link AudioManager} and takes it off
 * again.
 */
@SuppressWarnings("deprecation")
public class RemoteControlHelper {

    private RemoteControlHelper() {
    }

    public static void registerRemoteControlClient(AudioManager audioManager,
            RemoteControlClientCompat remoteControlClient) {
        // The getter is package-private, so this helper has to stay in the same package as
        // RemoteControlClientCompat to reach the wrapped client.
        audioManager.registerRemoteControlClient(remoteControlClient.getActualRemoteControlClientObject());
    }

    public static void unregisterRemoteControlClient(AudioManager audioManager,
            RemoteControlClientCompat remoteControlClient) {
        audioManager.unregisterRemoteControlClient(remoteControlClient.getActualRemoteControlClientObject());
    }
}
