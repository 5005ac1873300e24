/*
 * Shows one photo full-screen, lets the user save it to the gallery, delete the saved copy, share
 * it or leave, and redraws a frame grid and logo onto a screen-sized copy of the image.
 * newInstance puts the arguments in a bundle and can also hand over a ready bitmap; onCreate reads
 * the bundle, and onCreateView wires up the views and either shows that bitmap or decodes the
 * source URI on a LoadBitmapTask. A finished load runs doneLoadBitmap, then updateScreenBitmap,
 * drawOverlay and setPhotoImage, and setPhotoImage posts mPhotoLogoUpdate to place the logo view
 * once sizes are known. The fragment owns mScreenBitmap and recycles it when it is replaced or
 * destroyed. mIsSaveButton records whether the button offers save or delete and whether leaving
 * asks first. The host must implement OnFragmentListener, do the actual save, report the saved URI
 * back through setSaveUri, and forward key and back events.
 */
package com.android.jcam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.camera.CameraActivity;
import com.android.camera.Storage;
import com.android.camera.exif.ExifInterface;
import com.android.camera2.R;
import com.android.gallery3d.common.BitmapUtils;
import com.android.gallery3d.filtershow.FilterShowActivity;
import com.android.jcam.submenu.FilterController;
import com.android.jcam.submenu.LogoController;
import com.android.jcam.submenu.ScreenLayoutController;
import com.android.jcam.submenu.SnsController;
import com.android.jcam.submenu.SubMenuListener;
import com.milevex.macaron.OnFragmentListener;
import com.milevex.macaron.ui.MultiToggleButton;
import com.milevex.macaron.ui.RotateFrameLayout;
import com.milevex.macaron.ui.RotateImageView;
import com.milevex.utils.DisplayUtil;

import java.io.File;
import java.io.IOException;

public class PhotoViewFragment extends Fragment {

    public static final String TAG = "PhotoViewFragment";

    public static final String VIEW_ACTION = "com.android.jcam.action.VIEW";

    /**
     * Argument keys read in onCreate. newInstance writes every one of these except the
     * gallery-mode key, so gallery mode stays false unless a caller adds it to the bundle itself.
     */
    public static final String KEY_SOURCE_URI = "sourceUri";
    public static final String KEY_AUTO_SAVE = "autoSaveMode";
    public static final String KEY_GALLERY_MODE = "galleryMode";
    public static final String KEY_CLEAR_DEBUG_INFO_BACKGROUND = "debugInfoBackground";
    public static final String KEY_EDIT_MODE = "editMode";
    /**
     * Edit modes pick the extra button that initPhotoFrame shows: the filter button for
     * EDIT_MODE_FILTER, the frame toggle for EDIT_MODE_MULTIFRAME, and neither for EDIT_MODE_NONE.
     */
    public static final int EDIT_MODE_NONE = 0;
    public static final int EDIT_MODE_MULTIFRAME = 1;
    public static final int EDIT_MODE_FILTER = 2;
    /**
     * Capture grid size handed to ScreenLayoutController.drawFrames when a frame is drawn; each
     * defaults to 1 when the bundle lacks it.
     */
    public static final String KEY_CAPTURE_ROW_COUNT = "rowCount";
    public static final String KEY_CAPTURE_COL_COUNT = "colCount";

    /**
     * Selection indices of the frame toggle button; drawOverlay draws white frames for index 1,
     * black frames for index 2 and no frame for 0.
     */
    private final int PHOTO_FRAME_NONE = 0;
    private final int PHOTO_FRAME_WHITE = 1;
    private final int PHOTO_FRAME_BLACK = 2;

    /**
     * Minimum height in dp kept below the photo; initPhotoFrame converts it to pixels before
     * comparing it with screen sizes.
     */
    static final int MIN_BOTTOM_SIZE = 110;

    private OnFragmentListener mListener;

    // UI
    private Activity mActivity;
    private View mRootView;
    private RotateFrameLayout mPhotoContainer;
    private RotateImageView mPhotoView;
    private View mPhotoFrame;
    private View mPhotoLogo;
    private View mCloseButton;
    private ImageView mSaveDeleteButton;

    private LogoController mLogoController;
    private SnsController mSnsController;
    private FilterController mFilterController;

    /**
     * Stored even before the view exists, so onCreateView can apply it to the container later.
     */
    private int mDeviceOrientation;

    private TranslateAnimation mPhotoTranslateAnim;

