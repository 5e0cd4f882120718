/*
 * Plain stand-in for the MoPub ad SDK, which is not part of this build (see README). It lets the
 * app's code run: initialization finishes at once, no ad is ever loaded, shown or ready.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The footer ad slot. It stays empty: loadAd never fills it.
 */
public class MoPubView extends FrameLayout {

    public MoPubView(Context context) {
        super(context);
    }

    public MoPubView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAutorefreshEnabled(boolean enabled) {
    }

    public void loadAd() {
    }

    public void destroy() {
    }
}
