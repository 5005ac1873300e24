/*
 * Drives the camera filter submenu: it tracks the current filter, pushes its id and intensity to a
 * GLFilterRenderer, and keeps the filter seekbar, a beauty toggle and a skin-smoothing seekbar in
 * step with stored preferences. The menu items are the filter list with the user's favorites
 * copied in front and followed by a spacer item of id -1. Positions below the favorite count are
 * therefore favorites, and the main list starts after the spacer. initialize sets the per-camera
 * preferences and facing flag that onInit and the beauty handlers read. onItemSelected stores the
 * chosen filter and whether it was picked from the favorites head.
 */
package com.milevex.macaron.submenu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.milevex.jimage.gl.GLFilterRenderer;
import com.milevex.macaron.BasePreferences;
import com.milevex.macaron.CameraPreferences;
import com.milevex.macaron.FavoriteManager;
import com.milevex.macaron.ui.HorizontalSeekbar;
import com.milevex.macaron.ui.MultiToggleButton;
import com.milevex.macaron.ui.R;
import com.milevex.macaron.ui.SubMenuController;
import com.milevex.macaron.ui.SubMenuLayout;
import com.milevex.jimage.utils.DebugLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterController extends SubMenuController {

    private static final String TAG = "FilterController";
    private GLFilterRenderer mFilterRenderer;
    private List<ImageMenuItem> mItems;
    private int mFilterId;
    private TextView mFilterValueText;
    private SeekBar mSeekBarFilter;
    private Animation mFilterChangeAnim;
    private TextView mFilterNameView;
    private BasePreferences mLocalPreferences;
    private HorizontalSeekbar mBeautySeekBar;
    private MultiToggleButton mBeautyButton;
    /**
     * Front camera flag; it turns beauty on by default and supplies the front default amount.
     */
    private boolean mIsFrontFacing;
    /**
     * Number of favorites heading mItems; adjusted when a favorite is toggled and reset from the
     * stored list in onInit.
     */
    private int mFavoriteCount;
    private ImageView mNewIndicator;

    public FilterController(Context context, ViewGroup container, int submenuId, View triggerButton,
                            ImageView newIndicator, TextView filterName, MultiToggleButton beautyButton, HorizontalSeekbar beautySeekbar)
    {
        super(context, container, submenuId, triggerButton);

        mNewIndicator = newIndicator;
        mFilterNameView = filterName;
        mBeautyButton = beautyButton;
        mBeautySeekBar = beautySeekbar;

        View seekbarContainer = findViewById(R.id.submenu_seekbar_container);
        if (seekbarContainer != null) {
            seekbarContainer.setVisibility(View.VISIBLE);
        }
        mSeekBarFilter = (SeekBar) findViewById(R.id.seekbar_filter);
        mSeekBarFilter.setOnSeekBarChangeListener(mSeekBarChangeListener);
        mSeekBarFilter.setVisibility(View.VISIBLE);

        mFilterValueText = (TextView) findViewById(R.id.filter_value_text);
        mFilterValueText.setVisibility(View.VISIBLE);

        setFavoriteChangeListener(new SubMenuLayout.OnFavoriteChangedListener() {
            @Override
            public int onFavoriteChanged(int position, int id, boolean selected) {
                // Returns the FavoriteManager result to the layout and keeps mFavoriteCount in
                // step with the change.
                int result = -1;
                if (selected) {
                    result = FavoriteManager.addFavorite(mContext, id);
                    mFavoriteCount += 1;
                } else {
                    result = FavoriteManager.removeFavoriteId(mContext, id);
                    mFavoriteCount -= 1;

                    // Unfavoriting the current filter clears the favorite-selected flag, so later
                    // position searches look for it in the main list instead of in the removed
                    // favorite copy.
                    if (id == mFilterId) {
                        boolean selectFavorite = CameraPreferences.readFavoriteSelected(mContext);
                        if (selectFavorite) {
                            CameraPreferences.writeFavoriteSelected(mContext, false);
                        }
                    }
                }
                return result;
            }
        });

        if (mBeautySeekBar != null) {
            // The beauty bar shares the filter bar's listener, which tells the two apart by id and
            // by isEqual.
            mBeautySeekBar.init(100, 0, mSeekBarChangeListener);
        }

        if (mBeautyButton != null) {
            mBeautyButton.setOnSelectedChangeListener(new MultiToggleButton.OnSelectedChangeListener() {
                @Override
                public void onSelectedChange(int index, boolean isEventFromUI) {
                    // Index 0 means off and any higher index means on; the setting is written only
                    // when isEventFromUI is true.
                    boolean enable = (index>0);
                    enableBeauty(enable);

                    if (isEventFromUI) {
                        if (mLocalPreferences != null) {
                            mLocalPreferences.putBoolean(CameraPreferences.KEY_BEAUTY_ENABLE, enable);
                        }
                    }
                }
            });
        }
    }

    private void enableBeauty(boolean enable) {
        if (mBeautySeekBar != null) {
            float value = 0;
            if (enable) {
                // The stored amount is a 0 to 1 fraction scaled to the bar, defaulting to the
                // front value on the front camera and 0 otherwise; for example 0.3 on a bar with
                // max 100 gives progress 30. Disabling sets progress 0 and hides the bar.
                float defaultValue = mIsFrontFacing ? CameraPreferences.BEAUTY_FRONT_DEFAULT_VALUE : 0;
                value = mLocalPreferences.getFloat(CameraPreferences.KEY_BEAUTY_VALUE, defaultValue);
                value = (int) (mBeautySeekBar.getMax() * value);
            }
            mBeautySeekBar.setProgress((int) value);

            if (mBeautySeekBar != null) {
                mBeautySeekBar.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress becomes a 0 to 1 fraction for the renderer; for example 40 on a max of 100
            // gives 0.4 and the text "40 %". The filter bar drives filter intensity and the beauty
            // bar drives skin smoothing.
            float value = (float) progress / seekBar.getMax();
            String valueText = progress + " %";

            if (seekBar.getId() == R.id.seekbar_filter) {
                mFilterRenderer.setFilterValue(value);
                mFilterValueText.setText(valueText);
            } else if (mBeautySeekBar != null && mBeautySeekBar.isEqual(seekBar)) {
                mBeautySeekBar.setText(valueText);
                if (mFilterRenderer != null) {
                    mFilterRenderer.setSkinSmoothingAmount(value);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Values are stored only when the drag ends: filter intensity per filter id, and the
            // beauty amount in the per-camera preferences.
            if (seekBar.getId() == R.id.seekbar_filter) {
                CameraPreferences.writeFilterValue(mContext, mFilterId, (float) seekBar.getProgress() / seekBar.getMax());
            } else if (mBeautySeekBar != null && mBeautySeekBar.isEqual(seekBar)) {
                if (mLocalPreferences != null) {
                    mLocalPreferences.putFloat(CameraPreferences.KEY_BEAUTY_VALUE, (float) seekBar.getProgress() / seekBar.getMax());
                }
            }
        }
    };

    private void startFilterChangeAnimation(String filterName) {
        if (mFilterNameView != null) {
            mFilterNameView.setText(filterName);

            // The animation is loaded and its listener attached only once, then reused.
            if (mFilterChangeAnim == null) {
                mFilterChangeAnim = AnimationUtils.loadAnimation(mContext, R.anim.filter_change_anim);
                mFilterChangeAnim.setAnimationListener(new Animation.AnimationListener() {

                    public void onAnimationStart(Animation animation) {
                        mFilterNameView.setVisibility(View.VISIBLE);
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {
                        // Hide the filter name once the animation has finished.
                        mFilterNameView.setVisibility(View.INVISIBLE);
                    }
                });
            }
            // Resetting and clearing first restarts the animation when filters change quickly, so
            // an earlier run does not hide the new name early.
            mFilterChangeAnim.reset();
            mFilterNameView.clearAnimation();
            mFilterNameView.startAnimation(mFilterChangeAnim);
        }
    }

    public void setFilterRenderer(GLFilterRenderer filterRenderer) {
        mFilterRenderer = filterRenderer;
    }

    /**
     * The preferences and facing flag are set before calling the base initialize; onInit and
     * enableBeauty read them.
     */
    public void initialize(int cameraId, boolean isFrontFacing) {
        mLocalPreferences = CameraPreferences.getLocalPreferences(mContext, cameraId);
        mIsFrontFacing = isFrontFacing;
        super.initialize();
    }

    @Override
    protected void onInit() {
        DebugLog.d(TAG, "onInit");

        // Restores the stored filter and its intensity to the renderer and the seekbar; progress
        // is the stored fraction times the bar's max.
        mFilterId = CameraPreferences.readFilter(mContext);

        if (mFilterRenderer != null) {
            mFilterRenderer.setFilter(mFilterId);
        }

        if (mSeekBarFilter != null) {
            float value = CameraPreferences.readFilterValue(mContext, mFilterId);
            int progress = (int)(mSeekBarFilter.getMax() * value);
            mSeekBarFilter.setProgress(progress);
        }

        List<ImageMenuItem> items = Arrays.asList(FilterMenu.getItems());
        List<Integer> favorites = FavoriteManager.getFavoriteList(mContext);

        mItems = mergeItemsWithFavorites(items,favorites);
        if (favorites != null) {
            mFavoriteCount = favorites.size();
        } else {
            mFavoriteCount = 0;
        }

        if (mLocalPreferences != null && mBeautyButton != null) {
            // Without a stored value, beauty starts on for the front camera and off otherwise.
            boolean beautyEnable = mLocalPreferences.getBoolean(CameraPreferences.KEY_BEAUTY_ENABLE, mIsFrontFacing);
            mBeautyButton.setSelectIndex(beautyEnable?1:0);
        }
        updateNewItems();
    }

    /**
     * Puts favorites first in stored favorite order, then one spacer of id -1 if any favorite
     * matched, then every item. For example, favorites [5, 2] over items 1 to 6 give 5, 2, spacer,
     * 1, 2, 3, 4, 5, 6. Favorite ids with no matching item are skipped, and with no favorites the
     * result is just the items.
     */
    private List<ImageMenuItem> mergeItemsWithFavorites(List<ImageMenuItem> items, List<Integer> favoriteList) {
        List<ImageMenuItem> mergeItemList = new ArrayList<ImageMenuItem>();

        if (favoriteList != null) {
            for (Integer favoriteId : favoriteList) {
                for (ImageMenuItem item : items) {
                    if (favoriteId == item.mId) {
                        mergeItemList.add(item);
                        break;
                    }
                }
            }

            if (mergeItemList.size() > 0) {
                mergeItemList.add(new ImageMenuItem(-1)); //spacer
            }
        }
        mergeItemList.addAll(items);

        return mergeItemList;
    }

    private void updateNewItems() {
        // Marks stored new filters and shows the indicator; an empty or missing list leaves the
        // indicator as it is.
        List<Integer> newFilters = CameraPreferences.readNewFilters(mContext);
        if (newFilters != null && !newFilters.isEmpty()) {
            setNewItems(newFilters);

            if (mNewIndicator != null) {
                mNewIndicator.setImageResource(R.drawable.ic_new_indicator);
                mNewIndicator.setVisibility(View.VISIBLE);
            }
        }
    }

    public void showSubMenu(boolean show) {
        super.showSubMenu(show);
        if (mBeautySeekBar != null) {
            // The beauty bar is hidden through alpha while the submenu is open and shown again
            // when it closes.
            mBeautySeekBar.setAlpha(show?0.0f:1.0f);
        }
    }

    @Override
    public void onUpdateLayoutItems() {
        setLayoutItemsWithFavorite(mItems, mFavoriteCount);

        boolean selectedFavorite = CameraPreferences.readFavoriteSelected(mContext);
        // Searching from mFavoriteCount + 1 skips the favorite copies and the spacer. For example,
        // with 2 favorites the main list starts at 3; with none there is no spacer and it starts at 0.
        int layoutFirstId = selectedFavorite ? 0 : (mFavoriteCount > 0 ? mFavoriteCount + 1 : 0); //0 is favorite_head
        int position = getItemPositionById(mItems, mFilterId, layoutFirstId);
        selectLayoutItem(position);
    }

    @Override
    public void onItemSelected(int position, int id, boolean selected, boolean isNewItem) {
        DebugLog.d(TAG, "onItemSelected, position:" + position + " id:" + id);
        // A selected call only triggers capture through the listener; otherwise the item becomes
        // the current filter.
        if (selected) {
            if (mListener != null) {
                mListener.onCapture();
            }
        } else {
            mFilterId = id;
            // Positions below mFavoriteCount are favorite copies; with 2 favorites, positions 0
            // and 1 set the flag and position 3 clears it.
            CameraPreferences.writeFavoriteSelected(mContext, position < mFavoriteCount);
            CameraPreferences.writeFilter(mContext, mFilterId);

            // Each filter keeps its own stored intensity, so the value for the new id is loaded
            // into the renderer and the seekbar.
            float value = CameraPreferences.readFilterValue(mContext, mFilterId);

            if (mFilterRenderer != null) {
                mFilterRenderer.setFilter(mFilterId);
                mFilterRenderer.setFilterValue(value);
            }

            if (mSeekBarFilter != null) {
                int progress = (int) (mSeekBarFilter.getMax() * value);
                mSeekBarFilter.setProgress(progress);
            }

            if (isValid(mItems, position)) {
                startFilterChangeAnimation(mItems.get(position).getName(mContext));
            }

            if (isNewItem) {
                //1. Update shared preferences
                ArrayList<Integer> newFileterIds = CameraPreferences.readNewFilters(mContext);
                if (newFileterIds != null) {
                    // Integer.valueOf makes this remove the id value rather than the element at
                    // index id.
                    newFileterIds.remove(Integer.valueOf(id));
                    CameraPreferences.writeNewFilters(mContext, newFileterIds);
                }
                //2. Update menu
                if (removeNewItem(id) && mNewIndicator != null) {
                    mNewIndicator.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Steps one position with wrap-around and steps again past the spacer; for example, with 2
     * favorites, next from 1 lands on the spacer at 2 and returns 3. The merge adds at most one
     * spacer, so the recursion goes at most one level deep. An empty list or a position outside it
     * returns -1.
     */
    private int getNextOrPrevPosition(int position, boolean next) {
        int newPosition = -1;
        int maxRange = mItems.size();
        if (maxRange > 0 && position >= 0 && position < maxRange) {
            int temp;
            if (next) {
                temp = position + 1;
                if (temp >= maxRange) {
                    temp = 0;
                }
            } else {
                temp = position - 1;
                if (temp < 0) {
                    temp = maxRange - 1;
                }
            }
            ImageMenuItem item = mItems.get(temp);
            if (item != null && item.mId == -1) {
                temp = getNextOrPrevPosition(temp, next);
            }
            newPosition = temp;
        }
        return newPosition;
    }

    public void selectNextOrPrev(boolean next) {
        if (mItems != null) {
            boolean favoriteSelected = CameraPreferences.readFavoriteSelected(mContext);
            // The current filter is searched from the favorites head or from the main list's
            // start, the same way onUpdateLayoutItems finds it.
            int layoutHeadPosition = mFavoriteCount > 0 ? mFavoriteCount + 1 : 0;
            int position = getItemPositionById(mItems, mFilterId, favoriteSelected ? 0 : layoutHeadPosition);

            position = getNextOrPrevPosition(position, next);
            if (isValid(mItems, position)) {
                ImageMenuItem item = mItems.get(position);
                if (item != null && item.mId >= 0) {
                    // The layout is scrolled only once it is ready, but the item is selected
                    // either way.
                    if (isLayoutItemsReady()) {
                        selectLayoutItemSmooth(position);
                    }
                    selectItem(position, item.mId, false);
                }
            }
        }
    }
}