    /**
     * Screen-sized bitmap with frame and logo drawn into it; the fragment owns it and recycles the
     * old one in updateScreenBitmap and onDestroy.
     */
    private Bitmap mScreenBitmap = null;
    private RectF mOriginalBounds = null;
    /**
     * Rotation in degrees read from the source's metadata by the last load; saveToGallery passes
     * it to the host.
     */
    private int mOriginalRotation = 0;
    private Uri mSourceUri = null;
    /**
     * URI of the copy saved in the gallery, set by the host through setSaveUri; the delete button
     * and sharing act on it.
     */
    private Uri mSaveUri = null;
    /**
     * URI handed to the share controller, filled in by onReadyToShare just before it is read.
     */
    private Uri mShareUri = null;
    /**
     * True while the button offers save, meaning the current image has unsaved changes; done(true)
     * then asks before leaving.
     */
    private boolean mIsSaveButton = false;
    private boolean mIsAutoSave = false;
    private boolean mIsGalleryMode = false;
    private int mEditMode = EDIT_MODE_NONE;
    private int mRow = 1;
    private int mCol = 1;
    /**
     * Only the latest load task is kept; startLoadBitmap cancels the previous one before replacing
     * it.
     */
    private LoadBitmapTask mLoadBitmapTask = null;
    /**
     * Checked by the posted logo runnable, which can still run after the fragment has been
     * detached.
     */
    private boolean mIsAttached = false;

    private GestureDetector mDetector;

    /**
     * Fixed name, so each unsaved share overwrites the previous temporary file in the cache
     * directory.
     */
    private static final String sTempShareFilename = "share-temp.jpg";

    public PhotoViewFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        Log.d(TAG, "onAttach");
        super.onAttach(context);
        // The host activity has to implement OnFragmentListener, because save and finish requests
        // go through it; any other host makes attach throw.
        if (context instanceof OnFragmentListener) {
            mListener = (OnFragmentListener) context;
            mIsAttached = true;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach");
        mIsAttached = false;
        mListener = null;
        if (mPhotoLogo != null) {
            // Drops a logo update that is still queued, so it cannot run against a detached
            // fragment.
            mPhotoLogo.removeCallbacks(mPhotoLogoUpdate);
        }
        super.onDetach();
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment PhotoViewFragment.
     */
    public static PhotoViewFragment newInstance(
            Activity activity, Uri sourceUri, Bitmap bitmap, boolean isAutoSave, int editMode, int col, int row) {
        // The bitmap is not put in the arguments; it is set straight on the field, so after the
        // fragment is recreated onCreateView falls back to decoding the source URI.
        PhotoViewFragment fragment = new PhotoViewFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_SOURCE_URI, sourceUri);
        args.putBoolean(KEY_AUTO_SAVE, isAutoSave);
        args.putInt(KEY_EDIT_MODE, editMode);
        args.putInt(KEY_CAPTURE_COL_COUNT, col);
        args.putInt(KEY_CAPTURE_ROW_COUNT, row);
        fragment.setArguments(args);
        if (bitmap != null) {
            // Longer screen side in pixels; the bitmap is scaled down so its longer side fits,
            // e.g. a 4000x3000 photo on a 1080x1920 screen becomes 1920x1440.
            int maxLength = getScreenImageSize(activity);
            Bitmap resizedBitmap = BitmapUtils.resizeDownBySideLength(bitmap, maxLength, false);
            // If the helper hands back the input bitmap itself, a mutable copy is made so the logo
            // is drawn on a private bitmap and the caller's bitmap stays unchanged.
            if (resizedBitmap == bitmap) {
                resizedBitmap = bitmap.copy(bitmap.getConfig(), true);
            }
            LogoController.drawLogo(activity, resizedBitmap);
            fragment.mScreenBitmap = resizedBitmap;
        }
        return fragment;
    }

    /**
     * Called by the host when saving finishes. A null URI keeps the save button; a non-null one
     * turns it into delete for that URI. Before the view exists, initSaveButton does nothing and
     * only the URI is kept.
     */
    public void setSaveUri(Uri uri) {
        mSaveUri = uri;
        showLoadingBar(false);
        initSaveButton(uri == null);
    }

