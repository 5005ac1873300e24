// Stand-in for the ExelBid SDK's multi-native listener
// (com.altelin.exelbid.common.OnAdNativeMultiListener): the multi-native stand-in reports each
// load's no fill here, with the placement the load named (null when it named none).
package com.altelin.exelbid.common;

public interface OnAdNativeMultiListener {
    void onFailed(String placeKey, ExelBidError error);
}
