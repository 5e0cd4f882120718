/*
 * Plain stand-in for the MoPub ad SDK, which is not part of this build (see README). It lets the
 * app's code run: initialization finishes at once, no ad is ever loaded, shown or ready.
 */
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
