package com.belsavia.tinytunes.data;

/**
 * One song, whether found by a search, stored in a Tiny playlist or read from the MediaStore.
 * id is the song row's _id (a plain int, so ids compare by value); songId and albumId are the
 * MediaStore ids and stay null for a song that has none. The text fields hold what the source
 * gave, e.g. a length of "3:25" and a bitrate of "320 kbps".
 */
public class Song {

    private int id;
    private Integer songId;
    private Integer albumId;
    private SongSource source;
    private String title;
    private String name;
    private String artist;
    private String album;
    private String uri;
    private String bitrate;
    private String size;
    private String length;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Integer getSongId() {
        return songId;
    }

    public void setSongId(Integer songId) {
        this.songId = songId;
    }

    public Integer getAlbumId() {
        return albumId;
    }

    public void setAlbumId(Integer albumId) {
        this.albumId = albumId;
    }

    public SongSource getSource() {
        return source;
    }

    public void setSource(SongSource source) {
        this.source = source;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getBitrate() {
        return bitrate;
    }

    public void setBitrate(String bitrate) {
        this.bitrate = bitrate;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getLength() {
        return length;
    }

    public void setLength(String length) {
        this.length = length;
    }
}
