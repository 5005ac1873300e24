package com.android.jcam.ads;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.altelin.exelbid.ExelBidNative;
import com.altelin.exelbid.common.ExelBidError;
import com.altelin.exelbid.common.NativeViewBinder;
import com.altelin.exelbid.common.OnAdNativeListener;
import com.piczoo.photolab.R;

/**
 * Exit dialog that shows an ExelBid native ad inside the exelbid_ad_unit layout. It is ready once
 * a loaded ad has been bound to its views.
 */
public class AdExelBidDialog extends Dialog {

    private ExelBidNative mExelBidNative;
    private OnAdNativeListener mAdNativeListener;
    private boolean mIsReady = false;

    public AdExelBidDialog(Activity activity, String unitId) {
        super(activity, android.R.style.Theme_Dialog);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.exelbid_ad_unit);

        mExelBidNative = new ExelBidNative(activity, unitId, new OnAdNativeListener() {
            @Override
            public void onFailed(ExelBidError error) {
                mIsReady = false;
                if (mAdNativeListener != null) mAdNativeListener.onFailed(error);
            }

            @Override
            public void onShow() {
                if (mAdNativeListener != null) mAdNativeListener.onShow();
            }

            @Override
            public void onClick() {
                if (mAdNativeListener != null) mAdNativeListener.onClick();
            }

            @Override
            public void onLoaded() {
                // binds the ad to the views
                mExelBidNative.show();
                mIsReady = true;
                if (mAdNativeListener != null) mAdNativeListener.onLoaded();
            }
        });
        mExelBidNative.setNativeViewBinder(new NativeViewBinder.Builder((ViewGroup) findViewById(R.id.ad_unit))
                .mainImageId(R.id.native_main_image)
                .callToActionButtonId(R.id.native_ad_call_to_action)
                .titleTextViewId(R.id.native_ad_title)
                .iconImageId(R.id.native_ad_icon)
                .build());
    }

    public void setTitle(String title) {
        ((TextView) findViewById(R.id.dialog_title)).setText(title);
    }

    public void setAdNativeListener(OnAdNativeListener listener) {
        mAdNativeListener = listener;
    }

    public void setOnButtonLeftClickListener(View.OnClickListener listener) {
        findViewById(R.id.dialog_button_left).setOnClickListener(listener);
    }

    public void setOnButtonRightClickListener(View.OnClickListener listener) {
        findViewById(R.id.dialog_button_right).setOnClickListener(listener);
    }

    public void loadAd() {
        mIsReady = false;
        mExelBidNative.loadAd();
    }

    public boolean isReady() {
        return mIsReady;
    }
}
