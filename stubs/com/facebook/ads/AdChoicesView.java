// Stand-in for the Facebook Audience Network SDK's AdChoices icon (com.facebook.ads.AdChoicesView):
// an empty view, as no ad ever loads here.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdChoicesView extends View {
    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
    }
}
