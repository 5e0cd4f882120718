/*
 * Wraps the app's default shared preferences behind typed getters and setters for playback,
 * download, update-check, advertising-date and search-source settings, and shows the about dialog.
 * The preferences object is fetched lazily on first use and cached, so every accessor goes through
 * getPrefs. Each setter writes one key and commits it synchronously before returning. Dates are
 * stored as epoch milliseconds, with a missing key reading back as time zero. Search sources are
 * stored as a comma-joined list of aliases resolved through SongSource.
 */
package com.belsavia.tinytunes.data;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import com.belsavia.tinytunes.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

public class SettingsManager {

    // Root folders
    public static final String TINYTUNES_PATH = Environment.getExternalStorageDirectory().toString() + "/tinytunes";
    /**
     * Default download directory returned by getDownloadDirectory when none has been saved.
     */
    public static final String TINYTUNES_SONG_PATH = TINYTUNES_PATH + "/songs";

    // Settings keys
    public static final String PREF_KEY_LAST_VERSION = "last_version";
    public static final String PREF_KEY_FIRST_RUN = "first_run";
    public static final String PREF_KEY_CURRENT_SONG_INDEX = "current_song_index";
    public static final String PREF_KEY_ABOUT = "about";
    public static final String PREF_KEY_LAST_UPDATE_CHECK = "last_update_check";
    public static final String PREF_KEY_LAST_FEED_LIST_UPDATE = "last_feed_list_update";
    public static final String PREF_KEY_AUTO_UPDATE_CHECK = "auto_update_check";
    public static final String PREF_KEY_REPEAT = "repeat";
    public static final String PREF_KEY_REPEAT_MODE = "repeat_mode";
    public static final String PREF_KEY_SEARCH_SOURCES = "search_sources";
    public static final String PREF_KEY_DOWNLOAD_COUNT = "download_count";
    public static final String PREF_KEY_LAST_INTERSTITIAL_DATE = "last_interstitial_date";
    public static final String PREF_KEY_SHUFFLE = "shuffle";
    public static final String PREF_KEY_SCAN_MEDIA_ON_LOAD = "scan_media_on_load";
    public static final String PREF_KEY_DOWNLOAD_DIRECTORY = "song_download_directory";
    public static final String PREF_KEY_DOWNLOAD_DIRECTORY_NOW = "scan_downloads_now";
    public static final String PREF_KEY_CHECK_UPDATE = "check_update";

    // Repeat modes
    public static final int REPEAT_MODE_NONE = 0;
    /**
     * These values are what getRepeatMode returns and setRepeatMode is expected to receive.
     */
    public static final int REPEAT_MODE_ALL = 1;
    public static final int REPEAT_MODE_ONE = 2;

    /**
     * Filled lazily by getPrefs and read nowhere else, so always go through getPrefs.
     */
    private SharedPreferences prefs;
    private Context context;
    /**
     * Null until isFirstRun is first called; afterwards it holds that answer for the rest of this
     * instance's life, because the stored flag is cleared on that same call.
     */
    private Boolean firstRun;

    /**
     * The context is kept for preference lookup, resource strings, the package manager and
     * building the about dialog.
     */
    public SettingsManager(Context context) {
        this.context = context;
    }

    /**
     * Loads the default shared preferences on the first call and reuses the same object
     * afterwards.
     */
    private SharedPreferences getPrefs() {
        if(prefs == null)
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs;
    }

    /**
     * Returns true only for the first instance that asks on a fresh install: the stored flag
     * defaults to true, is flipped to false and committed at once, while the cached field keeps
     * later calls on this instance returning true. Any new SettingsManager created after that
     * reads false.
     */
    public boolean isFirstRun() {
        if(firstRun == null) {
            firstRun = getPrefs().getBoolean(PREF_KEY_FIRST_RUN, true);
            if(firstRun) {
                SharedPreferences.Editor editor = getPrefs().edit();
                editor.putBoolean(PREF_KEY_FIRST_RUN, false);
                editor.commit();
            }
        }
        return firstRun;
    }

    /**
     * Returns 0 when no version has ever been stored.
     */
    public int getLastVersion() {
        return getPrefs().getInt(PREF_KEY_LAST_VERSION, 0); }

