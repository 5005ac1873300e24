/*
 * Shows an AdMob ad inside an AdMobDialog, by default through a banner view because
 * USE_NATIVE_EXPRESS starts false. init wires the dialog, builds one shared AdRequest and creates
 * the selected view. load asks for a new ad only when a view exists and no ad is loading or held.
 * The listener records LOADED or NO_AD and reports either result. display does not open the dialog
 * here; it marks the held ad as used and returns whether one was there. The lifecycle methods pass
 * pause, resume and destroy to whichever views exist.
 */
package com.android.jcam.ads;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import com.android.jcam.util.NetworkUtil;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;

public class AdMobUnit extends AdUnit {
    public static final String ADMOB_APP_ID = "YOUR_ADMOB_AD_UNIT_ID";
	private static final String ADMOB_BANNER_ID = "YOUR_ADMOB_AD_UNIT_ID";
    private static final String ADMOB_AD_UNIT_ID = "YOUR_ADMOB_AD_UNIT_ID";
	
	/**
	 * Static and mutable, shared by every instance; false selects the banner view in init.
	 */
	protected static boolean USE_NATIVE_EXPRESS = false;
	protected static final boolean ENABLE_ADMOB_TEST_DEVICE = false;
	
	private NativeExpressAdView mExpressAdView;
	private VideoController mVideoController;
	private com.google.android.gms.ads.AdRequest mAdRequest;
	private AdView mAdView;
	
	private long mLoadingTime;
	
	protected AdMobDialog mAdMobDialog;
	
	public AdMobUnit(Activity activity, OnAdListener listener) {
		super(activity, listener);
		init();
	}

	@Override
	public void init() {
		mAdMobDialog = new AdMobDialog(mActivity);
		mAdMobDialog.setOnButtonLeftClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				debugLog("AdMob: Dialog - Left Button onClick");
				mAdMobDialog.cancel();
			}
		});
		
		mAdMobDialog.setOnButtonRightClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				debugLog("AdMob: Dialog - Right Button onClick");
				mAdMobDialog.dismiss();
				mActivity.finish();
			}
		});
		
		mAdMobDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				debugLog("AdMob: Dialog - onCancel");
				// Only reports the cancel; unlike the button paths, no reload is started here.
				onDialogCanceled(AdMobUnit.this);
			}
		});
		
		mAdRequest = new com.google.android.gms.ads.AdRequest.Builder()
		.addTestDevice("YOUR_TEST_DEVICE_ID_1")
		.addTestDevice("YOUR_TEST_DEVICE_ID_2")
		.build();
		
		// If MobileAds.initialize throws, mAdView becomes null while the flag stays false, so no
		// express view is built and every later load returns false.
		if(USE_NATIVE_EXPRESS == false) {
			mAdView = mAdMobDialog.populateBannerAdView(ADMOB_AD_UNIT_ID);
			if(mAdView != null) {
				mAdView.setAdListener(mAdMobListener);
				try {
					MobileAds.initialize(mActivity, ADMOB_AD_UNIT_ID);
				} catch (Error e) {
					e.printStackTrace();
					mAdView = null;
				} catch (Exception e) {
					e.printStackTrace();
					mAdView = null;
				}
			}
			if(mAdView == null) {
			}
		}
		
		if(USE_NATIVE_EXPRESS && mExpressAdView == null) {
			mExpressAdView = mAdMobDialog.populateNativeExpressAdView(ADMOB_AD_UNIT_ID);
			if(mExpressAdView != null) {
				mExpressAdView.setVideoOptions(new VideoOptions.Builder()
	                .setStartMuted(true)
	                .build());
				mVideoController = mExpressAdView.getVideoController();
				mVideoController.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
					public void onVideoEnd() {
						debugLog("Video playback is finished.");
						super.onVideoEnd();
					}
				});
				mExpressAdView.setAdListener(mAdMobListener);
			}
		}
	}

	@Override
	public boolean load() {
		debugLog("load AdMob Ad");
		boolean result = false;
		// Without either view there is nothing to request into, so false is returned without
		// touching the state.
		if(mAdView != null || mExpressAdView != null) {
			// Includes isLoaded(), so a held ad is never replaced until display moves the state
			// away from LOADED.
			if(!isLoading() && !isLoaded() && NetworkUtil.isNetworkAvailable(mActivity) && !isDialogShowing()) {
				// Set before posting the runnable, so a repeat call in between is rejected by
				// isLoading().
				setState(AdState.LOADING);
				
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(USE_NATIVE_EXPRESS) {
							if(mExpressAdView != null) {
								mExpressAdView.loadAd(mAdRequest);
								mLoadingTime = System.currentTimeMillis();
							}
						} else {
							if(mAdView != null) {
								mAdView.loadAd(mAdRequest);
								mLoadingTime = System.currentTimeMillis();
							}
						}
					}
				});
				
				// True means the request was posted, not that an ad arrived.
				result = true;
			} else {
				debugLog("AdMob ad is loading or showing or no network");
			}
		}
		return result;
	}

	@Override
	public boolean display() {
		boolean result = false;
		// Returns false when no ad is held or the dialog was never created.
		if(isLoaded() && mAdMobDialog != null) {
			debugLog("mAdMobDialog.show");
			
			// Marks the held ad as used, which lets the next load pass the isLoaded() guard.
			setState(AdState.NO_AD);
			
			if(mExpressAdView != null) {
				
			}
			
			String label = getLabelText();
			result = true;
		}
		return result;
	}
	
	@Override
	public void cancel() {
		if(isDialogShowing()) {
			mAdMobDialog.dismiss();
		}
	}

	@Override
	public void onResume() {
		if(mExpressAdView != null) {
			mExpressAdView.resume();
		}
		if(mAdView != null) {
			mAdView.resume();
		}
	}

	@Override
	public void onPause() {
		if(mExpressAdView != null) {
			mExpressAdView.pause();
		}
		if(mAdView != null) {
			mAdView.pause();
		}
	}

	@Override
	public void onDestroy() {
		if(mExpressAdView != null) {
			mExpressAdView.destroy();
		}
		if(mAdView != null) {
			mAdView.destroy();
		}
	}
	
	private boolean isDialogShowing() {
		return (mAdMobDialog != null && mAdMobDialog.isShowing());
	}
	
	private AdListener mAdMobListener = new AdListener() {
		@Override
		public void onAdLoaded() {
			debugLog("onAdsLoaded, time: " + (System.currentTimeMillis() - mLoadingTime));
			// Unlike a dialog-aware check, the state is always LOADED here, even if the dialog is
			// showing.
			setState(AdState.LOADED);
			
			if (mVideoController != null) {
				if (mVideoController.hasVideoContent()) {
					debugLog("Received an ad that contains a video asset.");
				} else {
					debugLog("Received an ad that does not contain a video asset.");
				}
			}
			onLoaded(AdMobUnit.this);
		}
		
		@Override
		public void onAdFailedToLoad(int errorCode) {
			debugLog("AdMob: onError, error code = " + errorCode);
			setState(AdState.NO_AD);
			// Every error code falls to the default branch, so each failure is reported through
			// onLoadFailed after the state is set to NO_AD.
			switch (errorCode) {
				default:
					onLoadFailed(AdMobUnit.this);
					break;
			}
		}
		
		@Override
		public void onAdOpened() {
			debugLog("AdMob: onAdOpened");
			
			String label = getLabelText();
		}
	};
}
