/*
 * Drives an AdView supplied by the caller as an inline banner. init attaches the listener and
 * initializes MobileAds, and drops the view if that throws, so later load calls return false. load
 * hides the view and requests a new ad on the UI thread. The listener shows the view only on
 * success and reports load, failure and open back through the base class. populateBannerAdView is
 * a static factory that sizes a new AdView for the popup or banner slot.
 */
package com.android.jcam.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoController;
import com.milevex.utils.DisplayUtil;
import com.piczoo.photolab.R;

public class AdMobBanner extends AdUnit {
	
	public static final String ADMOB_APP_ID = "YOUR_ADMOB_BANNER_APP_ID";
	private VideoController mVideoController;
	private AdView mAdView;
	private int mWidth;
	private int mHeight;
	
	private String mEventAction = "AdMobBanner";
	
	public AdMobBanner(Activity activity, AdView adView, OnAdListener listener) {
		super(activity, listener);
		mAdView = adView;
		init();
	}

	public void setSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}
	
	public void setEventAction(String event) {
		// The caller's event name gets a suffix, so "Home" becomes "Home-AdMobBanner".
		mEventAction = event + "-AdMobBanner";
	}
	
	@Override
	public void init() {
		// With no view there is nothing to listen to or initialize, so only an error is logged.
		if(mAdView != null) {
			mAdView.setAdListener(mAdMobListener);
			try {
				MobileAds.initialize(mActivity, ADMOB_APP_ID);
			} catch (Error e) {
				e.printStackTrace();
				mAdView = null;
			} catch (Exception e) {
				e.printStackTrace();
				mAdView = null;
			}
		} else {
			Log.e(TAG, "AdMob: mAdView is null");
		}
	}

	@Override
	public boolean load() {
		boolean result = false;
		if(mAdView != null) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// 광고 로딩 시작할 때 일단 가린 후 로딩된 경우에만 보여주도록 함
					mAdView.setVisibility(View.INVISIBLE);
					mAdView.loadAd(new com.google.android.gms.ads.AdRequest.Builder()
		    		.addTestDevice("YOUR_TEST_DEVICE_ID_2")
		    		.addTestDevice("YOUR_TEST_DEVICE_ID_1")
		    		.build());
				}
			});
			// True means only that the request was posted; success or failure arrives through
			// mAdMobListener.
			result = true;
		}
		return result;
	}

	@Override
	public boolean display() {
		// Nothing to show here, because visibility is handled by the listener when a load
		// finishes.
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		if(mAdView != null) {
			mAdView.resume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if(mAdView != null) {
			mAdView.pause();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mAdView != null) {
			mAdView.destroy();
		}
	}

	@Override
	public void cancel() {
	}
	
	private com.google.android.gms.ads.AdListener mAdMobListener = new com.google.android.gms.ads.AdListener() {
		@Override
		public void onAdLoaded() {
    		debugLog("onAdsLoaded");
			// Reverses the INVISIBLE set in load, so the banner appears only once it holds an ad.
			mAdView.setVisibility(View.VISIBLE);

			onLoaded(AdMobBanner.this);
			AdUnit.getLabelText(mActivity);
		}
		
		@Override
		public void onAdFailedToLoad(int errorCode) {
			debugLog("onError, " + errorCode);
			mAdView.setVisibility(View.INVISIBLE);

			onLoadFailed(AdMobBanner.this);

		}
		
		@Override
		public void onAdOpened() {
			debugLog("onAdsLoaded");
			// Opening the ad is reported as a click, then a new load replaces the opened ad.
			onClicked(AdMobBanner.this);
			// Automatic load
			load();
			AdUnit.getLabelText(mActivity);
		}
	};
	

	public static AdView populateBannerAdView(Context context, String AD_UNIT_ID, AdSize adSize, int width, int height) {
		debugLog("AdMobBanner", "populateBannerAdView, width:" + width + ", height:" + height);
		
		DisplayUtil.dpToPixel(10);
		
		AdView adView = new AdView(context);
		adView.setAdUnitId(AD_UNIT_ID);
		// POPUP ignores width and height and uses the fixed medium rectangle size.
		if(adSize == AdSize.POPUP) {
			adView.setAdSize(com.google.android.gms.ads.AdSize.MEDIUM_RECTANGLE);
		} else {
			// If either dimension is not positive, both are replaced: width 320 with height 0
			// becomes the display width and the small native banner height, both converted to dp,
			// so the 320 is dropped.
			if(width <= 0 || height <= 0) {
				width = DisplayUtil.pxToDp(DisplayUtil.getDisplayWidth(context));
				height = DisplayUtil.pxToDp(context.getResources().getDimensionPixelSize(R.dimen.native_banner_small_height));
				debugLog("AdMobBanner", "setAdSize with default size, width:" + width + ", height:" + height);
			}
			adView.setAdSize(new com.google.android.gms.ads.AdSize(width, height));
		}
		return adView;
	}
}
