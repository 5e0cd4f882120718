/*
 * Runs the shared search flow for each music source. searchSongs calls makeSearchRequest, which
 * fills URL templates through buildSearchUrl and buildUrl, sends the request from buildHttpRequest
 * with getSearchHeaders, and returns the body as text. That body then goes to parseSongs and
 * parseTotalPages, which subclasses override along with the scheme, host, path and query-template
 * getters. Any failure in that chain is caught in searchSongs and reported as a message, not
 * thrown. Download URLs reuse the search scheme and host unless a subclass overrides them.
 */
package com.belsavia.tinytunes.searchengines;

import android.util.Log;

import com.belsavia.exigolib.data.ServiceResponse;
import com.belsavia.tinytunes.data.Song;
import com.belsavia.tinytunes.data.SongSource;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractMusicService {

    private static final String LOG_TAG = AbstractMusicService.class.getName();

    /**
     * Longest text cleanField keeps before it appends "...". It is protected and non-final, so a
     * subclass can change it.
     */
    protected int MAX_TITLE_LENGTH = 72;

    public abstract String getLogTag();

    public abstract SongSource getSongSource();

    public abstract String getSearchScheme();

    public abstract String getSearchHost();

    public String getSearchPath() {
        return "";
    }

    public String getSearchQueryString() {
        return "";
    }

    public String getDownloadScheme() {
        return this.getSearchScheme();
    }

    public String getDownloadHost() {
        return this.getSearchHost();
    }

    public String getDownloadPath() {
        return "";
    }

    public String getDownloadQueryString() {
        return "";
    }

    /**
     * A null page becomes "1", so page 3 fills "{page}" with "3" and null fills it with "1".
     */
    public String buildSearchUrl(String keywords, Integer page) {
        String pageStr = "1";
        if (page != null) {
            pageStr = page.toString();
        }
        Map<String, String> params = new HashMap();
        params.put("{search}", keywords);
        params.put("{page}", pageStr);
        return this.buildUrl(getSearchScheme(), getSearchHost(), getSearchPath(), getSearchQueryString(), params);
    }

    public String buildDownloadUrl(Map<String, String> params) {
        return this.buildUrl(getDownloadScheme(), getDownloadHost(), getDownloadPath(), getDownloadQueryString(), params);
    }

    /**
     * Each params key is replaced literally in all four parts, in HashMap order. The URI
     * constructor then quotes characters that are illegal in each component, so keywords "a b"
     * come out as "a%20b" in the query. Any exception is logged and turned into an empty string.
     * This includes the one String.replace throws for a null value, such as null keywords.
     */
    public String buildUrl(String scheme, String host, String path, String queryString, Map<String, String> params) {
        try {
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (scheme != null) {
                        scheme = scheme.replace(entry.getKey(), entry.getValue());
                    }
                    if (host != null) {
                        host = host.replace(entry.getKey(), entry.getValue());
                    }
                    if (path != null) {
                        path = path.replace(entry.getKey(), entry.getValue());
                    }
                    if (queryString != null) {
                        queryString = queryString.replace(entry.getKey(), entry.getValue());
                    }
                }
            }
            URI uri = new URI(scheme, host, path, queryString, null);
            return uri.toString();
        } catch (Exception e) {
            Log.e(getLogTag(), "Failed building URL", e);
            return "";
        }
    }

    /**
     * Both values are in milliseconds: 10 seconds to connect and 30 seconds of socket silence.
     */
    protected HttpParams getHttpParams() {
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
        HttpConnectionParams.setSoTimeout(httpParameters, 30000);
        return httpParameters;
    }

    public HttpClient getHttpClient() {
        return new DefaultHttpClient(this.getHttpParams());
    }

    /**
     * A plain GET that ignores keywords and page, because they already sit in the URL. Overriders
     * can use them to build a request body instead.
     */
    public HttpUriRequest buildHttpRequest(String url, String keywords, Integer page) throws UnsupportedEncodingException {
        HttpGet request = new HttpGet(url);
        return request;
    }

    public List<Header> getSearchHeaders() {
        List<Header> headers = new ArrayList();
        headers.add(new BasicHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/65.0.3325.181 Safari/537.36"));
        try {
            headers.add(new BasicHeader("Referer", new URI(getSearchScheme(), getSearchHost(), null, null).toString()));
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed building search headers", e);
        }
        return headers;
    }

    public List<Header> getDownloadHeaders() {
        return this.getSearchHeaders();
    }

    public String makeSearchRequest(String keywords, Integer page) throws IOException {
        String url = this.buildSearchUrl(keywords, page);
        Log.d(this.getLogTag(), "Requesting " + this.getSongSource().name + " songs: " + url);
        HttpClient httpClient = this.getHttpClient();
        HttpUriRequest request = this.buildHttpRequest(url, keywords, page);
        // setHeaders replaces any headers already on the request, so headers set inside
        // buildHttpRequest are dropped here.
        request.setHeaders(this.getSearchHeaders().toArray(new Header[0]));
        HttpResponse response = httpClient.execute(request);
        String body = EntityUtils.toString(response.getEntity(), "UTF-8");
        Log.d(this.getLogTag(), "Received song result");
        return body;
    }

    public List<Song> parseSongs(String body) throws Exception {
        List<Song> songs = new ArrayList();
        return songs;
    }

    /**
     * Takes the argument out of a JSONP wrapper. The lazy prefix stops at the first "(" and the
     * greedy group runs to the last ")", so 'cb_1({"a":1});' gives '{"a":1}'.
     */
    public JSONObject parseJsonpResponse(String body) throws JSONException {
        Pattern jsonpPattern = Pattern.compile(".*?\\(([\\s\\S]*)\\)");
        Matcher jsonpMatcher = jsonpPattern.matcher(body);
        // Without a match the empty object is parsed, so callers see no keys rather than an
        // exception.
        String json = "{}";
        if (jsonpMatcher.find()) {
            json = jsonpMatcher.group(1);
        }
        return new JSONObject(json);
    }

    public Integer parseTotalPages(String body) {
        return 1;
    }

    /**
     * The result map holds "songs" from the start, so a failed search still returns an empty list.
     * "total" is added, and success is set, only after both the request and the parsing finish.
     */
    public ServiceResponse searchSongs(String keywords, Integer page) {
        ServiceResponse response = new ServiceResponse();
        List<Song> songs = new ArrayList();
        Map<String, Object> results = new HashMap();
        results.put("songs", songs);
        response.setResult(results);
        try {
            String body = makeSearchRequest(keywords, page);
            Log.d(getLogTag(), "Parsing songs");
            Date startDate = new Date();
            // songs is the same list already placed in the map, so adding here fills the response
            // directly.
            songs.addAll(this.parseSongs(body));
            Date endDate = new Date();
            long duration = endDate.getTime() - startDate.getTime();
            Log.d(getLogTag(), "Parsed songs in " + duration + "ms, found " + songs.size() + " songs");
            results.put("total", this.parseTotalPages(body));
            response.setSuccess(true);
        } catch (Exception e) {
            Log.e(getLogTag(), "Failed searching " + this.getSongSource(), e);
            response.setMessage("Failed searching " + this.getSongSource());
        }
        return response;
    }

    /**
     * Unescapes HTML entities, trims, then caps the length. An 80-character title keeps its first
     * 72 characters plus "..." (75 in total); a 72-character one is returned unchanged. Null
     * passes through as null.
     */
    protected String cleanField(String field) {
        if (field != null) {
            field = StringEscapeUtils.unescapeHtml4(field);
            field = field.trim();
            String limitedField = field.substring(0, Math.min(MAX_TITLE_LENGTH, field.length()));
            if (limitedField.length() < field.length()) {
                limitedField = limitedField + "...";
            }
            field = limitedField;
        }
        return field;
    }

    /**
     * By default the parsed URI is treated as already downloadable. Sources that need a second
     * request override this.
     */
    public String lookupDownloadUrl(Song song) {
        return song.getUri();
    }

}
