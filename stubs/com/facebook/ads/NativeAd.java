// Stand-in for the Facebook Audience Network SDK's native ad (com.facebook.ads.NativeAd).
// No ad server is reachable, so every load reports no fill through AdListener.onError, posted to
// the main looper. The ad is never loaded: it has no texts or images to give.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

public class NativeAd implements Ad {
    public enum MediaCacheFlag {
        ALL
    }

    /** An image of a loaded ad; none is handed out here. */
    public static class Image {
        private final int mWidth;
        private final int mHeight;

        private Image(int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final String mPlacementId;
    private AdListener mAdListener;
    private View mRegisteredView;
    private boolean mDestroyed;

    public NativeAd(Context context, String placementId) {
        mPlacementId = placementId;
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    public void loadAd() {
        loadAd(MediaCacheFlag.ALL);
    }

    public void loadAd(MediaCacheFlag flag) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDestroyed && mAdListener != null) {
                    mAdListener.onError(NativeAd.this, AdError.NO_FILL);
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return false;
    }

    public String getAdTitle() {
        return null;
    }

    public String getAdBody() {
        return null;
    }

    public String getAdSocialContext() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public Image getAdIcon() {
        return null;
    }

    public Image getAdCoverImage() {
        return null;
    }

    /**
     * Only keeps the view; the SDK's version makes the view open the ad on click and log the
     * impression.
     */
    public void registerViewForInteraction(View view) {
        mRegisteredView = view;
    }

    public void unregisterView() {
        mRegisteredView = null;
    }

    /** A destroyed ad reports nothing more. */
    public void destroy() {
        mDestroyed = true;
        mRegisteredView = null;
    }

    /** Shows the image in the view; with no image (nothing is ever loaded) the view is left as is. */
    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
    }
}
