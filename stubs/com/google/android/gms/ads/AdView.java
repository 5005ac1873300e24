// Stand-in for the Google Mobile Ads SDK's banner view (com.google.android.gms.ads.AdView).
// Every load reports no fill (see BaseAdView); nothing is ever shown.
package com.google.android.gms.ads;

import android.content.Context;

public class AdView extends BaseAdView {
    public AdView(Context context) {
        super(context);
    }
}
