/*
 * Fits seekasong.com into the HtmlMusicService search flow with an endpoint, row and field
 * regexes, and a POST form. A search row only holds a relative /downloads/ page path as its URI.
 * lookupDownloadUrl therefore fetches that page with a GET and pulls the download link out with
 * DOWNLOAD_URL_PATTERN.
 */
package com.belsavia.tinytunes.searchengines;

import android.util.Log;

import com.belsavia.tinytunes.data.Song;
import com.belsavia.tinytunes.data.SongSource;

import java.io.UnsupportedEncodingException;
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
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class SeekASong extends HtmlMusicService {

    /**
     * [\s\S] matches any character including line breaks, so the class=help anchor may span lines;
     * group 1 is its href.
     */
    private Pattern DOWNLOAD_URL_PATTERN = buildPattern("<a[\\s\\S]*?class=help[\\s\\S]*?href=\"(.*?)\"");

    @Override
    public String getLogTag() {
        return SeekASong.class.getName();
    }

    @Override
    public String getSearchScheme() {
        return "http";
    }

    @Override
    public String getSearchHost() {
        return "www.seekasong.com";
    }

    @Override
    public String getSearchPath() {
        return "/searchseekasong.php";
    }

    @Override
    public String getRowMatch() {
        // A row starts at a tr that contains a td whose class begins with line, and ends at the
        // next closing tr.
        return "<tr[\\s\\S]*?<td class=\"line[\\s\\S]*?</tr>";
    }

    @Override
    public String getSizeMatch() {
        // Size, length and bitrate share one 10% cell split by br tags. Size is the text before
        // the first br, length the text after it, and bitrate the text after the second br, each
        // up to the next tag.
        return "<td width=\"10%\"[\\s\\S]*?>([\\s\\S]*?)<";
    }

    @Override
    public String getLengthMatch() {
        return "<td width=\"10%\"[\\s\\S]*?>[\\s\\S]*?<br>([\\s\\S]*?)<";
    }

    @Override
    public String getBitrateMatch() {
        return "<td width=\"10%\"[\\s\\S]*?>[\\s\\S]*?<br>[\\s\\S]*?<br>([\\s\\S]*?)<";
    }

    @Override
    public String getTitleMatch() {
        return "<a href=\"/downloads/[\\s\\S]*?\">([\\s\\S]*?)</a>";
    }

    @Override
    public String getUrlMatch() {
        // Group 1 keeps the leading /downloads/, so the song URI is a path that lookupDownloadUrl
        // later resolves against the download host.
        return "<a href=\"(/downloads/[\\s\\S]*?)\">";
    }

    @Override
    public SongSource getSongSource() {
        return SongSource.SEEKASONG;
    }

    /**
     * The page argument is ignored, so every call posts the same form whatever page is asked for.
     */
    @Override
    public HttpUriRequest buildHttpRequest(String url, String search, Integer page)
            throws UnsupportedEncodingException {
        HttpPost request = new HttpPost(url);

        List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
        // The same search text fills both the artist and the title fields.
        nameValuePairList.add(new BasicNameValuePair("artist", search));
        nameValuePairList.add(new BasicNameValuePair("title", search));
        nameValuePairList.add(new BasicNameValuePair("what", "1"));
        nameValuePairList.add(new BasicNameValuePair("submit.x", "0"));
        nameValuePairList.add(new BasicNameValuePair("submit.y", "0"));

        request.setEntity(new UrlEncodedFormEntity(nameValuePairList, "UTF-8"));

        return request;
    }

    @Override
    public String lookupDownloadUrl(Song song) {
        // Stays empty if any step throws or no anchor matches, so callers get an empty string,
        // never null.
        String downloadUrl = "";
        try {
            String downloadUri = song.getUri();
            String downloadUrlLookup = buildUrl(getDownloadScheme(), getDownloadHost(), downloadUri, null, null);

            HttpClient client = new DefaultHttpClient(getHttpParams());
            HttpUriRequest request = new HttpGet(downloadUrlLookup);
            request.setHeaders(getSearchHeaders().toArray(new Header[0]));
            HttpResponse response = client.execute(request);
            String downloadPageContent = EntityUtils.toString(response.getEntity(), "UTF-8");
            Matcher downloadUrlMatcher = DOWNLOAD_URL_PATTERN.matcher(downloadPageContent);
            // Only the first matching anchor on the page is used.
            if (downloadUrlMatcher.find()) {
                downloadUrl = downloadUrlMatcher.group(1);
            }
        } catch (Exception e) {
            Log.e(getLogTag(), "Failed retrieving download URL for " + getSongSource().name, e);
        }

        return downloadUrl;
    }

}
