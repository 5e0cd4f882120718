/*
 * Plain stand-in for the MoPub ad SDK, which is not part of this build (see README). It lets the
 * app's code run: initialization finishes at once, no ad is ever loaded, shown or ready.
 */
package com.mopub.common;

import android.content.Context;

public class MoPub {

    /**
     * Reports the SDK as initialized straight away; there is no network to set up.
     */
    public static void initializeSdk(Context context, SdkConfiguration configuration, SdkInitializationListener listener) {
        if (listener != null) {
            listener.onInitializationFinished();
        }
    }
}
