/*
 * Checks each SongSource end to end against ServerStandIn. search sends the source's request for a
 * term and unpacks the "songs" list. golden adds the checks every source shares for "golden":
 * exactly one hit, with its source and title, and the downloaded bytes and size through
 * StreamUtil. Each test then checks the fields that its source's listing carries. The server is
 * started before every test because each search and download goes through it.
 */
package com.belsavia.tinytunes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belsavia.exigolib.data.ServiceResponse;
import com.belsavia.tinytunes.data.Song;
import com.belsavia.tinytunes.data.SongSource;
import com.belsavia.tinytunes.standin.Catalogue;
import com.belsavia.tinytunes.standin.ServerStandIn;
import com.belsavia.tinytunes.util.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each source's own request, parser and download address against the stand-in server: the term
 * "golden" finds catalogue song 1 only, and its download gives that song's bytes.
 */
@RunWith(RobolectricTestRunner.class)
public class SongSourcesTest {

    /**
     * Track 1, "Golden Hour", is 205 s long with 8598323 advertised bytes, so listings show 3:25
     * and 8.2 MB (8598323 / 1048576 ≈ 8.2). It is the only track whose title or artist contains
     * "golden".
     */
    private static final Catalogue.Track GOLDEN = Catalogue.byId(1);

    @Before
    public void setUp() {
        ServerStandIn.start();
    }

    @SuppressWarnings("unchecked")
    private static List<Song> search(SongSource source, String term) {
        // Asks for page 1 of the source's results; a failed response fails the test with its
        // message.
        ServiceResponse response = source.serviceInstance.searchSongs(term, 1);
        assertTrue(response.getMessage(), response.getSuccess());
        // The result is a map whose "songs" entry holds the parsed list; these casts are
        // unchecked, hence the suppression.
        return (List<Song>) ((Map<String, Object>) response.getResult()).get("songs");
    }

    /** The one song found for "golden", after checking its title and downloaded bytes. */
    private static Song golden(SongSource source) throws IOException {
        List<Song> songs = search(source, "golden");
        assertEquals(1, songs.size());
        Song song = songs.get(0);
        assertEquals(source, song.getSource());
        assertEquals(GOLDEN.title, song.getTitle());

        // Fetches the song's own download address, which serves track 1's audio(): 8192 + 1024 =
        // 9216 seeded bytes.
        ServiceResponse response = StreamUtil.requestStream(song);
        assertTrue(response.getMessage(), response.getSuccess());
        Map<?, ?> result = (Map<?, ?>) response.getResult();
        try (InputStream in = (InputStream) result.get("stream")) {
            assertArrayEquals(GOLDEN.audio(), in.readAllBytes());
        }
        // Both sides are compared as boxed objects, so "contentSize" must be an Integer 9216, not
        // a Long.
        assertEquals(GOLDEN.audio().length, result.get("contentSize"));
        return song;
    }

    @Test
    public void mp3Free() throws IOException {
        Song song = golden(SongSource.MP3FREE);
        assertEquals(GOLDEN.artist, song.getArtist());
        assertEquals("3:25", song.getLength());
    }

    @Test
    public void fma() throws IOException {
        Song song = golden(SongSource.FMA);
        assertEquals(GOLDEN.artist, song.getArtist());
        assertEquals(GOLDEN.album, song.getAlbum());
    }

    @Test
    public void vk() throws IOException {
        Song song = golden(SongSource.VK);
        assertEquals(GOLDEN.artist, song.getArtist());
        assertEquals("3:25 320 kbps 8.2 MB", song.getLength() + " " + song.getBitrate() + " " + song.getSize());
    }

    @Test
    public void mp3Skull() throws IOException {
        Song song = golden(SongSource.MP3SKULL);
        assertEquals("3:25 320 kbps 8.2 MB", song.getLength() + " " + song.getBitrate() + " " + song.getSize());
    }

    @Test
    public void mp3DirectLooksUpTheAddressAndGivesNoneForAnUnknownId() throws Exception {
        Song song = golden(SongSource.MP3DIRECT);
        assertEquals(GOLDEN.artist, song.getArtist());
        // This source writes the size without a space, unlike the "8.2 MB" of the others.
        assertEquals("8.2MB", song.getSize());
        // 99 is no catalogue id, so the lookup finds no address and gives the empty string rather
        // than null.
        song.setUri("99");
        assertEquals("", SongSource.MP3DIRECT.serviceInstance.lookupDownloadUrl(song));

        // A result without a size is listed without one, beside the others.
        List<Song> songs = SongSource.MP3DIRECT.serviceInstance.parseSongs(
                "cb({\"results\":[{\"title\":\"No Size\",\"url\":\"7\"},{\"title\":\"Sized\",\"size\":\"1048576\",\"url\":\"8\"}]})");
        assertEquals(2, songs.size());
        assertNull(songs.get(0).getSize());
        // 1048576 bytes is exactly one MB, listed without a decimal.
        assertEquals("1MB", songs.get(1).getSize());
    }

    @Test
    public void freeMp3CloudKeepsItsTokenForTheNextSearch() throws IOException {
        Song song = golden(SongSource.FREE_MP3_CLOUD);
        assertEquals(GOLDEN.artist, song.getArtist());
        assertEquals("3:25", song.getLength());
        // A second search on the same source still succeeds; "night" matches only track 2, "Night
        // Drive".
        assertEquals("Night Drive", search(SongSource.FREE_MP3_CLOUD, "night").get(0).getTitle());
    }
}
