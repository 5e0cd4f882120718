/*
 * Plain stand-in for the MoPub ad SDK, which is not part of this build (see README). It lets the
 * app's code run: initialization finishes at once, no ad is ever loaded, shown or ready.
 */
package com.mopub.network;

import android.content.Context;

public class Networking {

    /**
     * No request queue exists in the stand-in; nothing is ever sent.
     */
    public static Object getRequestQueue(Context context) {
        return null;
    }
}
