// Stand-in for the Tnk ad SDK's native ad listener (com.tnkfactory.ad.NativeAdListener).
package com.tnkfactory.ad;

public interface NativeAdListener {
    void onFailure(int errCode);

    void onLoad(NativeAdItem adItem);

    void onClick();

    void onShow();
}
