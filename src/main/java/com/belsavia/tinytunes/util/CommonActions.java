package com.belsavia.tinytunes.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.belsavia.tinytunes.R;
import com.belsavia.tinytunes.data.DataHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialogs shared by the library screens: naming a new MediaStore playlist and picking an existing
 * one. Both hand the chosen playlist's MediaStore id to an {@link OnAcceptPlaylist}; nothing is
 * handed on when the dialog is cancelled.
 */
public class CommonActions {

    private static final String LOG_TAG = CommonActions.class.getName();

    /**
     * Receives the MediaStore id of the playlist the user created or picked.
     */
    public interface OnAcceptPlaylist {
        void onSelect(Integer playlistId);
    }

    private CommonActions() {
    }

    /**
     * Asks for a name and creates a MediaStore playlist with it when OK is pressed. OK stays
     * disabled while the name is blank. When storage is not writable no playlist is made, a
     * toast says so and the listener is not called.
     */
    public static void showSaveNewPlaylist(final Activity activity, final DataHelper dataHelper,
            final OnAcceptPlaylist listener) {
        final EditText nameInput = new EditText(activity);
        nameInput.setSingleLine(true);
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        nameInput.setHint(R.string.new_playlist_hint);

        // The frame gives the field the same side margins as the dialog's title.
        FrameLayout frame = new FrameLayout(activity);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                activity.getResources().getDisplayMetrics());
        frame.setPadding(padding, padding / 2, padding, 0);
        frame.addView(nameInput, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.new_playlist_title)
                .setView(frame)
                .setPositiveButton(R.string.confirm_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        String name = nameInput.getText().toString().trim();
                        if (name.length() == 0) {
                            return;
                        }
                        Integer playlistId = null;
                        try {
                            playlistId = dataHelper.createNewPlaylist(name);
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "Failed creating playlist " + name, e);
                        }
                        if (playlistId == null || playlistId < 0) {
                            Toast.makeText(activity, R.string.no_storage_message, Toast.LENGTH_LONG).show();
                        } else if (listener != null) {
                            listener.onSelect(playlistId);
                        }
                    }
                })
                .setNegativeButton(R.string.confirm_cancel, null)
                .create();
        dialog.show();

        final Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (okButton != null) {
            okButton.setEnabled(false);
            nameInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    okButton.setEnabled(s.toString().trim().length() > 0);
                }
            });
        }
    }

    /**
     * Lists the MediaStore playlists from {@link DataHelper#getPlaylists()} by name; tapping one
     * hands its id to the listener. With no playlists (or no readable storage) a toast says so
     * and no dialog opens.
     */
    public static void showSaveToPlaylist(final Activity activity, final DataHelper dataHelper,
            final OnAcceptPlaylist listener) {
        final List<Integer> ids = new ArrayList<Integer>();
        List<String> names = new ArrayList<String>();
        Cursor cursor = null;
        try {
            cursor = dataHelper.getPlaylists();
            if (cursor != null && cursor.moveToFirst()) {
                int idColumn = cursor.getColumnIndex(MediaStore.Audio.Playlists._ID);
                int nameColumn = cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME);
                while (!cursor.isAfterLast()) {
                    ids.add(cursor.getInt(idColumn));
                    names.add(cursor.getString(nameColumn));
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed reading playlists", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (ids.isEmpty()) {
            Toast.makeText(activity, R.string.no_playlists, Toast.LENGTH_SHORT).show();
            return;
        }

        new AlertDialog.Builder(activity)
                .setTitle(R.string.choose_playlist_title)
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (listener != null && which >= 0 && which < ids.size()) {
                            listener.onSelect(ids.get(which));
                        }
                    }
                })
                .setNegativeButton(R.string.confirm_cancel, null)
                .show();
    }
}
