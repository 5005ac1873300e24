/*
 * A GLSurfaceView renderer that creates the camera's SurfaceTexture in onSurfaceCreated and, on
 * each onDrawFrame, passes the latest frame through a chain. GLCameraFrame applies the
 * SurfaceTexture transform into an offscreen frame. The optional GLFilterRenderer processes that
 * frame. GLMultiFrame tiles it when more than one tile is set. GLSingleFrame then draws the result
 * to the screen, centered in the surface. The last valid result is kept as the capture frame, and
 * its texture is passed to the TextureVideoEncoder when one is started and ready. Drawing needs a
 * SurfaceTexture, a ready frame, onPreviewStarted(true) and a nonzero size from setFrameSize.
 */
package com.milevex.jimage.gl;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.milevex.jimage.media.encoder.TextureVideoEncoder;
import com.milevex.jimage.utils.DebugLog;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLPreviewRenderer implements GLSurfaceView.Renderer {
    private static final String TAG = "GLPreviewRender";

    public static final boolean FORCE_CAMERA_TEXTURE_RECORDING = false;

    final double RESIZE_RATE = 1.0;


    public static final float DEFAULT_ASPECT_RATIO = 0.75f;

    public interface OnPreviewSurfaceTextureListener {
        public void onPreviewSurfaceTextureCreated(SurfaceTexture surfaceTexture, int textureId);
    }
    /**
     * Given the new SurfaceTexture and its texture id each time onSurfaceCreated makes them.
     */
    private OnPreviewSurfaceTextureListener mListener;

    /**
     * Told on the GL thread when the camera's SurfaceTexture is made and when the surface's size
     * is known. A renderer with this listener draws on every render request, since the listener
     * (not the renderer) receives the frames.
     */
    public interface OnSurfaceTextureUpdatedListener {
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture);
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height);
    }
    private OnSurfaceTextureUpdatedListener mUpdatedListener;

    public void setOnPreviewSurfaceTextureListener(OnPreviewSurfaceTextureListener listener) {
        mListener = listener;
    }

    private GLFilterRenderer mFilterRenderer;

    public void setFilterRenderer(GLFilterRenderer fltRenderer) {
        mFilterRenderer = fltRenderer;
    }

    private TextureVideoEncoder mVideoEncoder;

    private Object mLockEncoder = new Object();

    // 输出控制
    private GLCameraFrame mCameraFrame;
    private GLSingleFrame mSingleFrame;
    private GLMultiFrame mMultiFrame;

    private Context mContext;

    private float mFrameRatio;
    private int mDisplayOrientation;

    // SurfaceTexture
    private SurfaceTexture mSurfaceTexture;
    private int mTextureId;
    /**
     * Set by frameReady() and cleared at each onDrawFrame that gets past the readiness check.
     */
    private boolean mFrameReady;
    private int mFrameWidth;
    private int mFrameHeight;
    private boolean mIsPreviewStarted = false;

    /**
     * Refilled from the SurfaceTexture on each drawn frame and passed to mCameraFrame as its
     * texture matrix.
     */
    private final float[] mSTMatrix = new float[16];
    private int mSurfaceWidth;
    private int mSurfaceHeight;

    public GLPreviewRenderer(Context context) {
        mCameraFrame = new GLCameraFrame();
        mSingleFrame = new GLSingleFrame();
        mMultiFrame = new GLMultiFrame();

        mContext = context;
    }

    public GLPreviewRenderer(Context context, GLFilterRenderer filterRenderer,
                             OnSurfaceTextureUpdatedListener listener) {
        this(context);
        mFilterRenderer = filterRenderer;
        mUpdatedListener = listener;
    }

    /**
     * Shows the frame row x col times (1, 1: once).
     */
    public void setMultiFrame(int row, int col) {
        mMultiFrame.setMultiFrame(col, row);
    }

    /**
     * The surface is gone: releases the SurfaceTexture and drops the captured frame. The GL
     * objects went with the surface's context and are made again in onSurfaceCreated.
     */
    public void destroy() {
        release();
        mCaptureFrame = null;
    }

    public void setVideoEncoder(TextureVideoEncoder videoEncoder) {
        mVideoEncoder = videoEncoder;
    }

    public void setSurfaceTexture(SurfaceTexture surfaceTexture, int textureId) {
        DebugLog.d(TAG, "mSurfaceTexture:" + surfaceTexture + ", mTextureId:" + textureId);
        mSurfaceTexture = surfaceTexture;
        mTextureId = textureId;
    }

    /**
     * Resetting the frame size to zero makes onDrawFrame skip rendering until setFrameSize is
     * called again.
     */
    public void release() {
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        mTextureId = 0;
        mFrameWidth = 0;
        mFrameHeight = 0;
    }

    public void setFrameSize(int width, int height) {
        mFrameWidth = width;
        mFrameHeight = height;
    }

    public void frameReady() {
        mFrameReady = true;
    }

    public void setDisplayOrientation(int orientation) {
        mDisplayOrientation = orientation;
    }

    public int getFrameWidth() { return mFrameWidth; }

    public int getFrameHeight() { return mFrameHeight; }

    /**
     * @description
     *    输出画面宽高比
     *
     * @return
     *    0:表示未知产生中，其他为真实宽高比
     */
    public float getOutputRatio() {
        return mFilterRenderer != null ? mFilterRenderer.getOutputRatio() : 0f;
    }

    /**
     * The last valid output of renderFrame; set to null when the surface is created or destroy()
     * runs.
     */
    private GLFrameBuffer mCaptureFrame;

    public GLFrameBuffer getCaptureFrame() {
        return mCaptureFrame;
    }

    public void onPreviewStarted(boolean started) {
        mIsPreviewStarted = started;
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        Log.v(TAG, "onSurfaceCreated()");

        mFrameReady = false;

        // 初始化控制类
        mCameraFrame.init();
        mSingleFrame.init();
        mMultiFrame.init();
        mCaptureFrame = null;

        // 初始化特效渲染类
        if (mFilterRenderer != null) {
            mFilterRenderer.init();
        }

        // The previous SurfaceTexture is released and replaced by one tied to a texture made in
        // the current context, so any SurfaceTexture set earlier through setSurfaceTexture is
        // replaced too.
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
        }

        // 重新创建Camera使用的Surface纹理
        mTextureId = GlUtil.createTextureObject();

        // mSurfaceTextrue用于作为Camera输出图像处理源
        mSurfaceTexture = new SurfaceTexture(mTextureId);

        if (mListener != null) {
            mListener.onPreviewSurfaceTextureCreated(mSurfaceTexture, mTextureId);
        }
        if (mUpdatedListener != null) {
            mUpdatedListener.onSurfaceTextureUpdated(mSurfaceTexture);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        Log.v(TAG, "onSurfaceChanged(), width = " + width + ", height = " + height);
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        if (mUpdatedListener != null) {
            mUpdatedListener.onSurfaceTextureAvailable(mSurfaceTexture, width, height);
        }
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        if (mSurfaceTexture == null) {
            Log.e(TAG, "onDrawFrame, mSurfaceTextrue is null");
            return;
        }

        // With an updated listener, frames are drawn whether or not frameReady() was called.
        if (!mFrameReady && mUpdatedListener == null) {
            Log.d(TAG, "onDrawFrame, camera preview texture is not ready");
            return;
        }

        mFrameReady = false;

        // 获取Camera输出图像
        mSurfaceTexture.updateTexImage();
        mSurfaceTexture.getTransformMatrix(mSTMatrix);

        // camera preview is not started, skip rendering
        if (!mIsPreviewStarted) {
            Log.d(TAG, "onDrawFrame, camera preview is not started");
            return;
        }

        if (mFilterRenderer != null) {
            mFilterRenderer.onPreDraw();
        }

        if (mFrameWidth != 0 && mFrameHeight != 0) {
            // SurfaceTexture timestamps are in nanoseconds; dividing by 1000 gives microseconds.
            renderFrame(mSurfaceTexture.getTimestamp()/1000);
        } else {
            Log.w(TAG, "frame size is zero");
        }
    }

    /**
     * True when there is no encoder or the encoder is ready for a frame. It shares this object's
     * lock with the hand-off in renderFrame.
     */
    public boolean isReady() {
        synchronized (this) {
            return !(mVideoEncoder != null && !mVideoEncoder.isReadyToFrame());
        }
    }

    private void renderFrame(long timeStamp) {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // The offscreen passes run at the camera frame size; the screen viewport is set later.
        GLES20.glViewport(0, 0, mFrameWidth, mFrameHeight);
        GlUtil.checkGlError("glViewport");

        int filterWidth = mFrameWidth;
        int filterHeight = mFrameHeight;

        mCameraFrame.setOutputSize(filterWidth, filterHeight);
        mCameraFrame.setInputFrameBuffer(mTextureId, mSTMatrix);
        mCameraFrame.draw();

        GLFrameBuffer cameraFrame = mCameraFrame.getOutputFrame();
        GLFrameBuffer outputFrame = cameraFrame;
        if (mFilterRenderer != null) {
            outputFrame = mFilterRenderer.processFilters(cameraFrame);
        }
        // Tiling runs only when col * row is greater than 1.
        if (mMultiFrame.isMultiFrames()) {
            mMultiFrame.setOutputSize(outputFrame.getWidth(), outputFrame.getHeight());
            mMultiFrame.setInputFrameBuffer(outputFrame.getTexture());
            mMultiFrame.draw();
            outputFrame = mMultiFrame.getOutputFrame();
        }
        filterWidth = outputFrame.getWidth();
        filterHeight = outputFrame.getHeight();

        if (outputFrame != null && outputFrame.isValid()) {
            mCaptureFrame = outputFrame;
        }

        if (outputFrame != null && outputFrame.isValid()) {
            // 输出保证单帧画面视频比例
            int canvasWidth = mSurfaceWidth * filterWidth / mFrameWidth;
            int canvasHeight = mSurfaceHeight * filterHeight / mFrameHeight;
            int offsetX = (mSurfaceWidth - canvasWidth)/2;
            int offsetY = (mSurfaceHeight - canvasHeight)/2;

            // 保证显示画面近似显示原始比例
            GLES20.glViewport(offsetX, offsetY, canvasWidth, canvasHeight);
            // Framebuffer 0 is the GLSurfaceView's window surface.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

            // 单帧绘制
            mSingleFrame.setInputFrameBuffer(outputFrame.getTexture());
            mSingleFrame.drawSelf();

            synchronized (this) {
                // notify video encoder if it's ready
                if (mVideoEncoder != null
                        && mVideoEncoder.isStarted() && mVideoEncoder.isReadyToFrame()) {
                    mVideoEncoder.textureAvailable(outputFrame.getTexture(), timeStamp);
                }
            }
        }
    }

}
