/*
 * Hosts the app guide fragment and decides what happens when the guide closes. A boolean intent
 * extra says whether the guide's bottom button is shown. The fragment receives that flag before it
 * is added, and finish uses it to open the launcher as a new task. Key presses go to the fragment
 * first, and back stores false in the guide-first setting before closing.
 */
package com.android.jcam;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.piczoo.photolab.R;

public class AppGuideActivity extends Activity {
	public static final String SHOW_GUIDE_BOTTOM_BUTTONS = "show_buttons";

	public static final int RESULT_OK = 0;
	public static final int RESULT_EXIT = 1;

	private boolean mShowButtons;
	private onKeyBackPressedListener mOnKeyBackPressedListener;

	public void setOnKeyBackPressedListener(onKeyBackPressedListener listener) {
		this.mOnKeyBackPressedListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_guide);

		// Defaults to false, so an intent without the extra hides the button and finish does not
		// start the launcher.
		mShowButtons = getIntent().getBooleanExtra(SHOW_GUIDE_BOTTOM_BUTTONS, false);

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		AppGuideFragment newFragment = AppGuideFragment.newInstance();
		// Set before the add so the flag is already in place when the fragment builds its view.
		newFragment.showButtons(mShowButtons);
		ft.add(com.piczoo.photolab.R.id.app_guide_container, newFragment, AppGuideFragment.TAG);
		ft.commit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Fragment f = getFragmentManager()
				.findFragmentByTag(AppGuideFragment.TAG);

		// The fragment consumes the centre, volume and camera keys; any other key falls through to
		// the default handling.
		if (f != null && ((AppGuideFragment) f).onKeyDown(keyCode, event))
			return true;

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		AppSettings.writeAppGuideFirst(this, false);
		super.onBackPressed();

	}

	/**
	 * Back and both dialog choices in the fragment close the guide through this method, so the
	 * launcher starts whichever way the guide is left.
	 */
	public void finish() {
		if (mShowButtons){
			launchHomeScreen();
		}
		super.finish();
	}

	/**
	 * launch the home screen after the app guide
	 */
	private void launchHomeScreen() {
		Intent intent = new Intent(this, LauncherActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		// CLEAR_TASK together with NEW_TASK discards the existing task's activities, so back from
		// the launcher does not return to the guide.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra(LauncherActivity.SHOW_LOADING_SCREEN, false);
		startActivity(intent);
	}

	public interface onKeyBackPressedListener {
		public void onBackPressed();
	}
}
