/*
 * Checks that GLMovieMergeFrame crops a clip to its collage tile. The Pointers shadow records the
 * two quads the frame binds as vertex attributes during one draw.
 */
package com.milevex.jimage.media;

import static org.junit.Assert.assertEquals;

import android.opengl.GLES20;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GLMovieMergeFrameTest.Pointers.class)
public class GLMovieMergeFrameTest {

    /** Robolectric's GLES20 that also keeps each quad a vertex attribute is pointed at. */
    @Implements(GLES20.class)
    public static class Pointers extends ShadowGLES20 {
        /**
         * Each buffer a vertex attribute is pointed at, as text, in call order; the test clears it
         * before the draw.
         */
        static final List<String> sQuads = new ArrayList<>();

        @Implementation
        protected static void glVertexAttribPointer(int index, int size, int type, boolean normalized,
                int stride, Buffer buffer) {
            // Only the first 8 floats, the four corners of one quad, are read, and duplicate()
            // leaves the caller's buffer position alone.
            float[] quad = new float[8];
            ((FloatBuffer) buffer).duplicate().get(quad);
            sQuads.add(Arrays.toString(quad));
        }
    }

    /** A 480x640 clip in the top tile of a 1x2 collage shows its middle half, as the preview's cell. */
    @Test
    public void tileShowsItsClipCroppedToTheTileShape() {
        GLMovieMergeFrame merge = new GLMovieMergeFrame();
        // One column and two rows, so each tile is 480 by 320 in the 480x640 output.
        merge.setMultiFrame(1, 2);
        merge.setOutputSize(480, 640);
        merge.setInputFrameBuffer(7, 0);
        Pointers.sQuads.clear();
        merge.draw();

        // the texture coordinates, then the tile's corners
        assertEquals("[[0.0, 0.25, 1.0, 0.25, 0.0, 0.75, 1.0, 0.75], [-1.0, 0.0, 1.0, 0.0, -1.0, 1.0, 1.0, 1.0]]",
                Pointers.sQuads.toString());
    }
}
