/*
 * View for one menu item; it finds its parts by id inside the inflated layout. The container calls
 * setItem once after inflation and updateIcon when the menu is shown. The favourite mark and the
 * badge are just visibility toggles on child views, and the badge's visibility is the only record
 * of whether an item is new. Any child missing from the layout is skipped rather than failing.
 */
package com.android.jcam.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.milevex.macaron.submenu.ImageMenuItem;
import com.piczoo.photolab.R;

/**
 * One item of a SubMenuContainer, the root of the container's item layout: the item's icon, its
 * name, a favourite mark and a "new" badge.
 */
public class ImageMenuView extends FrameLayout {

	public interface OnFavoriteChangedListener {
		/**
		 * @param favorite true to add the view's item to the favourites, false to remove it
		 * @param byUser false when the container rebuilds the stored favourites
		 * @return true when the change was handled
		 */
		boolean onFavoriteChanged(ImageMenuView view, boolean favorite, boolean byUser);
	}

	/**
	 * Null until setItem; updateIcon does nothing before then.
	 */
	private ImageMenuItem mItem;

	public ImageMenuView(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	/**
	 * Package-private, so only the container sets items. A null name hides the title instead of
	 * showing an empty line.
	 */
	void setItem(ImageMenuItem item){
		mItem = item;
		TextView title = (TextView)findViewById(R.id.menu_title);
		if(title != null){
			String name = item.getName(getContext());
			title.setText(name);
			title.setVisibility(name == null ? View.GONE : View.VISIBLE);
		}
	}

	public ImageMenuItem getItem(){
		return mItem;
	}

	/**
	 * Icons are decoded only when the menu is shown, not when the views are built.
	 */
	void updateIcon(){
		ImageView image = (ImageView)findViewById(R.id.menu_image);
		if(image != null && mItem != null){
			// getMenuBitmap is called on each update, so every show sets the bitmap again.
			image.setImageBitmap(mItem.getMenuBitmap(getContext()));
		}
	}

	void setFavoriteVisible(boolean visible){
		View favorite = findViewById(R.id.menu_favorite);
		if(favorite != null){
			favorite.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	public boolean isNewItem(){
		View indicator = findViewById(R.id.indi_new_item);
		// A layout without the badge view never reports an item as new.
		return indicator != null && indicator.getVisibility() == View.VISIBLE;
	}

	public void setNewItemVisible(boolean visible){
		View indicator = findViewById(R.id.indi_new_item);
		if(indicator != null){
			indicator.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
}
