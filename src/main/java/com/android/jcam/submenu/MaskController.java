/*
 * Drives the mask submenu: one container of mask items and one of hashtag items behind two tabs,
 * plus a none button that clears both. Every selection flows through onMenuChanged, which updates
 * the preview, saves the id in CameraPreferences, swaps the mask button icon and notifies the
 * listener; tapping an item that is already selected asks the take-picture listener to shoot
 * instead. Ids fall into ranges: 0 is none, values below HashTagManager.HASHTAG_ID_BASE are masks,
 * and values from it upward are hashtags. The hashtag list is rebuilt whenever the stored revision
 * changes, and lists of unseen ids read from preferences drive a NEW badge on the mask button.
 */
package com.android.jcam.submenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.android.camera2.R;
import com.android.jcam.AppSettings;
import com.android.jcam.ui.ImageMenuView;
import com.android.jcam.ui.SubMenuContainer;
import com.jfilter.engine.FaceDetector;
import com.jfilter.jdk.datastruct.J_FaceDetectorInfo;
import com.milevex.macaron.CameraPreferences;
import com.milevex.macaron.HashTagListActivity;
import com.milevex.macaron.submenu.HashTagManager;
import com.milevex.macaron.submenu.ImageMenuItem;
import com.milevex.macaron.submenu.MaskMenu;

import java.util.ArrayList;

public class MaskController extends SubMenuController implements SubMenuListener.OnSubMenuListener, FaceDetector.Callback{
	private static final String TAG = MaskController.class.getSimpleName();

	/**
	 * The revision the hashtag container was last built from. initialize and updateIfNeeded
	 * compare it with the stored revision to decide whether to rebuild.
	 */
	private long mHashTagRevision = 0;

	private ImageView mMaskButton;

	private SubMenuContainer mMaskContainer;
	private SubMenuContainer mHashtagContainer;

	private ImageMenuItem[] mMaskItems;
	private ImageMenuItem[] mHashtagItems;

	private PreviewController mPreviewController;
	private FilterController mFilterController;

	private SubMenuListener.OnMaskChangedListener mListener;
	public void setMaskChangedListener(SubMenuListener.OnMaskChangedListener listener){
		mListener = listener;
	}

	private SubMenuListener.OnTakePictureListener mTakePictureListener;
	public void setOnTakePictureListener(SubMenuListener.OnTakePictureListener listener){
		mTakePictureListener = listener;
	}

	private SubMenuListener.OnShowMessageBoxListener mShowMessageBoxListener;
	public void setOnShowMessageBoxListener(SubMenuListener.OnShowMessageBoxListener listener){
		mShowMessageBoxListener = listener;
	}

	private View mMaskNoneButton;
	private View mHashtagTab;
	private View mMaskTab;
	private View mHastagAddButton;

	private AlertDialog mDialog;

	private ImageMenuItem mCurrentItem;
	/**
	 * 0 means no mask; otherwise this holds the id of the current mask or hashtag item.
	 */
	private int mCurrentMaskId = 0;
	/**
	 * Hashtag ids still marked new. The badge logic treats null, rather than an empty list, as
	 * none remaining.
	 */
	private ArrayList<Integer> mNewHashTags;

	/**
	 * Mask ids still marked new, with the same null-means-none rule.
	 */
	private ArrayList<Integer> mNewMasks;

	public MaskController(Activity activity, View root,
			PreviewController previewController,
			FilterController filterController){
		super(activity, root);
		this.mPreviewController = previewController;
		this.mFilterController = filterController;
		initUI();
	}

