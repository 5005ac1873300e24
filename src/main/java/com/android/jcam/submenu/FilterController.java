/*
 * Runs the camera's filter submenu: it fills a SubMenuContainer with filter items, favorites and
 * "new" markers, saves the chosen filter and its strength, and passes every choice on to the
 * PreviewController. The constructor calls initUI, which looks up the views and builds the items
 * once. initialize(prefs) should follow, because until mPreferences is set, user selections are
 * applied to the preview but not written. A pick in the container reaches onMenuChanged, which
 * sets the preview filter, loads that filter's stored strength into the filter seekbar and then
 * notifies the listener. The filter-strength and skin-smoothing seekbars share one listener that
 * tells them apart by view id and turns progress into a 0..1 fraction.
 */
package com.android.jcam.submenu;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.camera.CameraSettings;
import com.android.camera.ComboPreferences;
import com.android.camera2.R;
import com.android.jcam.ui.ImageMenuView;
import com.android.jcam.ui.SubMenuContainer;
import com.milevex.jimage.gl.GLFilterRenderer;
import com.milevex.macaron.CameraPreferences;
import com.milevex.macaron.FavoriteManager;
import com.milevex.macaron.submenu.FilterMenu;
import com.milevex.macaron.submenu.ImageMenuItem;

import java.util.ArrayList;

