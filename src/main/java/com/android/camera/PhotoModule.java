package com.android.camera;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.provider.MediaStore;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.camera.exif.ExifInterface;
import com.android.jcam.AppSettings;
import com.android.jcam.ImageUtil;
import com.android.jcam.submenu.FilterController;
import com.android.jcam.submenu.LogoController;
import com.android.jcam.submenu.MaskController;
import com.android.jcam.submenu.PreviewController;
import com.android.jcam.submenu.ScreenLayoutMenu;
import com.android.jcam.submenu.SubMenuListener;
import com.jfilter.engine.PreviewCallbackProcessor;
import com.milevex.macaron.CameraPreferences;
import com.milevex.macaron.utils.AppContants;
import com.piczoo.photolab.R;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The photo camera: opens the camera with the activity, shows its frames through the GL
 * PreviewController with the chosen filter, mask and grid, and takes, saves or hands back the
 * filtered picture.
 */
public class PhotoModule implements Camera.PictureCallback, Camera.PreviewCallback,
        PreviewController.OnCaptureListener, MediaSaveService.Listener {
    private static final String TAG = "CAM_PhotoModule";

    private CameraActivity mActivity;
    private View mRootView;

    private Camera mCamera;
    private int mCameraId;
    private boolean mIsFront;
    private final Camera.CameraInfo mCameraInfo = new Camera.CameraInfo();
    private int mDisplayOrientation;
    private int mOrientation = 0;
    private int mJpegRotation;

    private GLSurfaceView mPreview;
    private SurfaceTexture mSurfaceTexture;
    private PreviewController mPreviewController;
    private FilterController mFilterController;
    private MaskController mMaskController;
    private PreviewCallbackProcessor mFaceProcessor;
    private ComboPreferences mPreferences;
    private Toast mMessageBox;

    private boolean mPaused = true;
    private boolean mPreviewBlocked;
    private boolean mPreviewing;
    private boolean mSnapshotInProgress;
    private boolean mMaskOn;
    private boolean mSaveQueueFull;

    private ScreenLayoutMenu.ScreenLayoutItem mScreenLayout;
    private final ArrayList<Bitmap> mShots = new ArrayList<Bitmap>();

    public void init(CameraActivity activity, View root) {
        mActivity = activity;
        mRootView = root;

        boolean selfie = activity.getIntent().getBooleanExtra(CameraActivity.CAMERA_SELFIE, false);
        mCameraId = findCamera(selfie ? Camera.CameraInfo.CAMERA_FACING_FRONT
                : Camera.CameraInfo.CAMERA_FACING_BACK);
        mIsFront = mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        mPreferences = new ComboPreferences(activity);

        mPreview = (GLSurfaceView) root.findViewById(R.id.camera_preview);
        mPreviewController = new PreviewController(activity);
        mPreviewController.init(mPreview, mSurfaceTextureListener);
        final GestureDetector detector = new GestureDetector(activity, mGestureListener);
        mPreview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });

        mFilterController = new FilterController(activity, root, mPreviewController);
        mFilterController.setOnTakePictureListener(mTakePictureListener);
        mMaskController = new MaskController(activity, root, mPreviewController, mFilterController);
        mMaskController.setOnTakePictureListener(mTakePictureListener);
        mMaskController.setMaskChangedListener(new SubMenuListener.OnMaskChangedListener() {
            @Override
            public void onMaskChanged(int id, int frameResId, int maskResId, boolean fromUser) {
                mMaskOn = id != 0;
                updateFaceDetection();
            }
        });
        mMaskController.setOnShowMessageBoxListener(mShowMessageBoxListener);
        mFaceProcessor = new PreviewCallbackProcessor(activity);
        mFaceProcessor.setFaceDetectorCallback(mMaskController);

        root.findViewById(R.id.btn_shutter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                capture();
            }
        });
        root.findViewById(R.id.btn_screen_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int count = ScreenLayoutMenu.ITEMS.length + ScreenLayoutMenu.MULTIFILTER_ITEMS.length;
                int next = (AppSettings.readMultiCapture(mActivity) + 1) % count;
                AppSettings.writeMultiCapture(mActivity, next);
                // A new layout drops the shots of an unfinished grid.
                mShots.clear();
                applyScreenLayout();
                if (!isMultiFilter() && mScreenLayout.mCol * mScreenLayout.mRow > 1) {
                    int showMessageCount = AppSettings.readShowMultiCaptureMessageCountDown(mActivity);
                    if (--showMessageCount >= 0) {
                        AppSettings.writeShowMultiCaptureMessageCountDown(mActivity, showMessageCount);
                        mShowMessageBoxListener.showMessageBox(R.string.message_box_multi_capture, 0);
                    }
                }
            }
        });
    }

    private int findCamera(int facing) {
        int count = Camera.getNumberOfCameras();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, mCameraInfo);
            if (mCameraInfo.facing == facing) {
                return i;
            }
        }
        // Without a camera facing that way the first one is used.
        if (count > 0) {
            Camera.getCameraInfo(0, mCameraInfo);
        }
        return 0;
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        mPreviewController.destroy();
    }

    public void onPauseBeforeSuper() {
        mPaused = true;
        hideMessageBox();
        closeCamera();
        // The GL surface goes with the pause and brings a new texture when it comes back.
        mSurfaceTexture = null;
        mPreview.onPause();
    }

    public void onPauseAfterSuper() {
    }

    public void onResumeBeforeSuper() {
        mPaused = false;
        mSnapshotInProgress = false;
        mPreview.onResume();
        openCamera();
        mFilterController.initialize(mPreferences);
        mFilterController.showBeautySeekBar(true);
        mFilterController.setBeautyValue(mPreferences.getFloat(CameraPreferences.KEY_BEAUTY_VALUE,
                mIsFront ? CameraPreferences.BEAUTY_FRONT_DEFAULT_VALUE : 0f));
        mMaskController.updateIfNeeded();
        applyScreenLayout();
    }

    public void onResumeAfterSuper() {
        mActivity.updateStorageSpaceAndHint();
    }

    private void openCamera() {
        DevicePolicyManager dpm = (DevicePolicyManager) mActivity.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm != null && dpm.getCameraDisabled(null)) {
            mActivity.getCameraOpenErrorCallback().onCameraDisabled(mCameraId);
            return;
        }
        try {
            mCamera = Camera.open(mCameraId);
        } catch (RuntimeException e) {
            Log.e(TAG, "fail to open camera " + mCameraId, e);
            mCamera = null;
        }
        if (mCamera == null) {
            mActivity.getCameraOpenErrorCallback().onDeviceOpenFailure(mCameraId);
            return;
        }
        Camera.Parameters params = mCamera.getParameters();
        Camera.Size preview = pickSize(params.getSupportedPreviewSizes(), 1920);
        if (preview != null) {
            params.setPreviewSize(preview.width, preview.height);
        }
        Camera.Size picture = pickSize(params.getSupportedPictureSizes(), Integer.MAX_VALUE);
        if (picture != null) {
            params.setPictureSize(picture.width, picture.height);
        }
        mCamera.setParameters(params);
        mCamera.enableShutterSound(!CameraPreferences.getBoolean(mActivity,
                CameraPreferences.key_settings_shutter_mute, false));

        mDisplayOrientation = getDisplayOrientation();
        mCamera.setDisplayOrientation(mDisplayOrientation);
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        mPreviewController.setFrameSize(size.width, size.height, mDisplayOrientation);
        mFaceProcessor.setPreviewSize(size.width, size.height);
        mFaceProcessor.setDisplayOrientation(mDisplayOrientation);
        mFaceProcessor.setFlipHorizontal(mIsFront);
        startPreview();
    }

    /**
     * The largest 4:3 size whose long side is at most maxSide; null (the camera's own size stays)
     * when there is none.
     */
    private static Camera.Size pickSize(List<Camera.Size> sizes, int maxSide) {
        Camera.Size best = null;
        if (sizes != null) {
            for (Camera.Size s : sizes) {
                if (s.width * 3 != s.height * 4 || Math.max(s.width, s.height) > maxSide) {
                    continue;
                }
                if (best == null || s.width * s.height > best.width * best.height) {
                    best = s;
                }
            }
        }
        return best;
    }

    private void closeCamera() {
        if (mCamera != null) {
            stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
        mFaceProcessor.stop();
    }

    private void startPreview() {
        if (mCamera == null || mPaused || mPreviewBlocked || mSurfaceTexture == null) {
            return;
        }
        try {
            mCamera.setPreviewTexture(mSurfaceTexture);
        } catch (IOException e) {
            Log.e(TAG, "setPreviewTexture failed", e);
            return;
        }
        mCamera.startPreview();
        mPreviewing = true;
        mPreviewController.onPreviewStarted(true);
        updateFaceDetection();
    }

    private void stopPreview() {
        if (mCamera != null && mPreviewing) {
            mCamera.stopPreview();
        }
        mPreviewing = false;
        mPreviewController.onPreviewStarted(false);
    }

    private void updateFaceDetection() {
        if (mCamera == null) {
            return;
        }
        // Frames go to the face detector only while a mask is chosen.
        if (mMaskOn && mPreviewing) {
            mFaceProcessor.start();
            mCamera.setPreviewCallback(this);
        } else {
            mCamera.setPreviewCallback(null);
            mFaceProcessor.stop();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        mFaceProcessor.onPreviewFrame(data);
    }

    private TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            setSurfaceTexture(surface);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            setSurfaceTexture(surface);
        }
    };

    private void setSurfaceTexture(SurfaceTexture surface) {
        // A new GL surface brings a new texture: the camera is moved over to it.
        if (surface != null && surface != mSurfaceTexture) {
            mSurfaceTexture = surface;
            stopPreview();
            startPreview();
        }
    }

    private int getDisplayOrientation() {
        int degrees = 0;
        switch (mActivity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        if (mIsFront) {
            return (360 - (mCameraInfo.orientation + degrees) % 360) % 360;
        }
        return (mCameraInfo.orientation - degrees + 360) % 360;
    }

    private int getJpegRotation() {
        if (mIsFront) {
            return (mCameraInfo.orientation - mOrientation + 360) % 360;
        }
        return (mCameraInfo.orientation + mOrientation) % 360;
    }

    public void onOrientationChanged(int orientation) {
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return;
        }
        // Rounded to the nearest quarter turn.
        mOrientation = ((orientation + 45) / 90 * 90) % 360;
        mFaceProcessor.setOrientation(mOrientation);
    }

    public void onUserInteraction() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onConfigurationChanged(Configuration config) {
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (event.getRepeatCount() == 0) {
                    capture();
                }
                return true;
        }
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;
        }
        return false;
    }

    /**
     * An open menu closes first; false lets the activity handle back.
     */
    public boolean onBackPressed() {
        return mFilterController.onBackPressed() || mMaskController.onBackPressed();
    }

    public void setPreviewBlocked(boolean blocked) {
        mPreviewBlocked = blocked;
        if (blocked) {
            stopPreview();
        } else {
            startPreview();
        }
    }

    public void onMediaSaveServiceConnected(MediaSaveService s) {
        s.setListener(this);
    }

    @Override
    public void onQueueStatus(boolean full) {
        // No new pictures while the saver's queue is full.
        mRootView.findViewById(R.id.btn_shutter).setEnabled(!full);
        mSaveQueueFull = full;
    }

    private void hideMessageBox() {
        if (mMessageBox != null) {
            mMessageBox.cancel();
            mMessageBox = null;
        }
    }

    private SubMenuListener.OnShowMessageBoxListener mShowMessageBoxListener = new SubMenuListener.OnShowMessageBoxListener() {
        @Override
        public void showMessageBox(int stringRes, int height) {
            hideMessageBox();
            mMessageBox = Toast.makeText(mActivity, stringRes, Toast.LENGTH_LONG);
            mMessageBox.show();
        }

        @Override
        public void hideMessageBox() {
            PhotoModule.this.hideMessageBox();
        }
    };

    private SubMenuListener.OnTakePictureListener mTakePictureListener = new SubMenuListener.OnTakePictureListener() {
        @Override
        public void onTakePicture() {
            capture();
        }
    };

    private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (AppSettings.readTouchCapture(mActivity)) {
                capture();
                return true;
            }
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return e1 != null && mFilterController.onFling(mPreview, e1, e2, velocityX, velocityY);
        }
    };

    /**
     * The layout button steps through the plain grids, then the multi-filter layouts.
     */
    private static ScreenLayoutMenu.ScreenLayoutItem getScreenLayout(int index) {
        int grids = ScreenLayoutMenu.ITEMS.length;
        if (index >= grids && index < grids + ScreenLayoutMenu.MULTIFILTER_ITEMS.length) {
            return ScreenLayoutMenu.MULTIFILTER_ITEMS[index - grids];
        }
        return ScreenLayoutMenu.ITEMS[index >= 0 && index < grids ? index : 0];
    }

    private void applyScreenLayout() {
        mScreenLayout = getScreenLayout(AppSettings.readMultiCapture(mActivity));
        ((TextView) mRootView.findViewById(R.id.btn_screen_layout)).setText(
                mScreenLayout.mCol + "x" + mScreenLayout.mRow + (isMultiFilter() ? "F" : ""));
        if (isMultiFilter()) {
            mPreviewController.setMultiFilter(mScreenLayout.mCol, mScreenLayout.mRow,
                    AppSettings.readMultiFilterDivision(mActivity, mScreenLayout.mId, mScreenLayout.mFilterIds));
        } else {
            // Coming from a multi-filter layout this also brings the menu's filter back.
            mPreviewController.setMultiFrame(mScreenLayout.mRow, mScreenLayout.mCol);
        }
    }

    private boolean isMultiFilter() {
        return mScreenLayout.mFilterIds != null;
    }

    private void capture() {
        if (mCamera == null || mPaused || mPreviewBlocked || mSnapshotInProgress || mSaveQueueFull) {
            return;
        }
        mSnapshotInProgress = true;
        mJpegRotation = getJpegRotation();
        // Taking a picture stops the preview; onPictureTaken starts it again.
        mPreviewing = false;
        try {
            mCamera.takePicture(null, null, this);
        } catch (RuntimeException e) {
            Log.e(TAG, "takePicture failed", e);
            mSnapshotInProgress = false;
            startPreview();
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        mSnapshotInProgress = false;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Mutable, so the filter pass can write its result back into the same bitmap.
        options.inMutable = true;
        Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) {
            Log.e(TAG, "no picture");
            startPreview();
            return;
        }
        // Turned upright first, so the filters, the mask and the multi-filter cells meet the
        // picture as the preview shows it.
        bitmap = rotate(bitmap, mJpegRotation);
        mPreviewController.captureBitmap(bitmap, false, mIsFront, 0, mPaused, this);
        startPreview();
    }

    @Override
    public void onCapturedBitmap(Bitmap bmp, int degree, boolean isThumb) {
        Bitmap bitmap = rotate(bmp, degree);
        ScreenLayoutMenu.ScreenLayoutItem layout = mScreenLayout;
        boolean multiFilter = isMultiFilter();
        if (!multiFilter && layout.mCol * layout.mRow > 1) {
            // Each cell is one shot; the photo is put together once the last cell is filled.
            mShots.add(bitmap);
            if (mShots.size() < layout.mCol * layout.mRow) {
                return;
            }
            bitmap = tile(mShots, layout.mCol, layout.mRow);
            mShots.clear();
        }

        if (mActivity.isCaptureIntent()) {
            deliverCaptureResult(bitmap);
            return;
        }

        Uri sourceUri = writeSourceFile(bitmap);
        if (sourceUri == null) {
            mActivity.showAlertSaveFailed("Post_Capture", 1002);
            return;
        }
        boolean autoSave = AppSettings.getBoolean(mActivity, AppSettings.key_settings_auto_save);
        if (AppSettings.readShowAfterCapture(mActivity)) {
            mActivity.goToAfterCapture(sourceUri, bitmap, autoSave, multiFilter, layout.mCol, layout.mRow);
            if (autoSave) {
                save(bitmap, sourceUri, true);
            }
        } else {
            save(bitmap, sourceUri, false);
        }
    }

    private void save(Bitmap bitmap, Uri sourceUri, final boolean toAfterCapture) {
        MediaSaveService mss = mActivity.getMediaSaveService();
        if (mss == null) {
            mActivity.showAlertSaveFailed("Post_Capture", 1001);
            return;
        }
        LogoController.drawLogo(mActivity, bitmap);
        mss.saveBitmapToGallery(bitmap, 0, sourceUri, null, new MediaSaveService.OnMediaSavedListener() {
            @Override
            public void onMediaSaved(Uri uri) {
                if (uri == null) {
                    mActivity.showAlertSaveFailed("Post_Capture", MediaSaveService.errorCode);
                } else if (toAfterCapture) {
                    mActivity.saveDone(uri);
                } else {
                    Toast.makeText(mActivity, com.android.camera2.R.string.saved, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Writes the filtered picture, with the location when geo tagging is on, to the capture file
     * the after-capture screen and the saver read from.
     */
    private Uri writeSourceFile(Bitmap bitmap) {
        File dir = mActivity.getExternalCacheDir();
        if (dir == null) {
            dir = mActivity.getCacheDir();
        }
        File file = new File(dir, AppContants.sTempCaptureFilename);
        ExifInterface exif = new ExifInterface();
        if (CameraPreferences.readGeoTag(mActivity)) {
            ImageUtil.writeLocation(getLastLocation(), exif);
        }
        try {
            exif.writeExif(bitmap, file.getAbsolutePath());
        } catch (IOException e) {
            Log.e(TAG, "fail to write " + file, e);
            return null;
        }
        return Uri.fromFile(file);
    }

    private Location getLastLocation() {
        LocationManager lm = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return location != null ? location : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private void deliverCaptureResult(Bitmap bitmap) {
        Uri saveUri = mActivity.getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (saveUri != null) {
            OutputStream out = null;
            try {
                out = mActivity.getContentResolver().openOutputStream(saveUri);
                bitmap.compress(Bitmap.CompressFormat.JPEG, AppContants.DEFAULT_JPEG_QUALITY, out);
                mActivity.setResultEx(Activity.RESULT_OK);
            } catch (IOException e) {
                Log.e(TAG, "fail to write " + saveUri, e);
                mActivity.setResultEx(Activity.RESULT_CANCELED);
            } finally {
                ImageUtil.closeSilently(out);
            }
        } else {
            // Without an output uri a small copy travels in the result.
            float scale = 320f / Math.max(bitmap.getWidth(), bitmap.getHeight());
            Bitmap small = scale < 1 ? Bitmap.createScaledBitmap(bitmap,
                    Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true) : bitmap;
            mActivity.setResultEx(Activity.RESULT_OK, new Intent("inline-data").putExtra("data", small));
        }
        mActivity.finish();
    }

    public static Bitmap rotate(Bitmap bitmap, int degree) {
        if (degree % 360 == 0) {
            return bitmap;
        }
        Matrix m = new Matrix();
        m.postRotate(degree);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    /**
     * The grid as the preview shows it: each shot, cropped to the cell's shape, in its own cell,
     * left to right and top to bottom.
     */
    private static Bitmap tile(List<Bitmap> shots, int col, int row) {
        int w = shots.get(0).getWidth();
        int h = shots.get(0).getHeight();
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        int cellW = w / col;
        int cellH = h / row;
        // The largest centred part of the picture with the cell's aspect ratio.
        int srcW = w;
        int srcH = w * cellH / cellW;
        if (srcH > h) {
            srcH = h;
            srcW = h * cellW / cellH;
        }
        Rect src = new Rect((w - srcW) / 2, (h - srcH) / 2, (w + srcW) / 2, (h + srcH) / 2);
        for (int j = 0; j < row; j++) {
            for (int i = 0; i < col; i++) {
                Bitmap bitmap = shots.get(j * col + i);
                canvas.drawBitmap(bitmap, src, new Rect(i * cellW, j * cellH, (i + 1) * cellW, (j + 1) * cellH), null);
                bitmap.recycle();
            }
        }
        return out;
    }
}