    public void setOrientation(int orientation) {
        mDeviceOrientation = DisplayUtil.getDeviceOrientation(orientation);
        if (mPhotoContainer != null) {
            mPhotoContainer.setOrientation(mDeviceOrientation);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Each missing key falls back to the field's initial value, e.g. edit mode EDIT_MODE_NONE
        // and a 1x1 grid.
        Bundle args = getArguments();
        if (args != null) {
            mSourceUri = args.getParcelable(KEY_SOURCE_URI);
            mIsAutoSave = args.getBoolean(KEY_AUTO_SAVE, mIsAutoSave);
            mIsGalleryMode = args.getBoolean(KEY_GALLERY_MODE, mIsGalleryMode);
            mEditMode = args.getInt(KEY_EDIT_MODE, mEditMode);
            mCol = args.getInt(KEY_CAPTURE_COL_COUNT, mCol);
            mRow = args.getInt(KEY_CAPTURE_ROW_COUNT, mRow);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity = getActivity();
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(com.piczoo.photolab.R.layout.fragment_photo_view, container, false);

        // Touches on the root go to the gesture detector, where a mostly horizontal fling acts
        // like back.
        mRootView.setOnTouchListener(mOnTouchListener);

        mPhotoContainer = (RotateFrameLayout)mRootView.findViewById(com.piczoo.photolab.R.id.photo_container);
        mPhotoView = (RotateImageView)mRootView.findViewById(com.piczoo.photolab.R.id.photoView);
        mPhotoFrame = mRootView.findViewById(com.piczoo.photolab.R.id.photoFrame);
        // Tapping the photo area behaves like back: open submenus close first, otherwise the
        // fragment leaves.
        mPhotoFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mPhotoLogo = mRootView.findViewById(com.piczoo.photolab.R.id.photo_logo);

        mCloseButton = mRootView.findViewById(com.piczoo.photolab.R.id.btn_close);
        if (mCloseButton != null) {
            mCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    done(true);
                }
            });
        }

        mDetector = new GestureDetector(mActivity, mGestureListener);

        // Brings back save-versus-delete across recreation; without saved state the button offers
        // save unless auto-save is on, because auto-save stores the photo without a tap.
        if (savedInstanceState != null) {
            boolean isSaveButton
                    = savedInstanceState.getBoolean("isSaveButton", !mIsAutoSave);
            initSaveButton(isSaveButton);
        } else {
            initSaveButton(!mIsAutoSave);
        }

