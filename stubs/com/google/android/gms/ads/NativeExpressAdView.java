// Stand-in for the Google Mobile Ads SDK's native express view
// (com.google.android.gms.ads.NativeExpressAdView). Every load reports no fill (see BaseAdView);
// nothing is ever shown, so its video controller never has video content.
package com.google.android.gms.ads;

import android.content.Context;

public class NativeExpressAdView extends BaseAdView {
    private final VideoController mVideoController = new VideoController();
    private VideoOptions mVideoOptions;

    public NativeExpressAdView(Context context) {
        super(context);
    }

    public void setVideoOptions(VideoOptions options) {
        mVideoOptions = options;
    }

    public VideoController getVideoController() {
        return mVideoController;
    }
}
