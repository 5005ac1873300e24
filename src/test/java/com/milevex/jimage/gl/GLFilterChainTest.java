/*
 * Checks, under Robolectric, that the GL filter classes compute the right wiring, shader
 * parameters and geometry, with no real drawing. Each test builds filters over input frames made
 * by frame() and pushes them through run(), which sets the output size, attaches the input texture
 * and draws. It then reads back the resulting textures, uniforms and coordinate buffers. Two tests
 * use the RecordingGLES20 shadow, which records texture bindings per draw and uploaded matrices in
 * static lists. sDrawnTextures is never cleared, so tests read its last entry; sMatrices is
 * cleared before it is read.
 */
package com.milevex.jimage.gl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.jfilter.jdk.datastruct.J_FaceDetectorInfo;
import com.milevex.jimage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/** GLES20 draws nothing here but hands out ids, so these check the wiring Java computes. */
@RunWith(RobolectricTestRunner.class)
public class GLFilterChainTest {
    /**
     * Application context from Robolectric's environment, passed to the filters and to
     * GLFilterType where they take a Context.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    /** Records the textures on units 0 and 1 at each draw, and each matrix uploaded. */
    @Implements(GLES20.class)
    public static class RecordingGLES20 extends ShadowGLES20 {
        /**
         * One snapshot of units 0 and 1 per glDrawArrays call, in draw order; it is never cleared,
         * so tests read the last entry.
         */
        static final ArrayList<int[]> sDrawnTextures = new ArrayList<>();
        /**
         * Copies of every glUniformMatrix4fv upload in call order; each is cloned so that later
         * writes to the caller's array leave the record alone.
         */
        static final ArrayList<float[]> sMatrices = new ArrayList<>();
        /** Runs once inside the next texture upload. */
        static Runnable sDuringUpload;
        /**
         * Texture ids last bound on units 0 and 1; binds on higher units are not recorded.
         */
        private static final int[] sBound = new int[2];
        /**
         * Active unit as an offset from GL_TEXTURE0, so GL_TEXTURE1 gives 1.
         */
        private static int sUnit;

        @Implementation
        protected static void glTexParameteri(int target, int pname, int param) {
            // The hook is cleared before it runs, so it fires only once and a parameter call made
            // from inside it cannot run it again.
            Runnable during = sDuringUpload;
            sDuringUpload = null;
            if (during != null) {
                during.run();
            }
        }

        @Implementation
        protected static void glActiveTexture(int texture) {
            sUnit = texture - GLES20.GL_TEXTURE0;
        }

        @Implementation
        protected static void glBindTexture(int target, int texture) {
            // Units past 1 are ignored, which keeps the index inside sBound.
            if (sUnit < sBound.length) {
                sBound[sUnit] = texture;
            }
        }

        @Implementation
        protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
            sMatrices.add(value.clone());
        }

