/*
 * Scrolling menu row whose only child is a horizontal LinearLayout, the single child a
 * HorizontalScrollView allows. The list's children run in order: favourite copies at 0..n-1, the
 * separator at n while n > 0, then one view per item from buildItems. A favourite's index in
 * mFavoriteViews is therefore also its index in the list. Call setImageMenuLayout before
 * buildItems, and buildItems before buildFavorites and buildNewItems. Clicks and long clicks come
 * in through the listeners set in createView. Selection goes through select, which tells the
 * listener and then restyles the old and new views.
 */
package com.android.jcam.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.android.jcam.submenu.SubMenuListener;
import com.milevex.macaron.submenu.ImageMenuItem;

import java.util.ArrayList;

/**
 * A horizontal, scrolling row of ImageMenuViews, each inflated from the item layout. The
 * favourites come first, then a separator while there are any, then every item; a favourite item
 * is shown in both places. One view at a time is selected.
 */
public class SubMenuContainer extends HorizontalScrollView {
	/**
	 * Alpha of unselected views when the alpha style is on.
	 */
	private static final float UNSELECTED_ALPHA = 0.4f;

	private final LinearLayout mList;
	/**
	 * Non-null exactly while at least one favourite is shown. addFavoriteItem creates it and
	 * removeFavoriteItem drops it along with the last favourite.
	 */
	private View mSeparator;
	/**
	 * The layout resource inflated for every item; its root must be an ImageMenuView, since
	 * createView casts it.
	 */
	private int mItemLayout;
	private boolean mSelectionStyleAlpha = false;
	/**
	 * Set by updateMenuIcons and never cleared, so views made afterwards, even by a later
	 * buildItems, load their icons when created.
	 */
	private boolean mIconsLoaded = false;

	private final ArrayList<ImageMenuView> mFavoriteViews = new ArrayList<ImageMenuView>();
	private final ArrayList<ImageMenuView> mItemViews = new ArrayList<ImageMenuView>();
	/**
	 * Either a main-area view or a favourite copy; which one it is decides the area selectBeside
	 * walks.
	 */
	private ImageMenuView mSelectedView;

	private SubMenuListener.OnSubMenuListener mListener;
	private ImageMenuView.OnFavoriteChangedListener mFavoriteListener;

