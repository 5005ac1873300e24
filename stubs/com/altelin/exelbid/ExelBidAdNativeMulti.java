// Stand-in for the ExelBid SDK's multi-native ad, the class that ExelBidUtils.getAdNativeMulti
// returns and ExelBidNativeMulti drives by reflection. No ad server is reachable, so every load
// reports ExelBidError.NO_FILL through OnAdNativeMultiListener.onFailed, posted to the main looper.
// Nothing is ever loaded: isReady is false, show shows nothing, and the targeting setters keep
// nothing, as there is no request to send them with.
package com.altelin.exelbid;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.altelin.exelbid.common.ExelBidError;
import com.altelin.exelbid.common.NativeAsset;
import com.altelin.exelbid.common.NativeImageControllor;
import com.altelin.exelbid.common.NativeViewBinder;
import com.altelin.exelbid.common.OnAdNativeMultiListener;

public class ExelBidAdNativeMulti {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private OnAdNativeMultiListener mListener;

    public ExelBidAdNativeMulti(Context context) {
    }

    public void setOnNativeMultiListener(OnAdNativeMultiListener listener) {
        mListener = listener;
    }

    public void setNativeImageController(NativeImageControllor controller) {
    }

    public void addNativeViewBinder(String placement, NativeViewBinder viewBinder) {
    }

    public void setRequiredAsset(NativeAsset[] assets) {
    }

    public void setGender(boolean gender) {
    }

    public void setYob(String yob) {
    }

    public void setLocation(Location location) {
    }

    public void addKeyword(String key, String value) {
    }

    public void setTestMode(boolean testMode) {
    }

    public void setCoppa(boolean coppa) {
    }

    public void loadAd() {
        loadAd(null);
    }

    public void loadAdAll() {
        loadAd(null);
    }

    /** Reports no fill for placeKey (null for a load that names no placement). */
    public void loadAd(final String placeKey) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) mListener.onFailed(placeKey, ExelBidError.NO_FILL);
            }
        });
    }

    public boolean isReady() {
        return false;
    }

    public boolean isReady(String placeKey) {
        return false;
    }

    public void show() {
    }

    public void show(String placeKey) {
    }

    public void showAll() {
    }
}
