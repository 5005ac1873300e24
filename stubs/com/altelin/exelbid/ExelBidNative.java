// Stand-in for the ExelBid SDK's native ad (com.altelin.exelbid.ExelBidNative). No ad server is
// reachable, so every loadAd reports ExelBidError.NO_FILL through OnAdNativeListener.onFailed,
// posted to the main looper. Nothing is ever loaded, so show() has nothing to bind.
package com.altelin.exelbid;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.altelin.exelbid.common.ExelBidError;
import com.altelin.exelbid.common.NativeAsset;
import com.altelin.exelbid.common.NativeImageControllor;
import com.altelin.exelbid.common.NativeViewBinder;
import com.altelin.exelbid.common.OnAdNativeListener;

public class ExelBidNative {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final String mUnitId;
    private final OnAdNativeListener mListener;
    private NativeImageControllor mImageController;
    private NativeAsset[] mRequiredAssets;
    private NativeViewBinder mViewBinder;

    public ExelBidNative(Activity activity, String unitId, OnAdNativeListener listener) {
        mUnitId = unitId;
        mListener = listener;
    }

    public void setNativeImageController(NativeImageControllor controller) {
        mImageController = controller;
    }

    public void setRequiredAsset(NativeAsset[] assets) {
        mRequiredAssets = assets;
    }

    public void setNativeViewBinder(NativeViewBinder binder) {
        mViewBinder = binder;
    }

    public void loadAd() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) mListener.onFailed(ExelBidError.NO_FILL);
            }
        });
    }

    public void show() {
    }
}
