/*
 * Dialog that shows one ad view, or the parent's default layout in its place. Each populate method
 * builds a view, replaces whatever the container held, and hands the view back. Nothing here loads
 * the ad, so the caller does that with the returned view. showDefaultPopup then picks which of the
 * two is visible.
 */
package com.android.jcam.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.piczoo.photolab.R;

/**
 * Exit dialog holding an AdMob view in admob_ad_unit. showDefaultPopup(true) swaps the ad for the
 * built-in promotion of the other app, the same content as the mixers' default popup.
 */
public class AdMobDialog extends AdDefaultDialog {

    /**
     * The container from admob_ad_unit; setAdView keeps at most one ad view in it.
     */
    private ViewGroup mAdContainer;

    public AdMobDialog(Activity activity) {
        super(activity, R.layout.admob_ad_unit);
        mAdContainer = (ViewGroup) findViewById(R.id.admob_ad_container);
    }

    public void setOnButtonLeftClickListener(View.OnClickListener listener) {
        findViewById(R.id.dialog_button_left).setOnClickListener(listener);
    }

    public AdView populateBannerAdView(String unitId) {
        AdView adView = AdMobBanner.populateBannerAdView(getContext(), unitId, AdUnit.AdSize.POPUP, 0, 0);
        setAdView(adView);
        return adView;
    }

    public NativeExpressAdView populateNativeExpressAdView(String unitId) {
        NativeExpressAdView adView = new NativeExpressAdView(getContext());
        adView.setAdUnitId(unitId);
        adView.setAdSize(com.google.android.gms.ads.AdSize.MEDIUM_RECTANGLE);
        setAdView(adView);
        return adView;
    }

    private void setAdView(View adView) {
        // Clearing first means a second populate call replaces the earlier ad rather than stacking
        // beside it.
        mAdContainer.removeAllViews();
        mAdContainer.addView(adView);
    }

    public void showDefaultPopup(boolean show) {
        // The two visibilities are always set opposite, so exactly one of ad and default content
        // shows.
        mAdContainer.setVisibility(show ? View.GONE : View.VISIBLE);
        getLayout().setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
