// Stand-in for the Facebook Audience Network SDK's native ad template (com.facebook.ads.NativeAdView).
// It renders an empty view of the template's height in the attributes' background colour; no ad
// ever loads here, so there is nothing more to draw.
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class NativeAdView {
    public enum Type {
        HEIGHT_100(100),
        HEIGHT_300(300);

        private final int mHeightDp;

        Type(int heightDp) {
            mHeightDp = heightDp;
        }
    }

    public static View render(Context context, NativeAd nativeAd, Type type, NativeAdViewAttributes attributes) {
        View view = new View(context);
        int height = (int) (type.mHeightDp * context.getResources().getDisplayMetrics().density);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        view.setBackgroundColor(attributes.getBackgroundColor());
        return view;
    }
}
