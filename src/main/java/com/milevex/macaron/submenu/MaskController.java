/*
 * Drives the camera's mask submenu. It loads mask or hashtag items into the layout, remembers the
 * chosen mask id, and applies that mask's bitmap and eye geometry to a GL renderer. While a
 * non-zero mask is active, a preview-frame processor runs, and its face-detection callback feeds
 * face info back to the renderer; id 0 clears the mask and stops the processor. onInit restores
 * the saved id and picks a tab, and onPreviewStarted reapplies the saved mask. setFilterRenderer
 * must be called before any mask change or face callback, because mFilterRenderer is used without
 * a null check.
 */
package com.milevex.macaron.submenu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jfilter.engine.FaceDetector;
import com.jfilter.engine.PreviewCallbackProcessor;
import com.jfilter.jdk.datastruct.J_FaceDetectorInfo;
import com.milevex.jimage.gl.GLFilterRenderer;
import com.milevex.macaron.CameraPreferences;
import com.milevex.macaron.HashTagListActivity;
import com.milevex.macaron.ui.R;
import com.milevex.macaron.ui.SubMenuController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MaskController extends SubMenuController implements FaceDetector.Callback {
	private static final String TAG = "MaskController";
	
	private GLFilterRenderer mFilterRenderer;
	
	private View mHashtagTab; 
	private View mMaskTab;
	private View mHastagAddButton;
	private ImageView mMaskButton;
	private ImageView mNewIndicator;
	private PreviewCallbackProcessor mPreviewCallbackProcessor;
	
	protected List<ImageMenuItem> mItems;
	
	/**
	 * Selected id: 0 means no mask, 1 up to HASHTAG_ID_BASE - 1 is a mask, and HASHTAG_ID_BASE or
	 * above is a hashtag; negative ids match neither helper.
	 */
	private int mMaskId;
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btn_add_hashtag) {
				Intent intent = new Intent(mContext, HashTagListActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			}  else if (id == R.id.btn_mask_none) {
				selectItem(-1, 0, false);
				clearSelection();
			} else if (id == R.id.tab_mask) {
				// The list is rebuilt only when switching to the unselected tab, so tapping the
				// current tab again does nothing.
				if (!mMaskTab.isSelected()) {
					updateTabButtons(id);
					updateItems();
				}
				
			} else if (id == R.id.tab_hashtag) {
				if (!mHashtagTab.isSelected()) {
					updateTabButtons(id);
					updateItems();
				}
			}
		}
	};

	private View mMaskNoneButton;
	
	private OnMaskControllerListener mOnMaskControllerListener;
	public interface OnMaskControllerListener {
		void startPreviewCallback(boolean start);
	}

	public void setOnMaskControllerListener(OnMaskControllerListener listener) {
		mOnMaskControllerListener = listener;
	}
	
	public MaskController(Context context, ViewGroup parentView, int viewId, ImageView maskButton, ImageView indicator) {
		super(context, parentView, viewId, maskButton);
		mPreviewCallbackProcessor = new PreviewCallbackProcessor(context);
		mPreviewCallbackProcessor.setFaceDetectorCallback(this);
		
		inflateTapLayout(R.layout.submenu_tap_mask);
		
		mMaskButton = maskButton;
		mNewIndicator = indicator;
		
		mMaskNoneButton = findViewById(R.id.btn_mask_none);
		mMaskNoneButton.setOnClickListener(mOnClickListener);
		
		// Tab
		if (mHashtagTab == null) {
			mHashtagTab = findViewById(R.id.tab_hashtag);
			mHashtagTab.setOnClickListener(mOnClickListener);
		}
		
		if (mMaskTab == null) {
			mMaskTab = findViewById(R.id.tab_mask);
			mMaskTab.setOnClickListener(mOnClickListener);
		}
		
		mHastagAddButton = findViewById(R.id.btn_add_hashtag);
		mHastagAddButton.setOnClickListener(mOnClickListener);
	}
	
	public void setFilterRenderer(GLFilterRenderer filterRenderer) {
		mFilterRenderer = filterRenderer;
	}

	private void updateItems() {
		// The selected tab decides which list is loaded; hashtag items are built from the hashtag
		// list stored in CameraPreferences.
		if (mHashtagTab.isSelected()) {
			mItems = Arrays.asList(MaskMenu.getHashtagItem(mContext, CameraPreferences.readHashTagList(mContext)));
		} else {
			mItems = Arrays.asList(MaskMenu.getMaskItems(mContext));
		}

		if (mItems != null) {
			setLayoutItems(mItems);
			
			// After a rebuild, the saved non-zero id is looked up in the new list so its item
			// stays highlighted.
			if (mMaskId != 0) {
				int position = getItemPositionById(mItems, mMaskId);
				
				selectLayoutItem(position);
			}
		}
	}
	
	public void onPreviewStarted() {
		ImageMenuItem maskItem = null;
		
		// Rebuilds the item from the saved id alone, because the item lists may not be loaded yet.
		// A hashtag id missing from the stored list leaves maskItem null, and the no-mask item is
		// used instead.
		if (isMaskId(mMaskId)) {
			ImageMenuItem[] items = MaskMenu.getMaskItems(mContext);		
			maskItem = getItemById(items, mMaskId);
			
		} else if (isHashtagId(mMaskId)) {
			List<HashTagManager.HashTag> hashtags = CameraPreferences.readHashTagList(mContext);
			for (HashTagManager.HashTag hashtag : hashtags) {
				if (hashtag != null && hashtag.mId == mMaskId) {
					maskItem = new MaskMenu.HashTagItem(hashtag);
					break;
				}
			}
		}
		
		
		if (maskItem == null) {
			maskItem = MaskMenu.getMaskNoneItem();
		}
		
		// Only MaskItem instances are applied; any other item type leaves the renderer and
		// processor unchanged.
		if (maskItem instanceof MaskMenu.MaskItem) {
			changeMask((MaskMenu.MaskItem) maskItem);
		}	
	}

	public void onPreviewStopped() {
		if (mPreviewCallbackProcessor != null) {
			mPreviewCallbackProcessor.stop();
		}
	}
	
	public void setPreviewInfo(int width, int height, int displayOrientation, boolean isFlipped) {
		if (mPreviewCallbackProcessor != null) {
			mPreviewCallbackProcessor.setPreviewSize(width, height);
			mPreviewCallbackProcessor.setDisplayOrientation(displayOrientation);
			mPreviewCallbackProcessor.setFlipHorizontal(isFlipped);	
		}
	}
	
	public void setDeviceOrientation(int orientation) {
		if (mPreviewCallbackProcessor != null) {
			mPreviewCallbackProcessor.setOrientation(orientation);
		}
	}
	
	@Override
	protected void onInit() {
		mMaskId = CameraPreferences.readMaskId(mContext);
		
		// Runs only while neither tab is selected. A saved hashtag id opens the hashtag tab, and
		// any other id, including 0, opens the mask tab.
		if (!mMaskTab.isSelected() && !mHashtagTab.isSelected()) {
			if (isHashtagId(mMaskId)) {
				updateTabButtons(R.id.tab_hashtag);
				mItems = Arrays.asList(MaskMenu.getHashtagItem(mContext, CameraPreferences.readHashTagList(mContext)));	
			} else {
				updateTabButtons(R.id.tab_mask);
				mItems = Arrays.asList(MaskMenu.getMaskItems(mContext));
			}
		}
		
		updateNewItems();
	}
	
	private void updateNewItems() {
		List<Integer> masks = CameraPreferences.readNewMasks(mContext);
		List<Integer> hashtags = CameraPreferences.readNewHashtags(mContext);
		
		// Joins the saved new-mask and new-hashtag ids into one list; null or empty lists add
		// nothing, and the indicator is shown only when at least one id exists.
		if ((masks != null && !masks.isEmpty()) || (hashtags != null && !hashtags.isEmpty())) {
			ArrayList<Integer> newIds = new ArrayList<Integer>();
			if (masks != null && !masks.isEmpty()) {
				newIds.addAll(masks);
			}
			
			if (hashtags != null && !hashtags.isEmpty()) {
				newIds.addAll(hashtags);
			}
			
			if (newIds != null && !newIds.isEmpty()) {
				setNewItems(newIds);

				if (mNewIndicator != null) {
					mNewIndicator.setImageResource(R.drawable.ic_new_indicator);
					mNewIndicator.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	@Override
	public void onUpdateLayoutItems() {
		updateItems();
	}
	
	@Override
	public void onItemSelected(int position, int id, boolean isCurrentMask, boolean isNewItem) {
		// Tapping the mask that is already active takes a picture instead of applying the mask
		// again.
		if (isCurrentMask) {
			if (mListener != null) {
				mListener.onCapture();
			}
		} else {
			MaskMenu.MaskItem maskItem;
			// A position outside mItems, such as -1, falls back to the no-mask item, which clears
			// the mask. The cast requires every entry in mItems to be a MaskItem.
			if (position >= 0 && position < mItems.size()) {
				maskItem = (MaskMenu.MaskItem) mItems.get(position);
			} else {
				maskItem = MaskMenu.getMaskNoneItem();
			}
			
			changeMask(maskItem);	
			// Saves the id argument, which onInit and onPreviewStarted read back later.
			CameraPreferences.writeMaskId(mContext, id);
			
			if (isNewItem) {
				if (isMaskId(id)) {
					ArrayList<Integer> newIds = CameraPreferences.readNewMasks(mContext); 
					
					if (newIds != null) {
						// Integer.valueOf makes this call remove(Object) rather than remove(int).
						// With id 5, the int overload would drop whatever sits at index 5 instead
						// of the value 5.
						newIds.remove(Integer.valueOf(id));
						CameraPreferences.writeNewMasks(mContext, newIds);
					}
					
				} else if (isHashtagId(id)) {
					ArrayList<Integer> newIds = CameraPreferences.readNewHashtags(mContext); 
					
					if (newIds != null) {
						newIds.remove(Integer.valueOf(id));
						CameraPreferences.writeNewHashtags(mContext, newIds);
						
						// For hashtags the indicator hides once the saved hashtag and mask lists are
						// empty; removeNewItem below also hides it when the menu has no new items left.
						ArrayList<Integer> newMasks = CameraPreferences.readNewMasks(mContext);
						if ((newIds == null || newIds.isEmpty()) && (newMasks == null || newMasks.isEmpty()) && mNewIndicator != null) {
							mNewIndicator.setVisibility(View.GONE);
						}
					}
				}
				
				// Runs for both mask and hashtag ids; a true result hides the indicator whichever
				// list the id came from.
				boolean empty = removeNewItem(id);
				
				if (empty) {
					if (mNewIndicator != null) {
						mNewIndicator.setVisibility(View.GONE);
					}
				}
			}
		}	
	}
	
	private void changeMask(MaskMenu.MaskItem maskItem) {		
		mMaskId = maskItem.mId;
		
		// Id 0 clears the renderer's mask, stops face processing and shows the default button
		// icon.
		if (mMaskId == 0) {
			mFilterRenderer.clearMask();
			
			if (mPreviewCallbackProcessor != null) {
				mPreviewCallbackProcessor.stop();
			}
			
			mMaskButton.setImageResource(R.drawable.ic_mask_default);
		} else {
			Bitmap bitmap = maskItem.getBitmap(mContext);

			// The item derives eye positions from the bitmap's width and height, and the renderer
			// also receives the animation sheet's row, column and frame counts; getBitmap must
			// return non-null here.
			mFilterRenderer.changeMask(bitmap, maskItem.mMaskAniRow, maskItem.mMaskAniCol, maskItem.mMaskAniCount, maskItem.getLeftEyeX( bitmap.getWidth() ), maskItem.getRightEyeX(bitmap.getWidth() ), maskItem.getEyeY(bitmap.getHeight()));

			if (mPreviewCallbackProcessor != null) {
				mPreviewCallbackProcessor.start();
			}
			
			mMaskButton.setImageResource(R.drawable.ic_mask_on);
		}
		
		// The callback is first stopped and then restarted only for a real mask, so switching
		// between two masks sends false and then true, while choosing no mask sends only false.
		if (mOnMaskControllerListener != null) {
			mOnMaskControllerListener.startPreviewCallback(false);
			
			if (mMaskId != 0) {
				mOnMaskControllerListener.startPreviewCallback(true);
			}
		}
	}
	
	public void onPreviewFrame(byte[] data, int orientation) {
		if (mPreviewCallbackProcessor != null) {
			// Orientation is refreshed before each frame is handed over, so detection uses the
			// device angle current at that frame.
			mPreviewCallbackProcessor.setOrientation(orientation);
			mPreviewCallbackProcessor.onPreviewFrame(data);
		}
	}

	@Override
	public void onFaceDetected(J_FaceDetectorInfo info) {
		// Null results are ignored, so the renderer keeps the last face info it received.
		if (info != null) {
			mFilterRenderer.setFaceInfo(info);
		}
	}
	
	/**
	 * The add-hashtag button shows only on the hashtag tab; an id matching neither tab changes
	 * nothing.
	 */
	private void updateTabButtons(int id) {
		if (id == R.id.tab_mask) {
			mMaskTab.setSelected(true);
			mHashtagTab.setSelected(false);
			mHastagAddButton.setVisibility(View.GONE);
		} else if (id == R.id.tab_hashtag) {
			mMaskTab.setSelected(false);
			mHashtagTab.setSelected(true);
			mHastagAddButton.setVisibility(View.VISIBLE);
		}
	}
	
	private boolean isMaskId(int id) {
		// For example, id 3 is a mask, HASHTAG_ID_BASE itself is a hashtag, and 0 is neither,
		// meaning no mask.
		if (id > 0 && id < HashTagManager.HASHTAG_ID_BASE) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isHashtagId(int id) {
		if (id >= HashTagManager.HASHTAG_ID_BASE) {
			return true;
		} else {
			return false;
		}
	}
}
