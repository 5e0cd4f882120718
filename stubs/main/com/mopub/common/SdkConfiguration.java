/*
 * Plain stand-in for the MoPub ad SDK, which is not part of this build (see README). It lets the
 * app's code run: initialization finishes at once, no ad is ever loaded, shown or ready.
 */
package com.mopub.common;

public class SdkConfiguration {

    private final String adUnitId;

    private SdkConfiguration(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static class Builder {
        private final String adUnitId;

        public Builder(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public SdkConfiguration build() {
            return new SdkConfiguration(adUnitId);
        }
    }
}
