/*
 * Checks a remote JSON versions list for a newer build of the running app. startUpdateCheckProcess
 * hands the work to an UpdateCheckTask, whose background thread builds an UpdateCheck and calls
 * getUpdate. getUpdate fetches the list through getVersions and compares it with the installed
 * package's versionCode. It returns an ApkVersion describing the newer build, or null, and logs
 * network, status and JSON errors instead of throwing them.
 */
package com.belsavia.exigolib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateCheck {
    /**
     * Base for direct APK downloads; UpdateCheckTask appends "/" plus the version's apk file name
     * when no store URL is available.
     */
    public static final String APK_URL = "https://app-updates.example/apk";
    public static final String UPDATE_SITE_URL = "https://app-updates.example";
    public static final String VERSIONS_URL = "https://app-updates.example/apk/versions.js";
    private static final String LOG_TAG = UpdateCheck.class.toString();
    /**
     * Holds the most recently started task; each call to startUpdateCheckProcess replaces it.
     */
    private static UpdateCheckTask updateCheckTask = null;
    private Context context;

    public UpdateCheck(Context context) {
        this.context = context;
    }

    /**
     * Argument order must match what UpdateCheckTask.doInBackground reads: context at index 0,
     * showLoader at 1, showNoUpdate at 2. No completion listener is attached here.
     */
    public static void startUpdateCheckProcess(Context context, boolean showLoader, boolean showNoUpdate) {
        updateCheckTask = new UpdateCheckTask();
        updateCheckTask.execute(context, showLoader, showNoUpdate);
    }

    /**
     * Does blocking network I/O, so it is called from the task's background thread. Returns null
     * when the status is not 200 or when the request or JSON parsing throws.
     */
    public JSONArray getVersions() {
        JSONArray versions = null;
        try {
            HttpClient httpClient = new DefaultHttpClient();
            // timestamp parameter avoids cached responses
            HttpGet request = new HttpGet(VERSIONS_URL + "?t" + new Date().getTime());
            HttpResponse response = httpClient.execute(request);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String responseString = EntityUtils.toString(response.getEntity());
                versions = new JSONArray(responseString);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error getting versions", e);
        }
        return versions;
    }

    /**
     * Only the entry whose packageName equals this app's is used, and only if its currentCode
     * exceeds the installed versionCode; then its versions array is searched for that same code.
     * For example, installed 12 and currentCode 14 selects the version whose versionCode is 14.
     * Otherwise the result is null, and optString turns missing text fields into empty strings.
     */
    public ApkVersion getUpdate() {
        ApkVersion result = null;
        try {
            PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), PackageManager.GET_META_DATA);
            JSONArray versions = getVersions();
            if (versions != null) {
                for (int i = 0; i < versions.length(); i++) {
                    JSONObject appUpdate = versions.getJSONObject(i);
                    if (this.context.getPackageName().equals(appUpdate.optString("packageName"))) {
                        int currentCode = appUpdate.getInt("currentCode");
                        if (currentCode > packageInfo.versionCode) {
                            JSONArray versionVersions = appUpdate.getJSONArray("versions");
                            for (int j = 0; j < versionVersions.length(); j++) {
                                JSONObject version = versionVersions.getJSONObject(j);
                                int versionCode = version.getInt("versionCode");
                                if (versionCode == currentCode) {
                                    result = new ApkVersion(appUpdate.optString("name"), appUpdate.optString("packageName"), version.optString("versionName"), versionCode, version.optString("apk"), version.optString("playStoreUrl"), version.optString("amazonStoreUrl"));
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error package information", e);
        }
        return result;
    }

    public class ApkVersion {
        public String amazonStoreUrl;
        public String apk;
        public String name;
        public String packageName;
        public String playStoreUrl;
        public String versionName;
        public Integer versionCode;

        public ApkVersion(String name, String packageName, String versionName, Integer versionCode, String apk, String playStoreUrl, String amazonStoreUrl) {
            this.name = name;
            this.packageName = packageName;
            this.versionName = versionName;
            this.versionCode = versionCode;
            this.apk = apk;
            this.playStoreUrl = playStoreUrl;
            this.amazonStoreUrl = amazonStoreUrl;
        }
    }
}
