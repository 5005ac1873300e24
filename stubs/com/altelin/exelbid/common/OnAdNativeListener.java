// Stand-in for the ExelBid SDK's native ad listener (com.altelin.exelbid.common.OnAdNativeListener).
package com.altelin.exelbid.common;

public interface OnAdNativeListener {
    void onFailed(ExelBidError error);

    void onShow();

    void onClick();

    void onLoaded();
}
