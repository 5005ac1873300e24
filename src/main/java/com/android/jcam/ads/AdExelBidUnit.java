/*
 * Shows a native ad inside an exit-confirmation dialog and reports its progress through the shared
 * AdUnit state and listener. The constructor calls init(), which builds the dialog and wires its
 * buttons, so load() and display() always have a dialog to work with. load() starts a fetch and
 * marks the unit LOADING. The onLoaded and onFailed callbacks move the state to LOADED or NO_AD
 * and notify the listener. display() shows the dialog only once the ad is loaded and the dialog is
 * ready.
 */
package com.android.jcam.ads;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;

import com.android.camera2.R;
import com.altelin.exelbid.common.ExelBidError;
import com.altelin.exelbid.common.OnAdNativeListener;

public class AdExelBidUnit extends AdUnit implements OnAdNativeListener {
    
	private static final String mExelBidNativeUnitId = "YOUR_EXELBID_NATIVE_UNIT_ID";
	
    protected static final  boolean EXELBID_TEST_MODE					= false;
	
	/**
	 * Owns the native ad request, so every load, readiness check and show goes through this one
	 * dialog.
	 */
	protected AdExelBidDialog mExelBidDialog;
	
	
	public AdExelBidUnit(Activity activity, OnAdListener listener) {
		super(activity, listener);
		
		init();
	}


	@Override
	public void init() {
		
		mExelBidDialog = new AdExelBidDialog(mActivity, mExelBidNativeUnitId); 
		mExelBidDialog.setTitle(mActivity.getString(R.string.back_key_exit_description));
		mExelBidDialog.setAdNativeListener(this);
		
		mExelBidDialog.setOnButtonLeftClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				debugLog("Dialog - Left Button onClick");
				// cancel() rather than dismiss() is used so the cancel listener below fires and
				// reports onDialogCanceled.
				mExelBidDialog.cancel();
			}
		});
		mExelBidDialog.setOnButtonRightClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				debugLog("ExelBid: Dialog - Right Button onClick");
				// The dialog is closed first so it does not outlive the activity that is
				// finishing.
				mExelBidDialog.dismiss();
				mActivity.finish();
			}
		});

		mExelBidDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				debugLog("ExelBid: Dialog - onCancel");
				onDialogCanceled(AdExelBidUnit.this);
			}
		});
	}


	@Override
	public void onFailed(ExelBidError error) {
		debugLog("ExelBid: ExelBid: onFailed, error = " + error.getErrorMessage());
		// Returning to NO_AD lets a later load() start a new request.
		setState(AdState.NO_AD);
		if( error == ExelBidError.NETWORK_EXCEPTION )
		{
		}
		onLoadFailed(AdExelBidUnit.this);		
	}


	@Override
	public void onShow() {
		debugLog("ExelBid: onShow");
		getLabelText();		
	}


	@Override
	public void onClick() {
		debugLog("ExelBid: onClick");
		getLabelText();
	}


	@Override
	public void onLoaded() {
		debugLog("ExelBid: onLoaded");
		// State is set before notifying, so a listener that calls display() from inside onLoaded
		// already sees isLoaded() as true.
		setState(AdState.LOADED);
		onLoaded(this);		
	}


	@Override
	public boolean load() {
		debugLog("load Exelbid Ad");
		boolean startedLoad = false;
		if (mExelBidDialog == null) {
			Log.e(TAG, "failed to load exelbid ad, mExelBidDialog :" + mExelBidDialog);
		} else if( isLoading() || isLoaded() || isDialogShowing()) {
			if(isLoading())
			{
				debugLog("Exelbid Ad, loading");
			}
			else
			{
				debugLog("Exelbid Ad, already loaded");
			}
		} else {
			// attempt to prefetch a new ad
			mExelBidDialog.loadAd();
			setState(AdState.LOADING);
			startedLoad = true;
		}
		
		return startedLoad;
	}
	
	@Override
	public boolean display() {
		boolean displayed = false;
		
		// Both the unit state and the dialog's own readiness must hold; otherwise nothing is shown
		// and false is returned.
		if( isLoaded() && mExelBidDialog.isReady()) {
			debugLog("mExelBidDialog.show");
			// Dropping to NO_AD means each loaded ad is shown once, and load() can fetch again
			// after the dialog closes.
			setState(AdState.NO_AD);
			mExelBidDialog.show();
			displayed = true;
		}
		
		return displayed;
	}
	
	@Override
	public void cancel() {
		if (isDialogShowing()) {
			mExelBidDialog.dismiss();
		}
	}
	
	private boolean isDialogShowing() {
		return (mExelBidDialog != null && mExelBidDialog.isShowing());
	}
}
