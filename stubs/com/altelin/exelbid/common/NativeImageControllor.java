// Stand-in for the ExelBid SDK's image hook (com.altelin.exelbid.common.NativeImageControllor):
// the app may change each downloaded image before it is shown.
package com.altelin.exelbid.common;

import android.graphics.Bitmap;

public interface NativeImageControllor {
    Bitmap mainImageDisplay(Bitmap bitmap, int width, int height);

    Bitmap iconImageDisplay(Bitmap bitmap, int width, int height);
}
