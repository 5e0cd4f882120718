/*
 * Turns an HTML search page into songs with regular expressions. parseSongs runs the row pattern
 * over the body and hands each whole match to parseSong, which applies each field pattern to that
 * row and keeps group 1 of its first hit. Subclasses supply only the regex strings: getRowMatch
 * and getUrlMatch are required, and every other field stays unset when its getter returns null.
 * Patterns are compiled once per instance and cached in the fields below. Rows whose URI comes out
 * null or empty are dropped.
 */
package com.belsavia.tinytunes.searchengines;

import android.util.Log;

import com.belsavia.tinytunes.data.Song;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

public abstract class HtmlMusicService extends AbstractMusicService {

    /**
     * Each is compiled lazily from its get...Match string and stays null until first requested.
     */
    private Pattern rowPattern;
    private Pattern titlePattern;
    private Pattern artistPattern;
    private Pattern albumPattern;
    private Pattern namePattern;
    private Pattern lengthPattern;
    private Pattern sizePattern;
    private Pattern bitratePattern;
    private Pattern urlPattern;

    public abstract String getRowMatch();

    public String getTitleMatch() {
        return null;
    }

    public String getArtistMatch() {
        return null;
    }

    public String getAlbumMatch() {
        return null;
    }

    public String getNameMatch() {
        return null;
    }

    public String getLengthMatch() {
        return null;
    }

    public String getSizeMatch() {
        return null;
    }

    public String getBitrateMatch() {
        return null;
    }

    public abstract String getUrlMatch();

    /**
     * DOTALL lets ".*?" cross line breaks in the HTML, and CASE_INSENSITIVE ignores tag and
     * attribute case. MULTILINE affects only "^" and "$".
     */
    public Pattern buildPattern(String pattern) {
        return Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
    }

    /**
     * getRowMatch is checked on every call, but once compiled, the cached pattern is returned even
     * if that string later changes. The other pattern getters follow the same rule.
     */
    public Pattern getRowPattern() {
        if (getRowMatch() != null) {
            if (rowPattern == null) {
                rowPattern = buildPattern(getRowMatch());
            }
            return rowPattern;
        }
        return null;
    }

    public Pattern getTitlePattern() {
        if (getTitleMatch() != null) {
            if (titlePattern == null) {
                titlePattern = buildPattern(getTitleMatch());
            }
            return titlePattern;
        }
        return null;
    }

    public Pattern getArtistPattern() {
        if (getArtistMatch() != null) {
            if (artistPattern == null) {
                artistPattern = buildPattern(getArtistMatch());
            }
            return artistPattern;
        }
        return null;
    }

    public Pattern getAlbumPattern() {
        if (getAlbumMatch() != null) {
            if (albumPattern == null) {
                albumPattern = buildPattern(getAlbumMatch());
            }
            return albumPattern;
        }
        return null;
    }

    public Pattern getNamePattern() {
        if (getNameMatch() != null) {
            if (namePattern == null) {
                namePattern = buildPattern(getNameMatch());
            }
            return namePattern;
        }
        return null;
    }

    public Pattern getLengthPattern() {
        if (getLengthMatch() != null) {
            if (lengthPattern == null) {
                lengthPattern = buildPattern(getLengthMatch());
            }
            return lengthPattern;
        }
        return null;
    }

    public Pattern getSizePattern() {
        if (getSizeMatch() != null) {
            if (sizePattern == null) {
                sizePattern = buildPattern(getSizeMatch());
            }
            return sizePattern;
        }
        return null;
    }

    public Pattern getBitratePattern() {
        if (getBitrateMatch() != null) {
            if (bitratePattern == null) {
                bitratePattern = buildPattern(getBitrateMatch());
            }
            return bitratePattern;
        }
        return null;
    }

    public Pattern getUrlPattern() {
        if (getUrlMatch() != null) {
            if (urlPattern == null) {
                urlPattern = buildPattern(getUrlMatch());
            }
            return urlPattern;
        }
        return null;
    }

