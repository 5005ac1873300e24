/*
 * Drives CameraActivity under Robolectric with one shadow back camera, the needed permissions and
 * a GL ES 2 device config, so the preview runs through GLPreview. Taps on the filter, mask, layout
 * and setting buttons go through SubMenuLayout rows. Results are read from the shadow camera, from
 * private fields by reflection, from the fake media store's video rows and from started intents.
 * Merging of multi-cell recordings goes to the Muxer subclass, which records what it is asked for
 * and lets a test call its listener by hand. Most steps idle the main looper so that posted work
 * runs before the checks.
 */
package com.android.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.database.Cursor;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;

import com.android.jcam.AppSettings;
import com.milevex.jimage.media.MovieMuxer;
import com.milevex.jimage.view.GLPreview;
import com.jfilter.engine.PreviewCallbackProcessor;
import com.milevex.macaron.CameraPreferences;
import com.milevex.macaron.submenu.MaskController;
import com.milevex.macaron.ui.SubMenuLayout;
import com.milevex.macaron.utils.StorageUtil;
import com.piczoo.photolab.testing.FakeMediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    /** Records the merge it is asked for; decoding and encoding draw nothing here. */
    static class Muxer extends MovieMuxer {
        /**
         * These fields hold the arguments of the last merge call, so tests can check them and call
         * the listener themselves.
         */
        Uri[] mUris;
        int mXDiv;
        int mYDiv;
        String mOutput;
        MovieMergeManagerListener mListener;
        /**
         * When set, the merge call throws it only after recording its arguments, so the clip uris
         * are still there for the failure test.
         */
        RuntimeException mFailure;

        Muxer(Activity activity) {
            super(activity);
        }

        @Override
        public void combineMultiRecordingFiles(String outputFilePath, String tmpDir, Uri[] videoFileUri,
                int videoCount, int yDiv, int xDiv, int inputFrameWidth, int inputFrameHeight,
                int outputFrameWidth, int outputFrameHeight, int videoOrientation, MovieMergeManagerListener listener) {
            // Only the first videoCount entries are kept, so mUris.length equals the number of
            // clips handed over.
            mUris = Arrays.copyOf(videoFileUri, videoCount);
            mXDiv = xDiv;
            mYDiv = yDiv;
            mOutput = outputFilePath;
            mListener = listener;
            if (mFailure != null) {
                throw mFailure;
            }
        }
    }

    private ActivityController<CameraActivity> mController;
    private CameraActivity mActivity;

    @Before
    public void setUp() {
        FakeMediaStore.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        // A single back camera with sensor orientation 90; the preview rotation test expects this
        // value back.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        // GL ES 2, so the preview goes through the GL renderer (which draws nothing here).
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(gl);
        // setup runs the activity through create, start and resume.
        mController = Robolectric.buildActivity(CameraActivity.class).setup();
        mActivity = mController.get();
        // the renderer reports its camera texture
        ((GLPreview) mActivity.findViewById(R.id.video_preview)).onPreviewSurfaceTextureCreated(new SurfaceTexture(1), 1);
        // Idling after the texture is reported lets queued work run, so every test starts from a
        // previewing camera.
        idle();
    }

    private static void idle() {
        // Advances the main looper's clock by two seconds, running delayed posts that fall due in
        // that span as well as pending ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static Object field(Object object, Class<?> type, String name) throws Exception {
        // Reads a private field declared on the given type, which may be a superclass of the
        // object's class, as with ShadowCamera's preview callback.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(object);
    }

    /** The row the menu's horizontal list shows for a position. */
    private static View row(SubMenuLayout menu, int position) {
        ViewGroup list = menu.findViewById(com.milevex.macaron.R.id.submenu_list);
        // The list's first child holds a second container whose children are the rows, indexed by
        // position.
        return ((ViewGroup) ((ViewGroup) list.getChildAt(0)).getChildAt(0)).getChildAt(position);
    }

    /** Opens the filter menu and taps the chosen filter, as the record button. */
    private SubMenuLayout tapSelectedFilter() {
        mActivity.findViewById(R.id.btn_video_filter).performClick();
        idle();
        SubMenuLayout menu = mActivity.findViewById(R.id.submenu_video_filter);
        // Tapping the selected row acts as the record button: the first tap starts recording, and
        // later taps alternate between stop and start, as the tests below rely on.
        row(menu, menu.getSelectedPosition()).performClick();
        idle();
        return menu;
    }

    /** The gallery's video rows, newest first: {data, mime type}. */
    private List<String[]> videoRows() {
        // Sorted by _ID descending, so the newest insert comes first.
        Cursor c = mActivity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Video.Media.DATA, MediaStore.Video.Media.MIME_TYPE},
                null, null, MediaStore.Video.Media._ID + " DESC");
        List<String[]> rows = new ArrayList<>();
        while (c.moveToNext()) {
            rows.add(new String[] {c.getString(0), c.getString(1)});
        }
        c.close();
        return rows;
    }

    @Test
    public void opensCameraWithPreviewTextureMaskFramesAndReleasesItOnPause() throws Exception {
        // mCameraDevice is the activity's open camera; after pause it must be null.
        Camera camera = mActivity.mCameraDevice;
        ShadowCamera shadow = shadowOf(camera);
        assertTrue(shadow.isPreviewing());

        // a mask turns the camera's preview frames on, no mask turns them off
        mActivity.findViewById(R.id.btn_video_mask).performClick();
        idle();
        SubMenuLayout masks = mActivity.findViewById(R.id.submenu_video_mask);
        // Row 1 is a mask, so the shadow must hold a preview callback; the none button must then
        // clear it.
        row(masks, 1).performClick();
        assertNotNull(field(shadow, ShadowCamera.class, "previewCallback"));
        masks.findViewById(com.milevex.macaron.R.id.btn_mask_none).performClick();
        assertNull(field(shadow, ShadowCamera.class, "previewCallback"));

        mController.pause();
        assertTrue(shadow.isReleased());
        assertNull(mActivity.mCameraDevice);
    }

    @Test
    public void previewTurnsByTheCameraOrientation() {
        // 90 is the orientation given to the back camera in setUp.
        assertEquals(90, shadowOf(mActivity.mCameraDevice).getDisplayOrientation());
    }

    @Test
    public void faceDetectorGetsTheDeviceTurnInQuarterTurns() throws Exception {
        ((OrientationEventListener) field(mActivity, CameraActivity.class, "mOrientationListener"))
                .onOrientationChanged(100);
        // A preview frame is delivered after a device turn of 100 degrees, and the processor must
        // then hold 90, a quarter-turn value; an empty byte array is enough for the frame.
        mActivity.onPreviewFrame(new byte[0], mActivity.mCameraDevice);
        Object processor = field(field(mActivity, CameraActivity.class, "mMaskController"),
                MaskController.class, "mPreviewCallbackProcessor");
        assertEquals(90, field(processor, PreviewCallbackProcessor.class, "mOrientation"));
    }

    @Test
    public void selectedFilterTapRecordsWithFrameRateSwitchAndNextTapSavesVideo() throws Exception {
        // With the max-frame-rate preference off, the recorder that the tap creates must have its
        // max-frame-rate flag off too.
        CameraPreferences.setBoolean(mActivity, CameraPreferences.key_settings_video_frame_rate_max, false);
        SubMenuLayout menu = tapSelectedFilter();
        assertNotNull(mActivity.mMediaRecorder);
        assertFalse((Boolean) field(mActivity.mMediaRecorder, mActivity.mMediaRecorder.getClass(), "mIsMaxFrameRate"));
        // While recording, the selected row shows the stop drawable and the record-state view is
        // visible.
        assertEquals(com.milevex.macaron.ui.R.drawable.overlay_stop_square,
                field(menu, SubMenuLayout.class, "mDrawableSelected"));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.video_record_state).getVisibility());

        // A second tap stops recording, restores the record drawable and adds exactly one mp4 row
        // in the movie directory.
        row(menu, menu.getSelectedPosition()).performClick();
        assertEquals(com.milevex.macaron.ui.R.drawable.overlay_record_square,
                field(menu, SubMenuLayout.class, "mDrawableSelected"));
        List<String[]> rows = videoRows();
        assertEquals(1, rows.size());
        assertEquals("video/mp4", rows.get(0)[1]);
        assertEquals(new File(StorageUtil.DIRECTORY_MOVIE).getPath(), new File(rows.get(0)[0]).getParent());
    }

    @Test
    public void twoCellLayoutMergesBothClipsIntoOneVideo() {
        // The recording muxer replaces the activity's own, so the merge call is recorded instead
        // of run.
        Muxer muxer = new Muxer(mActivity);
        mActivity.mMovieMuxer = muxer;
        mActivity.findViewById(R.id.btn_video_layout).performClick();
        // One press of the layout button stores screen layout 1.
        assertEquals(1, CameraPreferences.readScreenLayout(mActivity));

        SubMenuLayout menu = tapSelectedFilter();
        row(menu, menu.getSelectedPosition()).performClick();
        // After the first clip stops nothing is merged yet; merging waits for the second clip.
        assertNull(muxer.mUris);
        row(menu, menu.getSelectedPosition()).performClick();
        row(menu, menu.getSelectedPosition()).performClick();

        // Two distinct clip uris are handed over with xDiv 1 and yDiv 2.
        assertEquals(2, muxer.mUris.length);
        assertFalse(muxer.mUris[0].equals(muxer.mUris[1]));
        assertEquals(1, muxer.mXDiv);
        assertEquals(2, muxer.mYDiv);
        // the clips alone go into the gallery as one merged video
        assertEquals(0, videoRows().size());

        // Completing the merge by hand with the recorded output path saves that path as the only
        // gallery video and deletes the first clip file.
        muxer.mListener.onCompletedMergeMovieFile(muxer.mOutput, muxer.mOutput, 10, 720, 960);
        idle();
        assertEquals(1, videoRows().size());
        assertEquals(muxer.mOutput, videoRows().get(0)[0]);
        assertFalse(new File(muxer.mUris[0].getPath()).exists());
    }

    @Test
    public void recordStateHidesOnceMergedVideoIsSaved() {
        Muxer muxer = new Muxer(mActivity);
        mActivity.mMovieMuxer = muxer;
        mActivity.findViewById(R.id.btn_video_layout).performClick();
        SubMenuLayout menu = tapSelectedFilter();
        for (int i = 0; i < 3; i++) {
            // The three taps after the first are stop, start of the second clip and stop, which
            // hands both clips to the muxer.
            row(menu, menu.getSelectedPosition()).performClick();
        }
        View state = mActivity.findViewById(R.id.video_record_state);
        assertEquals(View.VISIBLE, state.getVisibility());

        // The record state is hidden only once the merge reports completion.
        muxer.mListener.onCompletedMergeMovieFile(muxer.mOutput, muxer.mOutput, 10, 720, 960);
        idle();
        assertEquals(View.GONE, state.getVisibility());
    }

    /** A merge that cannot start says the video could not be recorded, and the collage starts over. */
    @Test
    public void failedMergeIsToldAndTheCollageStartsOver() {
        Muxer muxer = new Muxer(mActivity);
        // The merge call throws after recording its arguments.
        muxer.mFailure = new RuntimeException("output cannot be opened");
        mActivity.mMovieMuxer = muxer;
        mActivity.findViewById(R.id.btn_video_layout).performClick();
        SubMenuLayout menu = tapSelectedFilter();
        for (int i = 0; i < 3; i++) {
            row(menu, menu.getSelectedPosition()).performClick();
        }

        // The failure shows the record-failed toast, hides the record state and deletes the first
        // clip.
        assertEquals(mActivity.getString(R.string.video_record_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, mActivity.findViewById(R.id.video_record_state).getVisibility());
        assertFalse(new File(muxer.mUris[0].getPath()).exists());
    }

    @Test
    public void settingsButtonOpensVideoSettings() {
        // The setting button must start AppSettings with the video-setting extra set to true.
        mActivity.findViewById(R.id.btn_video_setting).performClick();
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(AppSettings.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra(CameraPreferences.INTENT_KEY_VIDEO_SETTING, false));
    }
}