        initGalleryMode();
        initPhotoFrame();
        initLogoController();
        initSnsController();
        // In auto-save mode the loading bar, which also hides the button, stays up until
        // setSaveUri supplies the saved URI.
        showLoadingBar(mIsAutoSave && mSaveUri == null);
        // A bitmap passed to newInstance is shown at once; otherwise the image is decoded from the
        // source URI in the background.
        if (mScreenBitmap != null) {
            mPhotoContainer.setOrientation(mDeviceOrientation);
            setPhotoImage(mScreenBitmap);
        } else if (mSourceUri != null) {
            startLoadBitmap(mSourceUri);
        }
        return mRootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the button state is kept; the bitmap and URIs come back from the arguments or not
        // at all.
        outState.putBoolean("isSaveButton", mIsSaveButton);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // cancel(false) lets a running decode finish; doInBackground recycles its own bitmap when
        // it sees the cancel.
        if (mLoadBitmapTask != null) {
            mLoadBitmapTask.cancel(false);
            mLoadBitmapTask = null;
        }
        if (mPhotoView != null) {
            // The image view lets go of the bitmap before it is recycled, so it never draws a
            // recycled bitmap.
            mPhotoView.setImageBitmap(null);
        }
        if (mScreenBitmap != null) {
            if (!mScreenBitmap.isRecycled()) {
                mScreenBitmap.recycle();
            }
            mScreenBitmap = null;
        }
        super.onDestroy();
    }

    private void initGalleryMode() {
        if (!mIsGalleryMode) {

        }
    }

    /**
     * moveY is negative. The view's translation jumps to moveY at once while the animation starts
     * at -moveY, so the two cancel out, the photo holds still for 300 ms and then slides up by
     * |moveY| in 100 ms; e.g. moveY -80 ends 80 px higher.
     */
    private void startPhotoTranslateAnim(int moveY) {
        if (mPhotoFrame != null) {
            // A slide still running from an earlier submenu is stopped before a new one starts.
            if (mPhotoTranslateAnim != null && mPhotoTranslateAnim.hasStarted()) {
                mPhotoTranslateAnim.cancel();
            }
            mPhotoTranslateAnim
                    = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF,
                    0,
                    Animation.RELATIVE_TO_SELF,
                    0,
                    Animation.ABSOLUTE,
                    -moveY,
                    Animation.RELATIVE_TO_SELF,
                    0);
            mPhotoTranslateAnim.setDuration(100);
            mPhotoTranslateAnim.setStartOffset(300);
            mPhotoFrame.setTranslationY(moveY);
            mPhotoFrame.startAnimation(mPhotoTranslateAnim);
        }
    }

    private void initLogoController() {
        View photoLogo = mPhotoLogo;
        if (photoLogo != null) {
            // With the logo setting off, the logo view is hidden and no controller is made; a null
            // mLogoController then means no logo is drawn and no logo update is posted.
            if (!AppSettings.getBoolean(mActivity, AppSettings.key_settings_logo)) {
                photoLogo.setVisibility(View.GONE);
            } else {
                mLogoController = new LogoController(mActivity, mRootView);
                mLogoController.initialize();
                if (mIsGalleryMode) {
                    mLogoController.hideCloseButton();
                }
                mLogoController.setLogoChangedListener(
                        new SubMenuListener.OnLogoChangedListener() {
                            @Override
                            public void onLogoChanged(int logoResId) {
                                // Decodes the source again so the new logo is drawn on a fresh
                                // copy rather than over the old one, and marks the image as
                                // unsaved.
                                startLoadBitmap(mSourceUri);
                                initSaveButton(true);
                                enableSave(true);
                            }
                        });
                mLogoController.setOnSubMenuListener(
                        new SubMenuListener.OnSubMenuVisibilityChangedListener() {
                            @Override
                            public void OnSubMenuVisibilityChanged(View v, boolean show) {
                                if (show) {
                                    // Visible bottom of the photo, plus the top bar's height when
                                    // it shows; e.g. bottom 900 and bar 100 give 1000, a submenu
                                    // at y 850 gives moveY -150, and the photo slides up 150 px so
                                    // it isn't covered.
                                    int photoBottom = getScreenBitmapBottom();
                                    View topBar = mRootView.findViewById(com.piczoo.photolab.R.id.top_bar);
                                    if (topBar.getVisibility() == View.VISIBLE) {
                                        photoBottom += topBar.getHeight();
                                    }
                                    int moveY = (int) v.getY() - photoBottom;
                                    if (moveY < 0) {
                                        startPhotoTranslateAnim(moveY);
                                    }
                                } else {
                                    // Hiding the submenu puts the photo straight back, without
                                    // animation.
                                    mPhotoFrame.setTranslationY(0);
                                }
                            }
                        });
            }
        }
    }

    /**
     * 画像が表示されている下端を算出する
     */
    private int getScreenBitmapBottom() {
        // Returns 0 when no bitmap is held. Otherwise the bitmap is assumed centered at fit scale:
        // a view 1600 high showing a 1920-high bitmap at scale 0.75 draws 1440 px, leaving an 80
        // px margin above and below, so the bottom is 1520.
        int bottom;
        if (mScreenBitmap == null) {
            bottom = 0;
        } else {
            float scale = getScreenBitmapScale();
            int margin = (mPhotoView.getHeight() - (int)(mScreenBitmap.getHeight() * scale)) / 2;
            bottom = mPhotoView.getHeight() - margin;
        }
        return bottom;
    }

    private void initSnsController() {
        mSnsController = new SnsController(mActivity, mRootView);
        mSnsController.initialize();
        if (mIsGalleryMode) {
            mSnsController.hideCloseButton();
        }
        // The share controller first calls onReadyToShare and, on true, reads the URI through
        // getShareUri.
        mSnsController.setOnShareIntentListener(new SubMenuListener.OnShareIntentListener() {
            @Override
            public Uri getShareUri() {
                return mShareUri;
            }

            @Override
            public boolean onReadyToShare() {
                // The button is invisible while loading, so nothing can be shared until a load or
                // save finishes.
                if (mSaveDeleteButton.getVisibility() == View.VISIBLE) {
                    // If the image is unsaved or was never saved, the screen-sized bitmap is
                    // written out for sharing; otherwise the saved gallery copy is shared as it
                    // is.
                    if ((mSaveDeleteButton.isEnabled() && mIsSaveButton) || mSaveUri == null) {
                        // Uses the external cache directory, or the internal one when external
                        // storage is not available.
                        File file = new File(mActivity.getExternalCacheDir(), sTempShareFilename);
                        if (mActivity.getExternalCacheDir() == null) {
                            file = new File(mActivity.getCacheDir(), sTempShareFilename);
                        }
                        if (file == null) {
                            Toast.makeText(mActivity, "can not store a image to share", Toast.LENGTH_SHORT);
                        } else {
                            ExifInterface exif = new ExifInterface();
                            try {
                                // EXIF from the source file is copied onto the JPEG written from
                                // mScreenBitmap. A null local file makes getAbsolutePath throw the
                                // NullPointerException caught below, and any caught failure
                                // returns false with mShareUri left unchanged.
                                exif.readExif(ImageUtil.getLocalFileFromUri(mActivity, mSourceUri).getAbsolutePath());
                                exif.writeExif(mScreenBitmap, file.getAbsolutePath());
                            } catch (IOException e) {
                                e.printStackTrace();
                                return false;
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                                return false;
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                                return false;
                            }
                            // The authority is the package name plus .fileprovider; FileProvider
                            // needs a provider declared with that authority whose paths include
                            // the cache directory.
                            mShareUri = FileProvider.getUriForFile(
                                    getActivity(),
                                    getActivity().getApplicationContext().getPackageName() + ".fileprovider",
                                    file);
                            return true;
                        }
                    } else {
                        mShareUri = mSaveUri;
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private void initPhotoFrame() {
        DisplayMetrics outMetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        int screenWidth = outMetrics.widthPixels;
        int screenHeight = outMetrics.heightPixels;
        int minBottomSize = DisplayUtil.dpToPixel(MIN_BOTTOM_SIZE);

        // Height of a 4:3 portrait preview, e.g. 1080 wide gives 1440.
        int previweHeight = 4 * screenWidth / 3;

        int bottomHeight = screenHeight - previweHeight;

        // If the rest of the screen is smaller than the minimum, the frame shrinks to keep 3:4.
        // E.g. on 1080x1700 with the minimum at 330 px, the bottom grows from 260 to 330, height
        // becomes 1370 and width 1370*3/4 = 1027.
        if (bottomHeight < minBottomSize) {
            bottomHeight = minBottomSize;
            previweHeight = screenHeight - bottomHeight;
            ViewGroup.LayoutParams lp = mPhotoFrame.getLayoutParams();
            lp.height = previweHeight;
            lp.width = previweHeight * 3 / 4;
            mPhotoFrame.setLayoutParams(lp);
        }
        if (mEditMode == EDIT_MODE_FILTER) {
            View filterButtonView = mRootView.findViewById(com.piczoo.photolab.R.id.btn_filter);
            filterButtonView.setVisibility(View.VISIBLE);
            filterButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the filter editor on the source with read permission. It is started
                    // from the activity, so the result goes to the activity, not to this
                    // fragment's onActivityResult.
                    Intent intent = new Intent(Intent.ACTION_EDIT);
                    intent.setClass(mActivity, FilterShowActivity.class);
                    intent.setDataAndType(mSourceUri, "image/*").setFlags(
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The editor starts fullscreen only if this window currently has the
                    // fullscreen flag.
                    intent.putExtra("launch-fullscreen",
                            (mActivity.getWindow().getAttributes().flags
                                    & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

                    // Launch right into filter mode.
                    intent.putExtra("edit_filter_mode", true);
                    intent.putExtra("edit_filter_default_id", 130);

                    mActivity.startActivityForResult(intent, 0);
                }
            });
        } else if (mEditMode == EDIT_MODE_MULTIFRAME) {
            MultiToggleButton frameButtonView
                    = (MultiToggleButton)mRootView.findViewById(com.piczoo.photolab.R.id.btn_photo_frame);
            frameButtonView.setVisibility(View.VISIBLE);
            frameButtonView.setOnSelectedChangeListener(new MultiToggleButton.OnSelectedChangeListener() {
                @Override
                public void onSelectedChange(final int index, boolean interaction) {
                    // Decodes the source again so the chosen frame is drawn on a fresh copy
                    // instead of on top of the previous frame; drawOverlay reads the new index
                    // from the toggle.
                    startLoadBitmap(mSourceUri);
                    initSaveButton(true);
                    enableSave(true);
                    switch(index) {
                        case PHOTO_FRAME_NONE:
                            break;
                        case PHOTO_FRAME_WHITE:
                            break;
                        case PHOTO_FRAME_BLACK:
                            break;
                    }
                }
            });
        }
    }

    /**
     * Does nothing until the view exists. The button is looked up again each time, so
     * mSaveDeleteButton always follows the current layout.
     */
    private void initSaveButton(boolean isSave) {
        if (mRootView != null) {
            mIsSaveButton = isSave;
            mSaveDeleteButton = (ImageView)mRootView.findViewById(com.piczoo.photolab.R.id.btn_delete_or_save);
            if (isSave) {
                mSaveDeleteButton.setImageResource(com.piczoo.photolab.R.drawable.btn_save);
                mSaveDeleteButton.setOnClickListener(mSaveClickListener);
            } else {
                mSaveDeleteButton.setImageResource(R.drawable.ic_delete);
                mSaveDeleteButton.setOnClickListener(mDeleteClickListener);
            }
        }
    }

    private void enableSave(boolean enabled) {
        mSaveDeleteButton.setEnabled(enabled);
    }

    private View.OnClickListener mSaveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Turns into delete only when the host says the save started; the saved URI itself
            // arrives later through setSaveUri.
            if (saveToGallery()) {
                initSaveButton(false);
            }
        }
    };

    private boolean saveToGallery() {
        boolean result = false;
        if (mListener != null && mSourceUri != null) {
            showLoadingBar(true);
            // Passes the source, any URI saved earlier (possibly null) and the rotation of the
            // last decode. The loading bar stays up until setSaveUri hides it.
            result = mListener.saveToGallery(mSourceUri, mSaveUri, mOriginalRotation);
        } else {
            // Without a listener or source URI, hosts that are CameraActivity show their
            // save-failed alert, and false keeps the save button.
            if (mActivity instanceof CameraActivity) {
                ((CameraActivity)mActivity).showAlertSaveFailed("Post_Gallery", 1001);
            }
        }
        return result;
    }

    private View.OnClickListener mDeleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Deletes only the copy saved in the gallery; the fragment closes only when the delete
            // succeeds, otherwise nothing visible happens.
            if (mSaveUri != null
                    && Storage.deleteImageWithResult(mActivity.getContentResolver(), mSaveUri)) {
                CharSequence text = getString(R.string.deleted);
                Toast toast = Toast.makeText(mActivity, text, Toast.LENGTH_SHORT);
                toast.show();
                done();
            }
        }
    };

    /**
     * Not a Fragment callback, so the host has to forward it. Presses of the camera, center and
     * volume keys are consumed here and the action waits for key up.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        switch(keyCode) {
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled;
        switch(keyCode) {
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Leaves (or closes a submenu) only when the repeat count is 0; the key is
                // consumed either way.
                if (event.getRepeatCount() == 0) {
                    onBackPressed();
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(
                MotionEvent e1,
                MotionEvent e2,
                float distanceX,
                float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        // Treated as back only when the fling is faster and longer across than down, e.g. dx 300,
        // dy 40, vx 2000, vy 200.
        @Override
        public boolean onFling(
                MotionEvent e1,
                MotionEvent e2,
                float velocityX,
                float velocityY) {
            boolean result = false;
            if (e1 != null && e1 != null) {
                float x = Math.abs(e1.getX() - e2.getX());
                float y = Math.abs(e1.getY() - e2.getY());
                if (Math.abs(velocityX) > Math.abs(velocityY) && x > y) {
                    onBackPressed();
                    result = true;
                }
            }
            return result;
        }
    };

    View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Passes every touch to the detector and returns its result as whether the touch was
            // consumed.
            return mDetector.onTouchEvent(event);
        }
    };

    public void onBackPressed() {
        boolean backed = false;

        // The logo, share and filter controllers, in that order, each get a chance to close their
        // own UI; the first that consumes back stops the chain.
        if (mLogoController != null && mLogoController.onBackPressed()) {
            backed = true;
        }

        if (!backed) {
            if (mSnsController != null && mSnsController.onBackPressed()) {
                backed = true;
            }
        }

        if (!backed) {
            if (mFilterController != null && mFilterController.onBackPressed()) {
                backed = true;
            }
        }
        if (!backed) {
            // Nothing was open, so the fragment leaves, asking about unsaved changes first.
            done(true);
        }
    }

    private void startLoadBitmap(Uri uri) {
        if (uri != null) {
            showLoadingBar(true);

            // Cancelling the previous task keeps a slower earlier load from overwriting a newer
            // one.
            if (mLoadBitmapTask != null) {
                mLoadBitmapTask.cancel(false);
            }
            mLoadBitmapTask = new LoadBitmapTask();
            mLoadBitmapTask.execute(uri);
        } else {
            // A null URI only shows the cannot-load toast; the current image stays.
            cannotLoadImage();
        }
    }

    private void doneLoadBitmap(Bitmap bitmap, RectF bounds, int orientation) {
        showLoadingBar(false);

        // Bounds and rotation are stored even when the load fails.
        mOriginalBounds = bounds;
        mOriginalRotation = orientation;

        if (bitmap == null || bitmap.getWidth() == 0 ||
                bitmap.getHeight() == 0) {
            Log.w(TAG, "couldn't load");
            cannotLoadImage();
            // On a failed load the activity result is set to canceled and the fragment closes.
            getActivity().setResult(Activity.RESULT_CANCELED, new Intent());
            done();
        } else {
            updateScreenBitmap(bitmap);
        }
    }

    private void showLoadingBar(boolean show) {
        if (mRootView != null) {
            View loadingView = mRootView.findViewById(com.piczoo.photolab.R.id.loading);
            if (show) {
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                    loadingView.setVisibility(View.VISIBLE);
                }
                if (mSaveDeleteButton != null) {
                    // INVISIBLE rather than GONE, so the button keeps its layout space while
                    // hidden.
                    mSaveDeleteButton.setVisibility(View.INVISIBLE);
                }
            } else {
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                if (mSaveDeleteButton != null) {
                    mSaveDeleteButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void setPhotoImage(Bitmap bitmap) {
        if (mPhotoView != null) {
            if (bitmap == null || bitmap.isRecycled()) {
                bitmap = null;
            }
            mPhotoView.setImageBitmap(bitmap);
            if (mPhotoContainer != null) {
                mPhotoContainer.setDrawableSize(bitmap.getWidth(), bitmap.getHeight());
            }
            if (mLogoController != null && mPhotoLogo != null) {
                // Removing first keeps a single queued update; posting defers the work until the
                // view has been laid out with the new drawable.
                mPhotoLogo.removeCallbacks(mPhotoLogoUpdate);
                mPhotoLogo.post(mPhotoLogoUpdate);
            }
        }
    }

    private Runnable mPhotoLogoUpdate = new Runnable() {
        @Override
        public void run() {
            // Runs from the message queue, so it checks that the fragment is still attached and
            // the views exist.
            if (mIsAttached && mPhotoView != null && mPhotoLogo != null) {
                View photoLogo = mPhotoLogo;

                int logoId = com.piczoo.photolab.R.drawable.macaron_logo_0;
                Drawable logo = getResources().getDrawable(logoId);

                Drawable photo = mPhotoView.getDrawable();
                if (photo != null) {
                    // Works out the rectangle the photo covers when fitted centered. E.g. a
                    // 1440x1920 photo (ratio 0.75) in a 1080x1600 view (ratio 0.675) is
                    // width-limited: 1080x1440, mh 80, bounds 0,80 to 1080,1520.
                    Rect bound = new Rect(0, 0, mPhotoView.getWidth(), mPhotoView.getHeight());
                    int w = photo.getIntrinsicWidth();
                    int h = photo.getIntrinsicHeight();
                    float photoRatio = (float)w / h;
                    float boundRatio = (float)bound.width() / bound.height();

                    if (photoRatio < boundRatio) {
                        w = photo.getIntrinsicWidth() * bound.height() / photo.getIntrinsicHeight();
                        h = bound.height();
                    } else {
                        w = bound.width();
                        h = photo.getIntrinsicHeight() * bound.width() / photo.getIntrinsicWidth();
                    }

                    int mw = (bound.width() - w) / 2;
                    int mh = (bound.height() - h) / 2;

                    bound.left = mw;
                    bound.right -= mw;
                    bound.top = mh;
                    bound.bottom -= mh;

                    // LogoController.getLogoRect places a logo of the drawable's size inside the
                    // photo's bounds; only its size and right inset are used below.
                    Rect r = LogoController.getLogoRect(bound, logo.getIntrinsicWidth(), logo.getIntrinsicHeight());

                    // the same margin is used from the right and the bottom edge
                    int mlw = bound.right - r.right;
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) photoLogo.getLayoutParams();
                    lp.width = r.width();
                    lp.height = r.height();
                    // The right and bottom margins add the letterbox gaps mw and mh to the logo's
                    // inset, so it sits at the photo's corner rather than the view's.
                    lp.setMargins(0, 0, mlw + mw, mlw + mh);
                    photoLogo.setLayoutParams(lp);
                }
            } else {
                Log.e(TAG, "failed to update photo logo");
            }
        }
    };

    private void updateScreenBitmap(Bitmap bitmap) {
        // The old bitmap is recycled before the field is replaced; a null or recycled one is
        // skipped.
        if (mScreenBitmap != null && !mScreenBitmap.isRecycled()) {
            mScreenBitmap.recycle();
        }
        mScreenBitmap = bitmap;
        // Draws into the new bitmap in place, scaling the frame stroke by the view size, before it
        // is shown.
        drawOverlay(bitmap, mPhotoView.getWidth(), mPhotoView.getHeight(), true);
        setPhotoImage(bitmap);
    }

    private Bitmap getScreenBitmap() {
        return mScreenBitmap;
    }

    /**
     * Scale for fitting the bitmap into the view, limited by whichever side runs out first. E.g.
     * 1440x1920 in 1080x1600 is width-limited: 1080/1440 = 0.75.
     */
    private float getScreenBitmapScale() {
        float bitmapRatio = (float)mScreenBitmap.getWidth() / mScreenBitmap.getHeight();
        float photoRatio = (float)mPhotoView.getWidth() / mPhotoView.getHeight();
        if (bitmapRatio < photoRatio) {
            return (float)mPhotoView.getHeight() / mScreenBitmap.getHeight();
        } else {
            return (float)mPhotoView.getWidth() / mScreenBitmap.getWidth();
        }
    }

    /**
     * Public entry that draws the frame and logo into any bitmap using the current view size.
     */
    public void drawOverlay(Bitmap bitmap) {
        drawOverlay(bitmap, mPhotoView.getWidth(), mPhotoView.getHeight(), false);
    }

    private void drawOverlay(
            Bitmap bitmap, int screenWidth, int screenHeight, boolean updateView) {
        // Ratio of the bitmap's short side to the view's short side, so the stroke looks the
        // dimen's width on screen; e.g. 1440 over 1080 is about 1.33, turning a 6 px dimen into 8
        // px. It is 0.5 when the view has no size yet.
        float base = (screenWidth > 0 && screenHeight > 0)
                ? (float)Math.min(bitmap.getWidth(), bitmap.getHeight())
                / Math.min(screenWidth, screenHeight)
                : 0.5f;
        MultiToggleButton frameButtonView
                = (MultiToggleButton) mRootView.findViewById(com.piczoo.photolab.R.id.btn_photo_frame);
        // The toggle's index is read even in modes where the toggle is not shown.
        int frameId = frameButtonView.getSelectIndex();
        if (frameId != PHOTO_FRAME_NONE) {
            int frameColor = Color.WHITE;
            if (frameId == PHOTO_FRAME_BLACK) {
                frameColor = Color.BLACK;
            }
            float frameWidth = getResources().getDimension(com.piczoo.photolab.R.dimen.photo_frame_stroke_size) * base;
            // Frames are drawn for the capture grid of mCol columns and mRow rows.
            ScreenLayoutController.drawFrames(bitmap, mCol, mRow, frameColor, frameWidth);
        }
        if (mLogoController != null) {
            // The logo is drawn only when the logo setting made a controller.
            LogoController.drawLogo(mActivity, bitmap);
        }
    }

    private static int getScreenImageSize(Activity activity) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        // Longer display side in pixels, e.g. 1920 on a 1080x1920 screen; both sides are checked
        // so the value does not depend on orientation.
        return Math.max(outMetrics.heightPixels, outMetrics.widthPixels);
    }

    private void cannotLoadImage() {
        CharSequence text = getString(R.string.cannot_load_image);
        Toast toast = Toast.makeText(mActivity, text, Toast.LENGTH_SHORT);
        toast.show();
    }

    private class LoadBitmapTask extends AsyncTask<Uri, Void, Bitmap> {
        /**
         * These fields are set when the task is built on the UI thread, so the background work
         * does not touch the fragment's fields.
         */
        Context mContext = mActivity;
        int mBitmapSize = getScreenImageSize(mActivity);
        Rect mOriginalBounds = new Rect();
        int mOrientation = 0;

        public LoadBitmapTask() {
        }

        @Override
        protected Bitmap doInBackground(Uri... params) {
            Uri uri = params[0];
            // Decodes a bitmap no larger than the screen's longer side and fills mOriginalBounds
            // through the argument.
            Bitmap bitmap = ImageLoader.loadConstrainedBitmap(
                    uri, mContext, mBitmapSize, mOriginalBounds, false);
            mOrientation = ImageLoader.getMetadataRotation(mContext, uri);
            // Turns the bitmap upright using the metadata rotation and recycles the unrotated one;
            // e.g. 90 turns a 1920x1440 decode into 1440x1920.
            if (bitmap != null && mOrientation != 0) {
                Matrix m = new Matrix();
                m.preRotate(mOrientation);
                Bitmap rotatedBitmap = Bitmap.createBitmap(
                        bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
                bitmap.recycle();
                bitmap = rotatedBitmap;
            }
            // If the task was cancelled while decoding, the bitmap is recycled here because
            // nothing will show it.
            if (isCancelled()) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                    bitmap = null;
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (isCancelled()) {
                if (result != null && !result.isRecycled()) {
                    result.recycle();
                }
            } else {
                // Runs on the UI thread; the integer bounds become a RectF and the rotation is
                // kept for saving.
                doneLoadBitmap(result, new RectF(mOriginalBounds), mOrientation);
            }
        }
    }

    private void done() {
        if (mListener != null) {
            // Hands control back to the host through onFragmentFinished.
            mListener.onFragmentFinished(this);
        }
    }

    private void done(boolean checkSave) {
        // Asks only when the button offers save; save-and-exit, exit and cancelling the dialog all
        // finish the fragment.
        if (checkSave && mIsSaveButton)  {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(com.piczoo.photolab.R.string.unsaved)
                    .setTitle(com.piczoo.photolab.R.string.save_before_exit);
            builder.setPositiveButton(com.piczoo.photolab.R.string.save_and_exit,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Finishes right after starting the save, without waiting for
                            // setSaveUri.
                            saveToGallery();
                            done();
                        }
                    });
            builder.setNegativeButton(com.piczoo.photolab.R.string.exit,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            done();
                        }
                    });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    done();
                }
            });
            builder.show();
        } else {
            done();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only passes the result on; the filter editor's result goes to the activity.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public final static int REQ_CODE_GALLERY_PICK = 1100;
}
