/*
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad and leaves the ad
 * container empty, so the screen runs as it would without an ad.
 */
package com.garvevik.chewing;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    public static void loadContentAd(final Activity activity, final LinearLayout adLayout) {
    }

    public static void reset() {
    }
}
