/*
 * Runs the filtered video camera. onCreate connects GLPreview to a GLFilterRenderer and hands that
 * renderer to the filter and mask menus. onResume checks permission and then opens the camera; the
 * preview starts once both the camera and the preview's SurfaceTexture exist, whichever arrives
 * second. A tap on a menu's selected item arrives as onCapture and toggles recording. With the
 * one-cell layout, each clip goes straight to the movie folder and into MediaStore. With the other
 * layouts, clips collect in the cache directory until there is one per cell; MovieMuxer then
 * merges them, and its callback registers the result and deletes the clips. mOrientation, kept
 * current by the orientation listener, sets the rotation of mask frames and of recordings.
 */
package com.android.camera2;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.camera.util.CameraUtil;
import com.android.jcam.AppSettings;
import com.android.jcam.PermissionActivity;
import com.android.jcam.PermissionManager;
import com.milevex.jimage.gl.GLFilterRenderer;
import com.milevex.jimage.media.MovieMuxer;
import com.milevex.jimage.media.MovieRecorder;
import com.milevex.jimage.view.GLPreview;
import com.milevex.macaron.CameraPreferences;
import com.milevex.macaron.submenu.FilterController;
import com.milevex.macaron.submenu.MaskController;
import com.milevex.macaron.ui.HorizontalSeekbar;
import com.milevex.macaron.ui.MultiToggleButton;
import com.milevex.macaron.ui.SubMenuController;
import com.milevex.macaron.utils.AppUtil;
import com.milevex.macaron.utils.StorageUtil;
import com.milevex.utils.DisplayUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The video camera: the filtered preview through GLPreview, the filter and mask menus, and
 * recording through MovieRecorder, either one clip or one clip per cell of a collage that
 * MovieMuxer merges.
 */
