/*
 * Enumerates the playback states a player can report, from loading through to complete or failed.
 */
package com.belsavia.tinytunes.data;

public enum PlayerState {
    PLAYING,
    STOPPED,
    PAUSED,
    LOADING,
    BUFFERING,
    FAILED,
    COMPLETE;
}
