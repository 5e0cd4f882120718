/*
 * Queries a JSONP search API and builds songs from its "results" array. A playable URL is fetched
 * only when lookupDownloadUrl is called for a chosen song. Both requests build a callback name
 * from generateCallbackPrefix and the current time, and each passes one value encoded by encrypt.
 * The search encodes the callback prefix with key "mdt"; the download lookup encodes the song's
 * stored URI with key "new". parseJsonpResponse from the base class unwraps both responses.
 */
package com.belsavia.tinytunes.searchengines;

import android.util.Log;

import com.belsavia.tinytunes.data.Song;
import com.belsavia.tinytunes.data.SongSource;
import com.belsavia.tinytunes.util.UserAgents;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Mp3Direct extends AbstractMusicService {

    /**
     * At most two decimals with no trailing zeros: 3.5 prints "3.5" and 5.0 prints "5".
     */
    private DecimalFormat sizeFormat = new DecimalFormat("0.##");

    @Override
    public String getLogTag() {
        return Mp3Direct.class.getName();
    }

    @Override
    public SongSource getSongSource() {
        return SongSource.MP3DIRECT;
    }

    @Override
    public String getSearchScheme() {
        return "https";
    }

    @Override
    public String getSearchHost() {
        return "db.mp3.direct";
    }

    @Override
    public String getSearchPath() {
        return "/api/search_api.cgi";
    }

    @Override
    public String getSearchQueryString() {
        return "jsoncallback={callback}&qry={search}&format=json&mh=20&where=mdt&rel=new&y={y}&_={time}";
    }

    @Override
    public String getDownloadPath() {
        return "/api/data_api_new.cgi";
    }

    @Override
    public String getDownloadQueryString() {
        return "jsoncallback={callback}&id={id}&r=new&format=json&_={time}";
    }

    /**
     * The page argument is unused. The callback and the "_" parameter share one millisecond
     * timestamp, and "{y}" is derived from the same random prefix as the callback. Both values
     * come from one generateCallbackPrefix call.
     */
    @Override
    public String buildSearchUrl(String keywords, Integer page) {
        Date currentDate = new Date();
        Long time = currentDate.getTime();
        String callbackPrefix = this.generateCallbackPrefix();
        HashMap<String, String> params = new HashMap<>();
        params.put("{callback}", callbackPrefix + "_" + time.toString());
        params.put("{search}", keywords);
        params.put("{time}", time.toString());
        params.put("{y}", this.encrypt(callbackPrefix, "mdt"));
        return this.buildUrl(getSearchScheme(), getSearchHost(), getSearchPath(), getSearchQueryString(), params);
    }

    /**
     * Returns "" on any failure. If the "song" object is missing, songJson is null and the
     * resulting exception is caught. optString gives "" rather than null for a missing url, so the
     * result is then "".
     */
    @Override
    public String lookupDownloadUrl(Song song) {
        String downloadUrl = "";
        try {
            String uri = song.getUri();
            Date currentDate = new Date();
            Long time = currentDate.getTime();
            String callbackPrefix = this.generateCallbackPrefix();
            HashMap<String, String> params = new HashMap<>();
            params.put("{callback}", callbackPrefix + "_" + time.toString());
            params.put("{time}", time.toString());
            params.put("{id}", this.encrypt(uri, "new"));
            String url = this.buildUrl(getDownloadScheme(), getDownloadHost(), getDownloadPath(), getDownloadQueryString(), params);
            // Makes its own client instead of calling getHttpClient, and sends the search headers,
            // not getDownloadHeaders.
            HttpClient httpClient = new DefaultHttpClient(this.getHttpParams());
            HttpUriRequest request = new HttpGet(url);
            request.setHeaders(this.getSearchHeaders().toArray(new Header[0]));
            HttpResponse response = httpClient.execute(request);
            String body = EntityUtils.toString(response.getEntity(), "UTF-8");
            JSONObject jsonResponse = this.parseJsonpResponse(body);
            JSONObject songJson = jsonResponse.optJSONObject("song");
            String optionalDownloadUrl = songJson.optString("url");
            if (optionalDownloadUrl != null) {
                downloadUrl = optionalDownloadUrl;
            }
        } catch (Exception e) {
            Log.e(getLogTag(), "Failed retrieving download URL for " + getSongSource().name, e);
        }
        return downloadUrl;
    }

    /**
     * Skips entries that are not objects and entries whose "url" is missing or empty. The name
     * also serves as the title.
     */
    @Override
    public List<Song> parseSongs(String body) throws JSONException {
        List<Song> songs = new ArrayList();
        JSONObject jsonResponse = this.parseJsonpResponse(body);
        JSONArray resultsArray = jsonResponse.optJSONArray("results");
        if (resultsArray != null) {
            for (int i = 0; i < resultsArray.length(); i++) {
                JSONObject songJson = resultsArray.optJSONObject(i);
                if (songJson != null) {
                    Song song = new Song();
                    song.setSource(this.getSongSource());
                    song.setName(this.cleanField(songJson.optString("title")));
                    song.setTitle(song.getName());
                    song.setArtist(this.cleanField(songJson.optString("artist")));
                    String size = songJson.optString("size");
                    if (size != null) {
                        // Size arrives as a byte count. 3670016 divided by 1048576 gives 3.5,
                        // stored as "3.5MB". An unparsable size leaves the size unset.
                        Double sizeBytes = NumberUtils.isParsable(size) ? Double.valueOf(size) : null;
                        if (sizeBytes != null) {
                            Double sizeMb = sizeBytes / (1024 * 1024);
                            song.setSize(sizeFormat.format(sizeMb) + "MB");
                        }
                    }
                    song.setUri(songJson.optString("url"));
                    if (song.getUri() != null && song.getUri().length() > 0) {
                        songs.add(song);
                    }
                }
            }
        }
        return songs;
    }

    /**
     * Appends six random digits to the fixed prefix. Each digit is 0 to 8, because floor(random *
     * 9) never reaches 9.
     */
    private String generateCallbackPrefix() {
        String callbackPrefix = "jQuery172011757623349";
        for (int i = 0; i < 6; i++) {
            callbackPrefix += (int) Math.floor(Math.random() * 9);
        }
        return callbackPrefix;
    }

    /**
     * XORs each character with the key character at the same index modulo the key length, then
     * writes the result as lowercase hex padded to two digits. For example, "a" (0x61) with key
     * "mdt" uses 'm' (0x6d) and gives "0c". Values above 0xff take more than two digits, and empty
     * input gives "".
     */
    private String encrypt(String string, String key) {
        String result = "";
        int i = 0;
        while (i < string.length()) {
            int keyIndex = i % key.length();
            int c1 = string.charAt(i);
            int c2 = key.charAt(keyIndex) ^ c1;
            String encryptedChar = Integer.toHexString(c2);
            if (encryptedChar.length() == 1) {
                encryptedChar = "0" + encryptedChar;
            }
            result += encryptedChar;
            i++;
        }
        return result;
    }

    /**
     * Replaces the base headers entirely with a random User-Agent from UserAgents.getRandom and a
     * fixed Referer, instead of the search-host root.
     */
    @Override
    public List<Header> getSearchHeaders() {
        List<Header> headers = new ArrayList();
        headers.add(new BasicHeader("User-Agent", UserAgents.getRandom()));
        headers.add(new BasicHeader("Referer", "https://mp3direct.live/"));
        return headers;
    }

}
