/*
 * Runs the preferences screen defined in the settings XML and attaches click handlers that start
 * an update check, show the about message, choose search sources in a multi-choice dialog, and
 * pick a download directory. Each change is stored through SettingsManager. The directory picker
 * returns its result through onActivityResult, where the path is checked before it is saved and
 * shown in the preference summary.
 */
package com.belsavia.tinytunes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.widget.Toast;

import com.belsavia.exigolib.UpdateCheck;
import com.belsavia.tinytunes.data.SettingsManager;
import com.belsavia.tinytunes.data.SongSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;
import net.rdrei.android.dirchooser.DirectoryChooserConfig;

import org.apache.commons.lang3.ArrayUtils;

public class SettingsActivity extends PreferenceActivity{

    /**
     * Request code that matches the directory chooser result in onActivityResult.
     */
    private static final int REQUEST_DOWNLOAD_DIRECTORY = 1;

    private SettingsManager settings;

    /**
     * Holds the summary text from the XML so the current directory can be appended to it on each
     * update without earlier paths piling up.
     */
    private String downloadLocationText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        settings = new SettingsManager(this);

        setupPreferences();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean handled = false;

        // Only the home item is handled; it closes the screen, and every other item returns false.
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                handled = true;
        }

        return handled;
    }

    private Preference.OnPreferenceClickListener checkUpdateListener = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {

            // Starts the update check from this screen; returning false leaves the click to
            // default preference handling.
            UpdateCheck.startUpdateCheckProcess(SettingsActivity.this, true, true);

            return false;
        }
    };

    private Preference.OnPreferenceClickListener searchSourcesListener = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {

            // checkedItems, allSources and the dialog labels are filled in the same loop, so
            // dialog index i refers to allSources.get(i) and checkedItems.get(i).
            final List<Boolean> checkedItems = new ArrayList<>();
            final List<SongSource> allSources = new ArrayList<>();

            List<CharSequence> allSourcesMask = new ArrayList<>();

            List<SongSource> searchSources = settings.getSearchSources();

            // Lists every source except UNKNOWN, in enum order. For example, with three such
            // sources and only the second saved, checkedItems starts as [false, true, false];
            // ticking the first and pressing OK saves [first, second].
            for (SongSource source : SongSource.values()){
                if(source != SongSource.UNKNOWN){
                    allSources.add(source);

                    // Each label is the "source" string plus a 1-based position, since the list
                    // size before the add gives 0, 1, 2 and so on.
                    allSourcesMask.add(getResources().getString(R.string.source) + " \u2192 " + (allSourcesMask.size()+1));

                    boolean selected = searchSources.contains(source);
                    checkedItems.add(selected);
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
            builder.setTitle(R.string.choose_search_engines_title)
                    .setMultiChoiceItems(allSourcesMask.toArray(new CharSequence[]{}), ArrayUtils.toPrimitive(checkedItems.toArray(new Boolean[]{})), new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i, boolean isChecked) {
                            // Toggles change only the local list; Cancel discards them, because
                            // the lists are rebuilt from settings every time the preference is
                            // clicked.
                            checkedItems.set(i, isChecked);
                        }
                    }).setPositiveButton(getResources().getString(R.string.confirm_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Saves the checked sources in enum order; if nothing is checked, an empty
                    // list is stored.
                    List<SongSource> newSources = new ArrayList<>();
                    for(int s = 0; s < checkedItems.size(); s++){
                        if(checkedItems.get(s)){
                            newSources.add(allSources.get(s));
                        }
                    }

                    settings.setSearchSources(newSources);
                }
            }).setNegativeButton(getResources().getString(R.string.confirm_cancel), null);

            AlertDialog dialog = builder.create();
            dialog.show();

            return false;
        }
    };

    private void setupPreferences(){
        // Each key must exist in the settings XML, because findPreference's result is used without
        // a null check.
        Preference checkUpdate = findPreference("check_update");
        checkUpdate.setOnPreferenceClickListener(checkUpdateListener);

        Preference searchSources = findPreference("search_sources");
        searchSources.setOnPreferenceClickListener(searchSourcesListener);

        Preference about = findPreference("about");
        about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                settings.showAboutMessage();

                return false;
            }
        });

        Preference downloadLocation = findPreference(
                "song_download_directory");
        // The summary is read before updateDownloadPref first changes it, so the stored text is
        // the XML text alone.
        downloadLocationText = downloadLocation.getSummary().toString();

        updateDownloadPref();

        downloadLocation.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference pref) {
                final Intent chooserIntent = new Intent(SettingsActivity.this, DirectoryChooserActivity.class);
                // The chooser offers a new folder named "tinytunesdownloads", which the user may
                // rename, and read-only directories may be selected; writability is checked
                // afterwards in onActivityResult.
                final DirectoryChooserConfig config = DirectoryChooserConfig.builder()
                        .newDirectoryName("tinytunesdownloads")
                        .allowReadOnlyDirectory(true)
                        .allowNewDirectoryNameModification(true)
                        .build();

                chooserIntent.putExtra(DirectoryChooserActivity.EXTRA_CONFIG, config);

                SettingsActivity.this.startActivityForResult(chooserIntent, REQUEST_DOWNLOAD_DIRECTORY);

                return false;
            }

        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == REQUEST_DOWNLOAD_DIRECTORY){
            if(resultCode == DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED){
                String path = data.getStringExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR);

                // The checks run in order (exists, is a directory, is writable) and only the first
                // failure is shown as a toast; the setting is saved only if all pass. Any
                // exception, such as new File throwing on a missing path extra, leaves the setting
                // unchanged.
                try{
                    File file = new File(path);
                    String warning = null;
                    if(!file.exists()){
                        warning = getResources().getString(R.string.location_does_not_exists, path);
                    } else if(!file.isDirectory()){
                        warning = getResources().getString(R.string.location_not_directory, path);
                    } else if(!file.canWrite()){
                        warning = getResources().getString(R.string.location_not_writable, path);
                    }

                    if(warning != null){
                        Toast.makeText(SettingsActivity.this, warning, Toast.LENGTH_LONG).show();
                    } else {
                        settings.setDownloadDirectory(path);
                        updateDownloadPref();
                    }
                } catch (Exception e){
                    //ignore
                }
            }
        }
    }

    private void updateDownloadPref(){
        // Shows the XML summary text with the stored download directory on a second line.
        findPreference("song_download_directory").setSummary(downloadLocationText + "\n" + settings.getDownloadDirectory());
    }
}
