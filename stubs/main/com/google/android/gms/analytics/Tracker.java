/*
 * Plain stand-in for Google Analytics (com.google.android.gms.analytics), whose implementation is
 * served in no version (see README). Hits are built as maps and dropped; nothing is sent.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    public void send(Map<String, String> params) {
    }
}
