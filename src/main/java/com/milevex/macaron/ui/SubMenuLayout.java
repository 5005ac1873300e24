/*
 * Shows a horizontally scrolling menu of ImageMenuItem entries, with an optional favorites section
 * at the front, a thin separator item after it, and left/right arrow views that jump to either
 * end. onFinishInflate wires up the list, the arrows and scroll tracking. setItems or
 * setItemsWithFavorites then builds the inner adapter, which draws each row and marks favorites,
 * selection and new items. Taps are reported through OnSubMenuLayoutListener. Long presses go
 * through toggleFavorite, which asks OnFavoriteChangedListener for an index and then edits the
 * adapter's backing list and mFavoriteCount in place, so list edits must keep both in step with
 * mSelectedPosition.
 */
package com.milevex.macaron.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milevex.macaron.R;
import com.milevex.macaron.submenu.ImageMenuItem;
import com.milevex.jimage.utils.DebugLog;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubMenuLayout extends LinearLayout implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private static final String TAG = "SubMenuLayout";

    private OnSubMenuLayoutListener mListener;
    private OnFavoriteChangedListener mOnFavoriteChangeListener;

    private HListView mListView;
    private MenuItemAdapter mAdapter;

    private int mDrawableSelected;
    /**
     * Number of favorite entries at the head of the item list; when it is above zero the separator
     * sits at this index, and the regular menu items follow it.
     */
    private int mFavoriteCount;

    /**
     * Item ids that get the new-item indicator in getView and that make onItemSelected report
     * isNewItem.
     */
    private Map<Integer, ImageMenuItem> mNewItems = new HashMap<Integer, ImageMenuItem>();

    private View mLeftScrollView;
    private View mRightScrollView;
    /**
     * The firstVisibleItem from the previous onScroll call, compared with the next one to tell the
     * scroll direction.
     */
    private int mFirstVisibleItem;
    /**
     * Direction of the last scroll away from either end: 1 when the first visible index grew, -1
     * when it shrank, and 0 at an end or once the list is idle; a fling uses it to pick which
     * arrow to show.
     */
    private int mScrollTracking;

    private TranslateAnimation mAnim;

    /**
     * Hides whichever arrow is visible with an outward slide; showScrollView runs it first so only
     * one arrow shows at a time, and the handler posts it to hide arrows after a delay.
     */
    private Runnable mHideScrollRunnable = new Runnable() {

        @Override
        public void run() {
            if (mLeftScrollView != null && mLeftScrollView.getVisibility() == View.VISIBLE) {
                mLeftScrollView.clearAnimation();
                mLeftScrollView.startAnimation(AnimationUtils.makeOutAnimation(getContext(), false));
                mLeftScrollView.setVisibility(View.GONE);
            }
            if (mRightScrollView != null && mRightScrollView.getVisibility() == View.VISIBLE) {
                mRightScrollView.clearAnimation();
                mRightScrollView.startAnimation(AnimationUtils.makeOutAnimation(getContext(), true));
                mRightScrollView.setVisibility(View.GONE);
            }
        }
    };


    /**
     * Arrow clicks smooth-scroll to the first or last item, then reschedule the hide; removing
     * pending callbacks first leaves only the new 500 ms hide queued.
     */
    private OnClickListener mScrollOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mListView!=null) {
                if (v.getId() == R.id.submenu_left_scroll) {
                    scrollTo(0);
                } else if (v.getId() == R.id.submenu_right_scroll) {
                    scrollTo(mListView.getCount()-1);
                }

                // hide it
                mHandler.removeCallbacks(mHideScrollRunnable);
                mHandler.postDelayed(mHideScrollRunnable, 500);
            }
        }
    };

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the view.
     */
    private Handler mHandler = new Handler();
    /**
     * Index of the checked item, or INVALID_POSITION when nothing is selected; tracked apart from
     * the list's checked state and found again by id in updateSelectedPosition when favorites
     * shift items.
     */
    private int mSelectedPosition = AdapterView.INVALID_POSITION;

    public SubMenuLayout(Context context, AttributeSet atts) {
        super(context, atts);
    }

    public void setListener(OnSubMenuLayoutListener listener) {
        mListener = listener;
    }

    /**
     * Needs onFinishInflate to have run, since mListView is used directly; long presses toggle
     * favorites only while a listener is set.
     */
    public void setFavoriteChangeListener(OnFavoriteChangedListener listener) {
        mOnFavoriteChangeListener = listener;
        if (listener != null) {
            mListView.setOnItemLongClickListener(this);
        } else {
            mListView.setOnItemLongClickListener(null);
        }
    }

    public void refresh() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onFinishInflate() {
        // All child views are looked up here, so every method that touches mListView or the arrows
        // relies on the layout having been inflated first.
        mListView = (HListView) findViewById(R.id.submenu_list);
        mListView.setOnItemClickListener(this);
        mListView.setChoiceMode(AbsHListView.CHOICE_MODE_SINGLE);

        mLeftScrollView = findViewById(R.id.submenu_left_scroll);
        mLeftScrollView.setOnClickListener(mScrollOnClickListener);
        mRightScrollView = findViewById(R.id.submenu_right_scroll);
        mRightScrollView.setOnClickListener(mScrollOnClickListener);

        mListView.setOnScrollListener(new AbsHListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsHListView view, int scrollState) {
                // A fling shows the arrow on the side of the last scroll direction for 3 seconds;
                // going idle resets the direction.
                if (scrollState == SCROLL_STATE_IDLE) {
                    mScrollTracking = 0;
                } else if (scrollState == SCROLL_STATE_FLING) {
                    if (mScrollTracking > 0) {
                        // right
                        showScrollView(false, 3000);
                    } else if (mScrollTracking < 0) {
                        // left
                        showScrollView(true, 3000);
                    }
                }
            }

            @Override
            public void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Reaching either end hides the arrows at once and clears the direction, so a
                // fling there shows no arrow; in between, an unchanged first index keeps the last
                // direction.
                if (firstVisibleItem == 0 || (firstVisibleItem + visibleItemCount) == totalItemCount) {
                    mScrollTracking = 0;
                    mHideScrollRunnable.run();
                } else {
                    if (mFirstVisibleItem < firstVisibleItem) {
                        //right
                        mScrollTracking = 1;
                    } else if (mFirstVisibleItem > firstVisibleItem) {
                        //left
                        mScrollTracking = -1;
                    }
                }
                mFirstVisibleItem = firstVisibleItem;
            }
        });
        super.onFinishInflate();
    }

    /**
     * Drops only the adapter reference and the favorite count, so isLayoutItemsReady turns false
     * and getItemCount returns 0, while the list view keeps the adapter it already has.
     */
    public void clear() {
        mAdapter = null;
        mFavoriteCount = 0;
    }

    private ImageMenuItem getSeparatorItem() {
        // Separator entries carry id -1, which getView draws as a narrow bar and toggleFavorite
        // ignores.
        return new ImageMenuItem(-1);
    }

    public boolean isLayoutItemsReady() {
        return (mAdapter != null);
    }

    public void setNewItems(Map<Integer, ImageMenuItem> newItems) {
        // Clearing before the swap empties the map given in the previous call; afterwards
        // removeNewItem changes the caller's new map directly.
        mNewItems.clear();
        mNewItems = newItems;
    }

    public void setItemsWithFavorites(Context context, List<ImageMenuItem> items, int favoriteCount) {
        // The count must match how many favorites sit at the head of items, with the separator
        // right after them, because the adapter and toggleFavorite index the list on that layout.
        mFavoriteCount = favoriteCount;
        setItems(context, items);
    }

    public void setItems(Context context, List<ImageMenuItem> items) {
        if (context == null || items == null) {
            return;
        }
        // The adapter keeps this list as mItems and toggleFavorite edits it in place, so the
        // caller's list changes with each favorite change.
        mAdapter = new MenuItemAdapter(context, R.layout.submenu_item, R.id.menu_title, items);
        mListView.setAdapter(mAdapter);
    }

    public void setDrawableSelected(int resId) {
        mDrawableSelected = resId;
    }

    public void selectItem(int pos, boolean smooth) {
        DebugLog.d(TAG, "selectItem, position:" + pos);
        if (mListView == null || mAdapter == null) {
            return;
        }
        // An index outside 0..count-1 clears the selection instead.
        if (pos >= 0 && pos < mAdapter.getCount()) {
            int width = getResources().getDimensionPixelSize(R.dimen.submenu_item_size);
            // Left offset that centers the item in this layout: a 1080 px wide layout and a 200 px
            // item give x = 440, so the item's left edge lands 440 px from the left.
            int x = (getWidth() - width) / 2;

            if (smooth) {
                // Smooth mode jumps the selection first, then animates the item to the centered
                // offset over 100 ms.
                mListView.setSelection(pos);
                mListView.smoothScrollToPositionFromLeft(pos, x, 100);
            } else {
                mListView.setSelectionFromLeft(pos, x);
            }
            mListView.setItemChecked(pos, true);
            mSelectedPosition = pos;
        } else {
            clearSelection();
        }
    }

    public void clearSelection() {
        // Unchecks only when the stored index still falls inside the list; the stored index is
        // reset either way.
        if (mListView != null && (mSelectedPosition >= 0 && mSelectedPosition < mListView.getCount())) {
            mListView.setItemChecked(mSelectedPosition, false);
        }
        mSelectedPosition = AdapterView.INVALID_POSITION;
    }

    public int getItemCount() {
        return mAdapter != null ? mAdapter.getCount() : 0;
    }

    public ImageMenuItem getItem(int position) {
        return mAdapter != null ? mAdapter.getItem(position) : null;
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    /**
     * @return if no items is exist, return true
     */
    public boolean removeNewItem(int id) {
        // The int id boxes to an Integer key, so this removes by id, not by index; an unknown id
        // leaves the map unchanged.
        mNewItems.remove(id);
        return mNewItems.isEmpty();
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        Log.i(TAG, "onItemClick: " + position + ", isChecked:" + mListView.isItemChecked(position));
        if (position == AdapterView.INVALID_POSITION) {
            return;
        }
        boolean selected = false;
        int selectedPosition = position;
        // Tapping the already selected item reports selected=true and leaves state alone; a tap on
        // another item stores it and redraws so the overlays follow the checked state.
        if (selectedPosition == mSelectedPosition) {
            // the already selected item was clicked again
            selected = true;
        } else {
            selected = false;
        }
        if (!selected) {
            mSelectedPosition = selectedPosition;
            mAdapter.notifyDataSetChanged();
        }
        if (mListener != null) {
            // The id passed on is the adapter's item id, ImageMenuItem.mId, narrowed to int.
            mListener.onItemSelected(position, (int) id, selected, mNewItems.containsKey((int) id));
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
        toggleFavorite(view, position, id);
        // Returning true consumes the long press so it is not handled as a click as well.
        return true;
    }

    public void toggleFavorite(final View view, final int position, final long itemId) {
        DebugLog.d(TAG, "toggleFavorite");

        // Separator rows report id -1 through getItemId.
        if (itemId < 0) {
            //separator
            return;
        }

        boolean isFavoriteSelected = false;
        ImageMenuItem selectedItem = null;

        // Notes whether the selection sat in the favorites section, so updateSelectedPosition
        // searches from 0 or from after the favorites; with no selection selectedItem stays null
        // and nothing is searched.
        if (mSelectedPosition < mFavoriteCount) {
            isFavoriteSelected = true;
        }

        if (mSelectedPosition >= 0) {
            selectedItem = getItem(mSelectedPosition);
        }

        // The new state is the opposite of the current one; a long press on either copy of a
        // favorite reads as favorite, so both lead to removal.
        final boolean isFavorite = !mAdapter.isFavorite(view, position, itemId);

        int listener_pos = -1;
        // No listener or a negative return leaves the list untouched; otherwise the return is the
        // index to insert at or remove from.
        if (mOnFavoriteChangeListener != null && (listener_pos = mOnFavoriteChangeListener.onFavoriteChanged(position, (int) itemId, isFavorite)) >= 0) {

            // Adding: the pressed item is inserted at listener_pos, so it then appears both in the
            // favorites section and at its usual place.
            if (isFavorite) {

                //add the item to Favorites
                mAdapter.mItems.add(listener_pos, mAdapter.getItem(position));
                ++mFavoriteCount;

                // On the first favorite the separator goes to index 1: [A,B,C] with B added at 0
                // becomes [B,A,B,C], then [B,sep,A,B,C].
                if (mFavoriteCount == 1) {
                    //if this item is the 1st favorite, add the separator
                    mAdapter.mItems.add(mFavoriteCount, getSeparatorItem());
                }
                mAdapter.notifyDataSetChanged();

                // The insert shifts later items right, so the selection is looked up again by id.
                updateSelectedPosition(selectedItem, isFavoriteSelected);

                // Slides the pressed view off to the left over 600 ms; at the end the view is
                // reset, the list scrolls by one item width, and the redraw plus re-check restore
                // the selection mark.
                float x = -view.getRight();
                view.animate().setDuration(FAVORITE_ANI_DURATION).setInterpolator(new AccelerateDecelerateInterpolator())
                        .translationX(x).withEndAction(new Runnable() {
                            public void run() {
                                view.setTranslationX(0);
                                mListView.smoothScrollBy(view.getWidth(), 500);
                                mAdapter.notifyDataSetChanged();
                                if (mSelectedPosition >= 0) {
                                    mListView.setItemChecked(mSelectedPosition, true);
                                }
                            }
                        }).start();

                // favorite icon display on
                visibleFavorite(view, true);

                // show left side scroll view
                showScrollView(true, 3000);

            } else {

                // Removing: listener_pos is the favorite entry's index; when the count reaches
                // zero the separator has moved to index 0 and is removed too, so [B,sep,A,B,C]
                // loses index 0 twice and becomes [A,B,C].
                mAdapter.mItems.remove(listener_pos);
                --mFavoriteCount;

                if (mFavoriteCount <= 0) {
                    //if there is no remained favorites, remove the separator
                    mAdapter.mItems.remove(0);
                }
                mAdapter.notifyDataSetChanged();

                boolean selectChanged = false;
                // When the removed entry was the selected one, updateSelectedPosition finds the
                // remaining copy with the same id and the list check is moved onto it.
                if (listener_pos == mSelectedPosition) {
                    selectChanged = true;
                }

                updateSelectedPosition(selectedItem, isFavoriteSelected);

                if (selectChanged) {
                    mListView.setItemChecked(mSelectedPosition, true);
                }

                // Long-pressing the favorite entry removes that very row, so a redraw is enough;
                // long-pressing the main-section copy fades its star over 600 ms before hiding it
                // and scrolling back one item width.
                if (listener_pos == position) {
                    mAdapter.notifyDataSetChanged();
                } else {
                    final ImageView fav_ico = (ImageView) view.findViewById(R.id.menu_favorite);
                    if (fav_ico != null) {
                        fav_ico.animate().setDuration(FAVORITE_ANI_DURATION).setInterpolator(new AccelerateDecelerateInterpolator())
                                .alpha(0.f).withEndAction(new Runnable() {
                                    public void run() {
                                        visibleFavorite(view, false);
                                        mListView.smoothScrollBy(-view.getWidth(), 500);
                                        mAdapter.notifyDataSetChanged();
                                    }
                                }).start();
                    }

                }
            }
        }
    }

    /**
     * Finds the selected item's new index by id, starting at 0 for a favorite selection or at the
     * current favorite count otherwise; the first match wins, so a main-section selection does not
     * jump to its favorite copy, and with no match mSelectedPosition keeps its old value.
     */
    private void updateSelectedPosition(final ImageMenuItem selectedItem, boolean isFavoriteSelected) {
        if (selectedItem != null) {
            int start = 0;
            if (isFavoriteSelected) {
                //selected item is favorites
                start = 0;
            } else {
                //selected item is not favorites
                start = mFavoriteCount;
            }
            int count = getItemCount();
            for (int i = start; i < count; ++i) {
                if (getItem(i).mId == selectedItem.mId) {
                    mSelectedPosition = i;
                    break;
                }
            }
        }
    }

    private static final long FAVORITE_ANI_DURATION = 600;

    /**
     * Shows or hides a row's star; showing resets alpha to 1 because the removal animation fades
     * it to 0 and row views are reused.
     */
    private void visibleFavorite(View view, boolean visible) {
        ImageView favorite = (ImageView) view.findViewById(R.id.menu_favorite);
        if (favorite != null) {
            if (visible) {
                favorite.setVisibility(View.VISIBLE);
                favorite.setImageResource(R.drawable.ic_favorite);
                favorite.setAlpha(1.0f);
            } else {
                favorite.setVisibility(View.GONE);
                favorite.setImageDrawable(null);
            }
        }
    }

    /**
     * Hides any arrow first, shows the requested one and schedules a single hide after duration
     * ms, replacing any earlier scheduled hide.
     */
    private void showScrollView(boolean isLeft, final long duration) {
        mHideScrollRunnable.run();
        if (isLeft) {
            if (mLeftScrollView == null) {
                return;
            }
            mLeftScrollView.clearAnimation();
            mLeftScrollView.setVisibility(View.VISIBLE);
        } else {
            if (mRightScrollView == null) {
                return;
            }
            mRightScrollView.clearAnimation();
            mRightScrollView.setVisibility(View.VISIBLE);
        }
        mHandler.removeCallbacks(mHideScrollRunnable);
        mHandler.postDelayed(mHideScrollRunnable, duration);
    }

    /**
     * ArrayAdapter over the shared item list that draws every row, separator included, from one
     * layout; ids come from ImageMenuItem.mId and are declared stable.
     */
    class MenuItemAdapter extends ArrayAdapter<ImageMenuItem> {

        LayoutInflater mInflater;
        int mResource;
        int mTextResId;

        final List<ImageMenuItem> mItems;

        public MenuItemAdapter(Context context, int resourceId, int textViewResourceId, List<ImageMenuItem> objects) {
            super(context, resourceId, textViewResourceId, objects);
            mInflater = LayoutInflater.from(context);
            mResource = resourceId;
            mTextResId = textViewResourceId;
            mItems = objects;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).mId;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * Rows before mFavoriteCount count as favorites by position; a later row counts when its
         * id matches any favorite, so the original item shows the star too. Returns false when the
         * view has no star ImageView.
         */
        public boolean isFavorite(View convertView, int position, long id) {
            boolean isFavorite = false;
            ImageView favorite = (ImageView) convertView.findViewById(R.id.menu_favorite);
            if (favorite != null) {
                isFavorite = position < mFavoriteCount;
                if (mFavoriteCount > 0 && !isFavorite) {
                    //if not first, check the item is in favorites
                    for (int i = 0; i < mFavoriteCount; i++) {
                        final ImageMenuItem icon = getItem(i);
                        if (icon != null && icon.mId == id) {
                            isFavorite = true;
                            break;
                        }
                    }
                }
            }
            return isFavorite;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are reused, so background, width, star, overlay and new-item marks are all
            // set again below rather than left from a previous item.
            if(convertView==null) {
                convertView = mInflater.inflate(mResource, parent, false);				
            }
			
			TextView text = (TextView) convertView.findViewById(mTextResId);
            ImageView image = (ImageView) convertView.findViewById(R.id.menu_image);
            final ImageMenuItem icon = getItem(position);
			
			if(icon==null) {
				convertView = null;
			} else {
				ViewGroup.LayoutParams params = convertView.getLayoutParams();
				
				if (icon.mId == -1) {
					//this is separator item
					convertView.setBackgroundColor(0x80CFCFCF);
					// Separator width is one 25th of the list height, so a 250 px tall list gives
					// a 10 px bar, with title and image hidden.
					final int sepSize = mListView.getHeight() / 25;
					params.width = sepSize;
					text.setVisibility(View.GONE);
					image.setVisibility(View.GONE);
				} else {
					convertView.setBackgroundColor(0x00000000);
					params.width = LayoutParams.WRAP_CONTENT;

					String menuName = icon.getName(getContext());
					if (menuName != null && text != null) {
						text.setText(menuName);
						text.setVisibility(View.VISIBLE);
					}
					Bitmap bitmap = icon.getMenuBitmap(getContext());
					if (bitmap != null && image != null) {
						image.setImageBitmap(bitmap);
						image.setVisibility(View.VISIBLE);
					}
					boolean isFavorite = isFavorite(convertView, position, icon.mId);
					visibleFavorite(convertView, isFavorite);
				}
				final ImageView overlay = (ImageView) convertView.findViewById(R.id.overlay_capture);
				if (overlay != null) {
					// The overlay uses the drawable from setDrawableSelected, and its selected
					// state mirrors the list's checked state for this position.
					overlay.setImageResource(mDrawableSelected);
					overlay.setSelected(mListView.isItemChecked(position));
				}
				final ImageView indi = (ImageView) convertView.findViewById(R.id.indi_new_item);
				if (indi != null) {
					// The new-item mark is keyed by item id, so both copies of a favorited new
					// item show it until removeNewItem drops the id.
					if (mNewItems.containsKey(icon.mId)) {
						indi.setImageResource(R.drawable.ic_new_indicator);
						indi.setVisibility(View.VISIBLE);
					} else {
						indi.setVisibility(View.GONE);
					}
				}
			}
            return convertView;
        }
    }

    /**
     * Receives the position, the item id, whether it was the already selected item, and whether
     * the id is in the new-item map.
     */
    public interface OnSubMenuLayoutListener {
        void onItemSelected(int position, int id, boolean selected, boolean isNewItem);
    }

    public interface OnFavoriteChangedListener {
        /**
         *
         * @param position
         *            : position of the item in the list
         * @param id
         *            : unique ID of the item
         * @param isAdd
         *            : If true, add the item to favorite. Otherwise, remove the item from favorite.
         * @return the position where the item is added to or removed, return -1 if favorite is not changed.
         */
        int onFavoriteChanged(int position, int id, boolean isAdd);
    }

    /**
     * Showing slides the layout up from one full height below; hiding starts the slide down and
     * sets INVISIBLE right away.
     */
    public void show(boolean show) {
        if (show) {
            setVisibility(View.VISIBLE);
            startAnimation(true);
        } else {
            startAnimation(false);
            setVisibility(View.INVISIBLE);
        }
    }

    private void startAnimation(boolean show) {
        // Cancels a running animation so two translations do not overlap; each new one lasts 300
        // ms.
        if (mAnim != null && mAnim.hasStarted()) {
            mAnim.cancel();
        }
        if (show) {
            mAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
        } else {
            mAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
        }
        mAnim.setDuration(300);
        startAnimation(mAnim);
    }

    public void scrollTo(int pos) {
        // Relies on mListView from onFinishInflate; pos goes to the list unchanged.
        mListView.smoothScrollToPosition(pos);
    }
}
