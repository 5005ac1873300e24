/*
 * Settings arrive from any thread through synchronized setters. processFilters and onPreDraw run
 * on the GL thread under the same lock. pass chains the stages: each filter draws into its own
 * frame buffer at the input's size, and its texture becomes the next input. Call onPreDraw before
 * processFilters so that dropped filters are destroyed first, and call init after the GL context
 * is made again.
 */
package com.milevex.jimage.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.GLES20;

import com.jfilter.jdk.datastruct.J_FaceDetectorInfo;

import java.util.ArrayList;

/**
 * Runs each frame through the chosen filters and the post effects, in this order: skin smoothing,
 * the filters (at the chosen strength), the lomo vignette, the tilt-shift blur, the face mask and
 * the square crop. Filters are set from any thread; processFilters runs on the GL thread.
 */
public class GLFilterRenderer {
    private static final String TAG = "GLFilterRenderer";

    /** The focus circle's radius at scale 1, a fraction of the frame's width. */
    private static final float BLUR_RADIUS = 0.46875f;

    /** Lomo effect: CIRCLE takes an RGB colour, RECTANGLE a gap in percent of the shorter side. */
    public enum LomoType {
        NONE,
        CIRCLE,
        RECTANGLE,
    }

    private final Context mContext;

    /**
     * Guarded by this renderer's lock, like every field the setters write.
     */
    final ArrayList<GLFilterBase> mFilters = new ArrayList<GLFilterBase>();
    /**
     * Filters dropped by resetFilters that are still waiting for destroy on the GL thread.
     */
    private final ArrayList<GLFilterBase> mDeleteQueue = new ArrayList<GLFilterBase>();

    final GLFilterBilateralBlur mSkinSmoothingFilter = new GLFilterBilateralBlur();
    /**
     * Value range on, so its mix is always the renderer's strength.
     */
    final GLFilterBase mStrengthFilter = new GLFilterBlendAlpha(1.0f).supportValueRange(true);
    final GLFilterVignette mLomoCircleFilter = new GLFilterVignette();
    final GLFilterGlow mLomoRectangleFilter;
    /**
     * Only ever run inside processFilters when enabled and not blocked.
     */
    final GLFilterGaussianSelectiveBlur mBlurFilter = new GLFilterGaussianSelectiveBlur();
    final GLFilterOverlayMask mMaskFilter;
    final GLFilterBase mSquareFilter = new GLFilterBase();

    /**
     * Also given to filters added later, through addFilter.
     */
    float mValue = 1.0f;
    float mSkinSmoothingAmount;
    LomoType mLomoType = LomoType.NONE;
    boolean mPostBlurEnabled;
    boolean mPostBlurBlocked;
    boolean mBoundarySquare;
    boolean mCaptureMode;
    /**
     * Written by processFilters on the GL thread and read by getOutputRatio.
     */
    private float mOutputRatio;
    /**
     * The input size the square region was last built for; 0 makes the first square frame build
     * it.
     */
    private int mSquareSourceWidth;
    private int mSquareSourceHeight;

    public GLFilterRenderer(Context context) {
        mContext = context;
        // Both filters need the Context, so they are built here instead of at their fields.
        mLomoRectangleFilter = new GLFilterGlow(context);
        mMaskFilter = new GLFilterOverlayMask(context);
    }

    /**
     * Forgets all GL objects, as for a new GL context; they are made again at the next frame.
     */
    public synchronized void init() {
        for (GLFilterBase filter : mFilters) {
            filter.init();
        }
        mSkinSmoothingFilter.init();
        mStrengthFilter.init();
        mLomoCircleFilter.init();
        mLomoRectangleFilter.init();
        mBlurFilter.init();
        mMaskFilter.init();
        mSquareFilter.init();
        // The queued filters' objects belonged to the old context, so they are dropped without
        // calling destroy.
        mDeleteQueue.clear();
    }

    /**
     * Called on the GL thread before each frame: destroys the filters that resetFilters dropped.
     */
    public synchronized void onPreDraw() {
        for (GLFilterBase filter : mDeleteQueue) {
            filter.destroy();
        }
        mDeleteQueue.clear();
    }