	private void initUI(){
		mMaskItems = MaskMenu.getMaskItems(mActivity);
		mHashTagRevision = CameraPreferences.readHashTagRevision(mActivity);

		if(mHashtagContainer==null){
			mHashtagContainer = (SubMenuContainer)mActivity.findViewById(com.piczoo.photolab.R.id.hashtag_container);
			mHashtagContainer.setImageMenuLayout(com.piczoo.photolab.R.layout.image_menu_mask);
			mHashtagContainer.setOnSubMenuChangedListener(this);
		}

		if(mMaskContainer==null){
			mMaskContainer = (SubMenuContainer)mActivity.findViewById(com.piczoo.photolab.R.id.mask_container);
			mMaskContainer.setImageMenuLayout(com.piczoo.photolab.R.layout.image_menu_mask);
			mMaskContainer.setOnSubMenuChangedListener(this);
			mMaskContainer.buildItems(mMaskItems);

			mNewMasks = CameraPreferences.readNewMasks(mActivity);
			// If no stored new id matches a built item (buildNewItems returns 0), the stale list
			// is cleared in preferences so it is not read again.
			if(mNewMasks !=null && !mNewMasks.isEmpty()){
				int newCount = mMaskContainer.buildNewItems(mNewMasks);
				if(newCount>0){
					showButtonNewIndicator(true);
				} else {
					CameraPreferences.writeNewMasks(mActivity, null);
					mNewMasks = null;
				}
			} else {
				mNewMasks = null;
			}
		}

		mMaskButton = (ImageView)mActivity.findViewById(com.piczoo.photolab.R.id.btn_mask);

		mMaskNoneButton = mRootView.findViewById(R.id.btn_mask_none);
		mMaskNoneButton.setOnClickListener(mOnClickListener);

		if(mHashtagTab == null){
			mHashtagTab = mRootView.findViewById(R.id.tab_hashtag);
			mHashtagTab.setOnClickListener(mOnClickListener);
		}

		if(mMaskTab== null){
			mMaskTab = mRootView.findViewById(R.id.tab_mask);
			mMaskTab.setOnClickListener(mOnClickListener);
		}

		mHastagAddButton = mRootView.findViewById(R.id.btn_add_hashtag);
		mHastagAddButton.setOnClickListener(mOnClickListener);

		// The hashtag-setting NEW dot is shown only while its stored countdown is above 0; the
		// add-hashtag click lowers that countdown.
		View hashtagNewIndicator = mRootView.findViewById(R.id.hashtag_setting_new_indicator);
		if(hashtagNewIndicator!=null){
			int countDown = AppSettings.readHashtagSettingNewIndicatorCountDown(mActivity);
			if(countDown>0) {
				hashtagNewIndicator.setVisibility(View.VISIBLE);
			}
		}
		setShowMenuTrigger(mRootView.findViewById(com.piczoo.photolab.R.id.btn_mask), getSubMenuLayout().findViewById(R.id.btn_submenu_close));
	}

	public void initialize(){
		final long preRevision = mHashTagRevision;
		final long hashTagRevision = CameraPreferences.readHashTagRevision(mActivity);
		boolean updateHashtag = hashTagRevision != preRevision;
		final boolean initial = mHashtagItems ==null;
		// Hashtag items are rebuilt on the first call, while mHashtagItems is still null, or when
		// the stored revision differs from the one last built; otherwise they are left alone.
		if(initial || updateHashtag){
			mHashTagRevision = hashTagRevision;
			mHashtagItems = MaskMenu.getHashtagItem(mActivity, CameraPreferences.readHashTagList(mActivity));
			mHashtagContainer.buildItems(mHashtagItems);
			// Icons are refreshed at once only while the submenu is showing.
			if(isVisible()){
				mHashtagContainer.updateMenuIcons();
			}
			mNewHashTags = CameraPreferences.readNewHashtags(mActivity);
			// When no stored new hashtag matches an item, the list is cleared in preferences and
			// the badge is hidden.
			if(mNewHashTags !=null && !mNewHashTags.isEmpty()){
				int newCount = mHashtagContainer.buildNewItems(mNewHashTags);
				if(newCount>0){
					showButtonNewIndicator(true);
				} else {
					CameraPreferences.writeNewHashtags(mActivity, null);
					showButtonNewIndicator(false);
					mNewHashTags = null;
				}
			} else {
				mNewHashTags = null;
			}
		}

		// Restores the stored selection by id range. An id whose container returns no view falls
		// back to none, and a negative id changes nothing and keeps the mask tab.
		int tabToShow = R.id.tab_mask;
		int maskId = CameraPreferences.readMaskId(mActivity);
		if(maskId==0){
			selectMaskNone();
		} else if(isMaskId(maskId)){
			ImageMenuItem item = getItemById(mMaskItems, maskId);
			View view = mMaskContainer.selectItem(item);
			if(view !=null){
				scrollTo(mMaskContainer, view);
			} else {
				selectMaskNone();
			}
		} else if(isHashtagId(maskId)){
			tabToShow = R.id.tab_hashtag;
			ImageMenuItem item = getItemById(mHashtagItems, maskId);
			View view = mHashtagContainer.selectItem(item);
			if(view !=null){
				scrollTo(mHashtagContainer, view);
			} else {
				selectMaskNone();
			}
		}
		// The tab is chosen only on the first call, so later refreshes keep whichever tab the user
		// is on.
		if(initial){
			updateTabButtons(tabToShow);
		}
	}

