// Stand-in for the Facebook Audience Network SDK's template colours
// (com.facebook.ads.NativeAdViewAttributes).
package com.facebook.ads;

public class NativeAdViewAttributes {
    private int mBackgroundColor;
    private int mTitleTextColor;
    private int mDescriptionTextColor;
    private int mButtonBorderColor;
    private int mButtonTextColor;
    private int mButtonColor;

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public void setTitleTextColor(int color) {
        mTitleTextColor = color;
    }

    public void setDescriptionTextColor(int color) {
        mDescriptionTextColor = color;
    }

    public void setButtonBorderColor(int color) {
        mButtonBorderColor = color;
    }

    public void setButtonTextColor(int color) {
        mButtonTextColor = color;
    }

    public void setButtonColor(int color) {
        mButtonColor = color;
    }

    /**
     * Only the background is read; SDK templates also draw the title, text and button colours.
     */
    int getBackgroundColor() {
        return mBackgroundColor;
    }
}
