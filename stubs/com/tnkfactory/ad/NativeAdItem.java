// Stand-in for the Tnk ad SDK's native ad (com.tnkfactory.ad.NativeAdItem). No ad server is
// reachable, so every prepareAd reports no ad (-1) through NativeAdListener.onFailure, posted to
// the main looper. The item is never loaded: it has no texts or images to give.
package com.tnkfactory.ad;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

public class NativeAdItem {
    private static final int FAIL_NO_AD = -1;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final int mStyle;
    private final NativeAdListener mListener;
    private ViewGroup mLayout;

    public NativeAdItem(Activity activity, int style, NativeAdListener listener) {
        mStyle = style;
        mListener = listener;
    }

    public void prepareAd(String placement) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) mListener.onFailure(FAIL_NO_AD);
            }
        });
    }

    public void attachLayout(ViewGroup layout) {
        // Only keeps the layout, and nothing fills it or counts a show or click, unlike the SDK's
        // attachLayout, which binds the ad to it.
        mLayout = layout;
    }

    public void detachLayout() {
        mLayout = null;
    }

    public Bitmap getIconImage() {
        return null;
    }

    public Bitmap getCoverImage() {
        return null;
    }

    public String getTitle() {
        return null;
    }

    public String getDescription() {
        return null;
    }
}
