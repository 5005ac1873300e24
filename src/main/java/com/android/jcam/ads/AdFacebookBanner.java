package com.android.jcam.ads;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeAdViewAttributes;
import com.milevex.macaron.analytics.AnalyticsEvent;

/**
 * Native banner rendered straight into the caller's container. It tracks requests with its own
 * mIsLoading flag, not the shared state. The ad is placed when it loads, so display() and cancel()
 * have nothing to do.
 */
public class AdFacebookBanner extends AdUnit implements AdListener {
	
	private String				mEventAction			= "Facebook";

	private boolean 			mIsLoading 				= false;
	
	private ViewGroup			mContainer;
	private NativeAdView.Type 	mAdType;
	private String				mPlacementId;
    private NativeAd 							mFacebookNativeAd;
    private NativeAdViewAttributes				adViewAttributes;
	

	public AdFacebookBanner(Activity activity, ViewGroup containter, AdSize adSize, String placementId, AdUnit.OnAdListener listener) {
		super(activity, listener);
		
		mContainer = containter;
		// SMALL selects the HEIGHT_100 template. Any other size, including null, selects
		// HEIGHT_300.
		mAdType = adSize == AdSize.SMALL ? NativeAdView.Type.HEIGHT_100 : NativeAdView.Type.HEIGHT_300;
		mPlacementId = placementId;
		
		init();
	}
	
	public void setEventAction(String action) {
		// For example, "Menu" becomes "Menu-Facebook".
		mEventAction = action + "-Facebook";
	}
	
	public void init() {
        adViewAttributes = new NativeAdViewAttributes();
        adViewAttributes.setBackgroundColor(Color.WHITE);
        adViewAttributes.setTitleTextColor(Color.argb(255, 78, 86, 101));
        adViewAttributes.setDescriptionTextColor(Color.argb(255, 78, 86, 101));
        adViewAttributes.setButtonBorderColor(0xFFE03663);
        adViewAttributes.setButtonTextColor(Color.WHITE);
        adViewAttributes.setButtonColor(0xFFE03663);
	}
	
	@Override
	public boolean load() {
		
		createAndLoadNativeAd();
		
		// Always true, even when createAndLoadNativeAd() drops the call because a request is
		// pending.
		return true;
	}

	@Override
	public boolean display() {
		
		return true;
		
	}

	@Override
	public void cancel() {
		
	}
	
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mFacebookNativeAd != null) {
            mFacebookNativeAd.unregisterView();
        }
    }

	@Override
	public void onAdLoaded(final Ad ad) {
		debugLog("onAdLoaded");
		// Cleared before anything else so a later load() can start a new request.
		mIsLoading = false;
		// Only the most recently requested NativeAd is rendered. A callback for an ad that has
		// since been replaced is ignored.
		if (mFacebookNativeAd != null && mFacebookNativeAd==ad) {
			// Wire up the View with the native ad
			reloadAdContainer(mContainer);
			onLoaded(AdFacebookBanner.this);
		} else {
			Log.e(TAG, "Race condition, load() called again before last ad was displayed");
		}
	}
	
	@Override
	public void onError(Ad ad, AdError error) {
		debugLog("onError, " + error.getErrorMessage());
		// Cleared on failure too, otherwise every later load() would be skipped.
		mIsLoading = false;
		onLoadFailed(AdFacebookBanner.this);
	}

	@Override
	public void onAdClicked(Ad ad) {
		debugLog("onAdClicked");
		onClicked(AdFacebookBanner.this);
		// A click requests a replacement ad, which takes over the container when its onAdLoaded
		// arrives.
		load();
		AnalyticsEvent.getLabelText(mActivity);
	}

	@Override
	public void onLoggingImpression(Ad ad) {
		debugLog("onLoggingImpression");
	}
	
    /**
     * Create native ad and load the data from the server to display to the ad_container.
     */
    protected void createAndLoadNativeAd() {
    	debugLog("createAndLoadNativeAd");
    	// At most one request is in flight. A load() during it is dropped, not queued.
    	if (mIsLoading) {
    		Log.e(TAG, "waiting requested ad, skip request");
    	} else {
    		mFacebookNativeAd = new NativeAd(mActivity, mPlacementId);
    		mFacebookNativeAd.setAdListener(this);
    		mFacebookNativeAd.loadAd();
    		mIsLoading = true;
    	}
    }

    /**
     * This method has to have in order to display the data in the ad object to the ad_container.
     *
     * @param container The ad_container for displaying the data.
     */
    private void reloadAdContainer(ViewGroup container) {
		debugLog("reloadAdContainer");
        // Nothing is rendered until the current ad has finished loading.
        if (mFacebookNativeAd == null || !mFacebookNativeAd.isAdLoaded()) {
            return;
        }
        // Should call the unregisterView() method to disassociate the ad object and ad_container.
        // It should be called before you associate a new ad object with the ad_container; otherwise
        // the icon and cover images may display the images of the old ad.
        mFacebookNativeAd.unregisterView();
        // Add the Ad view into the ad container.
        container.removeAllViews();
        // The container is emptied first, so it holds only this ad view, at index 0.
        View adView = NativeAdView.render(mActivity, mFacebookNativeAd, mAdType,
                adViewAttributes);
        container.addView(adView, 0);
    	container.setBackgroundColor(Color.TRANSPARENT);

    	AnalyticsEvent.getLabelText(mActivity);
    }
}