	public SubMenuContainer(Context context, AttributeSet attrs){
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		mList = new LinearLayout(context);
		mList.setOrientation(LinearLayout.HORIZONTAL);
		addView(mList, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setOnSubMenuChangedListener(SubMenuListener.OnSubMenuListener listener){
		mListener = listener;
	}

	public void setImageMenuLayout(int layoutRes){
		mItemLayout = layoutRes;
	}

	/**
	 * Unselected items are drawn faded instead of the selected one being marked.
	 */
	public void setSelectionStyleAlpha(boolean alpha){
		mSelectionStyleAlpha = alpha;
	}

	public void setFavoriteChangeListener(ImageMenuView.OnFavoriteChangedListener listener){
		mFavoriteListener = listener;
	}

	/**
	 * Replaces all views, favourites included, by one view per item. Nothing is selected after.
	 */
	public void buildItems(ImageMenuItem[] items){
		mList.removeAllViews();
		mFavoriteViews.clear();
		mItemViews.clear();
		mSeparator = null;
		mSelectedView = null;
		// The order of items becomes the order of the main area, which selectBeside follows.
		for(ImageMenuItem item : items){
			ImageMenuView view = createView(item);
			mItemViews.add(view);
			mList.addView(view);
		}
	}

	private ImageMenuView createView(ImageMenuItem item){
		// attachToRoot false gives the view the list's layout params without adding it, so each
		// caller chooses the index.
		final ImageMenuView view = (ImageMenuView)LayoutInflater.from(getContext())
				.inflate(mItemLayout, mList, false);
		view.setItem(item);
		if(mIconsLoaded){
			view.updateIcon();
		}
		// The alpha style is applied as each view is made, so setSelectionStyleAlpha must come
		// before buildItems.
		updateSelectionStyle(view, false);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				select(view, true);
			}
		});
		view.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Without a favourite listener the long press goes unhandled. Otherwise the
				// listener decides, and its return value says whether the press was consumed.
				if(mFavoriteListener == null){
					return false;
				}
				// Asks to add when the item is not a favourite and to remove it when it is, so
				// long-pressing either copy of a favourite asks for removal.
				return mFavoriteListener.onFavoriteChanged(view, !isFavorite(view.getItem()), true);
			}
		});
		return view;
	}

	/**
	 * The listener hears of the change before the view is marked selected.
	 */
	private void select(ImageMenuView view, boolean fromUser){
		if(mListener != null){
			mListener.onMenuChanged(view, view.getItem(), fromUser);
		}
		setSelectedView(view);
	}

	private void setSelectedView(ImageMenuView view){
		// The old view goes back to unselected before the new one is marked, so at most one view
		// shows as selected.
		if(mSelectedView != null){
			updateSelectionStyle(mSelectedView, false);
		}
		mSelectedView = view;
		// A null view only clears the selection, which is how unselectAll works.
		if(view != null){
			updateSelectionStyle(view, true);
		}
	}

	private void updateSelectionStyle(ImageMenuView view, boolean selected){
		view.setSelected(selected);
		if(mSelectionStyleAlpha){
			// Without the alpha style only the selected state changes, and it is left to the item
			// layout to show it.
			view.setAlpha(selected ? 1.0f : UNSELECTED_ALPHA);
		}
	}

	/**
	 * Rebuilds the favourite area from the ids, in their order; ids without an item are skipped.
	 * Each goes through the favourite listener as a change not made by the user.
	 */
	public void buildFavorites(ArrayList<Integer> ids){
		// Removing through removeFavoriteItem also clears the marks on the main views and drops
		// the separator. Each pass takes index 0 because the removal shrinks the list.
		while(!mFavoriteViews.isEmpty()){
			removeFavoriteItem(mFavoriteViews.get(0).getItem());
		}
		if(ids == null){
			return;
		}
		// Example: ids [5, 9, 5] give the favourites 5 then 9; the second 5 is already a favourite
		// and is skipped.
		for(int id : ids){
			ImageMenuView view = findItemView(id);
			if(view != null && !isFavorite(view.getItem())){
				// With a listener set, nothing is added here. A favourite then appears only if the
				// listener adds it, for instance through addFavoriteItem.
				if(mFavoriteListener != null){
					mFavoriteListener.onFavoriteChanged(view, true, false);
				} else {
					// Appending at the current count keeps the order of the ids.
					addFavoriteItem(view.getItem(), getFavoriteCount());
				}
			}
		}
	}

	/**
	 * Shows the "new" badge on the items with these ids and returns how many were found.
	 */
	public int buildNewItems(ArrayList<Integer> ids){
		int count = 0;
		for(ImageMenuView view : mItemViews){
			// The int mId is boxed to Integer, so contains compares values. Only main views are
			// checked, so favourite copies never get the badge.
			boolean isNew = ids.contains(view.getItem().mId);
			view.setNewItemVisible(isNew);
			if(isNew){
				count++;
			}
		}
		return count;
	}

	public ArrayList<Integer> getFavorites(){
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for(ImageMenuView view : mFavoriteViews){
			ids.add(view.getItem().mId);
		}
		return ids;
	}

	public int getFavoriteCount(){
		return mFavoriteViews.size();
	}

	/**
	 * Puts a copy of the item into the favourite area at index, kept within the area.
	 */
	public void addFavoriteItem(ImageMenuItem item, int index){
		if(item == null || isFavorite(item)){
			return;
		}
		// Clamp example: with 3 favourites, index 7 becomes 3, the end, and -2 becomes 0.
		index = Math.max(0, Math.min(index, mFavoriteViews.size()));
		ImageMenuView view = createView(item);
		view.setFavoriteVisible(true);
		mFavoriteViews.add(index, view);
		// The same index works in mList because the favourites occupy its front.
		mList.addView(view, index);
		if(mSeparator == null){
			mSeparator = new View(getContext());
			mSeparator.setBackgroundColor(0x80CFCFCF);
			int width = (int)(2 * getResources().getDisplayMetrics().density);
			// The separator is added at the favourite count, right after the last favourite. Later
			// inserts land before it, so it stays the boundary between the areas. It is 2 dp wide.
			mList.addView(mSeparator, mFavoriteViews.size(),
					new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		// The main view gets the mark too, so both copies show it.
		ImageMenuView itemView = findItemView(item.mId);
		if(itemView != null){
			itemView.setFavoriteVisible(true);
		}
	}

	/**
	 * Drops the item's copy from the favourite area. When that copy was selected, the item stays
	 * selected in the main area.
	 */
	public void removeFavoriteItem(ImageMenuItem item){
		ImageMenuView view = findFavoriteView(item);
		if(view == null){
			return;
		}
		mFavoriteViews.remove(view);
		mList.removeView(view);
		// The separator goes with the last favourite, restoring the layout that buildItems made.
		if(mFavoriteViews.isEmpty() && mSeparator != null){
			mList.removeView(mSeparator);
			mSeparator = null;
		}
		ImageMenuView itemView = findItemView(item.mId);
		if(itemView != null){
			itemView.setFavoriteVisible(false);
		}
		// When the item has no main view this clears the selection.
		if(mSelectedView == view){
			setSelectedView(itemView);
		}
	}

	private boolean isFavorite(ImageMenuItem item){
		return findFavoriteView(item) != null;
	}

	private ImageMenuView findFavoriteView(ImageMenuItem item){
		for(ImageMenuView view : mFavoriteViews){
			// Matched by id, not by object, so any item with the same id finds the copy.
			if(view.getItem().mId == item.mId){
				return view;
			}
		}
		return null;
	}

	private ImageMenuView findItemView(int id){
		for(ImageMenuView view : mItemViews){
			if(view.getItem().mId == id){
				return view;
			}
		}
		return null;
	}

	public boolean isInFavoriteArea(ImageMenuView view){
		return mFavoriteViews.contains(view);
	}

	public View selectItem(ImageMenuItem item){
		return selectItem(item, false);
	}

	/**
	 * Selects the item's view, in the favourite area when favorite is true and the item is there,
	 * and tells the listener (not from the user). Returns the view, or null for an item that has
	 * none.
	 */
	public View selectItem(ImageMenuItem item, boolean favorite){
		if(item == null){
			return null;
		}
		// A request for the favourite copy falls back to the main area when the item has no copy
		// there.
		ImageMenuView view = favorite ? findFavoriteView(item) : null;
		if(view == null){
			view = findItemView(item.mId);
		}
		if(view != null){
			// The selection is told as not from the user, and nothing scrolls; the returned view
			// can be passed to scrollTo.
			select(view, false);
		}
		return view;
	}

	public View selectNext(){
		return selectBeside(1);
	}

	public View selectPrevious(){
		return selectBeside(-1);
	}

	/**
	 * Moves the selection within its own area and stops at the area's ends. With nothing
	 * selected, the first item is selected.
	 */
	private View selectBeside(int step){
		// isInFavoriteArea(null) is false, so with nothing selected the main area is used.
		ArrayList<ImageMenuView> area = isInFavoriteArea(mSelectedView) ? mFavoriteViews : mItemViews;
		// Example: in a main area [a, b, c] with b selected, step 1 selects c. From c, index 3 is
		// past the end, so c stays selected and no listener is told.
		int index = mSelectedView == null ? 0 : area.indexOf(mSelectedView) + step;
		if(index < 0 || index >= area.size()){
			return mSelectedView;
		}
		ImageMenuView view = area.get(index);
		select(view, true);
		return view;
	}

	public ImageMenuItem getSelectedItem(){
		return mSelectedView == null ? null : mSelectedView.getItem();
	}

	public void unselectAll(){
		setSelectedView(null);
	}

	/**
	 * Scrolls so the view comes to the middle.
	 */
	public void scrollTo(View view){
		if(view != null){
			// Example: a view at left 300, 100 wide, in a 400-wide container gives 300 + 50 - 200
			// = 150.
			smoothScrollTo(view.getLeft() + view.getWidth() / 2 - getWidth() / 2, 0);
		}
	}

	public void updateMenuIcons(){
		mIconsLoaded = true;
		for(int i = 0; i < mList.getChildCount(); i++){
			View child = mList.getChildAt(i);
			// The instanceof check skips the separator; favourite copies are ImageMenuViews and
			// are updated too.
			if(child instanceof ImageMenuView){
				((ImageMenuView)child).updateIcon();
				if(mListener != null){
					// The listener hears of each view only after its icon is set.
					mListener.onUpdateMenu((ImageMenuView)child);
				}
			}
		}
	}
}
