/*
 * Searches a music service that answers with a bare JSON array and maps each object to a Song. The
 * search term fills the q query parameter through the inherited URL builder. parseSongs copies
 * title, size, duration and the "bpm" field into the song, then builds the download URL from the
 * song's id.
 */
package com.belsavia.tinytunes.searchengines;

import com.belsavia.tinytunes.data.Song;
import com.belsavia.tinytunes.data.SongSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Mp3Skull extends AbstractMusicService {

    @Override
    public String getDownloadHost() {
        return "il.ilill.li";
    }

    @Override
    public String getDownloadPath() {
        return "/live/{id}/play.mp3";
    }

    @Override
    public String getDownloadQueryString() {
        return "id={id}";
    }

    @Override
    public String getLogTag() {
        return Mp3Skull.class.getName();
    }

    @Override
    public String getSearchHost() {
        return "expl.lillill.li";
    }

    @Override
    public String getSearchPath() {
        return "/2/unknown";
    }

    @Override
    public String getSearchQueryString() {
        return "q={search}";
    }

    @Override
    public String getSearchScheme() {
        return "https";
    }

    @Override
    public SongSource getSongSource() {
        return SongSource.MP3SKULL;
    }

    @Override
    public List<Song> parseSongs(String contentString) throws JSONException {
        List<Song> songs = new ArrayList<>();
        // Expects the whole body to be a JSON array; any other shape throws JSONException to the
        // caller instead of yielding an empty list.
        JSONArray responseArray = new JSONArray(contentString);

        for (int i = 0; i < responseArray.length(); i++) {
            JSONObject songObject = responseArray.optJSONObject(i);

            if (songObject != null) {
                Song song = new Song();
                song.setSource(getSongSource());
                song.setName(cleanField(songObject.optString("title")));
                song.setTitle(song.getName());
                song.setSize(songObject.optString("size"));
                song.setLength(songObject.optString("duration"));
                // The service's "bpm" value is stored as the bitrate.
                song.setBitrate(songObject.optString("bpm"));

                HashMap<String, String> replacements = new HashMap<>();
                // The same id fills both the {id} in the download path and the id query parameter.
                replacements.put("{id}", songObject.optString("id"));
                song.setUri(buildDownloadUrl(replacements));

                // Entries without a usable download URL are skipped.
                if (song.getUri() != null && song.getUri().length() > 0) {
                    songs.add(song);
                }
            }
        }

        return songs;
    }
}
