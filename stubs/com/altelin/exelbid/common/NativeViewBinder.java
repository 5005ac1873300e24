// Stand-in for the ExelBid SDK's view binder (com.altelin.exelbid.common.NativeViewBinder): which
// views in the ad layout take which asset.
package com.altelin.exelbid.common;

import android.view.ViewGroup;

public class NativeViewBinder {
    private final ViewGroup mLayout;
    private final int mMainImageId;
    private final int mCallToActionButtonId;
    private final int mTitleTextViewId;
    private final int mIconImageId;

    private NativeViewBinder(Builder builder) {
        mLayout = builder.mLayout;
        mMainImageId = builder.mMainImageId;
        mCallToActionButtonId = builder.mCallToActionButtonId;
        mTitleTextViewId = builder.mTitleTextViewId;
        mIconImageId = builder.mIconImageId;
    }

    public static class Builder {
        private final ViewGroup mLayout;
        private int mMainImageId;
        private int mCallToActionButtonId;
        private int mTitleTextViewId;
        private int mIconImageId;

        public Builder(ViewGroup layout) {
            mLayout = layout;
        }

        public Builder mainImageId(int id) {
            mMainImageId = id;
            return this;
        }

        public Builder callToActionButtonId(int id) {
            mCallToActionButtonId = id;
            return this;
        }

        public Builder titleTextViewId(int id) {
            mTitleTextViewId = id;
            return this;
        }

        public Builder iconImageId(int id) {
            mIconImageId = id;
            return this;
        }

        public NativeViewBinder build() {
            return new NativeViewBinder(this);
        }
    }
}