    public void setLastVersion(int version) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(PREF_KEY_LAST_VERSION, version);
        editor.commit();
    }

    /**
     * Defaults to index 0 when nothing has been saved.
     */
    public int getCurrentSongIndex() {
        return getPrefs().getInt(PREF_KEY_CURRENT_SONG_INDEX, 0);
    }

    public void setCurrentSongIndex(int index) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(PREF_KEY_CURRENT_SONG_INDEX, index);
        editor.commit();
    }

    /**
     * Builds a dialog titled with the about string plus " v" and the package version name, whose
     * message has its web URLs turned into link spans.
     */
    public void showAboutMessage() {
        // Get the info text
        SpannableString infoText = new SpannableString(context.getString(R.string.about_message));
        // Apply the links
        Linkify.addLinks(infoText, Linkify.WEB_URLS);
        // Append the version
        String version = "";
        // If the package info can't be found the version stays empty and the title is just the
        // about string.
        try {
            version = " v" + context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName;
        }
        catch (PackageManager.NameNotFoundException ignored) {}

        // Build and show the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setPositiveButton("OK", null);
        builder.setTitle(context.getString(R.string.about) + version);
        builder.setMessage(infoText);
        AlertDialog dialog = builder.create();
        // The dialog has to be shown before its message view can be looked up; setting the
        // movement method afterwards is what makes the linkified URLs respond to taps.
        dialog.show();
        ((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    public Boolean getShuffle() {
        return getPrefs().getBoolean(PREF_KEY_SHUFFLE, false);
    }

    public void setShuffle(Boolean shuffle) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(PREF_KEY_SHUFFLE, shuffle);
        editor.commit();
    }

    /**
     * Defaults to true, so media is scanned unless the user turned it off.
     */
    public Boolean getScanMediaOnLoad() {
        return getPrefs().getBoolean(PREF_KEY_SCAN_MEDIA_ON_LOAD, true);
    }

    /**
     * Returns REPEAT_MODE_NONE when unset; setRepeatMode stores whatever int it is given without
     * checking it against the constants.
     */
    public int getRepeatMode() {
        return getPrefs().getInt(PREF_KEY_REPEAT_MODE, REPEAT_MODE_NONE);
    }

    public void setRepeatMode(int repeatMode) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(PREF_KEY_REPEAT_MODE, repeatMode);
        editor.commit();
    }

    /**
     * Falls back to the songs folder under external storage when no directory has been saved.
     */
    public String getDownloadDirectory() {
        return getPrefs().getString(PREF_KEY_DOWNLOAD_DIRECTORY, TINYTUNES_SONG_PATH);
    }

    public void setDownloadDirectory(String directory) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(PREF_KEY_DOWNLOAD_DIRECTORY, directory);
        editor.commit();
    }

    /**
     * Defaults to true when the user has never set it.
     */
    public boolean getAutoUpdateCheck() { return getPrefs().getBoolean(PREF_KEY_AUTO_UPDATE_CHECK, true); }

    /**
     * A never-stored value comes back as epoch zero, so any age check against it sees a very old
     * date.
     */
    public Date getLastUpdateCheck() {
        long dateValue = getPrefs().getLong(PREF_KEY_LAST_UPDATE_CHECK, 0);
        return new Date(dateValue);
    }

    public void setLastUpdateCheck(Date date) {
        SharedPreferences.Editor editor = getPrefs().edit();
        // A null date is stored as 0, so it reads back as epoch zero just like a missing key.
        editor.putLong(PREF_KEY_LAST_UPDATE_CHECK, date != null ? date.getTime() : 0);
        editor.commit();
    }

    public Date getLastFeedListUpdate() {
        long dateValue = 0L;

        // Any exception while reading, such as a value saved under another type, leaves dateValue
        // at 0.
        try {dateValue = getPrefs().getLong(PREF_KEY_LAST_FEED_LIST_UPDATE, 0);}
        catch (Exception ignored) {}

        return new Date(dateValue);
    }

    public void setLastFeedListUpdate(Date date) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong(PREF_KEY_LAST_FEED_LIST_UPDATE, date != null ? date.getTime() : 0);
        editor.commit();
    }

    /**
     * With no saved value, every source except UNKNOWN is returned in declaration order; otherwise
     * each comma-separated alias is looked up and unrecognised ones are dropped. For example
     * "E5,X,E12" yields MP3FREE and VK.
     */
    public List<SongSource> getSearchSources() {
        List<SongSource> result = new ArrayList<>();
        String sources = getPrefs().getString(PREF_KEY_SEARCH_SOURCES, null);

        if(sources != null) {
            String[] srcList = sources.split(",");
            for(String s: srcList) {
                SongSource src = SongSource.getByAlias(s);
                if(src != SongSource.UNKNOWN)
                    result.add(src);
            }
        }
        else {
            for (SongSource s : SongSource.values()) {
                if(s != SongSource.UNKNOWN)
                    result.add(s);
            }
        }

        return result;
    }

    /**
     * Joins aliases with commas, so [MP3FREE, FMA] becomes "E5,E11". A null list stores an empty
     * value instead of removing the key, so getSearchSources no longer falls back to all sources.
     */
    public void setSearchSources(List<SongSource> sources) {
        String sourcesValue = "";
        if(sources != null) {
            for(SongSource s: sources) {
                if(sourcesValue.length() > 0)
                    sourcesValue += ",";
                sourcesValue += s.alias;
            }
        }

        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(PREF_KEY_SEARCH_SOURCES, sourcesValue);
        editor.commit();
    }

    /**
     * Removing the key restores the all-sources default in getSearchSources.
     */
    public void clearSearchSources(){
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.remove(PREF_KEY_SEARCH_SOURCES);
        editor.commit();
    }

    public int getDownloadCount() {
        return getPrefs().getInt(PREF_KEY_DOWNLOAD_COUNT, 0);
    }

    public void setDownloadCount(int count) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(PREF_KEY_DOWNLOAD_COUNT, count);
        editor.commit();
    }

    /**
     * An unset value reads back as a DateTime at epoch zero.
     */
    public DateTime getLastInterstitialDate() {
        long dateValue = getPrefs().getLong(PREF_KEY_LAST_INTERSTITIAL_DATE, 0);
        return new DateTime(dateValue);
    }

    public void setLastInterstitialDate(DateTime date) {
        SharedPreferences.Editor editor = getPrefs().edit();
        // Unlike the other date setters there is no null handling here, so date must be non-null.
        editor.putLong(PREF_KEY_LAST_INTERSTITIAL_DATE, date.getMillis());
        editor.commit();
    }
}
