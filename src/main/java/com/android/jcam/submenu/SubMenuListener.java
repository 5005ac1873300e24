/*
 * Groups the callback interfaces that sub menus and containers call out through; the holder class
 * itself has no state.
 */
package com.android.jcam.submenu;

import android.net.Uri;
import android.view.View;

import com.android.jcam.ui.ImageMenuView;
import com.milevex.macaron.submenu.ImageMenuItem;

/**
 * The listeners of the photo camera's sub menus.
 */
public class SubMenuListener {

	public interface OnSubMenuListener {
		/**
		 * Told before the view becomes the selected one, so view.isSelected() still says whether
		 * the item was selected already.
		 */
		void onMenuChanged(ImageMenuView view, ImageMenuItem item, boolean fromUser);
		/**
		 * SubMenuContainer calls this for each item view right after loading its icon, favourite
		 * copies included.
		 */
		void onUpdateMenu(ImageMenuView view);
	}

	public interface OnFilterChangedListener {
		void onFilterChanged(int id, String name, int value);
	}

	public interface OnTakePictureListener {
		void onTakePicture();
	}

	public interface OnMaskChangedListener {
		void onMaskChanged(int id, int frameResId, int maskResId, boolean fromUser);
	}

	public interface OnShowMessageBoxListener {
		void showMessageBox(int stringRes, int height);
		void hideMessageBox();
	}

	public interface OnLogoChangedListener {
		void onLogoChanged(int resId);
	}

	/**
	 * SubMenuController posts this call rather than making it directly, so it runs after
	 * showSubMenu has returned, with show as passed to showSubMenu.
	 */
	public interface OnSubMenuVisibilityChangedListener {
		/**
		 * @param v the sub menu's layout
		 */
		void OnSubMenuVisibilityChanged(View v, boolean show);
	}

	public interface OnShareIntentListener {
		/**
		 * SnsController calls this only after onReadyToShare has returned true.
		 */
		Uri getShareUri();
		/**
		 * Returns false when there is nothing to share yet.
		 */
		boolean onReadyToShare();
	}
}
