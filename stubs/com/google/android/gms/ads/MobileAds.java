// Stand-in for the Google Mobile Ads SDK's entry point (com.google.android.gms.ads.MobileAds).
// There is no ad server to set up, so initializing does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }
}
