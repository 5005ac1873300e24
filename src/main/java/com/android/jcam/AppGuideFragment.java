/*
 * Shows six guide images in a swipeable pager with a page indicator and an optional bottom button.
 * The adapter builds every image view once and also listens for page changes. On each change it
 * moves the indicator and, when the button is shown, switches the button's icon between skip and
 * go-to-camera on the last page. Pressing the button, or one of several hardware keys passed in by
 * the host activity, opens a dialog. Both of its choices store a value in the guide-first setting
 * and finish the activity. showButtons must be called before the view is created.
 */
package com.android.jcam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.jcam.ui.ViewPagerIndicator;
import com.piczoo.photolab.R;

public class AppGuideFragment extends Fragment {
	public static final String TAG = "AppGuideFragment";

    /**
     * Read in onCreateView and onPageSelected; changed only through showButtons.
     */
    boolean mShowButtons = false;

	private ViewPager mPager;
	private ViewPagerIndicator mIndicator;
	private int[] GUIDE_IMAGES = new int[] { R.drawable.app_guide_1,
			R.drawable.app_guide_2, R.drawable.app_guide_3,
			R.drawable.app_guide_4, R.drawable.app_guide_5, R.drawable.app_guide_6 };

	public static AppGuideFragment newInstance() {
		return new AppGuideFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = null;
		// Without a container there is nothing to inflate into, so null is returned and no pager
		// or indicator is created.
		if(container == null){
			Log.e(TAG, "container is null!");
		}else{
			v = inflater.inflate(com.piczoo.photolab.R.layout.app_guide, container, false);

			mPager = (ViewPager) v.findViewById(com.piczoo.photolab.R.id.pager);
			GuideAdapter adapter = new GuideAdapter(inflater);
			mPager.setAdapter(adapter);
			// The same object serves as adapter and page listener, so page changes reach the
			// indicator and button logic inside GuideAdapter.
			mPager.setOnPageChangeListener(adapter);

			LinearLayout holder = (LinearLayout) v.findViewById(com.piczoo.photolab.R.id.page_indicator);
			mIndicator = new ViewPagerIndicator();
			// The indicator starts on page 0 with one mark per guide image.
			mIndicator.create(getActivity(), holder, 0, GUIDE_IMAGES.length);

			View view = v.findViewById(com.piczoo.photolab.R.id.btn_after_guide);
            if(mShowButtons)
                view.setVisibility(View.VISIBLE);
            else
                view.setVisibility(View.GONE);

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The positive choice stores true and the negative one stores false; both then
					// finish the host activity, which may go on to start the launcher.
					new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
							.setTitle(com.android.camera2.R.string.gotocam_title)
							.setMessage(com.android.camera2.R.string.gotocam_message)
							.setPositiveButton(com.android.camera2.R.string.once_again,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											Activity activity = getActivity();
											AppSettings.writeAppGuideFirst(activity, true);
											activity.finish();
										}
									})
							.setNegativeButton(com.android.camera2.R.string.dont_remind,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											Activity activity = getActivity();
											AppSettings.writeAppGuideFirst(activity, false);
											activity.finish();
										}
									}).create().show();

				}
			});
		}
		return v;
	}

	/**
	 * Called by the host activity; true means the key was consumed. The four listed keys count as
	 * consumed even when the button cannot be found, so they never reach the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_CAMERA:
			// act as if the guide button was pressed.
			ImageView btn = (ImageView) getView().findViewById(com.piczoo.photolab.R.id.btn_after_guide);
			if(btn != null)
				btn.callOnClick();
			result = true;
			break;
		default:
			break;
		}
		return result;
	}

    public void showButtons(boolean on){
        mShowButtons = on;
    }

	/**
	 * Each of the six image views is created once in the constructor and reused, so swiping back
	 * to a page re-adds the same view rather than building a new one.
	 */
	class GuideAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

		private View[] mViews;
		private LayoutInflater inflater;

		public GuideAdapter(LayoutInflater i) {
			inflater = i;
			mViews = new ImageView[GUIDE_IMAGES.length];
			for (int x = 0; x < GUIDE_IMAGES.length; x++) {
				ImageView image = new ImageView(getActivity());
				image.setImageResource(GUIDE_IMAGES[x]);
				image.setScaleType(ImageView.ScaleType.FIT_CENTER);
				mViews[x] = image;
			}
		}

		@Override
		public int getCount() {
			return GUIDE_IMAGES.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The cached view itself is returned as the page object, which is why isViewFromObject
			// compares by identity and destroyItem can cast it back to a View.
			View view = mViews[position];
			container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			if (mIndicator != null)
				mIndicator.pageChanged(position);
			
			if(mShowButtons){
				ImageView button = (ImageView)getView().findViewById(com.piczoo.photolab.R.id.btn_after_guide);
				// With six images, positions 0 to 4 show the skip icon and position 5 shows the
				// go-to-camera icon.
				if(position < GUIDE_IMAGES.length-1){
					button.setImageResource(com.piczoo.photolab.R.drawable.ic_skip);
				} else {
					button.setImageResource(com.piczoo.photolab.R.drawable.btn_gotocam);
				}
			}

		}
	}
}
