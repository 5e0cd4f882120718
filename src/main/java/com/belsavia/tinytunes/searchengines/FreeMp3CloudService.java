/*
 * Searches freemp3cloud.com with a form POST rather than a GET. buildHttpRequest first gets a
 * verification token scraped from the site's home page, then posts the keywords and token as a
 * URL-encoded form to "/". One HttpClient is kept per instance, so the token fetch and later
 * searches share its cookies. HtmlMusicService parses rows of the returned HTML with the title,
 * artist, length and data-src patterns below.
 */
package com.belsavia.tinytunes.searchengines;

import android.util.Log;

import com.belsavia.tinytunes.data.SongSource;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class FreeMp3CloudService extends HtmlMusicService {

    /**
     * DOTALL lets the match run from the name attribute to the value attribute across line breaks.
     */
    public Pattern REQUEST_TOKEN_PATTERN = Pattern.compile("name=\"__RequestVerificationToken\".*?value=\"(.*?)\"", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
    /**
     * Created lazily by getHttpClient and reused for every later request of this instance.
     */
    private HttpClient httpClient;
    /**
     * Null until a token is found. While it stays null, every search fetches the home page again.
     */
    private String requestToken;

    @Override
    public String getLogTag() {
        return FreeMp3CloudService.class.getName();
    }

    @Override
    public SongSource getSongSource() {
        return SongSource.FREE_MP3_CLOUD;
    }

    @Override
    public String getSearchScheme() {
        return "https";
    }

    @Override
    public String getSearchHost() {
        return "freemp3cloud.com";
    }

    @Override
    public String getSearchPath() {
        return "/";
    }

    @Override
    public HttpClient getHttpClient() {
        // Reusing one client keeps its cookie store, which DefaultHttpClient holds per instance.
        if (httpClient == null) {
            httpClient = new DefaultHttpClient(getHttpParams());
        }
        return httpClient;
    }

    public String getRequestToken() {
        if (requestToken == null) {
            try {
                String url = new URI(getSearchScheme(), getSearchHost(), null, null).toString();
                HttpClient httpClient = getHttpClient();
                HttpUriRequest request = new HttpGet(url);
                request.setHeaders(this.getSearchHeaders().toArray(new Header[0]));
                HttpResponse response = httpClient.execute(request);
                String responseBody = EntityUtils.toString(response.getEntity(), "UTF-8");
                Matcher requestTokenMatcher = REQUEST_TOKEN_PATTERN.matcher(responseBody);
                // If the page has no token field, nothing is cached and the method returns null.
                if (requestTokenMatcher.find()) {
                    requestToken = requestTokenMatcher.group(1);
                }
            } catch (Exception e) {
                Log.e(this.getLogTag(), "Failed requesting tokens for " + this.getSongSource().name, e);
            }
        }
        return requestToken;
    }

    @Override
    public List<Header> getSearchHeaders() {
        // super builds a new list on each call, so appending here changes no shared list.
        List<Header> headers = super.getSearchHeaders();
        headers.add(new BasicHeader("Content-Type", "application/x-www-form-urlencoded"));
        headers.add(new BasicHeader("Host", this.getSearchHost()));
        return headers;
    }

    @Override
    public List<Header> getDownloadHeaders() {
        // Download requests get an empty header list, without the User-Agent and Referer used for
        // search.
        List<Header> headers = new ArrayList<>();
        return headers;
    }

    @Override
    public HttpUriRequest buildHttpRequest(String url, String keywords, Integer page) throws UnsupportedEncodingException {
        String requestToken = getRequestToken();
        HttpPost request = new HttpPost(url);
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("searchSong", keywords));
        params.add(new BasicNameValuePair("__RequestVerificationToken", requestToken));
        request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        return request;
    }

    @Override
    public String getRowMatch() {
        // A row runs from the pi-data class to the next download icon, and the field patterns
        // below search only within it.
        return "class=\"pi-data.*?icon-download";
    }

    @Override
    public String getTitleMatch() {
        return "class=\"s-title.*?>(.*?)<";
    }

    @Override
    public String getArtistMatch() {
        return "class=\"s-artist.*?>(.*?)<";
    }

    @Override
    public String getLengthMatch() {
        return "class=\"s-time.*?>(.*?)<";
    }

    @Override
    public String getUrlMatch() {
        return "play-ctrl.*?data-src=\"(.*?)\"";
    }

}
