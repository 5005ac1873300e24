/*
 * Share sub menu. initialize wires the sns button to open the menu, and the menu's own close and
 * share buttons. A share asks the listener to get ready, then asks for the picture's Uri, and
 * starts a chooser with a send intent for it. The listener must be set before a share, or the tap
 * does nothing.
 */
package com.android.jcam.submenu;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.piczoo.photolab.R;

/**
 * The after-capture share menu: btn_sns opens submenu_sns, whose btn_share sends the picture
 * through the system chooser.
 */
public class SnsController extends SubMenuController {
	private SubMenuListener.OnShareIntentListener mShareIntentListener;

	public SnsController(Activity activity, View root){
		super(activity, root);
	}

	public void setOnShareIntentListener(SubMenuListener.OnShareIntentListener listener){
		mShareIntentListener = listener;
	}

	/**
	 * Call once after construction; the menu layout must already be in mRootView.
	 */
	public void initialize(){
		View menu = getSubMenuLayout();
		setShowMenuTrigger(mRootView.findViewById(R.id.btn_sns), menu.findViewById(R.id.btn_submenu_close));
		menu.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share();
			}
		});
	}

	/**
	 * The listener first writes out what is to be shared; nothing is sent when it says no.
	 */
	private void share(){
		if(mShareIntentListener == null || !mShareIntentListener.onReadyToShare()){
			return;
		}
		Uri uri = mShareIntentListener.getShareUri();
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The type is always image/jpeg, whatever the Uri points at.
		intent.setType("image/jpeg");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		// Lets the app picked in the chooser read the Uri without holding storage access of its
		// own.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		mActivity.startActivity(Intent.createChooser(intent, mActivity.getString(R.string.share_title)));
	}

	@Override
	protected View getSubMenuLayout(){
		return mRootView.findViewById(R.id.submenu_sns);
	}
}
