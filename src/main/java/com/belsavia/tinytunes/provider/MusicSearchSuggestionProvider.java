/*
 * Keeps recent search queries as suggestions. The constructor registers AUTHORITY in query-only
 * database mode through setupSuggestions.
 */
package com.belsavia.tinytunes.provider;

import android.content.SearchRecentSuggestionsProvider;

public class MusicSearchSuggestionProvider extends SearchRecentSuggestionsProvider {

    public final static String AUTHORITY = "com.belsavia.tinytunes.provider.MusicSearchSuggestionProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public MusicSearchSuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }

}