        @Implementation
        protected static void glDrawArrays(int mode, int first, int count) {
            // The clone freezes the bindings at this draw; without it, later binds would change
            // entries already recorded.
            sDrawnTextures.add(sBound.clone());
        }
    }

    /**
     * Builds a framebuffer of the given size whose texture id the tests feed to filters as a
     * camera frame.
     */
    static GLFrameBuffer frame(int width, int height) {
        GLFrameBuffer frame = new GLFrameBuffer();
        frame.prepareFrameBuffer(width, height);
        return frame;
    }

    /**
     * Sets the output to the input's size, then attaches the input texture, then draws, which is
     * the order every test uses.
     */
    static void run(GLFilterBase filter, GLFrameBuffer input) {
        filter.setOutputSize(input.getWidth(), input.getHeight());
        filter.setInputFrameBuffer(input.getTexture());
        filter.draw();
    }

    /**
     * Reads the whole buffer by capacity, whatever its position; duplicate() leaves the filter's
     * own buffer position untouched.
     */
    static float[] floats(FloatBuffer buffer) {
        float[] values = new float[buffer.capacity()];
        buffer.duplicate().get(values);
        return values;
    }

    /**
     * The table holds four bytes per input level, so level 51 channel 1 is byte 205; the mask
     * undoes Java's signed byte, so 0xff reads as 255, not −1.
     */
    private static int lookup(GLFilterToneCurve curve, int level, int channel) {
        return curve.mToneCurveBytes[level * 4 + channel] & 0xff;
    }

    @Test
    public void everyAppFilterIdBuildsAChainThatRendersAFrame() {
        // 201, 209 and 901 are single ids, and each pair below is an inclusive range, so 221 to
        // 230 adds ten ids.
        ArrayList<Integer> ids = new ArrayList<>(Arrays.asList(201, 209, 901));
        int[][] ranges = {{221, 230}, {301, 307}, {351, 366}, {401, 409}, {501, 505}, {551, 553}};
        for (int[] range : ranges) {
            for (int id = range[0]; id <= range[1]; id++) {
                ids.add(id);
            }
        }
        GLFrameBuffer camera = frame(720, 960);
        for (int id : ids) {
            GLFilterBase chain = GLFilterType.getFilterSet(mContext, id);
            // GLFilterType returns a plain GLFilterBase for an unknown id, as the last two asserts
            // show, so this rejects that fallback.
            assertNotEquals("id " + id, GLFilterBase.class, chain.getClass());
            run(chain, camera);
            // Each chain must yield a valid output frame at the camera's 720 width and a texture
            // of its own, not the input texture.
            assertTrue("id " + id, chain.getOutputFrame().isValid());
            assertEquals(720, chain.getOutputWidth());
            assertNotEquals(camera.getTexture(), chain.getOutputTexture());
        }
        // Ids outside the known sets, such as 130 and 4711, fall back to the plain base class.
        assertEquals(GLFilterBase.class, GLFilterType.getFilterSet(mContext, 130).getClass());
        assertEquals(GLFilterBase.class, GLFilterType.getFilterSet(mContext, 4711).getClass());
    }

    @Test
    public void groupsWireTheirInputsIntoTheRightSlots() {
        GLFrameBuffer camera = frame(720, 960);

        GLFilterGaussianSelectiveBlur tiltShift = new GLFilterGaussianSelectiveBlur();
        run(tiltShift, camera);
        // In the tilt shift group the blur result (filter 0) goes into the focus pass's second
        // input, while the focus pass reads the unblurred camera frame as its source.
        GLFilterSelectiveFocus focus = (GLFilterSelectiveFocus) tiltShift.mFilters.get(1);
        assertEquals(camera.getTexture(), focus.mFilterSourceTexture);
        assertEquals(tiltShift.mFilters.get(0).getOutputTexture(), focus.mInputTextures[1]);
        // The group's output frame is its last member's frame itself, not a copy.
        assertSame(focus.getOutputFrame(), tiltShift.getOutputFrame());

        // Food: grayscale, tone curve, saturation, compose, dehaze.
        GLFilterFood food = new GLFilterFood(mContext);
        run(food, camera);
        // The compose pass takes three inputs: the camera in the source slot, the saturation
        // output in slot 1 and the grayscale output in slot 2.
        GLFilterTwoInput compose = (GLFilterTwoInput) food.mFilters.get(3);
        assertEquals(camera.getTexture(), compose.mFilterSourceTexture);
        assertEquals(food.mFilters.get(2).getOutputTexture(), compose.mInputTextures[1]);
        assertEquals(food.mFilters.get(0).getOutputTexture(), compose.mInputTextures[2]);
        // Dehaze reads the compose output, and its frame is the group's output.
        assertEquals(compose.getOutputTexture(), food.mFilters.get(4).mFilterSourceTexture);
        assertSame(food.mFilters.get(4).getOutputFrame(), food.getOutputFrame());

        // Holga: contrast, blue scaling, blur, overlay of the blurred copy on the sharp one.
        GLFilterHolga holga = new GLFilterHolga();
        run(holga, camera);
        GLFilterTwoInput overlay = (GLFilterTwoInput) holga.mFilters.get(3);
        // The overlay's base is the blue-scaled sharp image (filter 1), not the raw camera, and
        // its second input is the blurred copy (filter 2).
        assertEquals(holga.mFilters.get(1).getOutputTexture(), overlay.mFilterSourceTexture);
        assertEquals(holga.mFilters.get(2).getOutputTexture(), overlay.mInputTextures[1]);
    }

    @Test
    public void toneCurvesBecomeLookupTables() {
        GLFilterToneCurve curve = new GLFilterToneCurve();
        // Before any control points are set the table is the identity, so level 128 maps to 128.
        assertEquals(128, lookup(curve, 128, 0));

        // Food's curve: black lifted to 0.07, 0.2 to 0.4.
        curve.setRgbCompositeControlPoints(new PointF[]{
                new PointF(0f, 0.07f), new PointF(0.2f, 0.4f), new PointF(1f, 1f)});
        // Worked: level 0 maps to 0.07 × 255 = 17.85, rounded to 18; level 51 is 0.2 of full scale
        // and maps to 0.4 × 255 = 102; 255 stays 255. The composite curve applies to every colour
        // channel.
        assertEquals(18, lookup(curve, 0, 0));
        assertEquals(102, lookup(curve, 51, 1));
        assertEquals(255, lookup(curve, 255, 2));
        // The table must never fall from one level to the next, so the interpolation between
        // control points cannot dip.
        for (int i = 1; i < 256; i++) {
            assertTrue(lookup(curve, i, 0) >= lookup(curve, i - 1, 0));
        }

        // A channel's own curve comes first, then the composite.
        curve.setRgbCompositeControlPoints(new PointF[]{new PointF(0f, 0.2f), new PointF(1f, 1f)});
        curve.setRedControlPoints(new PointF[]{new PointF(0f, 0f), new PointF(1f, 0.5f)});
        // Worked: red 255 first goes through the red curve to 0.5, then through the composite line
        // from 0.2 to 1 to 0.2 + 0.8 × 0.5 = 0.6, and 0.6 × 255 = 153. Green has no curve of its
        // own, so 255 goes through the composite to 255.
        assertEquals(153, lookup(curve, 255, 0));
        assertEquals(255, lookup(curve, 255, 1));
    }

    @Test
    public void settingsReachTheShaderInShaderUnits() {
        // A contrast setting of 40 must reach the shader as 1.368, and 0 as the neutral 1.
        assertEquals(1.368f, new GLFilterContrast(40).mParam, 0.001f);
        assertEquals(1f, new GLFilterContrast(0).mParam, 1e-6f);
        GLFilterBrightness brightness = new GLFilterBrightness(0f);
        brightness.setBrightness(20);
        // Brightness is divided by 255, so 20 becomes about 0.078.
        assertEquals(20 / 255f, brightness.mParam, 1e-6f);
        // The ARGB int is reordered into RGBA floats: red 0xff gives 1, green and blue follow from
        // 0x10 and 0xbe, and alpha 0x40 goes last.
        assertArrayEquals(new float[]{1f, 0x10 / 255f, 0xbe / 255f, 0x40 / 255f},
                new GLFilterColorOverlay(0x40ff10be).mDarkColor, 1e-6f);
        GLFilterBlendAlpha blend = new GLFilterBlendAlpha(0.3f);
        blend.setValue(0.6f);
        // setValue alone leaves the mix at its constructed 0.3; only after supportValueRange(true)
        // does the stored 0.6 apply, so the value is kept while it is not in use.
        assertEquals(0.3f, blend.getMix(), 0f);
        blend.supportValueRange(true);
        assertEquals(0.6f, blend.getMix(), 0f);
    }

    @Test
    public void multiFrameTilesTheFrameAndCropsEachTile() {
        GLMultiFrame grid = new GLMultiFrame();
        grid.setMultiFrame(2, 1);
        // Two columns and one row give two tile quads; tile 1 spans clip x 0 to 1 over the full
        // height, which is the right half.
        assertEquals(2, grid.mMultiFrame.size());
        assertArrayEquals(new float[]{0f, -1f, 1f, -1f, 0f, 1f, 1f, 1f}, floats(grid.mMultiFrame.get(1)), 1e-6f);
        // The texture coordinates crop the frame to its middle half in x, from 0.25 to 0.75, and
        // keep the full height for the half-width tile.
        assertArrayEquals(new float[]{0.25f, 0f, 0.75f, 0f, 0.25f, 1f, 0.75f, 1f},
                floats(grid.getTexCoordArray()), 1e-6f);
    }

    @Test
    public void multiFilterRunsEachCellThroughItsOwnFilter() {
        GLMultiFilter multi = new GLMultiFilter();
        GLFilterBase gray = new GLFilterGrayscale();
        // The null in slot 1 still gets a cell, as the size check below shows, and the two plain
        // bases count as cells too.
        multi.setMultiFilter(2, 2, new ArrayList<>(Arrays.asList(gray, null, new GLFilterBase(), new GLFilterBase())));
        run(multi, frame(720, 960));
        assertEquals(4, multi.mFilters.size());
        for (GLFilterBase cell : multi.mFilters) {
            // Each cell renders at a quarter of the frame, 720/2 by 960/2 = 360 by 480, while the
            // multi filter keeps the full 720 width.
            assertEquals(360, cell.getOutputWidth());
            assertEquals(480, cell.getOutputHeight());
        }
        // Cell 1 is the top right quarter.
        assertArrayEquals(new float[]{0.5f, 0.5f, 1f, 0.5f, 0.5f, 1f, 1f, 1f},
                floats(multi.mMultiTexCoordArray.get(1)), 1e-6f);
        assertEquals(720, multi.getOutputWidth());
    }

    @Test
    public void multiFilterSetAgainDrawsOnlyTheNewCells() {
        GLMultiFilter multi = new GLMultiFilter();
        GLFilterBase old = new GLFilterGrayscale();
        multi.setMultiFilter(2, 1, new ArrayList<>(Arrays.asList(old, new GLFilterBase())));
        run(multi, frame(720, 960));
        GLFilterBase cell = new GLFilterBase();
        // Replacing a 2 by 1 layout with a single cell must drop the old cells, size the new cell
        // to the whole frame, and release the old filter, whose program id reads 0 afterwards.
        multi.setMultiFilter(1, 1, new ArrayList<>(Arrays.asList(cell)));
        run(multi, frame(720, 960));
        assertEquals(Arrays.asList(cell), multi.mFilters);
        assertEquals(720, cell.getOutputWidth());
        assertEquals(0, old.getProgram());
    }

    @Test
    public void maskIsPlacedOnTheEyesOnceAFaceIsSeenTwice() {
        GLFilterOverlayMask mask = new GLFilterOverlayMask(mContext);
        // The last three arguments put the mask's eye anchors at x 0.25 and 0.75 and y 0.5 of its
        // texture; assertOnEye checks those points below.
        mask.setOverlayMask(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888), 1, 1, 1, 0.25f, 0.75f, 0.5f);
        J_FaceDetectorInfo face = new J_FaceDetectorInfo();
        face.numDetectedFaces = 1;
        face.previewWidth = 720;
        face.previewHeight = 1280;
        face.eyeLeft[0].set(180, 320);
        face.eyeRight[0].set(540, 320);
        GLSingleFrame maskFrame = (GLSingleFrame) mask.mFilters.get(0);

        mask.setFaceInfo(face);
        run(mask, frame(720, 1280));
        // After a single face report the mask is not placed, so its MVP matrix is still the shared
        // identity.
        assertSame(GLFilterBase.IDENTITY_MATRIX, maskFrame.mMVPMatrix);

        mask.setFaceInfo(face);
        run(mask, frame(720, 1280));
        // Eye midpoint at (0.5, 0.25) of the preview: clip (0, 0.5); eye distance = mask's: scale 1.
        float[] mvp = maskFrame.mMVPMatrix;
        // In the column-major matrix, entries 12 and 13 hold the translation and entries 0 and 1
        // the scaled cosine and sine of the tilt; level eyes give 1 and 0.
        assertEquals(0f, mvp[12], 1e-5f);
        assertEquals(0.5f, mvp[13], 1e-5f);
        assertEquals(1f, mvp[0], 1e-5f);
        assertEquals(0f, mvp[1], 1e-5f);
    }

    /** Where the mask texture point (s, 0.5) of the quad lands must be the eye, in clip space. */
    private static void assertOnEye(Point eye, float[] mvp, float[] quad, float s) {
        // Interpolates the quad s of the way from corner 0 to corner 1 and half of the way from
        // corner 0 to corner 2, then projects that point with the matrix.
        float[] point = {quad[0] + s * (quad[2] - quad[0]) + 0.5f * (quad[4] - quad[0]),
                quad[1] + s * (quad[3] - quad[1]) + 0.5f * (quad[5] - quad[1]), 0f, 1f};
        float[] clip = new float[4];
        Matrix.multiplyMV(clip, 0, mvp, 0, point, 0);
        // The expected values assume a 720x1280 output: x maps by /360 − 1 and y by 1 − /640,
        // flipping y, so pixel (360, 640) lands on the clip origin.
        assertEquals(eye.x / 360f - 1f, clip[0], 1e-4f);
        assertEquals(1f - eye.y / 640f, clip[1], 1e-4f);
    }

    @Test
    @Config(shadows = RecordingGLES20.class)
    public void maskEyeAnchorsLandOnTheEyesOfEachFace() {
        GLFilterOverlayMask mask = new GLFilterOverlayMask(mContext);
        mask.setOverlayMask(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888), 1, 1, 1, 0.25f, 0.75f, 0.5f);
        J_FaceDetectorInfo face = new J_FaceDetectorInfo();
        face.numDetectedFaces = 2;
        face.previewWidth = 720;
        face.previewHeight = 1280;
        face.eyeLeft[0].set(260, 400);
        face.eyeRight[0].set(460, 400);
        // The second face is tilted.
        face.eyeLeft[1].set(90, 1000);
        face.eyeRight[1].set(270, 900);
        mask.setFaceInfo(face);
        // The second report is what places the mask, as the previous test shows.
        mask.setFaceInfo(face);
        // Cleared so that index 2i below is face i's MVP upload from this draw alone.
        RecordingGLES20.sMatrices.clear();
        run(mask, frame(720, 1280));

        // Each face's draw uploads uMVPMatrix, then uTexMatrix.
        float[] quad = floats(mask.mFilters.get(0).getVertexArray());
        for (int i = 0; i < 2; i++) {
            float[] mvp = RecordingGLES20.sMatrices.get(2 * i);
            // Both faces must land their anchors on their own eyes, including the tilted face,
            // whose eyes differ by 100 pixels in y.
            assertOnEye(face.eyeLeft[i], mvp, quad, 0.25f);
            assertOnEye(face.eyeRight[i], mvp, quad, 0.75f);
        }
    }

    @Test
    public void maskFollowsAnOutputThatChangesOnlyInHeight() {
        GLFilterOverlayMask mask = new GLFilterOverlayMask(mContext);
        mask.setOverlayMask(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888), 1, 1, 1, 0.25f, 0.75f, 0.5f);
        J_FaceDetectorInfo face = new J_FaceDetectorInfo();
        face.numDetectedFaces = 1;
        face.previewWidth = 720;
        face.previewHeight = 1280;
        face.eyeLeft[0].set(260, 400);
        face.eyeRight[0].set(460, 400);
        mask.setFaceInfo(face);
        mask.setFaceInfo(face);
        run(mask, frame(720, 960));
        // Only the height changes, from 960 to 1280; the matrix must be recomputed for it, since
        // assertOnEye checks against 1280-tall clip space.
        run(mask, frame(720, 1280));

        float[] mvp = ((GLSingleFrame) mask.mFilters.get(0)).mMVPMatrix;
        float[] quad = floats(mask.mFilters.get(0).getVertexArray());
        assertOnEye(face.eyeLeft[0], mvp, quad, 0.25f);
        assertOnEye(face.eyeRight[0], mvp, quad, 0.75f);
    }

    /** True once the thread waits for the monitor of the object. */
    private static boolean waitsFor(Thread thread, Object lock) {
        // The MX bean reports the lock a thread is blocked on or waiting on; a null ThreadInfo
        // means the thread has ended or is not known.
        ThreadInfo state = ManagementFactory.getThreadMXBean().getThreadInfo(thread.getId());
        LockInfo info = state != null ? state.getLockInfo() : null;
        // LockInfo carries no reference to the object, so the object is matched by its identity
        // hash and class name.
        return info != null && info.getIdentityHashCode() == System.identityHashCode(lock)
                && info.getClassName().equals(lock.getClass().getName());
    }

    @Test
    @Config(shadows = RecordingGLES20.class)
    public void overlayChangedDuringItsUploadIsUploadedAtTheNextDraw() throws Exception {
        final GLFilterOverlayImage overlay = new GLFilterOverlayImage(mContext).setOverlayResource(R.drawable.gl_overlay_light);
        // Both calls set the same drawable; the test depends only on the second call coming while
        // the first bitmap is being uploaded.
        final Thread change = new Thread(() -> overlay.setOverlayResource(R.drawable.gl_overlay_light));
        GLFrameBuffer camera = frame(720, 960);
        overlay.setOutputSize(720, 960);
        // The change comes while the GL thread uploads the first bitmap.
        RecordingGLES20.sDuringUpload = () -> {
            change.start();
            // Spins until the change thread is blocked on the overlay's monitor or has finished,
            // so the second set is pending or done before this upload returns.
            while (change.isAlive() && !waitsFor(change, overlay)) {
                Thread.yield();
            }
        };
        run(overlay, camera);
        // Unit 1 of the last draw is the overlay texture the first draw used.
        int first = RecordingGLES20.sDrawnTextures.get(RecordingGLES20.sDrawnTextures.size() - 1)[1];
        // Joining lets a blocked setter finish, once the upload has released the monitor, before
        // the second draw.
        change.join();

        run(overlay, camera);
        int second = RecordingGLES20.sDrawnTextures.get(RecordingGLES20.sDrawnTextures.size() - 1)[1];
        assertNotEquals(0, second);
        // The second draw must bind a new, nonzero texture, which shows the change made during the
        // upload was not lost.
        assertNotEquals(first, second);
    }

    @Test
    @Config(shadows = RecordingGLES20.class)
    public void overlayPassReadsThePreviousPassAndTheOverlayOnItsFirstDraw() {
        // Id 553 gives a group whose second member is an image overlay.
        GLFilterGroup chain = (GLFilterGroup) GLFilterType.getFilterSet(mContext, 553);
        run(chain, frame(720, 960));
        GLFilterOverlayImage overlay = (GLFilterOverlayImage) chain.mFilters.get(1);
        int[] read = RecordingGLES20.sDrawnTextures.get(RecordingGLES20.sDrawnTextures.size() - 1);
        // On its very first draw the overlay pass must read the previous pass on unit 0 and its
        // own uploaded bitmap on unit 1, already nonzero.
        assertEquals(chain.mFilters.get(0).getOutputTexture(), read[0]);
        assertEquals(overlay.mBitmapTexture, read[1]);
        assertNotEquals(0, read[1]);
    }

    @Test
    public void captureFrameReadsRowsInBitmapOrderWithTheMirrorAsked() {
        // By default t is swapped against the full rectangle, so rows come back in bitmap order;
        // FLIP_H also swaps s, and FLIP_V undoes the t swap, which gives the full rectangle
        // itself.
        assertArrayEquals(new float[]{0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f},
                floats(new GLCaptureFrame().getTexCoordArray()), 0f);
        assertArrayEquals(new float[]{1f, 1f, 0f, 1f, 1f, 0f, 0f, 0f},
                floats(new GLCaptureFrame(GLCaptureFrame.FlipMode.FLIP_H).getTexCoordArray()), 0f);
        assertArrayEquals(GLFilterBase.FULL_RECTANGLE_TEX_COORDS,
                floats(new GLCaptureFrame(GLCaptureFrame.FlipMode.FLIP_V).getTexCoordArray()), 0f);
        GLCaptureFrame capture = new GLCaptureFrame();
        run(capture, frame(4, 3));
        // A 4x3 frame reads back as 12 values, one per pixel.
        assertEquals(12, capture.readPixels().length);
    }
}
