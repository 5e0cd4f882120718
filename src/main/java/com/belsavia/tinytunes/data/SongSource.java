/*
 * Enumerates the song search sources, pairing each with a stored name, a short alias used when
 * persisting search settings, and a service instance created once when the enum is loaded.
 * getValue and getByAlias scan constants in declaration order and return UNKNOWN rather than null
 * when nothing matches. UNKNOWN carries no service instance.
 */
package com.belsavia.tinytunes.data;

import com.belsavia.tinytunes.searchengines.AbstractMusicService;
import com.belsavia.tinytunes.searchengines.FMAService;
import com.belsavia.tinytunes.searchengines.FreeMp3CloudService;
import com.belsavia.tinytunes.searchengines.Mp3Direct;
import com.belsavia.tinytunes.searchengines.Mp3FreeService;
import com.belsavia.tinytunes.searchengines.Mp3Skull;
import com.belsavia.tinytunes.searchengines.VKService;

public enum SongSource {
    UNKNOWN("unknown", "", null),
    MP3FREE("mp3free", "E5", new Mp3FreeService()),
    FMA("fma", "E11", new FMAService()),
    VK("vk", "E12", new VKService()),
    MP3SKULL("mp3skull", "E16", new Mp3Skull()),
    MP3DIRECT("mp3direct", "E17", new Mp3Direct()),
    FREE_MP3_CLOUD("freemp3cloud", "E22", new FreeMp3CloudService());

    /**
     * Differs from Enum.name(): for FREE_MP3_CLOUD this holds "freemp3cloud", and getValue
     * compares against this field.
     */
    public String name;
    public String alias;
    public AbstractMusicService serviceInstance;

    SongSource(String name, String alias, AbstractMusicService serviceInstance) {
        this.serviceInstance = serviceInstance;
        this.name = name;
        this.alias = alias;
    }

    public static SongSource getValue(String name){
        SongSource result = UNKNOWN;
        for(SongSource s: values()) {
            if(s.name.equals(name)) {
                result = s;
                break;
            }
        }
        return result;
    }

    public static SongSource getByAlias(String alias){
        SongSource result = UNKNOWN;
        for(SongSource s: values()) {
            if(s.alias.equals(alias)) {
                result = s;
                break;
            }
        }
        return result;
    }
}
