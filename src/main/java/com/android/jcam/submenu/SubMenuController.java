/*
 * Base class that a concrete menu extends by returning its layout from getSubMenuLayout.
 * setShowMenuTrigger binds the open and close buttons to showSubMenu. showSubMenu loads icons
 * through onUpdateMenuIcons, flips visibility, runs a 300 ms slide and posts the visibility
 * listener. isVisible and onBackPressed read the layout's visibility, so that is the only record
 * of the open state. The static helpers look items up by id in plain arrays.
 */
package com.android.jcam.submenu;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.android.jcam.ui.SubMenuContainer;
import com.milevex.macaron.submenu.ImageMenuItem;

/**
 * Base of the photo camera's sub menus: a layout that a trigger shows and a close button or back
 * hides, sliding up from below.
 */
public abstract class SubMenuController {
	/**
	 * Both are set once by the constructor and used by subclasses.
	 */
	protected Activity mActivity;
	protected View mRootView;

	/**
	 * Kept only so hideCloseButton can reach it.
	 */
	private View mCloseButton;
	private SubMenuListener.OnSubMenuVisibilityChangedListener mVisibilityListener;

	public SubMenuController(Activity activity, View root){
		mActivity = activity;
		mRootView = root;
	}

	/**
	 * Asked afresh on every show, hide and visibility check. Returning null turns those into
	 * no-ops and makes isVisible false.
	 */
	protected abstract View getSubMenuLayout();

	/**
	 * Called each time the menu is shown, for the containers to load their icons.
	 */
	protected void onUpdateMenuIcons(){
	}

	public void setOnSubMenuListener(SubMenuListener.OnSubMenuVisibilityChangedListener listener){
		mVisibilityListener = listener;
	}

	/**
	 * Either view may be null; with a null trigger the menu opens only when code calls
	 * showSubMenu.
	 */
	public void setShowMenuTrigger(View trigger, View closeButton){
		if(trigger != null){
			trigger.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showSubMenu(true);
				}
			});
		}
		mCloseButton = closeButton;
		if(closeButton != null){
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showSubMenu(false);
				}
			});
		}
	}

	protected void showSubMenu(final boolean show){
		final View layout = getSubMenuLayout();
		if(layout == null){
			return;
		}
		if(show){
			// Icons load only on show, so a menu that is never opened never decodes them.
			onUpdateMenuIcons();
		}
		// Hiding uses INVISIBLE, not GONE, so the layout keeps its space.
		layout.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		// Show slides up from one own height below, hide slides down by one own height.
		Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, show ? 1f : 0f, Animation.RELATIVE_TO_SELF, show ? 0f : 1f);
		anim.setDuration(300);
		layout.startAnimation(anim);
		if(mVisibilityListener != null){
			// Told after the next layout pass, when a menu that was GONE has its position.
			layout.post(new Runnable() {
				@Override
				public void run() {
					mVisibilityListener.OnSubMenuVisibilityChanged(layout, show);
				}
			});
		}
	}

	public boolean isVisible(){
		View layout = getSubMenuLayout();
		// Both INVISIBLE and GONE count as closed.
		return layout != null && layout.getVisibility() == View.VISIBLE;
	}

	/**
	 * Hides an open menu and returns true; returns false when none was open.
	 */
	public boolean onBackPressed(){
		if(isVisible()){
			showSubMenu(false);
			return true;
		}
		return false;
	}

	public void hideCloseButton(){
		if(mCloseButton != null){
			mCloseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Scrolls after the next layout pass, when the view has its place in the container.
	 */
	public void scrollTo(final SubMenuContainer container, final View view){
		if(container != null && view != null){
			container.post(new Runnable() {
				@Override
				public void run() {
					container.scrollTo(view);
				}
			});
		}
	}

	/**
	 * The default consumes nothing; a subclass that handles flings returns true.
	 */
	public boolean onFling(View view, MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
		return false;
	}

	/**
	 * Null entries are skipped. Returns null when there is no match or the array is null.
	 */
	public static ImageMenuItem getItemById(ImageMenuItem[] items, int id){
		int index = getItemIndexById(items, id);
		// Example: with item ids [3, 7], id 7 gives items[1] and id 9 gives null.
		return index < 0 ? null : items[index];
	}

	/**
	 * Returns the position of the first item with the id, or -1.
	 */
	public static int getItemIndexById(ImageMenuItem[] items, int id){
		if(items != null){
			for(int i = 0; i < items.length; i++){
				// The first match wins, so a duplicate id later in the array is never returned.
				if(items[i] != null && items[i].mId == id){
					return i;
				}
			}
		}
		return -1;
	}
}
