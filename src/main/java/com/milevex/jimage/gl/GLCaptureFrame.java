/*
 * Picks a corner order for the texture coordinates once, at construction, and hands it to the
 * inherited draw through getTexCoordArray. After a draw, readPixels reads this filter's own output
 * frame buffer. Call setOutputSize, setInputFrameBuffer and draw first, all on the GL thread.
 */
package com.milevex.jimage.gl;

import java.nio.FloatBuffer;

/**
 * Copies a processed frame into its own frame buffer and reads it back as pixels. GL rows run
 * bottom up and bitmap rows top down, so the copy is drawn upside down: the pixels read back are
 * in a bitmap's row order. FLIP_H mirrors left and right as well; FLIP_V undoes the row swap,
 * which mirrors the bitmap top to bottom.
 */
public class GLCaptureFrame extends GLFilterBase {

    public enum FlipMode {
        FLIP_NONE,
        FLIP_H,
        FLIP_V,
    }

    private final FloatBuffer mTexCoordArray;

    public GLCaptureFrame() {
        this(FlipMode.FLIP_NONE);
    }

    public GLCaptureFrame(FlipMode flipMode) {
        super();
        float[] coords;
        switch (flipMode) {
            case FLIP_H:
                // Both u and v are reversed in the corner order LB, RB, LT, RT, so the copy is
                // turned half a turn.
                coords = new float[]{1f, 1f, 0f, 1f, 1f, 0f, 0f, 0f};
                break;
            case FLIP_V:
                // No swap: the rows come back in GL order, bottom up.
                coords = FULL_RECTANGLE_TEX_COORDS;
                break;
            default:
                // Only v is swapped, the same order as the base's vertical flip.
                coords = new float[]{0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};
                break;
        }
        mTexCoordArray = GlUtil.createFloatBuffer(coords);
    }

    /**
     * The base's setRegion writes a field this override never reads, so a region has no effect on
     * this frame.
     */
    @Override
    public FloatBuffer getTexCoordArray() {
        return mTexCoordArray;
    }

    public int[] readPixels() {
        return GlUtil.readPixels(getOutputFrameBuffer(), getOutputWidth(), getOutputHeight());
    }
}
