/*
 * Enumerates the states a single download item can be in.
 */
package com.belsavia.tinytunes.data;

public enum DownloadItemState {
    DOWNLOADING,
    PROCESSING,
    CANCELLED,

    ERROR;
}
