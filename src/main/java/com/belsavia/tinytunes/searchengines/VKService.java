/*
 * Searches an HTML music page and extracts songs with regular expressions supplied to
 * HtmlMusicService. The search term goes into the URL path and also into a form POST field. The
 * inherited parseSong uses the row, title, artist, size, bitrate, length and URL patterns below.
 * The override then rewrites each page link into a direct download URL.
 */
package com.belsavia.tinytunes.searchengines;

import com.belsavia.tinytunes.data.Song;
import com.belsavia.tinytunes.data.SongSource;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

public class VKService extends HtmlMusicService {

    @Override
    public String getLogTag() {
        return VKService.class.getName();
    }

    @Override
    public SongSource getSongSource() {
        return SongSource.VK;
    }

    @Override
    public HttpUriRequest buildHttpRequest(String url, String search, Integer page) throws UnsupportedEncodingException {
        HttpPost httppost = new HttpPost(url);
        List<NameValuePair> params = new ArrayList<>();
        // Besides filling the {search} path placeholder, the term is posted in the form field
        // "search", encoded as UTF-8.
        params.add(new BasicNameValuePair("search", search));
        httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

        return httppost;
    }

    @Override
    public Song parseSong(String row) {
        Song song = super.parseSong(row);

        if (song != null && song.getUri() != null) {
            HashMap<String, String> replacements = new HashMap<>();
            // Turns a download-page link into a file link; for example, a path like
            // "/download/123.html" is meant to become "/download/start/123.mp3", set on the
            // download scheme and host.
            replacements.put("/download/", "/download/start/");
            replacements.put(".html", ".mp3");
            song.setUri(buildUrl(getDownloadScheme(), getDownloadHost(), song.getUri(), null, replacements));
        }

        return song;
    }

    @Override
    public String getArtistMatch() {
        // Group 1 is the text after the opening tag; the reluctant match stops at the first
        // closing span or anchor, so nested markup in the name ends the capture early.
        return "class=\"artist.*?>(.*?)(</span>|</a>)";
    }

    @Override
    public String getBitrateMatch() {
        return "class=\"bitrate.*?>(.*?)</span>";
    }

    @Override
    public String getLengthMatch() {
        return "class=\"drn.*?>(.*?)</span>";
    }

    @Override
    public String getRowMatch() {
        // A song row runs from an element with class "mp3" to the first closing div after its
        // duration element, so each row carries the duration.
        return "class=\"mp3\".*?class=\"drn\".*?</div>";
    }

    @Override
    public String getSearchHost() {
        return "vkmp3.org";
    }

    @Override
    public String getSearchPath() {
        return "/mp3/{search}/";
    }

    @Override
    public String getSearchScheme() {
        return "http";
    }

    @Override
    public String getSizeMatch() {
        return "class=\"size.*?>(.*?)</span>";
    }

    @Override
    public String getTitleMatch() {
        return "class=\"song.*?>(.*?)(</span>|</a>)";
    }

    @Override
    public String getUrlMatch() {
        // Group 1 is the href of the download button; VKService.parseSong later rewrites that
        // link.
        return ".*?class=\"download_btn\".*?href=\"(.*?)\"";
    }
}