public class CameraActivity extends Activity implements SubMenuController.OnSubMenuControllerListener,
        MaskController.OnMaskControllerListener, TextureView.SurfaceTextureListener,
        Camera.PreviewCallback, MovieMuxer.MovieMergeManagerListener {

    private static final String TAG = "CAM_VideoActivity";

    /**
     * onActivityResult matches this code to tell a refused camera permission from other results.
     */
    public static final int REQ_CODE_CAMERA_PERMMISSION = 3000;

    /**
     * The video screen layouts as {columns, rows}, indexed by the layout button and stored with
     * CameraPreferences.writeScreenLayout: one clip, two clips stacked, four clips in a grid.
     */
    private static final int[][] SCREEN_LAYOUTS = {{1, 1}, {1, 2}, {2, 2}};

    private GLPreview mPreview;
    private GLFilterRenderer mFilterRenderer;
    private FilterController mFilterController;
    private MaskController mMaskController;
    private MultiToggleButton mLayoutButton;
    private TextView mRecordState;
    private OrientationEventListener mOrientationListener;
    // The degrees of the device rotated clockwise from its natural orientation.
    private int mOrientation;

    /**
     * Null whenever the camera is closed. startPreview, startVideoRecording and
     * startPreviewCallback all test this before using it.
     */
    Camera mCameraDevice;
    private int mCameraId;
    /**
     * The sensor rotation from CameraInfo, in degrees (0, 90, 180 or 270). It is used for the
     * display orientation, the mask frames and the recording hint.
     */
    private int mCameraOrientation;
    private boolean mIsFrontFacing;
    private Camera.Size mPreviewSize;
    private SurfaceTexture mSurfaceTexture;

    /**
     * A new recorder is created for every clip.
     */
    MovieRecorder mMediaRecorder;
    MovieMuxer mMovieMuxer;
    /**
     * True from a successful start until stop. It drives the toggle in onCapture, the stop in
     * onPause and the cell count shown by updateRecordState.
     */
    private boolean mMediaRecorderRecording;
    /**
     * The path of the clip being recorded or last recorded. stopVideoRecording uses it to either
     * register the clip or queue it for the collage.
     */
    private String mVideoFilename;
    // The clips recorded so far for the cells of a collage, and the orientation of the first one.
    private final ArrayList<String> mClipFilenames = new ArrayList<String>();
    /**
     * Set only by a collage's first clip and passed to the muxer, so every clip in a merge shares
     * one rotation.
     */
    private int mClipOrientation;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.video_camera);

        mFilterRenderer = new GLFilterRenderer(this);
        mPreview = (GLPreview) findViewById(R.id.video_preview);
        mPreview.setFilterRenderer(mFilterRenderer);
        mPreview.setSurfaceTextureListener(this);

        ViewGroup root = (ViewGroup) findViewById(R.id.video_camera_root);
        mFilterController = new FilterController(this, root, R.id.submenu_video_filter,
                findViewById(R.id.btn_video_filter),
                (ImageView) findViewById(R.id.video_new_filter_indicator),
                (TextView) findViewById(R.id.video_filter_name),
                (MultiToggleButton) findViewById(R.id.btn_video_beauty),
                (HorizontalSeekbar) findViewById(R.id.video_beauty_seekbar));
        mFilterController.setFilterRenderer(mFilterRenderer);
        mFilterController.setListener(this);

        mMaskController = new MaskController(this, root, R.id.submenu_video_mask,
                (ImageView) findViewById(R.id.btn_video_mask),
                (ImageView) findViewById(R.id.video_new_mask_indicator));
        mMaskController.setFilterRenderer(mFilterRenderer);
        mMaskController.setListener(this);
        // The controller is registered through both setters, which take the two different listener
        // interfaces this class implements.
        mMaskController.setOnMaskControllerListener(this);

        mLayoutButton = (MultiToggleButton) findViewById(R.id.btn_video_layout);
        // The saved index is applied before the listener below is attached, so restoring it does
        // not run that handler and does not delete clips.
        mLayoutButton.setSelectIndex(CameraPreferences.readScreenLayout(this));
        mLayoutButton.setOnSelectedChangeListener(new MultiToggleButton.OnSelectedChangeListener() {
            @Override
            public void onSelectedChange(int index, boolean userInteraction) {
                // Clips recorded for the previous layout no longer fit and are dropped.
                CameraPreferences.writeScreenLayout(CameraActivity.this, index);
                // Deleting the clips empties mClipFilenames, so the clip count can never exceed
                // the cell count of the newly chosen layout.
                deleteClips();
                updateRecordState();
            }
        });

        findViewById(R.id.btn_video_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CameraActivity.this, AppSettings.class);
                intent.putExtra(CameraPreferences.INTENT_KEY_VIDEO_SETTING, true);
                startActivity(intent);
            }
        });

        mRecordState = (TextView) findViewById(R.id.video_record_state);
        // Created once and reused for every merge. startVideoRecording checks isDecoding on it.
        mMovieMuxer = new MovieMuxer(this);

        mOrientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                // An unknown reading, for example with the device lying flat, keeps the last known
                // value; the starting value is 0.
                if (orientation != ORIENTATION_UNKNOWN) {
                    mOrientation = orientation;
                }
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without camera permission the permission screen is started and the camera stays closed.
        if (!PermissionManager.checkSelfPermission(this, PermissionManager.RequestPermission.CAMERA)) {
            PermissionActivity.startActivityForResult(this,
                    PermissionManager.RequestPermission.CAMERA, REQ_CODE_CAMERA_PERMMISSION);
            return;
        }
        // The orientation listener and the camera start only once permission is held. The
        // SurfaceTexture comes later through onSurfaceTextureAvailable.
        mOrientationListener.enable();
        openCamera();
        mPreview.onResume();
    }

    @Override
    public void onPause() {
        // Stopping before closeCamera finishes the clip, so it is still registered in the gallery
        // or queued for the collage.
        if (mMediaRecorderRecording) {
            stopVideoRecording();
        }
        mOrientationListener.disable();
        closeCamera();
        // The paused GL surface drops its texture; the renderer reports a new one on resume.
        mSurfaceTexture = null;
        mPreview.onPause();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A refused permission closes the screen. Other request codes go on to the default
        // handling.
        if (requestCode == REQ_CODE_CAMERA_PERMMISSION && resultCode != RESULT_OK) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // An open menu closes first.
        if (!mFilterController.onBackPressed() && !mMaskController.onBackPressed()) {
            super.onBackPressed();
        }
    }

    private void openCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // If there is no back camera, the ID stays at 0 and the first camera is used.
        mCameraId = 0;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                mCameraId = i;
                break;
            }
        }
        try {
            // Open throws when the camera is busy or missing. The dialog then finishes the
            // activity and mCameraDevice stays null.
            mCameraDevice = Camera.open(mCameraId);
        } catch (RuntimeException e) {
            Log.e(TAG, "fail to connect Camera", e);
            CameraUtil.showErrorAndFinish(this, R.string.cannot_connect_camera);
            return;
        }
        // The info is read again for the chosen ID, because when no back camera is found the loop
        // leaves info holding the last camera's data.
        Camera.getCameraInfo(mCameraId, info);
        mIsFrontFacing = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
        mCameraOrientation = info.orientation;
        // The screen stays portrait: the preview turns by the camera's orientation, mirrored on the front.
        mCameraDevice.setDisplayOrientation(mIsFrontFacing ? (360 - mCameraOrientation) % 360 : mCameraOrientation);

        Camera.Parameters parameters = mCameraDevice.getParameters();
        // This is null when the device has no preferred video size, and the current preview size
        // is then used.
        Camera.Size size = parameters.getPreferredPreviewSizeForVideo();
        if (size == null) {
            size = parameters.getPreviewSize();
        }
        parameters.setPreviewSize(size.width, size.height);
        mCameraDevice.setParameters(parameters);
        // Kept as the recorder's video size and as the basis of the collage size in mergeClips.
        mPreviewSize = size;
        mPreview.setPreviewSize(size.width, size.height);

        // The menus receive the camera ID, size and rotation before the preview starts, since
        // onPreviewStarted follows in startPreview.
        mFilterController.initialize(mCameraId, mIsFrontFacing);
        mMaskController.initialize();
        mMaskController.setPreviewInfo(size.width, size.height, mCameraOrientation, mIsFrontFacing);
        // This starts the preview only if the SurfaceTexture has already arrived.
        startPreview();
    }

    private void startPreview() {
        // Both the camera and the preview texture are needed; whichever comes last starts it.
        if (mCameraDevice == null || mSurfaceTexture == null) {
            return;
        }
        try {
            mCameraDevice.setPreviewTexture(mSurfaceTexture);
            mCameraDevice.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "fail to start preview", e);
            return;
        }
        // The preview and the mask menu are told only after the preview really started; after a
        // failure they stay unnotified.
        mPreview.onPreviewStarted(true);
        mMaskController.onPreviewStarted();
    }

    private void closeCamera() {
        if (mCameraDevice != null) {
            // The mask menu is told first, and the frame callback is removed before stopPreview,
            // so no frame reaches a camera that is being released.
            mMaskController.onPreviewStopped();
            mCameraDevice.setPreviewCallback(null);
            mCameraDevice.stopPreview();
            mCameraDevice.release();
            // Null marks the camera as closed for every other method here.
            mCameraDevice = null;
            mPreview.onPreviewStarted(false);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        mSurfaceTexture = surface;
        startPreview();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the texture. Clearing the field stops
        // startPreview from handing the camera a dead one.
        mSurfaceTexture = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public void startPreviewCallback(boolean start) {
        if (mCameraDevice != null) {
            mCameraDevice.setPreviewCallback(start ? this : null);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The device angle is rounded to the nearest multiple of 90: 350 gives 395/90×90 = 360 %
        // 360 = 0, 100 gives 90 and 225 gives 270.
        mMaskController.onPreviewFrame(data, (mOrientation + 45) / 90 * 90 % 360);
    }

    @Override
    public void onCapture() {
        // A tap on the selected filter or mask item starts recording, the next one stops it.
        if (mMediaRecorderRecording) {
            stopVideoRecording();
        } else {
            startVideoRecording();
        }
    }

    @Override
    public void onSubMenuVisibilityChanged(boolean visible) {
    }

    private int[] getScreenLayout() {
        // Requires the button index to be 0, 1 or 2.
        return SCREEN_LAYOUTS[mLayoutButton.getSelectIndex()];
    }

    private void startVideoRecording() {
        // No recording while the camera is closed or the last collage is still being merged.
        if (mCameraDevice == null || mMovieMuxer.isDecoding()) {
            return;
        }
        int[] layout = getScreenLayout();
        String path;
        // A single cell records straight to its final file. A collage records clip_0.mp4,
        // clip_1.mp4 and so on in the cache, numbered by the clips already kept.
        if (layout[0] * layout[1] == 1) {
            path = generateVideoFilename();
        } else {
            path = new File(getCacheDir(), "clip_" + mClipFilenames.size() + ".mp4").getPath();
        }
        // The recording hint is the camera's rotation relative to how the device is held.
        int orientation = (mOrientation + 45) / 90 * 90 % 360;
        // For example, with the device held at 90: a back sensor at 90 gives 180, and a front
        // sensor at 270 gives (270 − 90 + 360) % 360 = 180. Held upright, a back sensor at 90
        // gives 90.
        int hint = mIsFrontFacing ? (mCameraOrientation - orientation + 360) % 360
                : (mCameraOrientation + orientation) % 360;

        mMediaRecorder = new MovieRecorder(this, mPreview);
        mMediaRecorder.setOutputFile(path);
        mMediaRecorder.setVideoSize(mPreviewSize.width, mPreviewSize.height);
        mMediaRecorder.setOrientationHint(hint);
        mMediaRecorder.setIsFrontFacing(mIsFrontFacing);
        // This defaults to true when the setting has never been written.
        mMediaRecorder.setIsMaxFrameRate(CameraPreferences.getBoolean(this,
                CameraPreferences.key_settings_video_frame_rate_max, true));
        try {
            // If start fails, the flags, icons and clip list are left unchanged, so the next tap
            // tries again.
            mMediaRecorder.start();
        } catch (RuntimeException e) {
            Log.e(TAG, "fail to start recording", e);
            AppUtil.showToast(this, R.string.video_record_failed);
            return;
        }
        // For example, a back camera with hint 90 gives (90 − 90 + 360) % 360 = 0, and a front
        // camera with hint 270 gives (90 − 90 + 360) % 360 = 0.
        if (mClipFilenames.isEmpty()) {
            // The merged video takes the rotation MovieRecorder gives the clips.
            mClipOrientation = ((mIsFrontFacing ? 360 - hint : hint) - 90 + 360) % 360;
        }
        mVideoFilename = path;
        mMediaRecorderRecording = true;
        // While recording, the selected item in both menus shows a stop icon.
        mFilterController.setSelectedIcon(SubMenuController.OverlayIconType.OVERLAY_ICON_STOP);
        mMaskController.setSelectedIcon(SubMenuController.OverlayIconType.OVERLAY_ICON_STOP);
        updateRecordState();
    }

    private void stopVideoRecording() {
        // This is reached only while mMediaRecorderRecording is true, so mMediaRecorder is the
        // recorder started last.
        mMediaRecorder.stop();
        mMediaRecorderRecording = false;
        mFilterController.setSelectedIcon(SubMenuController.OverlayIconType.OVERLAY_ICON_RECORD);
        mMaskController.setSelectedIcon(SubMenuController.OverlayIconType.OVERLAY_ICON_RECORD);

        int[] layout = getScreenLayout();
        // In a collage, reaching the cell count starts the merge; for a 2×2 layout, that is the
        // fourth stop.
        if (layout[0] * layout[1] == 1) {
            addVideoToGallery(mVideoFilename);
        } else {
            mClipFilenames.add(mVideoFilename);
            if (mClipFilenames.size() == layout[0] * layout[1]) {
                mergeClips(layout);
            }
        }
        updateRecordState();
    }

    private void mergeClips(int[] layout) {
        // Here the count always equals the layout's cell count.
        int count = mClipFilenames.size();
        Uri[] uris = new Uri[count];
        for (int i = 0; i < count; i++) {
            uris[i] = Uri.fromFile(new File(mClipFilenames.get(i)));
        }
        // The clips have the portrait preview size cropped to the preview's ratio, as
        // MovieRecorder records them; the collage keeps that size.
        int width = DisplayUtil.getPortraitWidth(mPreviewSize.width, mPreviewSize.height);
        int height = DisplayUtil.getPortraitHeight(mPreviewSize.width, mPreviewSize.height);
        float ratio = mPreview.getOutputRatio();
        int clipWidth = DisplayUtil.getActualWidthByRatio(width, height, ratio);
        int clipHeight = DisplayUtil.getActualHeightByRatio(width, height, ratio);
        try {
            // The merged file gets a new name in the movie folder, the cache directory serves as
            // the work folder, and the clip size is passed as both input and output size. This
            // activity receives the completion callback.
            mMovieMuxer.combineMultiRecordingFiles(generateVideoFilename(), getCacheDir().getPath(), uris, count,
                    layout[1], layout[0], clipWidth, clipHeight, clipWidth, clipHeight, mClipOrientation, this);
        } catch (RuntimeException e) {
            Log.e(TAG, "fail to merge clips", e);
            AppUtil.showToast(this, R.string.video_record_failed);
            // If the merge fails to start, the clips are dropped, so the next recording begins a
            // new collage.
            deleteClips();
        }
    }

    @Override
    public void onRenderedFirstEncodedFrame(android.graphics.Bitmap image, int handle) {
    }

    @Override
    public void onCompletedMergeMovieFile(final String videoFileName, final String videoFilePath,
                                          long fileSize, int videoWidth, int videoHeight) {
        // runOnUiThread is used because the callback's thread is not known and updateRecordState
        // touches views; it runs at once when already on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                addVideoToGallery(videoFilePath);
                deleteClips();
                updateRecordState();
            }
        });
    }

    private void deleteClips() {
        // Delete results are ignored. The list is cleared either way, which is what ends the
        // collage in progress.
        for (String clip : mClipFilenames) {
            new File(clip).delete();
        }
        mClipFilenames.clear();
    }

    private void updateRecordState() {
        int[] layout = getScreenLayout();
        int cells = layout[0] * layout[1];
        // Shows which cell is being recorded, and in a collage which cell comes next.
        if (mMediaRecorderRecording || !mClipFilenames.isEmpty()) {
            // For example, with a 2×2 layout and one clip kept, this passes cell 2 and cells 4
            // while recording, and cell 1 and cells 4 between recordings.
            int cell = mClipFilenames.size() + (mMediaRecorderRecording ? 1 : 0);
            mRecordState.setText(getString(R.string.video_record_state, cell, cells));
            mRecordState.setVisibility(View.VISIBLE);
        } else {
            mRecordState.setVisibility(View.GONE);
        }
    }

    private static String generateVideoFilename() {
        File dir = new File(StorageUtil.DIRECTORY_MOVIE);
        // The folder is created on demand. The name resolves only to the second.
        dir.mkdirs();
        String name = new SimpleDateFormat("'VID'_yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return new File(dir, name + ".mp4").getPath();
    }

    private void addVideoToGallery(String path) {
        File file = new File(path);
        String name = file.getName();
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        // The names used here always end in ".mp4", so lastIndexOf finds the dot and the title is
        // the name without its extension.
        values.put(MediaStore.Video.Media.TITLE, name.substring(0, name.lastIndexOf('.')));
        values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATE_TAKEN, now);
        // By MediaStore convention, DATE_TAKEN is in milliseconds while DATE_MODIFIED and
        // DATE_ADDED are in seconds.
        values.put(MediaStore.Video.Media.DATE_MODIFIED, now / 1000);
        values.put(MediaStore.Video.Media.DATE_ADDED, now / 1000);
        values.put(MediaStore.Video.Media.DATA, path);
        values.put(MediaStore.Video.Media.SIZE, file.length());
        Uri uri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        // A null URI means MediaStore refused the row, even though the file itself is already
        // written.
        AppUtil.showToast(this, uri != null ? R.string.saved : R.string.video_record_failed);
    }
}
