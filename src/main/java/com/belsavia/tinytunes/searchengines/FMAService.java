/*
 * Scrapes search pages from freemusicarchive.org through HtmlMusicService. The query template asks
 * for 50 results per page, each row ends at its play icon block, and title, artist, album and
 * stream URL come from group 1 of the patterns below. searchSongs turns spaces into "+" and null
 * keywords into an empty string before the shared flow runs.
 */
package com.belsavia.tinytunes.searchengines;

import com.belsavia.exigolib.data.ServiceResponse;
import com.belsavia.tinytunes.data.SongSource;

public class FMAService extends HtmlMusicService {

    @Override
    public String getLogTag() {
        return FMAService.class.getName();
    }

    @Override
    public SongSource getSongSource() {
        return SongSource.FMA;
    }

    @Override
    public String getSearchScheme() {
        return "https";
    }

    @Override
    public String getSearchHost() {
        return "freemusicarchive.org";
    }

    @Override
    public String getSearchPath() {
        return "/search/";
    }

    @Override
    public String getSearchQueryString() {
        return "adv=1&quicksearch={search}&page={page}&per_page=50";
    }

    /**
     * "deep house" becomes "deep+house". A "+" is legal in a query, so buildUrl keeps it rather
     * than quoting it. Mapping null to "" keeps buildUrl from hitting a null replacement.
     */
    @Override
    public ServiceResponse searchSongs(String keywords, Integer page) {
        if (keywords != null) {
            keywords = keywords.replace(" ", "+").trim();
        } else {
            keywords = "";
        }
        return super.searchSongs(keywords, page);
    }

    @Override
    public String getRowMatch() {
        return "class=\"play-item.*?class=\"playicn.*?</div>";
    }

    @Override
    public String getTitleMatch() {
        return "class=\"ptxt-track.*?<a.*?>(.*?)</a>";
    }

    @Override
    public String getArtistMatch() {
        return "class=\"ptxt-artist.*?<a.*?>(.*?)</a>";
    }

    @Override
    public String getAlbumMatch() {
        return "class=\"ptxt-album.*?<a.*?>(.*?)</a>";
    }

    @Override
    public String getUrlMatch() {
        // Captures the data-url value up to the literal "Overlay" that follows it. The group must
        // contain "//", so values without it do not match.
        return "class=\"playicn.*?<a.*?data-url=\"(.*?//.*?)Overlay\"";
    }

    /**
     * Strips tags and double quotes before the base class unescapes entities. Because unescaping
     * comes second, an escaped "&lt;b&gt;" survives as literal text.
     */
    @Override
    protected String cleanField(String field) {
        if (field != null) {
            field = field.replaceAll("<.*?>", "");
            field = field.replaceAll("\"", "");
        }
        return super.cleanField(field);
    }

}