	private boolean isMaskId(int id){
		// Mask ids run from 1 to HASHTAG_ID_BASE-1; 0, the none id, is excluded.
		return id>0 && id<HashTagManager.HASHTAG_ID_BASE;
	}

	public boolean isHashtagId(int id){
		return id>=HashTagManager.HASHTAG_ID_BASE;
	}

	public String getHashtagLabel(){
		// Falls back to "[blank]" when the current item is not a hashtag item or its text is null
		// or empty.
		String label = "[blank]";
		if(mCurrentItem !=null && mCurrentItem instanceof MaskMenu.HashTagItem){
			MaskMenu.HashTagItem item = (MaskMenu.HashTagItem)mCurrentItem;
			if(item!=null){
				String text = item.getText(mActivity);
				if(text !=null && !text.isEmpty()){
					label = text;
				}
			}
		}
		return label;
	}

	private void selectMaskNone(){
		// Goes through onMenuChanged with fromUser false, so no picture is taken and no new-mark
		// is cleared.
		onMenuChanged(null, MaskMenu.getMaskNoneItem(), false);
	}

	public void updateIfNeeded(){
		final long hashTagRevision = CameraPreferences.readHashTagRevision(mActivity);
		// The same rebuild test as initialize. Only when it passes does the stored mask also get
		// reselected, so an unchanged list costs just one preference read.
		if(mHashtagItems ==null || hashTagRevision !=mHashTagRevision){
			initialize();
		}
	}

	public boolean isMaskOn(){
		return mCurrentMaskId != 0;
	}

	public int getMaskId(){
		return mCurrentMaskId;
	}

