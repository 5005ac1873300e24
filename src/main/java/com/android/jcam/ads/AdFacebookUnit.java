/*
 * Loads a native ad and presents it in an AdFacebookDialog built once in init(). load() creates a
 * NativeAd, choosing the placement by locale, and marks the unit LOADING. onAdLoaded fills the
 * dialog on the UI thread, then sets LOADED and notifies the listener; onError sets NO_AD and
 * reports the failure. The current NativeAd reference is shared between load() and the callbacks,
 * so a callback for a replaced ad is ignored. display() shows the loaded ad once, and onDestroy
 * unbinds the ad from its views.
 */
package com.android.jcam.ads;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.milevex.macaron.utils.AppUtil;

public class AdFacebookUnit extends AdUnit implements AdListener {
    private static final String FACEBOOK_GLOBAL_PLACEMENT_ID = "YOUR_FACEBOOK_GLOBAL_PLACEMENT_ID";
    private static final String FACEBOOK_KOREA_PLACEMENT_ID = "YOUR_FACEBOOK_KOREA_PLACEMENT_ID";
    
    private static final boolean ENABLE_FACEBOOK_TEST_DEVICE				= false;
    
    protected AdFacebookDialog 					mFacebookDialog;
    /**
     * Holds the latest request only; callbacks are compared against it by identity.
     */
    protected NativeAd 							mFacebookNativeAd;
	
	public AdFacebookUnit(Activity activity, OnAdListener listener) {
		super(activity, listener);
		
		init();
	}
	
	public static void addTestdDevice() {
    }
    
	@Override
	public void init() {
		mFacebookDialog = new AdFacebookDialog(mActivity); 
		mFacebookDialog.setOnButtonLeftClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				debugLog("Facebook: Dialog - Left Button onClick");
				// cancel() is used so the cancel listener reports onDialogCanceled.
				mFacebookDialog.cancel();
			}
		});

		mFacebookDialog.setOnButtonRightClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				debugLog("Facebook: Dialog - Right Button onClick");
				mFacebookDialog.dismiss();
				mActivity.finish();
			}
		});

		mFacebookDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				debugLog("Facebook: Dialog - onCancel");
				onDialogCanceled(AdFacebookUnit.this);
			}
		});
		addTestdDevice();
	}
	
	@Override
	public boolean load() {
		debugLog("load Facebook Ad");
		boolean startedLoad = false;

		// Refused while a request is in flight, an ad is waiting or the dialog is on screen.
		if( isLoading() || isLoaded() || isDialogShowing() ) {
			debugLog("facebook ad already loaded");
		} else {   
			// attempt to prefetch a new ad
			String placeMentID = FACEBOOK_GLOBAL_PLACEMENT_ID;
			// A Korean locale uses the second placement id; every other locale uses the global
			// one.
			if (AppUtil.isKorean(mActivity)) {
				placeMentID = FACEBOOK_KOREA_PLACEMENT_ID;
			}
        	mFacebookNativeAd = new NativeAd(mActivity, placeMentID);
        	mFacebookNativeAd.setAdListener(this);
        	// Asks the SDK to cache all of the ad's media along with the ad.
        	mFacebookNativeAd.loadAd(NativeAd.MediaCacheFlag.ALL);
			// Marked right after the request, so a second load() before the callback is refused.
			setState(AdState.LOADING);
			startedLoad = true;
		}

		return startedLoad;
	}

	@Override
	public void onError(Ad ad, AdError error) {
		debugLog("Facebook: onError, error msg = " + error.getErrorMessage());
		// NO_AD lets a later load() retry.
		setState(AdState.NO_AD);
		switch (error.getErrorCode()) {
		default:
			onLoadFailed(AdFacebookUnit.this);
			break;
		}
	}
	

	@Override
	public void onAdLoaded(Ad ad) {
		debugLog("Facebook: onAdLoaded");
		// Only the ad from the latest load() is accepted; any other ad is only logged.
		if (mFacebookNativeAd != null && mFacebookNativeAd==ad) {
			// Posted to the UI thread because inflateAd touches views.
			mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Should call the unregisterView() method to disassociate the ad object and ad_container.
			        // It should be called before you associate a new ad object with the ad_container; otherwise
			        // the icon and cover images may display the images of the old ad.
					mFacebookNativeAd.unregisterView();
			        mFacebookDialog.inflateAd(mFacebookNativeAd);
					// LOADED is set only after the dialog is filled, so display() never shows an
					// empty dialog.
					setState(AdState.LOADED);
					AdFacebookUnit.this.onLoaded(AdFacebookUnit.this);
				}
			});
        } else {
        	Log.e(TAG, "Facebook: error! maybe race condition, mFacebookNativeAd:" + mFacebookNativeAd + ", ad:" + ad);
        }
		
	}
	
	@Override
	public void onAdClicked(Ad ad) {
		debugLog("Facebook: onAdClicked");
		getLabelText();
	}

	@Override
	public void onLoggingImpression(Ad ad) {
		debugLog("onLoggingImpression");
	}

	@Override
	public boolean display() {
		boolean displayed = false;

		if( isLoaded() && mFacebookDialog != null && mFacebookDialog.isReady()) {
			debugLog("mFacebookDialog.show");
			// Dropping to NO_AD makes each ad show once; the next load() waits until the dialog
			// closes.
			setState(AdState.NO_AD);
			mFacebookDialog.show();
			getLabelText();
			displayed = true;
		}

		return displayed;
	}
	
	@Override
	public void cancel() {
		if (isDialogShowing()) {
			mFacebookDialog.dismiss();
		}
	}
	
    @Override
    public void onDestroy() {
        if (mFacebookNativeAd != null) {
            mFacebookNativeAd.unregisterView();
        }
    }
	
	private boolean isDialogShowing() {
		return (mFacebookDialog != null && mFacebookDialog.isShowing());
	}

}
