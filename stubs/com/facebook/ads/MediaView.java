// Stand-in for the Facebook Audience Network SDK's cover media view (com.facebook.ads.MediaView):
// an empty view that holds its ad, as no ad ever loads here.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MediaView extends View {
    private NativeAd mNativeAd;

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(NativeAd nativeAd) {
        mNativeAd = nativeAd;
    }
}
