package lib.app.common;

import android.content.Context;

/**
 * Stand-in for the ad service's interstitial ad (not a part of this code base): it shows nothing.
 */
public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void show() {
    }
}
