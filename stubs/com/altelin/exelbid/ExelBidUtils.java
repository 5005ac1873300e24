// Stand-in for the ExelBid SDK's helpers (com.altelin.exelbid.ExelBidUtils).
package com.altelin.exelbid;

import android.content.Context;

public class ExelBidUtils {
    /** The SDK's multi-native class: here the stand-in ExelBidAdNativeMulti. */
    public static Class<?> getAdNativeMulti(Context context) {
        return ExelBidAdNativeMulti.class;
    }
}
