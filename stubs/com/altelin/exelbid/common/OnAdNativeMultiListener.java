// Stand-in for the ExelBid SDK's multi-native listener
// (com.altelin.exelbid.common.OnAdNativeMultiListener); nothing here calls it.
package com.altelin.exelbid.common;

public interface OnAdNativeMultiListener {
}
