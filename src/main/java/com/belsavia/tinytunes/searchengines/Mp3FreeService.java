/*
 * Searches one web music service and turns its JSONP reply into Song objects. A search URL is
 * built with a fresh callback name, sent as a form POST carrying the query, and the wrapped JSON
 * is unwrapped by parseJsonpResponse before parseSongs reads its "response" array. For each song,
 * parseSongs encodes the numeric owner_id and id with encodeMap to fill the download path.
 * getDownloadHeaders reuses getSearchHeaders, so both requests share the same origin header.
 */
package com.belsavia.tinytunes.searchengines;

import android.util.Log;

import com.belsavia.tinytunes.data.Song;
import com.belsavia.tinytunes.data.SongSource;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Mp3FreeService extends AbstractMusicService {
    private static final String LOG_TAG = Mp3FreeService.class.getName();

    /**
     * Digit alphabet for encode; its 48 entries make encode work in base 48, with entry 0 standing
     * for zero.
     */
    private String[] encodeMap = {"A", "B", "C", "D", "E", "F", "G", "H", "J", "K", "M", "N", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "a", "b", "c", "d", "e", "f", "g", "h", "j", "k", "m", "n", "p", "q", "r", "s", "t", "u", "v", "x", "y", "z", "1", "2", "3"};

    @Override
    public String getDownloadHost() {
        return "free.mp3-download.best";
    }

    @Override
    public String getDownloadPath() {
        return "/stream/{owner_id}:{id}";
    }

    @Override
    public String getLogTag() {
        return LOG_TAG;
    }

    @Override
    public String getSearchHost() {
        return "myfreemp3.vip";
    }

    @Override
    public String getSearchPath() {
        return "/api/search.php";
    }

    @Override
    public String getSearchQueryString() {
        return "callback={callback}";
    }

    @Override
    public String getSearchScheme() {
        return "https";
    }

    @Override
    public SongSource getSongSource() {
        return SongSource.MP3FREE;
    }

    @Override
    public String buildSearchUrl(String search, Integer page) {
        HashMap<String, String> replacements = new HashMap<>();
        // The search path takes no search term; only the callback placeholder is filled, and the
        // query text travels in the POST body built by buildHttpRequest.
        replacements.put("{callback}", generateCallback());

        return buildUrl(getSearchScheme(), getSearchHost(), getSearchPath(), getSearchQueryString(), replacements);
    }

    @Override
    public List<Header> getSearchHeaders() {
        List<Header> headers = super.getSearchHeaders();

        try {
            headers.add(new BasicHeader("origin", new URI(getSearchScheme(), getSearchHost(), null, null).toString()));
            headers.add(new BasicHeader("Host", getSearchHost()));
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "Failed building search headers", e);
        }

        return headers;
    }

    @Override
    public List<Header> getDownloadHeaders() {
        // Starts from the search headers so downloads carry the same origin as searches. The
        // download host takes the place of the search host.
        List<Header> headers = getSearchHeaders();

        try {
            // Walks backwards so that removing an entry does not shift the indices still to be
            // checked, which lets every Host header be dropped before the download host is added.
            for (int i = headers.size() - 1; i >= 0; i--) {
                if ("Host".equals(headers.get(i).getName())) {
                    headers.remove(i);
                }
            }
            headers.add(new BasicHeader("Host", getDownloadHost()));
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "Failed building download headers", e);
        }

        return headers;
    }

    @Override
    public HttpUriRequest buildHttpRequest(String url, String search, Integer page) throws UnsupportedEncodingException {
        HttpPost httppost = new HttpPost(url);
        List<NameValuePair> params = new ArrayList<>();
        // The search term goes in the form field "q", URL-encoded as UTF-8, rather than in the
        // URL.
        params.add(new BasicNameValuePair("q", search));
        httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

        return httppost;
    }

    @Override
    public List<Song> parseSongs(String contentString) throws Exception {
        List<Song> songs = new ArrayList<>();
        // parseJsonpResponse strips the callback wrapper; if "response" is absent or not an array,
        // the loop is skipped and an empty list is returned.
        JSONObject responseObject = parseJsonpResponse(contentString);
        JSONArray songArray = responseObject.optJSONArray("response");

        if (songArray != null) {
            for (int i = 0; i < songArray.length(); i++) {
                JSONObject songObject = songArray.optJSONObject(i);

                if (songObject != null) {
                    Song song = new Song();
                    song.setSource(getSongSource());
                    song.setName(cleanField(songObject.optString("title")));
                    song.setTitle(cleanField(song.getName()));

                    song.setArtist(cleanField(songObject.optString("artist")));

                    // A missing or non-numeric duration comes back as -1 and leaves the length
                    // unset.
                    Integer durationSeconds = songObject.optInt("duration", -1);
                    if (durationSeconds != -1) {
                        Integer seconds = durationSeconds % 60;
                        // Integer division already truncates, so floor has no effect for
                        // non-negative durations; 125 seconds gives 2 minutes and 5 seconds, shown
                        // as "2:05".
                        Integer minutes = (int) Math.floor(durationSeconds / 60);
                        String secondsString = seconds.toString();

                        if (seconds < 10) {
                            secondsString = "0" + seconds;
                        }

                        song.setLength(minutes + ":" + secondsString);
                    }

                    HashMap<String, String> replacements = new HashMap<>();
                    // optInt yields 0 for a missing id, which encode turns into encodeMap[0]
                    // instead of failing.
                    replacements.put("{owner_id}", encode(songObject.optInt("owner_id")));
                    replacements.put("{id}", encode(songObject.optInt("id")));
                    song.setUri(buildDownloadUrl(replacements));

                    // Songs whose download URL could not be built are dropped, not returned
                    // half-filled.
                    if (song.getUri() != null && song.getUri().length() > 0) {
                        songs.add(song);
                    }
                }
            }
        }

        return songs;
    }

    // JSONP callback name in the form jQuery-style libraries generate it
    private String generateCallback() {
        String callback = "jQuery2130133752819";

        for (int i = 0; i < 6; i++) {
            callback += (int) Math.floor(Math.random() * 9);
        }

        callback += "_" + new Date().getTime();

        return callback;
    }

    // Writes the number in the base of encodeMap, least significant digit first
    private String encode(int number) {
        if (number == 0) {
            return encodeMap[0];
        }

        String encoded = "";
        if (number < 0) {
            number *= -1;
            encoded = "-";
        }

        while (number > 0) {
            int digit = number % encodeMap.length;
            number = number / this.encodeMap.length;

            encoded += this.encodeMap[digit];
        }

        return encoded;
    }
}