    /**
     * Hook for bodies that wrap the HTML. The default passes the body through unchanged.
     */
    public String parseBodyResponse(String body) throws JSONException {
        return body;
    }

    /**
     * Only name and title go through cleanField; artist, album, length, size, bitrate and URI are
     * just trimmed. A field whose pattern exists but does not match is set to null, and a field
     * without a pattern is never set.
     */
    public Song parseSong(String songHtml) {
        Song song = new Song();
        if (songHtml != null) {
            String value;
            if (getNamePattern() != null) {
                Matcher matcher = this.getNamePattern().matcher(songHtml);
                value = null;
                if (matcher.find()) {
                    // group(1) needs each field regex to define a capture group; without one it
                    // throws.
                    value = matcher.group(1).trim();
                }
                value = cleanField(value);
                song.setName(value);
            }
            if (getTitlePattern() != null) {
                Matcher matcher = this.getTitlePattern().matcher(songHtml);
                value = null;
                if (matcher.find()) {
                    value = matcher.group(1).trim();
                }
                song.setTitle(cleanField(value));
            }
            // The title falls back to the name when no title pattern exists or it did not match.
            if (song.getTitle() == null) {
                song.setTitle(song.getName());
            }
            if (getArtistPattern() != null) {
                Matcher matcher = getArtistPattern().matcher(songHtml);
                String artist = null;
                if (matcher.find()) {
                    artist = matcher.group(1).trim();
                }
                song.setArtist(artist);
            }
            if (getAlbumPattern() != null) {
                Matcher matcher = getAlbumPattern().matcher(songHtml);
                String album = null;
                if (matcher.find()) {
                    album = matcher.group(1).trim();
                }
                song.setAlbum(album);
            }
            if (getLengthPattern() != null) {
                Matcher matcher = getLengthPattern().matcher(songHtml);
                String length = null;
                if (matcher.find()) {
                    length = matcher.group(1).trim();
                }
                song.setLength(length);
            }
            if (getSizePattern() != null) {
                Matcher matcher = getSizePattern().matcher(songHtml);
                String size = null;
                if (matcher.find()) {
                    size = matcher.group(1).trim();
                }
                song.setSize(size);
            }
            if (getBitratePattern() != null) {
                Matcher matcher = getBitratePattern().matcher(songHtml);
                String bitrate = null;
                if (matcher.find()) {
                    bitrate = matcher.group(1).trim();
                }
                song.setBitrate(bitrate);
            }
            if (getUrlPattern() != null) {
                Matcher matcher = getUrlPattern().matcher(songHtml);
                String uri = null;
                if (matcher.find()) {
                    uri = matcher.group(1).trim();
                }
                song.setUri(uri);
            }
        }
        return song;
    }

    /**
     * Only creates the matcher, because matching happens later in find. The logged time therefore
     * covers pattern lookup and matcher creation, not the row search. A null row pattern would
     * throw here.
     */
    public Matcher parseRows(String body) {
        Log.d(getLogTag(), "Parsing rows");
        Date startDate = new Date();
        Matcher matcher = this.getRowPattern().matcher(body);
        Date endDate = new Date();
        long duration = endDate.getTime() - startDate.getTime();
        Log.d(getLogTag(), "Parsed rows: " + duration + "ms");
        return matcher;
    }

    @Override
    public List<Song> parseSongs(String body) throws JSONException {
        List<Song> songs = new ArrayList();
        // The row pattern runs on whatever parseBodyResponse returns, not necessarily on the raw
        // body.
        String htmlResponse = parseBodyResponse(body);
        Matcher rowMatcher = this.parseRows(htmlResponse);
        Date startDate = new Date();
        while (rowMatcher.find()) {
            // group() takes the whole row match, so the field patterns search the full row text.
            String songHtml = rowMatcher.group();
            Song song = parseSong(songHtml);
            song.setSource(this.getSongSource());
            // A row counts as a song only with a non-empty URI. A row whose URL pattern misses
            // gets null and is skipped, though its source was already set.
            if (song.getUri() != null && song.getUri().length() > 0) {
                songs.add(song);
            }
        }
        return songs;
    }

}
