package com.belsavia.tinytunes.data;

/**
 * The live state of one song in the downloads playlist, keyed by the song row's _id: its state,
 * the status or error message shown in its row, and the percent downloaded.
 */
public class DownloadItem {

    private int songId;
    private DownloadItemState state;
    private String message;
    private int progressPercent;
    private Long secondsWaiting;

    public DownloadItem(int songId) {
        this.songId = songId;
    }

    public DownloadItemState getState() {
        return state;
    }

    public void setState(DownloadItemState state) {
        this.state = state;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getProgressPercent() {
        return progressPercent;
    }

    public void setProgressPercent(int progressPercent) {
        this.progressPercent = progressPercent;
    }

    public void setSecondsWaiting(Long secondsWaiting) {
        this.secondsWaiting = secondsWaiting;
    }
}
