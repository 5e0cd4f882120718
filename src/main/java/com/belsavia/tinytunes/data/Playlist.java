/*
 * Holds one Tiny playlist row as a plain bean: its id, name and type, each null until its setter
 * is called.
 */
package com.belsavia.tinytunes.data;

/**
 * A Tiny playlist row: its id, name and type.
 */
public class Playlist {

    /**
     * A boxed Long, so it stays null until setId is called.
     */
    private Long id;
    private String name;
    private PlaylistType type;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PlaylistType getType() {
        return type;
    }

    public void setType(PlaylistType type) {
        this.type = type;
    }
}
