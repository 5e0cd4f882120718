/*
 * Maps playlist types to integer ids; getById scans every constant and returns null when no id
 * matches, including for a null id.
 */
package com.belsavia.tinytunes.data;

public enum PlaylistType {
    LOCAL(0);

    private Integer id;
    PlaylistType(Integer id) { this.id = id; }
    public Integer getId() { return id; }
    public static PlaylistType getById(Integer id) {
        for(PlaylistType e : values()) {
            if(e.getId().equals(id)) return e;
        }
        return null;
    }
}