	// Menu changer
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final int id = v.getId();
			switch(id){
			case R.id.btn_mask_none:
				onMenuChanged(null, MaskMenu.getMaskNoneItem(), true);
				break;
			case R.id.tab_hashtag:
			case R.id.tab_mask:
				updateTabButtons(id);
				// Only the hashtag tab may bring up the add-hashtag message box.
				if(id==R.id.tab_hashtag){
					showMessageBoxIfNeeded();
				}
				break;
			case R.id.btn_add_hashtag:
				// Hides any message box before opening the hashtag list screen. If the NEW dot is
				// showing, its countdown drops by one: for example 1 becomes 0, so initUI will not
				// show the dot next time. A countdown already at 0 is not written below 0.
				if(mShowMessageBoxListener !=null){
					mShowMessageBoxListener.hideMessageBox();
				}

				Intent intent = new Intent(mActivity, HashTagListActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mActivity.startActivity(intent);
				View indicator = mRootView.findViewById(R.id.hashtag_setting_new_indicator);
				if(indicator!=null && indicator.getVisibility()==View.VISIBLE){
					int countDown = AppSettings.readHashtagSettingNewIndicatorCountDown(mActivity);
					if(--countDown >=0){
						AppSettings.writeHashtagSettingNewIndicatorCountDown(mActivity, countDown);
					}
				}
				break;
			default:
				break;
			}
		}
	};

	public void updateTabButtons(int resId){
		// Any id other than tab_mask selects the hashtag tab. The hidden container becomes
		// INVISIBLE and keeps its layout, while the add button becomes GONE; showSubMenu later
		// checks that button's visibility to tell which tab is open.
		if(resId == R.id.tab_mask){
			mMaskTab.setSelected(true);
			mHashtagTab.setSelected(false);
			mMaskContainer.setVisibility(View.VISIBLE);
			mHashtagContainer.setVisibility(View.INVISIBLE);
			mHastagAddButton.setVisibility(View.GONE);

		} else {
			mMaskTab.setSelected(false);
			mHashtagTab.setSelected(true);
			mMaskContainer.setVisibility(View.INVISIBLE);
			mHashtagContainer.setVisibility(View.VISIBLE);
			mHastagAddButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void showSubMenu(boolean show) {
		super.showSubMenu(show);
		// The add button is visible only on the hashtag tab, so opening the submenu there counts
		// as viewing that tab.
		if(show && mHastagAddButton!=null && mHastagAddButton.getVisibility()==View.VISIBLE){
			showMessageBoxIfNeeded();
		}
	}

	private void showMessageBoxIfNeeded(){
		// Do not show hastag message box while 'NEW' indicator is not visible
		View indicator = mRootView.findViewById(R.id.hashtag_setting_new_indicator);
		if(indicator !=null
				&& indicator.getVisibility()==View.VISIBLE){
			// Each shown box uses one unit of a stored count. With a count of 2, the box appears
			// on two qualifying openings; after that the decrement reaches -1 and nothing is
			// stored or shown. The count is stored even when no listener is set.
			int showMessageCount = AppSettings.readShowHashtagMessageCountDown(mActivity);
			if(--showMessageCount>=0){
				AppSettings.writeShowHashtagMessageCountDown(mActivity, showMessageCount);
				if(mShowMessageBoxListener !=null){
					View menuView = getSubMenuLayout();
					if(menuView!=null){
						// Passes the submenu's current height along with the message.
						mShowMessageBoxListener.showMessageBox(R.string.message_box_add_hashtag, menuView.getHeight());
					}
				}
			}
		}
	}

	// implementations
	@Override
	public boolean onFling(View view, MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY) {
		return false;
	}


	@Override
	protected View getSubMenuLayout() {
		return mRootView.findViewById(com.piczoo.photolab.R.id.submenu_mask);
	}
	@Override
	public void onMenuChanged(ImageMenuView menuView, ImageMenuItem item, boolean fromUser) {
		if(item !=null){
			// A user tap on an already selected item other than none takes a picture instead of
			// changing the mask. The id test comes first, so menuView is read only when the id is
			// not 0.
			if(item.mId != 0 && menuView.isSelected() && fromUser){
				if(mTakePictureListener !=null){
					mTakePictureListener.onTakePicture();
				}
			} else {
				mMaskNoneButton.setSelected(item.mId == 0);

				// Clears the container that does not own the id; for none, both containers are
				// cleared.
				if(item.mId == 0){
					mHashtagContainer.unselectAll();
					mMaskContainer.unselectAll();
				}

				if(item.mId<HashTagManager.HASHTAG_ID_BASE){
					mHashtagContainer.unselectAll();
				} else {
					mMaskContainer.unselectAll();
				}

				// Every item that reaches this point, hashtag items included, must be a
				// MaskMenu.MaskItem, or the cast throws.
				MaskMenu.MaskItem maskItem = (MaskMenu.MaskItem)item;
				mPreviewController.changeMask(maskItem);
				// initialize reads this stored id back to restore the selection.
				CameraPreferences.writeMaskId(mActivity, item.mId);
				if(maskItem.mId == 0){
					mMaskButton.setImageResource(R.drawable.ic_mask_default);
				} else {
					mMaskButton.setImageResource(R.drawable.ic_mask_on);
				}

				mCurrentMaskId = item.mId;
				mCurrentItem = item;

				if(mListener!=null){
					mListener.onMaskChanged(maskItem.mId, maskItem.mFrameResId, maskItem.mMaskResId, fromUser);
				}

				// Mark this item as viewed
				if(fromUser && menuView !=null && menuView.isNewItem()){
					menuView.setNewItemVisible(false);
					if(mNewHashTags !=null && isHashtagId(mCurrentMaskId)){
						mNewHashTags.remove(Integer.valueOf(mCurrentMaskId));
						CameraPreferences.writeNewHashtags(mActivity, mNewHashTags);
						if(mNewHashTags.isEmpty()){
							if(mNewMasks ==null){
								showButtonNewIndicator(false);
							}
							mNewHashTags = null;
						}
					} else if(mNewMasks !=null && isMaskId(mCurrentMaskId)){
						mNewMasks.remove(Integer.valueOf(mCurrentMaskId));
						CameraPreferences.writeNewMasks(mActivity, mNewMasks);
						if(mNewMasks.isEmpty()){
							if(mNewHashTags ==null){
								showButtonNewIndicator(false);
							}
							mNewMasks = null;
						}
					}
				}
			}
		}
	}

	@Override
	public void onUpdateMenu(ImageMenuView view) {
	}

	@Override
	protected void onUpdateMenuIcons() {
		// Refreshes both containers, whichever tab is visible.
		if(mMaskContainer !=null){
			mMaskContainer.updateMenuIcons();
		}
		if(mHashtagContainer !=null){
			mHashtagContainer.updateMenuIcons();
		}
	}

	@Override
	public void onFaceDetected(J_FaceDetectorInfo faceInfo) {
		// Null face info is not passed on to the preview.
		if(faceInfo!=null){
			mPreviewController.setFaceInfo(faceInfo);
		}
	}

	private void showButtonNewIndicator(boolean show){
		// The mask button has a single badge, shared by new masks and new hashtags.
		View newIndicator = mRootView.findViewById(com.piczoo.photolab.R.id.new_mask_button_indicator);
		newIndicator.setVisibility(show ? View.VISIBLE : View.GONE);
	}


}
