// Stand-in for the ExelBid SDK's helpers (com.altelin.exelbid.ExelBidUtils).
package com.altelin.exelbid;

import android.content.Context;

public class ExelBidUtils {
    /** The SDK's multi-native class when it is present; this stand-in has none. */
    public static Class<?> getAdNativeMulti(Context context) {
        return null;
    }
}
