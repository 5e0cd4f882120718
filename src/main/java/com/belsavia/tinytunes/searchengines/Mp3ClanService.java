/*
 * Fits mp3clan.com into the HtmlMusicService search flow. It supplies the endpoint, regexes that
 * split a results page into rows and pull length, title and link from each row, and a POST form
 * builder. parseSong then adds artist and name by splitting the base-parsed title.
 */
package com.belsavia.tinytunes.searchengines;

import com.belsavia.tinytunes.data.Song;
import com.belsavia.tinytunes.data.SongSource;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

public class Mp3ClanService extends HtmlMusicService {

    @Override
    public String getLogTag() {
        return Mp3ClanService.class.getName();
    }

    @Override
    public String getSearchScheme() {
        return "http";
    }

    @Override
    public String getSearchHost() {
        return "mp3clan.com";
    }

    @Override
    public String getSearchPath() {
        return "/mp3_source.php";
    }

    @Override
    public String getRowMatch() {
        // Each match runs from a result's mp3list-table marker to the first closing div after its
        // download block, so the lazy quantifiers keep neighbouring rows from merging.
        return "class=\"mp3list-table\".*?class=\"mp3list-download\".*?</div>";
    }

    @Override
    public String getLengthMatch() {
        // Group 1 is the digits and colons right after the br that follows the bitrate marker, for
        // example 3:45.
        return "class=\"mp3list-bitrate.*?<br>([0-9:]+?)</div>";
    }

    @Override
    public String getTitleMatch() {
        // Group 1 ends at the first span or closing div, so any span markup after the title text
        // is left out.
        return "class=\"unselectable\".*?>(.*?)(<span|</div>)";
    }

    @Override
    public String getUrlMatch() {
        return "class=\"mp3list-download\".*?href=\"(.*?)\"";
    }

    @Override
    public SongSource getSongSource() {
        return SongSource.MP3CLAN;
    }

    @Override
    public HttpUriRequest buildHttpRequest(String url, String search, Integer page)
            throws UnsupportedEncodingException {
        HttpPost request = new HttpPost(url);
        List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
        nameValuePairList.add(new BasicNameValuePair("ser", search));
        // A null page leaves the page field out of the form.
        if (page != null) {
            nameValuePairList.add(new BasicNameValuePair("page", page.toString()));
        }
        request.setEntity(new UrlEncodedFormEntity(nameValuePairList, "UTF-8"));

        return request;
    }

    @Override
    public Song parseSong(String row) {
        Song result = super.parseSong(row);
        // Splitting happens only when the base parse gave a song with both a URI and a title;
        // otherwise the base result, possibly null, is returned unchanged.
        if (result != null && result.getUri() != null && result.getTitle() != null) {
            String title = result.getTitle();
            String[] parts = title.split("-");
            // With "Artist-Song" this sets artist Artist and name Song. "A-B-C" gives three parts,
            // so nothing is set. Spaces are kept, so "X - Y" gives "X " and " Y".
            if (parts.length == 2) {
                result.setArtist(parts[0]);
                result.setName(parts[1]);
            }
        }
        return result;
    }

}
