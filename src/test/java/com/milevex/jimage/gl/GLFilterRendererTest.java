/*
 * Drives GLFilterRenderer the way the GL thread does. Each test chooses a filter and post effects,
 * calls processFilters on a 720x960 camera frame, and follows which texture each stage reads and
 * which frame comes out. A replaced filter is torn down only at onPreDraw. The last test checks
 * GLRenderThread, whose queueEvent runs the work on that thread, blocks the caller until it
 * finishes, and rethrows its exception.
 */
package com.milevex.jimage.gl;

import static com.milevex.jimage.gl.GLFilterChainTest.floats;
import static com.milevex.jimage.gl.GLFilterChainTest.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import com.jfilter.jdk.datastruct.J_FaceDetectorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GLFilterRendererTest {
    /**
     * Each test gets a fresh renderer, since JUnit builds a new instance for every test method.
     */
    private final GLFilterRenderer mRenderer = new GLFilterRenderer(RuntimeEnvironment.getApplication());
    private final GLFrameBuffer mCamera = frame(720, 960);

    private static Bitmap sheet() {
        return Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
    }

    /**
     * The face is reported twice because the mask is only placed from the second report on.
     */
    private void showFace() {
        J_FaceDetectorInfo face = new J_FaceDetectorInfo();
        face.numDetectedFaces = 1;
        face.previewWidth = 720;
        face.previewHeight = 960;
        face.eyeLeft[0].set(200, 400);
        face.eyeRight[0].set(500, 400);
        mRenderer.setFaceInfo(face);
        mRenderer.setFaceInfo(face);
    }

    @Test
    public void processFiltersRunsTheFrameThroughTheChosenFilter() {
        // With no filter the ratio is still 0 and processFilters hands back the input frame
        // itself.
        assertEquals(0f, mRenderer.getOutputRatio(), 0f);
        assertSame(mCamera, mRenderer.processFilters(mCamera));

        mRenderer.setFilter(221);
        GLFilterGroup food = (GLFilterGroup) mRenderer.mFilters.get(0);
        assertTrue(food instanceof GLFilterFood);
        assertSame(food.getOutputFrame(), mRenderer.processFilters(mCamera));
        assertEquals(mCamera.getTexture(), food.mFilterSourceTexture);
        // The ratio is output width over height: 720/960 = 0.75.
        assertEquals(0.75f, mRenderer.getOutputRatio(), 1e-6f);

        // Another filter replaces it; the old one is destroyed on the GL thread's next frame.
        mRenderer.setFilter(501);
        assertEquals(1, mRenderer.mFilters.size());
        assertTrue(mRenderer.mFilters.get(0) instanceof GLFilterGrayscale);
        // The food group keeps its five passes through setFilter; only onPreDraw empties its list.
        assertEquals(5, food.mFilters.size());
        mRenderer.onPreDraw();
        assertTrue(food.mFilters.isEmpty());
    }

    @Test
    public void strengthMixesTheFilteredFrameWithItsInput() {
        mRenderer.setFilter(501);
        mRenderer.setFilterValue(0.4f);
        // A value below 1 routes the output through mStrengthFilter, which mixes the camera (its
        // source) with the filtered frame in slot 1 at weight 0.4.
        GLFilterBlendAlpha blend = (GLFilterBlendAlpha) mRenderer.mStrengthFilter;
        assertSame(blend.getOutputFrame(), mRenderer.processFilters(mCamera));
        assertEquals(mCamera.getTexture(), blend.mFilterSourceTexture);
        assertEquals(mRenderer.mFilters.get(0).getOutputTexture(), blend.mInputTextures[1]);
        assertEquals(0.4f, blend.getMix(), 0f);

        // A filter with a strength of its own takes the value itself.
        mRenderer.setFilter(301);
        GLFilterBase photoshop = mRenderer.mFilters.get(0);
        assertSame(photoshop.getOutputFrame(), mRenderer.processFilters(mCamera));
        // Filter 301 takes the 0.4 through its own value, and its own frame is the output, so no
        // strength pass runs.
        assertEquals(0.4f, photoshop.getValue(), 0f);

        mRenderer.setFilterValue(1f);
        mRenderer.setFilter(501);
        // At full strength filter 501's own frame is the output, so the blend pass is skipped.
        assertSame(mRenderer.mFilters.get(0).getOutputFrame(), mRenderer.processFilters(mCamera));
    }

    @Test
    public void postEffectsRunInOrderAndDropOutWhenOff() {
        mRenderer.setSkinSmoothingAmount(0.5f);
        mRenderer.setPostLomo(GLFilterRenderer.LomoType.CIRCLE, 0xff382006);
        mRenderer.enablePostBlur(true);
        mRenderer.setBlurCenter(0.25f, 0.25f, 2f);
        mRenderer.changeMask(sheet(), 1, 1, 1, 0.25f, 0.75f, 0.5f);
        // Every post effect is on at once, to check their fixed order.
        mRenderer.setBoundarySquare(true);

        GLFrameBuffer out = mRenderer.processFilters(mCamera);
        // The chain runs skin smoothing, lomo circle, blur, mask, then square crop, and each stage
        // reads the output of the one before it.
        assertEquals(mCamera.getTexture(), mRenderer.mSkinSmoothingFilter.mFilterSourceTexture);
        assertEquals(mRenderer.mSkinSmoothingFilter.getOutputTexture(), mRenderer.mLomoCircleFilter.mFilterSourceTexture);
        assertEquals(mRenderer.mLomoCircleFilter.getOutputTexture(), mRenderer.mBlurFilter.mFilterSourceTexture);
        assertEquals(mRenderer.mBlurFilter.getOutputTexture(), mRenderer.mMaskFilter.mFilterSourceTexture);
        assertEquals(mRenderer.mMaskFilter.getOutputTexture(), mRenderer.mSquareFilter.mFilterSourceTexture);
        assertSame(mRenderer.mSquareFilter.getOutputFrame(), out);
        assertEquals(720, out.getWidth());
        // The square crop makes a 720x720 output from the 720x960 frame, so the ratio becomes 1.
        assertEquals(720, out.getHeight());
        assertEquals(1f, mRenderer.getOutputRatio(), 0f);
        // The square is the middle of the 3:4 frame.
        assertArrayEquals(new float[]{0f, 0.125f, 1f, 0.125f, 0f, 0.875f, 1f, 0.875f},
                floats(mRenderer.mSquareFilter.getTexCoordArray()), 1e-6f);
        // The 0xff alpha byte is dropped and the other three bytes become RGB floats.
        assertArrayEquals(new float[]{0x38 / 255f, 0x20 / 255f, 0x06 / 255f}, mRenderer.mLomoCircleFilter.mColor, 1e-6f);
        GLFilterSelectiveFocus focus = (GLFilterSelectiveFocus) mRenderer.mBlurFilter.mFilters.get(1);
        assertEquals(0.25f, focus.mCirclePoint.x, 0f);
        // The blur centre's y is flipped, 1 − 0.25 = 0.75, and the radius 2 reaches the shader as
        // 0.9375.
        assertEquals(0.75f, focus.mCirclePoint.y, 0f);
        assertEquals(0.9375f, focus.mCircleRadius, 1e-6f);

        mRenderer.setSkinSmoothingAmount(0f);
        mRenderer.setPostLomo(GLFilterRenderer.LomoType.RECTANGLE, 0x1E);
        // blockPostBlur overrides the earlier enablePostBlur(true) and takes the blur stage out of
        // the chain.
        mRenderer.blockPostBlur(true);
        mRenderer.clearMask();
        mRenderer.setBoundarySquare(false);
        out = mRenderer.processFilters(mCamera);
        // With the other effects off, the rectangle lomo reads the camera directly and its frame
        // is the output, so the ratio returns to 0.75.
        assertEquals(mCamera.getTexture(), mRenderer.mLomoRectangleFilter.mFilterSourceTexture);
        assertSame(mRenderer.mLomoRectangleFilter.getOutputFrame(), out);
        assertEquals(0.75f, mRenderer.getOutputRatio(), 1e-6f);
    }

    @Test
    public void captureModeHoldsTheMaskAnimationStill() {
        // The sheet is split 2 by 2 and holds 4 animation frames.
        mRenderer.changeMask(sheet(), 2, 2, 4, 0.25f, 0.75f, 0.5f);
        showFace();
        GLSingleFrame maskFrame = (GLSingleFrame) mRenderer.mMaskFilter.mFilters.get(0);

        mRenderer.setCaptureMode(true);
        mRenderer.processFilters(mCamera);
        // In capture mode the texture matrix stays the shared identity, so the whole sheet is
        // mapped.
        assertSame(GLFilterBase.IDENTITY_MATRIX, maskFrame.mSTMatrix);

        mRenderer.setCaptureMode(false);
        mRenderer.processFilters(mCamera);
        // Outside capture mode a frame is half the sheet in s and in t, so the matrix scales both
        // by 0.5.
        assertEquals(0.5f, maskFrame.mSTMatrix[0], 0f);
        assertEquals(0.5f, maskFrame.mSTMatrix[5], 0f);
    }

    @Test
    public void renderThreadRunsWorkOnItsOwnThreadAndWaitsForIt() throws Exception {
        final GLRenderThread thread = new GLRenderThread();
        final Thread[] ran = new Thread[1];
        // A non-null result is set first, so the null check below proves the queued work ran.
        thread.setResult(sheet());
        thread.queueEvent(() -> {
            ran[0] = Thread.currentThread();
            thread.setResult(null);
        });
        // queueEvent returns only after the work has run, and the work ran on the render thread,
        // not on the caller's thread.
        assertSame(thread, ran[0]);
        assertNull(thread.getResult());
        try {
            // An exception thrown on the render thread reaches the caller of queueEvent.
            thread.queueEvent(() -> {
                throw new IllegalStateException("no texture");
            });
            fail();
        } catch (IllegalStateException expected) {
            // handed back to the caller
        }
        // finish lets the thread's loop end, and the join waits at most 5 seconds.
        thread.finish();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }
}