// animation, 다음단계효과옵션(필터) 설정.
public class FilterController extends SubMenuController
        implements SubMenuListener.OnSubMenuListener {
    private static final String TAG = "FilterController";

    /**
     * Holds the array from FilterMenu.getItems() and is replaced on every buildItems call, so
     * getItem and getItems always see the latest build.
     */
    private ImageMenuItem[] mMenuItems = null;
    private SubMenuContainer mFilterContainer;

    private PreviewController mPreviewController;
    private ComboPreferences mPreferences;

    private SubMenuListener.OnFilterChangedListener mListener;
    private SubMenuListener.OnTakePictureListener mTakePictureListener;

    private AlphaAnimation mSeekBarAni; // 알파값 애님화상
    private AlphaAnimation mTextAni;
    private TextView mFilterValueText;
    private SeekBar mSeekBarFilter;
    /**
     * Ids of filters still marked new, or null (never an empty list) when none remain;
     * onMenuChanged removes ids as the user picks them and writes the shorter list back.
     */
    private ArrayList<Integer> mNewFilters; // 새필터
    /**
     * Seekbars start fully opaque while both value texts start at alpha 0, so the percentage is
     * hidden until a drag or progress change shows it.
     */
    public static final float FILTER_SEEKBAR_DEFAULT_ALPHA = 1.0f; // 다음단계효과 seekbar alpha default값
    public static final float FILTER_VALUE_TEXT_ALPHA = 0.0f; // 다음단계효과값 Text alhpa default 값

    private TextView mSkinSmoothingValueText;
    private SeekBar mSeekBarSkinSmoothing;

    /**
     * initUI runs at once, so every view it looks up must already be in rootView or the activity
     * when this controller is built.
     */
    public FilterController(Activity activity, View rootView, PreviewController pc) {
        super(activity, rootView);
        mPreviewController = pc;
        initUI();
    }

    public void setFilterChangedListener(SubMenuListener.OnFilterChangedListener listener) {
        mListener = listener;
    }

    public void setOnTakePictureListener(SubMenuListener.OnTakePictureListener listener) {
        mTakePictureListener = listener;
    }

    private void initUI() {
        mFilterValueText = (TextView) mRootView.findViewById(R.id.filter_value_text);
        mFilterValueText.setAlpha(FILTER_VALUE_TEXT_ALPHA); // 다음단계효과값 텍스트 가시성
        mSeekBarFilter = (SeekBar) mRootView.findViewById(R.id.seekbar_filter);
        mSeekBarFilter.setOnSeekBarChangeListener(mSeekBarChangeListener); // seekbar 변이동작 모니터
        mSeekBarFilter.setAlpha(FILTER_SEEKBAR_DEFAULT_ALPHA); // 다음단계효과 seekbar alpha값
        // Items are built here only on the first setup; later rebuilds happen in initialize, and
        // only when the stored favorites differ from the ones on screen.
        if (mFilterContainer == null) {
            mFilterContainer = (SubMenuContainer) mRootView.findViewById(com.piczoo.photolab.R.id.filter_container);
            mFilterContainer.setOnSubMenuChangedListener(this);
            mFilterContainer.setImageMenuLayout(com.piczoo.photolab.R.layout.image_menu_filter);
            buildItems();
        }

        // The skin-smoothing views are found through the activity, not mRootView; a max of 100
        // makes each progress step one percent, so progress 35 maps to 0.35.
        mSkinSmoothingValueText = (TextView) mActivity.findViewById(com.piczoo.photolab.R.id.skinsmoothing_value);
        mSkinSmoothingValueText.setAlpha(FILTER_VALUE_TEXT_ALPHA);
        mSeekBarSkinSmoothing = (SeekBar) mActivity.findViewById(com.piczoo.photolab.R.id.seekbar_skinsmoothing);
        mSeekBarSkinSmoothing.setAlpha(FILTER_SEEKBAR_DEFAULT_ALPHA);
        mSeekBarSkinSmoothing.setMax(100);
        mSeekBarSkinSmoothing.setProgress(0);
        mSeekBarSkinSmoothing.setOnSeekBarChangeListener(mSeekBarChangeListener);

        setShowMenuTrigger(mRootView.findViewById(com.piczoo.photolab.R.id.btn_filter), getSubMenuLayout()
                .findViewById(R.id.btn_submenu_close));

    }

    // 초기화. 독출한 것을 menu와 seekbar에 설정
    public void initialize(ComboPreferences prefs) {
        mPreferences = prefs;

        // Rebuilding when favorites differ keeps the favorite bar in step with changes stored in
        // FavoriteManager since the last build.
        if (mFilterContainer != null) {
            ArrayList<Integer> list = mFilterContainer.getFavorites();
            if (!FavoriteManager.equal(mActivity, list)) { // 좋아하는 목록이 일치하지 않으면 다시 menu를 생성(UI)
                Log.d(TAG, "refresh favorite items");
                buildItems();
            }
        }

        // With preferences the saved filter id is restored; without them the current selection is
        // kept, whose id is -1 when nothing is selected, and a null lookup falls back to item id 0
        // below.
        ImageMenuItem item = getItemById(getItems(),
                mPreferences == null
                        ? getSelectedId()
                        : CameraPreferences.readFilter(mActivity)); // 현재 설정된 필터효과값을 얻는다.
        if (item == null) {
            item = getItemById(getItems(), 0); // 찾지 못하면 id 0 항목을 사용한다.
        }
        // The favorite flag is read only when preferences exist; otherwise the item is selected
        // outside the favorite area.
        boolean isFavorite = mPreferences != null
                && CameraPreferences.readFavoriteSelected(mActivity); // 좋아하는값을 읽어서
        View v = mFilterContainer.selectItem(item, isFavorite); // 되읽은것을 View형태로 돌림
        scrollTo(mFilterContainer, v);
    }

    private void buildItems() {
        mMenuItems = FilterMenu.getItems();
        mFilterContainer.buildItems(mMenuItems); // 필터의 모든 menu record를 현재 코팅(화면현시)
        mFilterContainer.setFavoriteChangeListener(mFavoriteChangeListener); // 즐겨찾기 변경 리스너 설정
        mFilterContainer.buildFavorites(FavoriteManager.getFavoriteList(mActivity)); // 기록된 favorite효과 id들을 favorite menu바에 반영(화면현시)

        // Ids saved as new are only shown if the container can build items for them.
        mNewFilters = CameraPreferences.readNewFilters(mActivity); // 설정으로부터 new filter id들을 읽는다.
        if (mNewFilters == null || mNewFilters.isEmpty()) { // null이거나 리스트가 비였으면 null로 설정
            mNewFilters = null;
        } else {
            // A count of zero means none of the stored ids matched a menu item, so the stored list
            // is cleared and the "new" indicator stays hidden.
            int count = mFilterContainer.buildNewItems(mNewFilters); // new filter menu record 들을 생성.
            if (count > 0) {
                mRootView.findViewById(com.piczoo.photolab.R.id.indi_new_filter_in_menu).setVisibility(View.VISIBLE); // "new" 표시 현시
            } else {
                CameraPreferences.writeNewFilters(mActivity, null); // 기록된 new filter id list를 지운다.
                mNewFilters = null; // id list가 설정되지 않으였다.
            }
        }
    }

    // 옵션효과정도값 text 읽기
    public String getFilterValueText() {
        return mFilterValueText.getText().toString();
    }

    // 磨皮모드일때 显示磨皮程度SeekBar
    public void showBeautySeekBar(boolean show) {
        // Each view is null-checked before use, so a layout without the skin-smoothing container
        // just leaves nothing to show or hide.
        View container = mRootView.findViewById(com.piczoo.photolab.R.id.container_skinsmoothing);
        if (show) {
            if (container != null)
                container.setVisibility(View.VISIBLE);
            if (mSkinSmoothingValueText != null)
                mSkinSmoothingValueText.setVisibility(View.VISIBLE);
        } else {
            if (container != null)
                container.setVisibility(View.GONE);
            if (mSkinSmoothingValueText != null)
                mSkinSmoothingValueText.setVisibility(View.GONE);
        }
    }

    /**
     * Index 0 selects NONE with param 0 in the lomo tables below.
     */
    public static int getLomoDefault() {
        return 0x00;
    }

    /**
     * LOMO_TYPE_TABLE and LOMO_PARAM_TABLE are parallel, five entries each, and setLomo reads both
     * at the same index: 0 is NONE, 1 and 2 CIRCLE, 3 and 4 RECTANGLE.
     */
    private static final GLFilterRenderer.LomoType[] LOMO_TYPE_TABLE = new GLFilterRenderer.LomoType[]{
            GLFilterRenderer.LomoType.NONE,                // 无,
            GLFilterRenderer.LomoType.CIRCLE,              // 中心圆
            GLFilterRenderer.LomoType.CIRCLE,              // 中心圆
            GLFilterRenderer.LomoType.RECTANGLE,           // 内矩形
            GLFilterRenderer.LomoType.RECTANGLE,           // 内矩形
    };

    private static final int[] LOMO_PARAM_TABLE = new int[]{
            0x000000,   // 无
            0xff000000, // 中心黑
            0xff382006, // 中心色
            0x0A,       // 内矩形
            0x1E,       // 内矩形
    };

    /**
     * An index outside 0..4 is ignored with nothing written; the stored value is the index, not
     * the type, so a read-back value maps through these same tables.
     */
    public void setLomo(int index) {
        if (index < 0 || index >= LOMO_PARAM_TABLE.length)
            return;
        GLFilterRenderer.LomoType type = LOMO_TYPE_TABLE[index];
        int param = LOMO_PARAM_TABLE[index];

        if (mPreferences != null) {
            CameraSettings.writeLomo(mPreferences, index);
        }
        mPreviewController.setPostLomo(type, param);
    }

    /**
     * value is a 0..1 fraction, so 0.35 with max 100 gives progress 35; when progress changes,
     * SeekBar also calls the shared onProgressChanged, which updates the preview and the text.
     */
    public void setBeautyValue(float value) {
        int max = mSeekBarSkinSmoothing.getMax();
        mSeekBarSkinSmoothing.setProgress((int) (max * value));
    }

    // 지정된 id의 필터를 강제로 선택한다.
    public void forceChangeFilter(int id) {
        // 사용자의 필터가 다중필터모드일때는 변경할 수 없다.
        if ((mPreviewController != null) && (!mPreviewController.isMultiFilter())) {
            // Selects with favorite=false and only when the preview is not in multi-filter mode;
            // an unknown id does nothing.
            ImageMenuItem item = getItemById(getItems(), id);
            if (item != null) {
                View v = mFilterContainer.selectItem(item, false);
                scrollTo(mFilterContainer, v);
            }
        }
    }

    private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() { // seek bar 변경 모니터
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Values are stored only when the finger lifts, not on every step: filter strength is
            // stored per selected filter id, skin smoothing through mPreferences.
            switch (seekBar.getId()) {
                case R.id.seekbar_filter:  //filter mode
                    CameraPreferences.writeFilterValue(mActivity, getSelectedId(),
                            (float) seekBar.getProgress() / (float) seekBar.getMax());
                    break;
                case com.piczoo.photolab.R.id.seekbar_skinsmoothing:  //磨皮 mode
                    CameraPreferences.writeBeautyValue(mPreferences,
                            (float) seekBar.getProgress() / (float) seekBar.getMax());
                    break;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // On touch the bar and its value text are set fully opaque so the value is readable
            // while dragging.
            switch (seekBar.getId()) {
                case R.id.seekbar_filter:  //filter mode
                    seekBar.setAlpha(FILTER_SEEKBAR_DEFAULT_ALPHA);
                    mFilterValueText.setAlpha(FILTER_SEEKBAR_DEFAULT_ALPHA);
                    break;
                case com.piczoo.photolab.R.id.seekbar_skinsmoothing:  //磨皮 mode
                    seekBar.setAlpha(FILTER_SEEKBAR_DEFAULT_ALPHA);
                    mSkinSmoothingValueText.setAlpha(FILTER_SEEKBAR_DEFAULT_ALPHA);
                    break;
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromuser) {
            // Fraction of the bar's max: progress 40 of 100 gives 0.4, which goes to the preview
            // while the text shows the raw progress as a percent.
            float value = (float) progress / (float) seekBar.getMax();
            switch (seekBar.getId()) {
                case R.id.seekbar_filter:  //filter mode
                    startFilterValueAnimation(mSeekBarFilter, mFilterValueText);
                    mPreviewController.setFilterValue(value);
                    mFilterValueText.setText(progress + "%");
                    break;
                case com.piczoo.photolab.R.id.seekbar_skinsmoothing:  //磨皮 mode
                    startFilterValueAnimation(mSeekBarSkinSmoothing, mSkinSmoothingValueText);
                    mPreviewController.setSkinSmoothingAmount(value);
                    mSkinSmoothingValueText.setText(progress + " %");
                    break;
            }
        }
    };

    /**
     * Both animations are made once, then reset and restarted on every call, so each progress
     * change restarts the 1000 ms delay; the text is set opaque, then fades to 0 over 300 ms, and
     * fillAfter keeps the end alpha.
     */
    public void startFilterValueAnimation(View seekbar, View valuetext) {
        if (mSeekBarAni == null) {
            mSeekBarAni = new AlphaAnimation(1.0f, FILTER_SEEKBAR_DEFAULT_ALPHA);
            mSeekBarAni.setStartOffset(1000);
            mSeekBarAni.setDuration(300);
            mSeekBarAni.setFillAfter(true);
        }
        mSeekBarAni.reset();
        if (seekbar != null) {
            seekbar.clearAnimation();
            seekbar.startAnimation(mSeekBarAni);
        }

        if (mTextAni == null) {
            mTextAni = new AlphaAnimation(1.0f, FILTER_VALUE_TEXT_ALPHA);
            mTextAni.setStartOffset(1000);
            mTextAni.setDuration(300);
            mTextAni.setFillAfter(true);
        }
        mTextAni.reset();
        if (valuetext != null) {
            valuetext.clearAnimation();
            valuetext.setAlpha(FILTER_SEEKBAR_DEFAULT_ALPHA);
            valuetext.startAnimation(mTextAni);
        }
    }

    @Override
    protected View getSubMenuLayout() {
        return mRootView.findViewById(com.piczoo.photolab.R.id.submenu_filter);
    }

    // 블러 중심 위치를 설정한다.
    public void setBlurPosition(int x, int y, int screenWidth, int screenHeight, float scale) {
        mPreviewController.setBlurCenter(x, y, screenWidth, screenHeight, scale);
    }


    /**
     * Flings with under 50 px of horizontal travel are left unhandled; a negative X velocity
     * selects the next filter, a positive one the previous, and zero velocity is consumed with no
     * change.
     */
    @Override
    public boolean onFling(View view, MotionEvent e1, MotionEvent e2, float velocityX,
        float velocityY) {
        if (Math.abs(e1.getX() - e2.getX()) < 50.0f) {
            return false;
        }
        if (velocityX < 0) {
            // 다음 필터를 선택한다.
            View v = mFilterContainer.selectNext(); // 다음아이템을 선택하고 scrollTo사용
            mFilterContainer.scrollTo(v);
        } else if (velocityX > 0) {
            // 전 필터를 선택한다.
            View v = mFilterContainer.selectPrevious(); // 전아이템을 선택하고 scrollTo사용
            mFilterContainer.scrollTo(v);
        }
        return true;
    }

    /**
     * Returns -1 when nothing is selected, which initialize then cannot match and replaces with
     * item 0.
     */
    public int getSelectedId() {
        ImageMenuItem item = mFilterContainer.getSelectedItem();
        return item == null ? -1 : item.mId;
    }

    /**
     * The cast expects every item in the container to be a FilterMenu.FilterMenuItem.
     */
    public FilterMenu.FilterMenuItem getSelectedItem() {
        return (FilterMenu.FilterMenuItem) mFilterContainer.getSelectedItem();
    }

    public String getSelectedFilterName() {
        ImageMenuItem item = mFilterContainer.getSelectedItem();
        // Returns the literal text "null" rather than a null reference when nothing is selected.
        return item == null ? "null" : item.getName(mActivity);
    }

    /**
     * Out-of-range positions return null instead of throwing.
     */
    public ImageMenuItem getItem(int position) {
        if (position < 0 || position >= mMenuItems.length) {
            return null;
        }
        return mMenuItems[position];
    }

    public int getItemIndexById(int id) {
        return getItemIndexById(getItems(), id);
    }

    public ImageMenuItem[] getItems() {
        return mMenuItems;
    }

    @Override
    public void onUpdateMenu(ImageMenuView imageMenuView) {

    }

    @Override
    public void onMenuChanged(ImageMenuView view, ImageMenuItem item, boolean user) {
        if (item == null) {
            return;
        } else {
            // A user tap on the view that is already selected takes a picture instead of
            // reselecting; programmatic changes never take a picture.
            if (view.isSelected() && user) { // 이미 선택된 항목을 사용자가 다시 누르면 촬영한다.
                // 두번째 클릭(필터)
                if (mTakePictureListener != null) {
                    mTakePictureListener.onTakePicture();
                }
                return;
            }
        }

        int id = item.mId;
        // write the preference and effects
        if (mPreferences != null && user) { // 설정값 기록
            CameraPreferences.writeFilter(mActivity, id); // 선택한 필터 id 기록
            CameraPreferences.writeFavoriteSelected(mActivity,
                    mFilterContainer.isInFavoriteArea(view)); // 즐겨찾기 영역에서 선택했는지 기록
        }

        // The preview gets the new id before its strength, so setFilterValue below applies to this
        // filter.
        mPreviewController.setFilterId(id); // 필터 set
        // seekbar 설정
        if (id != 0) { // 기본 필터가 아닌 다른 필터면
            float value = CameraPreferences.readFilterValue(mActivity, id);

            mPreviewController.setFilterValue(value); // 예값 뷰어(카메라화면 )에 반영
            int progress = (int) (mSeekBarFilter.getMax() * value);
            mSeekBarFilter.setProgress(progress); // seekbar에 현시되고있는 진행값
            mFilterValueText.setText(progress + " %"); // 예값정도 문자열에 현시
        }
        int vis = (id == 0) ? View.GONE : View.VISIBLE; // 다음단계효과값 text 가시성
        // Visibility is set only when it changes, and the bar and text are always set together.
        if (mSeekBarFilter.getVisibility() != vis) {
            mSeekBarFilter.setVisibility(vis); // 다음단계효과값 seek bar 가시성 갱신
            mFilterValueText.setVisibility(vis); // 다음단계효과값 text 가시성 갱신
        }

        // update indicator :
        // 사용자가 새 필터를 선택하면 new 표시를 숨긴다.
        if (user && view.isNewItem()) {
            view.setNewItemVisible(false); // new tag를 현시하지 않는다.
            if (mNewFilters != null) {
                // Integer.valueOf makes this remove the id as an element; remove(int) would treat
                // it as a list index.
                mNewFilters.remove(Integer.valueOf(id));
                CameraPreferences.writeNewFilters(mActivity, mNewFilters);
                if (mNewFilters.isEmpty()) {
                    View indicator = mRootView.findViewById(com.piczoo.photolab.R.id.indi_new_filter_in_menu);
                    indicator.setVisibility(View.GONE);
                }
            }
        }

        // 필터이벤트처리기 호출
        if (mListener != null) {
            // The listener always gets 0 as its third argument.
            mListener.onFilterChanged(id,
                    item.getName(mActivity),
                    0);
        }
    }

    @Override
    protected void onUpdateMenuIcons() { // options 필터효과 menu 아이콘들을 현재 코팅한다.
        if (mFilterContainer != null) {
            mFilterContainer.updateMenuIcons();
        }
    }

    /**
     * Returns false only for a null view. User adds go to FavoriteManager, whose returned index
     * places the item; non-user adds go at the end of the favorites on screen. Removal is saved
     * only when the user made it.
     */
    private ImageMenuView.OnFavoriteChangedListener mFavoriteChangeListener = new ImageMenuView.OnFavoriteChangedListener() { // 좋아하는 目录을 변경한다.
        @Override
        public boolean onFavoriteChanged(ImageMenuView view, boolean favorite, boolean user) {
            if (view == null) {
                return false;
            }
            ImageMenuItem item = view.getItem();
            if (item == null) {
                return true;
            }
            if (favorite) { // 즐겨찾기로 설정되었으면
                int index = -1;
                if (user) {
                    index = FavoriteManager.addFavorite(mActivity, item.mId);
                } else {
                    index = mFilterContainer.getFavoriteCount(); // 현재 코팅되여있는 favorite 목록의 item개수를 돌린다.
                }
                mFilterContainer.addFavoriteItem(item, index); // item과 index를 전송
            } else {
                if (user) { // 원래부터 좋아하는것목록에 있었기때문에 remove하여야한다.
                    FavoriteManager.removeFavoriteId(mActivity, item.mId);
                }
                mFilterContainer.removeFavoriteItem(item);
            }
            return true;
        }
    };

    public void drawFilterInfo(Bitmap bitmap) {
        drawFilterInfo(bitmap, false);
    }

    public void drawFilterInfo(Bitmap bitmap, boolean clear) {
    }
}
