/*
 * Lets the user pick a logo from a submenu, stores the pick as an index in AppSettings, and stamps
 * that logo onto a photo bitmap. The constructor builds the container and wires the open and close
 * trigger. initialize then restores the stored index as the selection. onMenuChanged saves each
 * new pick and notifies the listener, and the static drawLogo reads the same index back when a
 * picture is rendered.
 */
package com.android.jcam.submenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.android.jcam.AppSettings;
import com.android.jcam.ui.ImageMenuView;
import com.android.jcam.ui.SubMenuContainer;
import com.milevex.macaron.submenu.ImageMenuItem;
import com.piczoo.photolab.R;

public class LogoController extends SubMenuController implements SubMenuListener.OnSubMenuListener{
	private static final String TAG = LogoController.class.getSimpleName();

	private SubMenuContainer mLogoContainer;

	/**
	 * The stored index is a position in this array, so reordering it changes which logo a stored
	 * index selects, and a stored index must stay inside its bounds.
	 */
	private static final ImageMenuItem[] MENU_ITEMS = LogoMenu.ITEMS;

	private ImageMenuItem mSelectedItem;

	protected SubMenuListener.OnLogoChangedListener mListener;
	public void setLogoChangedListener(SubMenuListener.OnLogoChangedListener listener){
		mListener = listener;
	}

	public LogoController(Activity activity, View root){
		super(activity, root);
		initUI();
	}

	private void initUI(){
		if(mLogoContainer==null){
			mLogoContainer = (SubMenuContainer)mRootView.findViewById(R.id.logo_container);
			mLogoContainer.setImageMenuLayout(R.layout.image_menu_logo);
			mLogoContainer.setOnSubMenuChangedListener(this);
			mLogoContainer.setSelectionStyleAlpha(true);
			mLogoContainer.buildItems(MENU_ITEMS);

			setShowMenuTrigger(mRootView.findViewById(R.id.photo_logo), getSubMenuLayout().findViewById(com.android.camera2.R.id.btn_submenu_close));
		}
	}

	public void initialize(){
		int selected = AppSettings.readLogoIndex(mActivity);
		View view = mLogoContainer.selectItem(MENU_ITEMS[selected]);
		scrollTo(mLogoContainer, view);

	}

	// static methods for JCam
	public static float LOGO_MARGIN_RATIO = 0.02f;
	public static int LOGO_FRACTION_WIDTH = 950;
	/**
	 * Returns null and leaves the bitmap untouched when the logo setting is off. Otherwise the
	 * bounds are always returned, but the drawable is painted only for items whose id is not 0, so
	 * a caller can get a rectangle with nothing drawn. The bitmap must be mutable for the Canvas
	 * to draw on it.
	 */
	public static Rect drawLogo(Context context, Bitmap bitmap){
		Rect logoBounds = null;
		if(AppSettings.getBoolean(context, "app_pref_settings_logo_key")){
			final int logoIndex = AppSettings.readLogoIndex(context);
			final Drawable logo = context.getResources().getDrawable(MENU_ITEMS[logoIndex].mResId);
			logoBounds = getLogoRect(bitmap.getWidth(), bitmap.getHeight(), logo.getIntrinsicWidth(), logo.getIntrinsicHeight());
			if(MENU_ITEMS[logoIndex].mId !=0){
				logo.setBounds(logoBounds);
				final Canvas canvas = new Canvas(bitmap);
				logo.draw(canvas);
			}
		}
		return logoBounds;
	}

	public static Rect getLogoRect(int width, int height, int bmpWidth, int bmpHeight){
		Rect bound = new Rect(0, 0, width, height);
		return getLogoRect(bound, bmpWidth, bmpHeight);
	}

	public static Rect getLogoRect(Rect bound, int bmpWidth, int bmpHeight){
		// Logo size scales with the shorter side against a 950-pixel reference, while the margin
		// uses the width only. Example: a 1900x1000 bound and a 200x100 drawable give scale
		// 1000/950≈1.053, margin 38, a 210x105 logo (the int *= truncates), rect
		// (1690,895,1900,1000), then (1652,857,1862,962) after the offset.
		float scale = (float)Math.min(bound.width(), bound.height())/LOGO_FRACTION_WIDTH;
		int margin = (int)(LOGO_MARGIN_RATIO*bound.width());
		bmpWidth *= scale;
		bmpHeight *= scale;
		final Rect logoBounds = new Rect(
				bound.right-bmpWidth,
				bound.bottom-bmpHeight,
				bound.right,
				bound.bottom);
		logoBounds.offset(-margin, -margin);
		return logoBounds;
	}

	// implementations
	@Override
	public boolean onFling(View view, MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY) {
		return false;
	}

	@Override
	protected View getSubMenuLayout() {
		return mRootView.findViewById(R.id.submenu_logo);
	}

	@Override
	public void onMenuChanged(ImageMenuView menuView, ImageMenuItem item, boolean fromUser) {
		if(item !=null){
			mSelectedItem = item;

			ImageView logoImage = (ImageView)mRootView.findViewById(R.id.photo_logo);
			if(item.mId == 0){
				logoImage.setImageResource(item.mResId);
			} else {
				logoImage.setImageDrawable(null);
			}

			// Stores the item's position in MENU_ITEMS, looked up from its id, because initialize
			// and drawLogo index by position.
			AppSettings.writeLogoIndex(mActivity, getItemIndexById(MENU_ITEMS, item.mId));

			if(mListener !=null){
				// The listener receives the drawable resource, not the id or the index.
				mListener.onLogoChanged(item.mResId);
			}
		}
	}

	@Override
	public void onUpdateMenu(ImageMenuView view) {
	}

	@Override
	protected void onUpdateMenuIcons() {
		if(mLogoContainer !=null){
			mLogoContainer.updateMenuIcons();
		}
	}
}
