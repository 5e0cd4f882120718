/*
 * Runs the update check off the UI thread and reports the outcome with dialogs. doInBackground
 * stores the context and two flags from its arguments, may trigger a progress dialog, and calls
 * UpdateCheck.getUpdate. onPostExecute dismisses the progress dialog and shows an update prompt
 * or, if requested, a no-update notice. Every UI callback reads the context set by doInBackground,
 * and the optional listener is notified after the result is handled or on cancellation.
 */
package com.belsavia.exigolib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;

import com.belsavia.tinytunes.R;

import java.util.Locale;

public class UpdateCheckTask extends AsyncTask<Object, Void, UpdateCheck.ApkVersion> {
    private static final String LOG_TAG = "com.belsavia.exigolib.UpdateCheckTask";
    private OnCompleteListener completeListener;
    private Context context;
    private AlertDialog noUpdateDialog;
    private ProgressDialog progressDialog;
    private AlertDialog updateDialog;
    private boolean showNoUpdate = false;
    private boolean showLoader = false;

    /**
     * Dismisses each dialog that is still on screen and drops its reference; dialogs already
     * closed keep theirs. Any exception is logged, not rethrown.
     */
    public void cleanupDialogs() {
        try {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
                this.progressDialog = null;
            }
            if (this.updateDialog != null && this.updateDialog.isShowing()) {
                this.updateDialog.dismiss();
                this.updateDialog = null;
            }
            if (this.noUpdateDialog != null && this.noUpdateDialog.isShowing()) {
                this.noUpdateDialog.dismiss();
                this.noUpdateDialog = null;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error cleaning up update check dialogs", e);
        }
    }

    @Override
    protected void onCancelled() {
        cleanupDialogs();
        if (this.completeListener != null) {
            this.completeListener.onComplete();
        }
    }

    @Override
    protected void onPostExecute(final UpdateCheck.ApkVersion result) {
        try {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            // Null means no newer build or a failed check, which shows nothing unless showNoUpdate
            // is set.
            if (result != null) {
                this.updateDialog = new AlertDialog.Builder(this.context).setTitle(this.context.getResources().getString(R.string.update_version, result.versionName)).setMessage(this.context.getString(R.string.update_description, result.name, result.versionName)).setPositiveButton(R.string.confirm_download_update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Chooses the link: playStoreUrl by default, amazonStoreUrl when the
                        // lowercased manufacturer matches the checked name, and the direct APK
                        // path when the chosen URL is empty, which is how optString leaves missing
                        // keys; e.g. apk "app.apk" gives APK_URL + "/app.apk".
                        String storeUrl = result.playStoreUrl;
                        if (Build.MANUFACTURER.toLowerCase(Locale.US).equals("amazon")) {
                            storeUrl = result.amazonStoreUrl;
                        }
                        // fall back to the direct APK download
                        if (storeUrl == null || storeUrl.length() == 0) {
                            storeUrl = UpdateCheck.APK_URL + "/" + result.apk;
                        }
                        try {
                            Intent updateIntent = new Intent("android.intent.action.VIEW", Uri.parse(storeUrl));
                            UpdateCheckTask.this.context.startActivity(updateIntent);
                        } catch (Exception e) {
                            Log.e(UpdateCheckTask.LOG_TAG, "Launching update link failed: " + storeUrl, e);
                        }
                    }
                }).setNegativeButton(R.string.confirm_cancel, null).create();
                this.updateDialog.show();
                // Done after show(), since the dialog's views exist only once it has been shown;
                // this makes links in the message clickable.
                TextView messageText = (TextView) this.updateDialog.findViewById(android.R.id.message);
                messageText.setMovementMethod(LinkMovementMethod.getInstance());
            } else if (this.showNoUpdate) {
                this.noUpdateDialog = new AlertDialog.Builder(this.context).setTitle(R.string.no_update_title).setMessage(R.string.no_update_message).setPositiveButton(R.string.confirm_ok, null).create();
                this.noUpdateDialog.show();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error show update result", e);
        }
        // Runs whether or not building the dialogs threw, so the listener hears about completion
        // on this path.
        if (this.completeListener != null) {
            this.completeListener.onComplete();
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        String title = this.context.getResources().getString(R.string.checking_updates_title);
        String message = this.context.getResources().getString(R.string.checking_updates_message);
        // Indeterminate and cancelable; cancelling it only closes the dialog, as no cancel
        // listener is attached.
        this.progressDialog = ProgressDialog.show(this.context, title, message, true, true);
    }

    @Override
    protected UpdateCheck.ApkVersion doInBackground(Object... params) {
        // Index 0 must be a Context; the flags at 1 and 2 are optional Booleans and stay false
        // when absent.
        this.context = (Context) params[0];
        if (params.length > 1) {
            this.showLoader = (Boolean) params[1];
        }
        if (params.length > 2) {
            this.showNoUpdate = (Boolean) params[2];
        }
        if (this.showLoader) {
            // Causes onProgressUpdate to run on the UI thread, where the dialog can be created.
            publishProgress();
        }
        UpdateCheck updateCheck = new UpdateCheck(this.context);
        return updateCheck.getUpdate();
    }

    public void setOnCompleteListener(OnCompleteListener listener) {
        this.completeListener = listener;
    }

    public interface OnCompleteListener {
        void onComplete();
    }
}
