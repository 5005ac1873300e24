// Stand-in for the ExelBid SDK's native asset kinds (com.altelin.exelbid.common.NativeAsset).
package com.altelin.exelbid.common;

public enum NativeAsset {
    MAINIMAGE
}
