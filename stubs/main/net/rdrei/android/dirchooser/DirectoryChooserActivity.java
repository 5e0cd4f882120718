/*
 * A small stand-in for the directory chooser library (net.rdrei.android.dirchooser), whose served
 * version needs the old support library and cannot share a resource table with AndroidX (see
 * README). Its views are built in code, with no layouts or resources of its own, so nothing in it
 * clashes with the app's resources.
 */
package net.rdrei.android.dirchooser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lets the user walk the folders from the external storage root and pick one. Tapping a folder
 * opens it, "Up" goes to the parent, "New folder" makes the folder the config names inside the
 * current one and opens it, and "Choose" returns the current folder's path with
 * {@link #RESULT_CODE_DIR_SELECTED} under {@link #RESULT_SELECTED_DIR}. Back cancels.
 */
public class DirectoryChooserActivity extends Activity {

    /** Intent extra holding the {@link DirectoryChooserConfig}. */
    public static final String EXTRA_CONFIG = "config";
    /** Result code when a folder was chosen. */
    public static final int RESULT_CODE_DIR_SELECTED = RESULT_FIRST_USER;
    /** Result extra holding the chosen folder's absolute path. */
    public static final String RESULT_SELECTED_DIR = "selected_dir";

    private static final String STATE_CURRENT_DIR = "current_dir";

    private DirectoryChooserConfig config;
    private File currentDir;
    private final List<String> folderNames = new ArrayList<String>();

    private TextView pathView;
    private TextView emptyView;
    private ListView folderList;
    private Button upButton;
    private Button chooseButton;
    private ArrayAdapter<String> adapter;

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Choose a folder");

        config = getIntent().getParcelableExtra(EXTRA_CONFIG);
        if (config == null) {
            config = DirectoryChooserConfig.builder().build();
        }

        setContentView(buildViews());

        File start = null;
        if (savedInstanceState != null && savedInstanceState.getString(STATE_CURRENT_DIR) != null) {
            start = new File(savedInstanceState.getString(STATE_CURRENT_DIR));
        }
        if (start == null) {
            start = Environment.getExternalStorageDirectory();
        }
        // Falls back to the nearest folder that exists.
        while (start != null && !start.isDirectory()) {
            start = start.getParentFile();
        }
        openDirectory(start != null ? start : new File("/"));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (currentDir != null) {
            outState.putString(STATE_CURRENT_DIR, currentDir.getAbsolutePath());
        }
    }

    /**
     * The path on top, the Up / New folder / Choose buttons under it, and the folder list.
     */
    private View buildViews() {
        int padding = dp(8);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        pathView = new TextView(this);
        pathView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        pathView.setPadding(0, 0, 0, padding);
        root.addView(pathView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(buttons, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        upButton = addButton(buttons, "Up", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File parent = currentDir != null ? currentDir.getParentFile() : null;
                if (parent != null) {
                    openDirectory(parent);
                }
            }
        });
        addButton(buttons, "New folder", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNewFolder();
            }
        });
        chooseButton = addButton(buttons, "Choose", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseCurrent();
            }
        });

        emptyView = new TextView(this);
        emptyView.setText("No folders here");
        emptyView.setPadding(0, padding, 0, 0);
        emptyView.setVisibility(View.GONE);
        root.addView(emptyView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        folderList = new ListView(this);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, folderNames);
        folderList.setAdapter(adapter);
        folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (currentDir != null && position >= 0 && position < folderNames.size()) {
                    openDirectory(new File(currentDir, folderNames.get(position)));
                }
            }
        });
        root.addView(folderList, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        return root;
    }

    private Button addButton(LinearLayout parent, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        parent.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return button;
    }

    /**
     * Shows the given folder and the folders in it, sorted by name; hidden ones are left out.
     */
    private void openDirectory(File dir) {
        currentDir = dir;
        folderNames.clear();
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory() && !child.getName().startsWith(".")) {
                    folderNames.add(child.getName());
                }
            }
        }
        Collections.sort(folderNames, String.CASE_INSENSITIVE_ORDER);
        adapter.notifyDataSetChanged();

        pathView.setText(dir.getAbsolutePath());
        emptyView.setVisibility(folderNames.isEmpty() ? View.VISIBLE : View.GONE);
        upButton.setEnabled(dir.getParentFile() != null);
        chooseButton.setEnabled(config.isAllowReadOnlyDirectory() || dir.canWrite());
    }

    /**
     * Makes the configured folder at once, or first lets the user edit its name when the config
     * allows that.
     */
    private void onNewFolder() {
        String name = config.getNewDirectoryName();
        if (!config.isAllowNewDirectoryNameModification()) {
            createFolder(name);
            return;
        }
        final EditText nameInput = new EditText(this);
        nameInput.setSingleLine(true);
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        nameInput.setText(name);
        if (name != null) {
            nameInput.setSelection(name.length());
        }
        new AlertDialog.Builder(this)
                .setTitle("New folder")
                .setView(nameInput)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        createFolder(nameInput.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Makes the named folder in the current one (or keeps it if it is already there) and opens it.
     */
    private void createFolder(String name) {
        name = name != null ? name.trim() : "";
        if (name.length() == 0 || name.contains("/") || name.equals(".") || name.equals("..")) {
            Toast.makeText(this, "Not a folder name: " + name, Toast.LENGTH_SHORT).show();
            return;
        }
        File folder = new File(currentDir, name);
        if (folder.isDirectory() || folder.mkdir()) {
            openDirectory(folder);
        } else {
            Toast.makeText(this, "Could not make the folder " + folder.getAbsolutePath(), Toast.LENGTH_SHORT).show();
        }
    }

    private void chooseCurrent() {
        if (currentDir == null) {
            return;
        }
        if (!config.isAllowReadOnlyDirectory() && !currentDir.canWrite()) {
            Toast.makeText(this, "This folder is not writable", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent result = new Intent();
        result.putExtra(RESULT_SELECTED_DIR, currentDir.getAbsolutePath());
        setResult(RESULT_CODE_DIR_SELECTED, result);
        finish();
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
