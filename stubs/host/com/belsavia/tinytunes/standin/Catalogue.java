/*
 * Stand-in for the unreachable hosts the app calls: the songs and charts that ServerStandIn
 * serves.
 */
package com.belsavia.tinytunes.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The small fixed catalogue behind every stand-in host. Each source lists the same tracks in its
 * own form, and every download URL serves the track's audio bytes.
 */
public final class Catalogue {

    /**
     * Chart feed names, served at /feeds/{name}.json on ServerStandIn.FEED_HOST.
     */
    public static final List<String> FEEDS = Collections.unmodifiableList(Arrays.asList("top", "new", "downloads"));

    public static final List<Track> TRACKS = Collections.unmodifiableList(Arrays.asList(
            new Track(1, "Golden Hour", "Mira Vale", "Summer Lights", 205, 8598323L, 320),
            new Track(2, "Night Drive", "The Low Tides", "Coastline", 242, 5808128L, 192),
            new Track(3, "Paper Planes Again", "June Harbor", "Paper Planes", 178, 2848768L, 128),
            new Track(4, "Northern Skies", "Mira Vale", "Summer Lights", 310, 12400640L, 320),
            new Track(5, "Slow Dance", "Ketto and the Owls", "Late Shows", 227, 7264256L, 256),
            new Track(6, "City Rain", "The Low Tides", "Coastline", 192, 4608000L, 192)));

    private Catalogue() {
    }

    /**
     * Tracks whose title or artist contains the term, ignoring case, in catalogue order. A blank
     * or null term matches nothing.
     */
    public static List<Track> search(String term) {
        List<Track> result = new ArrayList<>();
        if (term == null || term.trim().isEmpty()) {
            return result;
        }
        String needle = term.trim().toLowerCase(Locale.ROOT);
        for (Track track : TRACKS) {
            if (track.title.toLowerCase(Locale.ROOT).contains(needle) || track.artist.toLowerCase(Locale.ROOT).contains(needle)) {
                result.add(track);
            }
        }
        return result;
    }

    /**
     * The track with this id, or null.
     */
    public static Track byId(int id) {
        for (Track track : TRACKS) {
            if (track.id == id) {
                return track;
            }
        }
        return null;
    }

    /**
     * A chart's ranking, first place first, or null for an unknown name.
     */
    public static List<Track> feed(String name) {
        int[] ids;
        if ("top".equals(name)) {
            ids = new int[] {4, 1, 6, 2, 5};
        } else if ("new".equals(name)) {
            ids = new int[] {6, 5, 4, 3};
        } else if ("downloads".equals(name)) {
            ids = new int[] {2, 3, 1, 6, 4, 5};
        } else {
            return null;
        }
        List<Track> ranking = new ArrayList<>();
        for (int id : ids) {
            ranking.add(byId(id));
        }
        return ranking;
    }

    /**
     * One song. size is the advertised size the sources list; the bytes actually served are
     * audio(), a few KB.
     */
    public static final class Track {
        public final int id;
        public final String title;
        public final String artist;
        public final String album;
        public final int seconds;
        public final long size;
        public final int bitrate;

        Track(int id, String title, String artist, String album, int seconds, long size, int bitrate) {
            this.id = id;
            this.title = title;
            this.artist = artist;
            this.album = album;
            this.seconds = seconds;
            this.size = size;
            this.bitrate = bitrate;
        }

        /**
         * "m:ss", e.g. 205 seconds gives "3:25".
         */
        public String length() {
            return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
        }

        /**
         * Megabytes with one decimal, e.g. "8.2 MB".
         */
        public String sizeText() {
            return String.format(Locale.ROOT, "%.1f MB", size / (1024.0 * 1024.0));
        }

        public String bitrateText() {
            return bitrate + " kbps";
        }

        /**
         * The downloaded bytes: 8 KB plus 1 KB per id, the same on every call and in every JVM.
         */
        public byte[] audio() {
            byte[] bytes = new byte[8192 + 1024 * id];
            new Random(id).nextBytes(bytes);
            return bytes;
        }

        @Override
        public String toString() {
            return id + ": " + artist + " - " + title;
        }
    }
}
