/*
 * Plain stand-in for Google Analytics (com.google.android.gms.analytics), whose implementation is
 * served in no version (see README). Hits are built as maps and dropped; nothing is sent.
 */
package com.google.android.gms.analytics;

import android.app.Application;
import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setLocalDispatchPeriod(int seconds) {
    }

    public void enableAutoActivityReports(Application application) {
    }

    /**
     * The tracker configuration resource (xml/global_tracker) is not read by the stand-in.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