    /**
     * Every pass runs at the input's size except the square crop. The frame buffer returned
     * belongs to the last filter that ran (or is the input if none did) and is overwritten when
     * that filter draws again.
     */
    public synchronized GLFrameBuffer processFilters(GLFrameBuffer input) {
        int width = input.getWidth();
        int height = input.getHeight();
        GLFrameBuffer frame = input;

        // An amount of 0 or below skips the pass.
        if (mSkinSmoothingAmount > 0f) {
            frame = pass(mSkinSmoothingFilter, frame, width, height);
        }

        // The frame the strength blend mixes back in: the input after skin smoothing, before the
        // filters.
        GLFrameBuffer source = frame;
        boolean valueRange = false;
        for (GLFilterBase filter : mFilters) {
            frame = pass(filter, frame, width, height);
            // If any filter applies the value itself, the blend below is skipped so the value is
            // not applied twice.
            valueRange |= filter.isSupportValueRange();
        }
        // Filters without a strength of their own are mixed with their input by the value.
        if (frame != source && !valueRange && mValue < 1.0f) {
            // Slot 0 gets the unfiltered frame, so pass hands the filtered one to the blend's
            // other slot. With a value of 0.3 and an opaque filtered frame, each channel becomes
            // 0.7 source plus 0.3 filtered.
            mStrengthFilter.setInputFrameBuffer(source.getTexture(), 0);
            frame = pass(mStrengthFilter, frame, width, height);
        }

        if (mLomoType == LomoType.CIRCLE) {
            frame = pass(mLomoCircleFilter, frame, width, height);
        } else if (mLomoType == LomoType.RECTANGLE) {
            frame = pass(mLomoRectangleFilter, frame, width, height);
        }

        if (mPostBlurEnabled && !mPostBlurBlocked) {
            frame = pass(mBlurFilter, frame, width, height);
        }

        if (mMaskFilter.isEnabled()) {
            frame = pass(mMaskFilter, frame, width, height);
        }

        // For 720 by 960, side is 720, marginX is 0 and marginY is (1 − 0.75) / 2 = 0.125, giving
        // the region (0, 0.875, 1, 0.125).
        if (mBoundarySquare) {
            // The middle square of the frame.
            int side = Math.min(width, height);
            float marginX = (1f - (float) side / width) / 2f;
            float marginY = (1f - (float) side / height) / 2f;
            // The region buffer is rebuilt only when the input size changes, not every frame.
            if (width != mSquareSourceWidth || height != mSquareSourceHeight) {
                mSquareFilter.setRegion(marginX, 1f - marginY, 1f - marginX, marginY);
                mSquareSourceWidth = width;
                mSquareSourceHeight = height;
            }
            // The one pass drawn at a different size than its input: side by side.
            frame = pass(mSquareFilter, frame, side, side);
        }

        // 1.0 for a square frame, 0.75 for 720 by 960.
        mOutputRatio = (float) frame.getWidth() / frame.getHeight();
        return frame;
    }

    private static GLFrameBuffer pass(GLFilterBase filter, GLFrameBuffer input, int width, int height) {
        // The size has to be set before draw so that the frame buffer and viewport match; the
        // input goes through the one-argument setter, that is, the filter's next free slot.
        filter.setOutputSize(width, height);
        filter.setInputFrameBuffer(input.getTexture());
        filter.draw();
        return filter.getOutputFrame();
    }

    /**
     * Width over height of the last frame processed; 0 until the first one.
     */
    public float getOutputRatio() {
        return mOutputRatio;
    }

    public synchronized void addFilter(GLFilterBase filter) {
        // A null filter is ignored.
        if (filter != null) {
            filter.setValue(mValue);
            mFilters.add(filter);
        }
    }

    /**
     * Drops the filters; their GL objects go at the next onPreDraw on the GL thread.
     */
    public synchronized void resetFilters() {
        // Deferred, since the callers may be off the GL thread, where GL calls cannot run.
        mDeleteQueue.addAll(mFilters);
        mFilters.clear();
    }

    /**
     * Drops the filters and destroys them now (on the GL thread, or once its context is gone).
     */
    public synchronized void clearFilters() {
        for (GLFilterBase filter : mFilters) {
            filter.destroy();
        }
        mFilters.clear();
    }

    /**
     * The old filters are queued for onPreDraw to destroy before the new set is added with the
     * current strength.
     */
    public synchronized void setFilter(int id) {
        resetFilters();
        addFilter(GLFilterType.getFilterSet(mContext, id));
    }

    /**
     * The filter's strength, 0 (the image as it came) to 1 (full).
     */
    public synchronized void setFilterValue(float value) {
        mValue = value;
        mStrengthFilter.setValue(value);
        for (GLFilterBase filter : mFilters) {
            filter.setValue(value);
        }
    }

