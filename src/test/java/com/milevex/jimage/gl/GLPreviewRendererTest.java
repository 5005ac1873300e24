/*
 * Drives GLPreviewRenderer through the GLSurfaceView callback order: surface created, surface
 * changed, then draws, with a real GLFilterRenderer behind it. The listener logs surface texture
 * events, and each test checks which framebuffer is kept as the capture frame after a draw.
 */
package com.milevex.jimage.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.SurfaceTexture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GLPreviewRendererTest {
    private final GLFilterRenderer mFilterRenderer = new GLFilterRenderer(RuntimeEnvironment.getApplication());
    /**
     * Calls logged by the listener in order, compared below as one string.
     */
    private final List<String> mCalls = new ArrayList<>();
    /**
     * Keeps the texture passed to onSurfaceTextureUpdated, so the available callback can report
     * whether it got the same one.
     */
    private final SurfaceTexture[] mTexture = new SurfaceTexture[1];

    private final GLPreviewRenderer.OnSurfaceTextureUpdatedListener mListener =
            new GLPreviewRenderer.OnSurfaceTextureUpdatedListener() {
                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
                    mTexture[0] = surfaceTexture;
                    mCalls.add("updated");
                }

                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                    mCalls.add("available " + width + "x" + height + " " + (surfaceTexture == mTexture[0]));
                }
            };

    @Test
    public void cameraFramesGoThroughTheFiltersToTheScreenAndTheCaptureFrame() {
        GLPreviewRenderer renderer = new GLPreviewRenderer(RuntimeEnvironment.getApplication(), mFilterRenderer, mListener);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1440);
        assertNotNull(mTexture[0]);
        // The update comes first, then availability for the same texture at the surface's
        // 1080x1440 size.
        assertEquals("[updated, available 1080x1440 true]", mCalls.toString());

        renderer.setFrameSize(720, 960);
        renderer.onPreviewStarted(true);
        mFilterRenderer.setFilter(501);
        mFilterRenderer.setBoundarySquare(true);
        renderer.onDrawFrame(null);
        GLFrameBuffer capture = renderer.getCaptureFrame();
        // With the square crop on, the capture frame is the square filter's own output, 720 tall.
        assertSame(mFilterRenderer.mSquareFilter.getOutputFrame(), capture);
        assertEquals(720, capture.getHeight());
        assertEquals(1f, renderer.getOutputRatio(), 0f);

        // A grid shows the filtered frame in each cell; the capture is the whole grid.
        renderer.setMultiFrame(2, 2);
        renderer.onDrawFrame(null);
        // With a grid, the capture is a separate frame holding the whole grid, still 720 wide.
        assertNotSame(mFilterRenderer.mSquareFilter.getOutputFrame(), renderer.getCaptureFrame());
        assertEquals(720, renderer.getCaptureFrame().getWidth());

        renderer.destroy();
        assertNull(renderer.getCaptureFrame());
        // After destroy, a draw does not create a new capture frame.
        renderer.onDrawFrame(null);
        assertNull(renderer.getCaptureFrame());
    }

    @Test
    public void withoutTheListenerEachAnnouncedFrameIsDrawnOnce() {
        GLPreviewRenderer renderer = new GLPreviewRenderer(RuntimeEnvironment.getApplication());
        renderer.setFilterRenderer(mFilterRenderer);
        renderer.onSurfaceCreated(null, null);
        renderer.setFrameSize(720, 960);
        renderer.onPreviewStarted(true);
        renderer.onDrawFrame(null);
        // Without the listener nothing is drawn until frameReady announces a frame, so the capture
        // frame is still null.
        assertNull(renderer.getCaptureFrame());
        renderer.frameReady();
        renderer.onDrawFrame(null);
        // The announced frame is then drawn, giving a 720/960 = 0.75 ratio.
        assertEquals(0.75f, renderer.getOutputRatio(), 0f);
        assertNotNull(renderer.getCaptureFrame());
    }
}