    /**
     * 0 turns skin smoothing off; 1 smooths over four texel steps.
     */
    public synchronized void setSkinSmoothingAmount(float amount) {
        mSkinSmoothingAmount = amount;
        // An amount of 0.5 gives a blur size of 2, and 0 only matters through the check in
        // processFilters.
        mSkinSmoothingFilter.setBlurSize(4.0f * amount);
    }

    public synchronized void enablePostBlur(boolean enable) {
        mPostBlurEnabled = enable;
    }

    /** Holds the tilt-shift blur back (while it stays enabled), e.g. while a menu is open. */
    public synchronized void blockPostBlur(boolean block) {
        mPostBlurBlocked = block;
    }

    /**
     * The focus centre as fractions of the screen (y down) and the radius as a scale of the
     * default one.
     */
    public synchronized void setBlurCenter(float x, float y, float scale) {
        // Frames have their first row at the bottom.
        mBlurFilter.setCirclePoint(new PointF(x, 1f - y));
        // A scale of 2 doubles the default radius.
        mBlurFilter.setCircleRadius(BLUR_RADIUS * scale);
    }

    public synchronized void setPostLomo(LomoType type, int param) {
        // Stored for every type. The param is read only for CIRCLE (as an RGB colour) and
        // RECTANGLE, where 20 becomes 0.2.
        mLomoType = type;
        if (type == LomoType.CIRCLE) {
            mLomoCircleFilter.setColor(param);
        } else if (type == LomoType.RECTANGLE) {
            mLomoRectangleFilter.setRadius(param / 100f);
        }
    }

    public synchronized void clearMask() {
        mMaskFilter.clearResource();
    }

    public synchronized void changeMask(Bitmap mask, int row, int col, int count,
                                        float leftEyeX, float rightEyeX, float eyeY) {
        mMaskFilter.setOverlayMask(mask, row, col, count, leftEyeX, rightEyeX, eyeY);
    }

    public void setFaceInfo(J_FaceDetectorInfo faceInfo) {
        mMaskFilter.setFaceInfo(faceInfo);
    }

    /** The 1:1 frame instead of the camera's 3:4. */
    public synchronized void setBoundarySquare(boolean square) {
        mBoundarySquare = square;
    }

    /**
     * While a photo is processed the mask animation holds still, so the photo shows the mask
     * frame the preview showed.
     */
    public synchronized void setCaptureMode(boolean captureMode) {
        mCaptureMode = captureMode;
        mMaskFilter.setAnimationPause(captureMode);
    }

    /** Circle lomo: the colour rises from the middle towards the corners. */
    static class GLFilterVignette extends GLFilterBase {
        /**
         * Distance from the centre in texture coordinates: below 0.3 the image is kept and from
         * 0.75 on it is fully the colour. The edge midpoints (0.5) get about 42% and the corners
         * (about 0.707) about 97%.
         */
        private static final String VIGNETTE_FRAGMENT_SHADER = ""
                + "precision mediump float;\n"
                + "varying vec2 textureCoordinate;\n"
                + "uniform sampler2D inputImageTexture;\n"
                + "uniform vec3 vignetteColor;\n"
                + "void main()\n"
                + "{\n"
                + "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
                + "    float percent = smoothstep(0.3, 0.75, distance(textureCoordinate, vec2(0.5)));\n"
                + "    gl_FragColor = vec4(mix(color.rgb, vignetteColor, percent), color.a);\n"
                + "}";

        /**
         * Black until setColor is called.
         */
        final float[] mColor = new float[3];
        private int mColorLocation;

        GLFilterVignette() {
            super(VIGNETTE_FRAGMENT_SHADER);
        }

        void setColor(int rgb) {
            // Only red, green and blue are taken; the colour's alpha is dropped.
            mColor[0] = Color.red(rgb) / 255f;
            mColor[1] = Color.green(rgb) / 255f;
            mColor[2] = Color.blue(rgb) / 255f;
        }

        @Override
        protected void onInit() {
            super.onInit();
            mColorLocation = GLES20.glGetUniformLocation(getProgram(), "vignetteColor");
        }

        @Override
        protected void onPreDraw() {
            super.onPreDraw();
            // Sent at every draw, so a setColor call shows at the next frame.
            GLES20.glUniform3fv(mColorLocation, 1, mColor, 0);
        }
    }
}
