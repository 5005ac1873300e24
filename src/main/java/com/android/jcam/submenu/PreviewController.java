/*
 * Connects a GLSurfaceView to a preview renderer and a filter renderer, and forwards filter, mask,
 * blur, lomo and face settings to the filter renderer. Filter-chain changes are made while holding
 * the preview renderer's lock so they do not interleave with drawing. Three capture paths share
 * the same GL pipeline. capturePreview reads the current preview frame, captureBitmap filters a
 * still image on the view's GL thread or on a temporary GLRenderThread, and renderFrame filters a
 * bitmap on a thread made by createRenderThread. Surface callbacks set mSurfaceCreated, which
 * gates capturePreview, and each new camera frame calls requestRender.
 */
package com.android.jcam.submenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.TextureView;

import com.android.jcam.AppSettings;
import com.jfilter.jdk.datastruct.J_FaceDetectorInfo;
import com.milevex.jimage.gl.GLCaptureFrame;
import com.milevex.jimage.gl.GLFilterBase;
import com.milevex.jimage.gl.GLFilterRenderer;
import com.milevex.jimage.gl.GLFilterType;
import com.milevex.jimage.gl.GLFrameBuffer;
import com.milevex.jimage.gl.GLMultiFilter;
import com.milevex.jimage.gl.GLPreviewRenderer;
import com.milevex.jimage.gl.GLRenderThread;
import com.milevex.jimage.gl.GlUtil;
import com.milevex.macaron.submenu.MaskMenu;
import com.milevex.macaron.utils.AppContants;
import com.milevex.macaron.utils.AppUtil;

import java.nio.IntBuffer;
import java.util.ArrayList;

public class PreviewController implements SurfaceTexture.OnFrameAvailableListener, SurfaceHolder.Callback,
        GLPreviewRenderer.OnSurfaceTextureUpdatedListener {
    private static final String TAG = "PreviewController";
    private Context mContext;
    private GLSurfaceView mPreview;
    private GLPreviewRenderer mRenderer;
    private GLMultiFilter mMultiFilter;
    /**
     * Receives surface-texture events re-posted to the UI thread; it is assigned only when OpenGL
     * ES 2.0 is detected in init.
     */
    private TextureView.SurfaceTextureListener mListener;
    /**
     * Filter id most recently chosen through setFilterId; it starts at 0 and is what
     * updateCurrentFilter rebuilds.
     */
    private int mCurrentFilter;
    /**
     * Last value from setFilterValue, reapplied by updateCurrentFilter whenever the chain is
     * rebuilt.
     */
    private float mCurrentValue;
    /**
     * True from setMultiFilter until setMultiFrame; while true, setFilterId rebuilds even when the
     * id is unchanged.
     */
    private boolean mIsMultiFilter;
    private GLFilterRenderer mFilterRenderer;
    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed; capturePreview does nothing while it
     * is false.
     */
    private boolean mSurfaceCreated = false;

    /**
     * Offscreen thread used by renderFrame; created by createRenderThread and released by
     * destroyRenderThread.
     */
    GLRenderThread mRenderThread;

    /**
     * Delivers a finished capture together with the degree the caller passed in; capturePreview
     * always reports isThumb as false.
     */
    public interface OnCaptureListener {
        public void onCapturedBitmap(Bitmap bmp, int degree, boolean isThumb);
    }

    /**
     * Both renderers are built here, and the preview renderer gets this object as its
     * surface-texture listener; no view is attached until init.
     */
    public PreviewController(Context context) {
        mContext = context;
        mCurrentFilter = 0;
        mIsMultiFilter = false;
        mFilterRenderer = new GLFilterRenderer(mContext);
        mRenderer = new GLPreviewRenderer(mContext, mFilterRenderer, this);
    }

    /**
     * Leaves mPreview null, so no surface callback is registered and mSurfaceCreated never becomes
     * true.
     */
    public void init() {
        init(null, null);
    }

    /**
     * Without OpenGL ES 2.0 the view is stored but gets no renderer or callback, and mListener
     * stays null.
     */
    public void init(GLSurfaceView preview, TextureView.SurfaceTextureListener listener) {
        mPreview = preview;
        if (mPreview != null) {
            if (GlUtil.detectOpenGLES20(mContext)) {
                mPreview.setDebugFlags(GLSurfaceView.DEBUG_CHECK_GL_ERROR | GLSurfaceView.DEBUG_LOG_GL_CALLS);
                mPreview.setEGLContextClientVersion(2);
                mPreview.setRenderer(mRenderer);
                // In this mode a frame is drawn only on requestRender, which onFrameAvailable
                // issues for each camera frame.
                mPreview.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

                // Registers for surfaceCreated and surfaceDestroyed, which drive mSurfaceCreated.
                mPreview.getHolder().addCallback(this);
                mListener = listener;
            }
        }
    }

    /**
     * Only the filter chain and the multi filter are released here; the preview renderer itself is
     * destroyed in surfaceDestroyed.
     */
    public void destroy() {
        if (mRenderer != null) {
            mFilterRenderer.clearFilters();
        }

        if (mMultiFilter != null) {
            mMultiFilter.destroy();
            mMultiFilter = null;
        }
    }

    /**
     * Rotations of 90 or 270 swap the axes, so a 1280x720 frame at degree 90 is set as 720x1280; a
     * negative degree such as -90 also swaps, since -90 % 180 is nonzero.
     */
    public void setFrameSize(int width, int height, int degree) {
        if (mRenderer != null) {
            if (degree % 180 == 0) {
                mRenderer.setFrameSize(width, height);
            } else {
                mRenderer.setFrameSize(height, width);
            }
            mRenderer.setDisplayOrientation(degree);
        }
    }

    public void enablePostBlur(boolean enable) {
        mFilterRenderer.enablePostBlur(enable);
    }

    public void blockPostBlur(boolean block) {
        mFilterRenderer.blockPostBlur(block);
    }

    /**
     * The casts avoid integer division and turn pixels into fractions of the screen, for example
     * x=540 on a 1080-wide screen gives 0.5.
     */
    public void setBlurCenter(int x, int y, int screenWidth, int screenHeight, float scale) {
        mFilterRenderer.setBlurCenter((float)x/screenWidth, (float)y/screenHeight, scale);
    }

    public void setPostLomo(GLFilterRenderer.LomoType postLomo, int param) {
        mFilterRenderer.setPostLomo(postLomo, param);
    }

    /**
     * Mask id 0 clears the mask; any other id whose bitmap loads as null leaves the current mask
     * unchanged.
     */
    public void changeMask(MaskMenu.MaskItem mask) {
        if (mask.mId == 0) {
            mFilterRenderer.clearMask();
        } else {
            Bitmap bitmap = mask.getBitmap(mContext);
            if (bitmap != null) {
                mFilterRenderer.changeMask(bitmap, mask.mMaskAniRow, mask.mMaskAniCol, mask.mMaskAniCount,
                                            mask.getLeftEyeX(bitmap.getWidth()), mask.getRightEyeX(bitmap.getWidth()), mask.getEyeY(bitmap.getHeight()));
            }
        }
    }

    public void setFaceInfo(J_FaceDetectorInfo faceInfo) {
        mFilterRenderer.setFaceInfo(faceInfo);
    }

    /**
     * The value is stored so that a later rebuild in updateCurrentFilter keeps the same strength.
     */
    public void setFilterValue(float value) {
        mCurrentValue = value;
        mFilterRenderer.setFilterValue(value);
    }

    public void setSkinSmoothingAmount(float value) {
        mFilterRenderer.setSkinSmoothingAmount(value);
    }

    public void setScreenLayoutRatio(boolean isSquare) {
        mFilterRenderer.setBoundarySquare(isSquare);
    }

    /**
     * An unchanged id is ignored unless a multi filter is active, in which case the same id still
     * replaces the grid with a single filter.
     */
    public void setFilterId(int type) {
        if (mCurrentFilter != type || mIsMultiFilter) {
            mCurrentFilter = type;

            synchronized (mRenderer) {
                updateCurrentFilter();
            }
        }
    }

    /**
     * Leaving multi-filter mode first rebuilds the single current filter, then applies the
     * requested row by column layout.
     */
    public void setMultiFrame(int row, int col) {
        synchronized (mRenderer) {
            if (mIsMultiFilter) {
                updateCurrentFilter();
            }

            if (mRenderer != null) {
                mRenderer.setMultiFrame(row, col);
            }
        }

        mIsMultiFilter = false;
    }

    public boolean isMultiFilter() {
        return mIsMultiFilter;
    }

    /**
     * The frame layout is forced to 1x1 and the chain is reset, so the grid of col by row filters,
     * one per id in filterSet order, comes only from the GLMultiFilter added last.
     */
    public void setMultiFilter(int col, int row, int[] filterSet) {
        synchronized (mRenderer) {
            mFilterRenderer.resetFilters();

            if (mRenderer != null) {
                mRenderer.setMultiFrame(1, 1);
            }

            mMultiFilter = new GLMultiFilter();

            ArrayList<GLFilterBase> filters = new ArrayList<GLFilterBase>();

            for (int id : filterSet) {
                GLFilterBase filter = GLFilterType.getFilterSet(mContext, id);
                filters.add(filter);
            }

            mMultiFilter.setMultiFilter(col, row, filters);

            mFilterRenderer.addFilter(mMultiFilter);
        }

        mIsMultiFilter = true;
    }

    /**
     * No-op until setMultiFilter has created mMultiFilter, and again after destroy sets it to
     * null.
     */
    public void changeMultiFilterAt(int position, int filterId) {
        synchronized (mRenderer) {
            if (mMultiFilter != null) {
                GLFilterBase filter = GLFilterType.getFilterSet(mContext, filterId);
                mMultiFilter.setFilterAt(position, filter);
            }
        }
    }

    public void onPreviewStarted(boolean started) {
        mRenderer.onPreviewStarted(started);
    }

    /**
     * Only front-camera shots with mirror mode off are flipped: horizontally at 0 or 180 degrees
     * and vertically at 90 or 270, so front at 90 gives FLIP_V and the back camera always gives
     * FLIP_NONE.
     */
    public GLCaptureFrame.FlipMode getFlipMode(boolean isFront, int degree) {
        GLCaptureFrame.FlipMode flip = GLCaptureFrame.FlipMode.FLIP_NONE;
        if (isFront) {
            if (!AppSettings.readMirrorMode(mContext)) {
                if (degree % 180 == 0) {
                    flip = GLCaptureFrame.FlipMode.FLIP_H;
                } else {
                    flip = GLCaptureFrame.FlipMode.FLIP_V;
                }
            }
        }

        return flip;
    }

    public void capturePreview(final boolean isFront, final int degree, final OnCaptureListener listener) {
        if (mSurfaceCreated) {
            // The work is queued on the view's GL thread because it reads GL framebuffers.
            mPreview.queueEvent(new Runnable() {
                @Override
                public void run() {
                    GLFrameBuffer captureBuff = mRenderer.getCaptureFrame();

                    // When no capture frame exists the method returns without calling the
                    // listener.
                    if (captureBuff == null || captureBuff.getFrameBuffer() == 0) {
                        return;
                    }

                    final int width = mPreview.getWidth();
                    // The height is scaled to keep the frame's aspect at the view's width, for
                    // example a 720x1280 frame in a 1080-wide view gives 1280*1080/720 = 1920.
                    final int height = captureBuff.getHeight() * width / captureBuff.getWidth();

                    GLCaptureFrame captureNode = new GLCaptureFrame(getFlipMode(isFront, degree));
                    captureNode.setInputFrameBuffer(captureBuff.getTexture());
                    captureNode.setOutputSize(width, height);
                    GLES20.glViewport(0, 0, width, height);
                    captureNode.draw();

                    // Pixels are read before destroy releases the capture node's output.
                    final int[] pixelArray = captureNode.readPixels();

                    captureNode.destroy();

                    // The Bitmap is created and handed to the listener on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            bmp.copyPixelsFromBuffer(IntBuffer.wrap(pixelArray));

                            if (listener != null) {
                                listener.onCapturedBitmap(bmp, degree, false);
                            }
                        }
                    });
                }
            });
        }
    }

    public void captureBitmap(Bitmap bitmap, final boolean isThumb, final boolean isFront, final int degree, final boolean isPaused, final OnCaptureListener listener) {
        AppUtil.debugLog(TAG, "Photo, captureBitmap, isPaused:"+isPaused+" isThumb:"+isThumb);
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return;
        }

        // Thumbnails are skipped while the preview is paused.
        if (isPaused && isThumb) {
            return;
        }

        Bitmap tempBitmap = bitmap;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int maxTextureSize = AppContants.MAX_TEXTURE_SIZE;
        // Scales the longer side to the max texture size and keeps the aspect, for example
        // 4000x3000 with a 2048 limit becomes 2048x1536.
        if (width > maxTextureSize || height > maxTextureSize) {
            int resizedWidth = maxTextureSize;
            int resizedHeight = maxTextureSize;
            if (width > height) {
                resizedHeight = maxTextureSize * height / width;
            } else {
                resizedWidth = maxTextureSize * width / height;
            }

            tempBitmap = Bitmap.createScaledBitmap(bitmap, resizedWidth, resizedHeight, true);
            bitmap.recycle();
        }

        final Bitmap bitmapFinal = tempBitmap;

        // This must run on a thread with a GL context, which the dispatch at the end of the method
        // chooses.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                int texName = GlUtil.createBitmapTexture(bitmapFinal);
                // A texture name of 0 means upload failed, and the listener is not called.
                if (texName == 0) {
                    return;
                }

                long current = System.currentTimeMillis();
                GLES20.glViewport(0, 0, bitmapFinal.getWidth(), bitmapFinal.getHeight());

                GLCaptureFrame captureNode = new GLCaptureFrame();
                captureNode.setInputFrameBuffer(texName);
                captureNode.setOutputSize(bitmapFinal.getWidth(), bitmapFinal.getHeight());
                captureNode.draw();

                GlUtil.deleteTexture(texName);

                // The paused path runs on a newly created GLRenderThread, so the filter renderer
                // is initialized there before filtering and again afterwards.
                if (isPaused) {
                    mFilterRenderer.init();
                }

                // Capture mode is turned on only around this one processFilters call and switched
                // off right after it.
                mFilterRenderer.setCaptureMode(true);

                GLFrameBuffer outputFrameBuffer = mFilterRenderer.processFilters(captureNode.getOutputFrame());

                mFilterRenderer.setCaptureMode(false);

                // A second pass applies the front-camera flip to the filtered result.
                GLCaptureFrame captureNode2 = new GLCaptureFrame(getFlipMode(isFront, degree));
                captureNode2.setInputFrameBuffer(outputFrameBuffer.getTexture());
                captureNode2.setOutputSize(outputFrameBuffer.getWidth(), outputFrameBuffer.getHeight());
                captureNode2.draw();
                outputFrameBuffer = captureNode2.getOutputFrame();

                if (isPaused) {
                    mFilterRenderer.init();
                }

                final int w = outputFrameBuffer.getWidth();
                final int h = outputFrameBuffer.getHeight();
                final int[] pixelArray = GlUtil.readPixels(outputFrameBuffer.getFrameBuffer(), w, h);

                captureNode.destroy();
                captureNode2.destroy();

                Bitmap captureBmp = null;

                // The input bitmap is reused when the output size matches; otherwise it is
                // recycled and a new ARGB_8888 bitmap receives the pixels.
                if (bitmapFinal.getWidth() == w && bitmapFinal.getHeight() == h) {
                    captureBmp = bitmapFinal;
                    captureBmp.copyPixelsFromBuffer(IntBuffer.wrap(pixelArray));
                } else {
                    bitmapFinal.recycle();
                    captureBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    captureBmp.copyPixelsFromBuffer(IntBuffer.wrap(pixelArray));
                }

                final Bitmap bmp = captureBmp;

                long time = System.currentTimeMillis() - current;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onCapturedBitmap(bmp, degree, isThumb);
                        }
                    }
                });
            }
        };

        // The preview's GL thread is used while running; when paused the task goes to a temporary
        // render thread that is finished right after queueing.
        if (!isPaused) {
            mPreview.queueEvent(r);
        } else {
            GLRenderThread rt = new GLRenderThread();
            rt.queueEvent(r);
            rt.finish();
        }
    }

    /**
     * Replaces the whole chain with the single filter for mCurrentFilter and restores
     * mCurrentValue; callers hold the mRenderer lock.
     */
    private void updateCurrentFilter() {
        mFilterRenderer.resetFilters();
        mFilterRenderer.addFilter(GLFilterType.getFilterSet(mContext, mCurrentFilter));
        mFilterRenderer.setFilterValue(mCurrentValue);
    }

    @Override
    public void onSurfaceTextureUpdated(final SurfaceTexture st) {
        setMaxTextureSize();

        // Forward to the listener on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (st != null) {
                    st.setOnFrameAvailableListener(PreviewController.this);
                }

                if (mListener != null) {
                    mListener.onSurfaceTextureUpdated(st);
                }
            }
        });
    }

    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture st, final int width, final int height) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onSurfaceTextureAvailable(st, width, height);
                }
            }
        });
    }

    /**
     * Each camera frame requests exactly one redraw of the when-dirty view.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (mPreview != null) {
            mPreview.requestRender();
        }
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated()");
        mSurfaceCreated  = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The renderer is destroyed with the surface, and clearing the flag stops capturePreview
        // from queueing work on a dead surface.
        Log.d(TAG, "surfaceDestroyed()");
        if (mRenderer != null) {
            mRenderer.destroy();
        }
        mSurfaceCreated  = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "surfaceChanged()");
    }

    /**
     * When the context is not an Activity the runnable runs at once on the caller's thread, so
     * listeners may then be called off the UI thread.
     */
    private void runOnUiThread(Runnable r) {
        if (mContext instanceof Activity) {
            Activity activity = (Activity) mContext;
            activity.runOnUiThread(r);
        } else {
            r.run();
        }
    }

    /**
     * Needs a current GL context; the stored limit bounds the downscaling in captureBitmap and
     * renderFrame.
     */
    private void setMaxTextureSize() {
        IntBuffer buffer = IntBuffer.allocate(1);
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, buffer);
        AppContants.setMaxTextureSize(buffer.get());
    }

    /**
     * The first task on the new thread records the texture limit from that thread's context.
     */
    public void createRenderThread() {
        mRenderThread = new GLRenderThread();
        mRenderThread.queueEvent(new Runnable(){
            @Override
            public void run() {
                setMaxTextureSize();
            }
        });
    }

    public void destroyRenderThread() {
        if (mRenderThread != null) {
            mRenderThread.finish();
            mRenderThread = null;
        }
    }

    /**
     * The bitmap travels through the render thread's result slot: it is stored before queueing,
     * taken and cleared by the task, and replaced by the filtered bitmap. Without a render thread
     * the input is returned unchanged.
     */
    public Bitmap renderFrame(Bitmap bitmap, final int type, final float value) {
        Bitmap tempBitmap = bitmap;

        if (mRenderThread != null) {
            Runnable r = null;

            tempBitmap = bitmap;

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int maxTextureSize = AppContants.MAX_TEXTURE_SIZE;
            // Same downscale as in captureBitmap, except that the caller's bitmap is not recycled
            // here.
            if (width > maxTextureSize || height > maxTextureSize) {
                int resizedWidth = maxTextureSize;
                int resizedHeight = maxTextureSize;
                if (width > height) {
                    resizedHeight = maxTextureSize * height / width;
                } else {
                    resizedWidth = maxTextureSize * width / height;
                }

                tempBitmap = Bitmap.createScaledBitmap(bitmap, resizedWidth, resizedHeight, true);
                Log.e(TAG, "for MAX_TEXTURE_SIZE"+maxTextureSize+", resized to width("+resizedWidth+") height("+resizedHeight+")");
            }

            mRenderThread.setResult(tempBitmap);

            r = new Runnable() {
                @Override
                public void run() {
                    // The filter is added without a reset, and the chain is cleared at the end and
                    // on texture failure, so one call leaves no filter behind.
                    mFilterRenderer.addFilter(GLFilterType.getFilterSet(mContext, type));
                    mFilterRenderer.setFilterValue(value);

                    Bitmap srcBmp = mRenderThread.getResult();

                    // Clearing the slot first means an early return leaves no bitmap in it.
                    mRenderThread.setResult(null);

                    if (srcBmp == null) {
                        return;
                    }

                    int texName = GlUtil.createBitmapTexture(srcBmp, false);
                    if (texName == 0) {
                        mFilterRenderer.clearFilters();
                        return;
                    }

                    @SuppressWarnings("unused")
                    long current = System.currentTimeMillis();
                    int width = srcBmp.getWidth();
                    int height = srcBmp.getHeight();
                    GLCaptureFrame captureNode = new GLCaptureFrame();
                    captureNode.setInputFrameBuffer(texName);
                    captureNode.setOutputSize(width, height);
                    GLES20.glViewport(0, 0, width, height);
                    captureNode.draw();

                    GLFrameBuffer outputFrameBuffer = mFilterRenderer.processFilters(captureNode.getOutputFrame());

                    GLCaptureFrame captureNode2 = new GLCaptureFrame();
                    captureNode2.setInputFrameBuffer(outputFrameBuffer.getTexture());
                    captureNode2.setOutputSize(outputFrameBuffer.getWidth(), outputFrameBuffer.getHeight());
                    captureNode2.draw();
                    outputFrameBuffer = captureNode2.getOutputFrame();

                    mFilterRenderer.clearFilters();

                    width = outputFrameBuffer.getWidth();
                    height = outputFrameBuffer.getHeight();
                    int[] pixelArray = null;

                    // The finally block frees the texture and both capture nodes even when
                    // readPixels throws.
                    try {
                        pixelArray = GlUtil.readPixels(outputFrameBuffer.getFrameBuffer(), width, height);
                    } catch(OutOfMemoryError e) {
                        throw e;
                    } finally {
                        GlUtil.deleteTexture(texName);
                        captureNode.destroy();
                        captureNode2.destroy();
                    }

                    Bitmap captureBmp = null;

                    // When the size is unchanged the source bitmap is overwritten and becomes the
                    // result.
                    if (srcBmp.getWidth() == width && srcBmp.getHeight() == height) {
                        captureBmp = srcBmp;
                        captureBmp.copyPixelsFromBuffer(IntBuffer.wrap(pixelArray));
                        mRenderThread.setResult(captureBmp);
                    } else {
                        captureBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        captureBmp.copyPixelsFromBuffer(IntBuffer.wrap(pixelArray));
                        mRenderThread.setResult(captureBmp);
                    }

                }
            };

            try {
                mRenderThread.queueEvent(r);
            } catch(OutOfMemoryError e) {
                throw e;
            } finally {
                // The returned bitmap is whatever the result slot holds once queueEvent returns.
                Bitmap resultBmp = mRenderThread.getResult();
                // A scaled copy is recycled only when it is neither the result nor the caller's
                // bitmap, for example a 2048x1536 copy that was reused as the result is kept.
                if (tempBitmap != resultBmp && tempBitmap != bitmap && tempBitmap != null) {
                    tempBitmap.recycle();
                }
                tempBitmap = resultBmp;
            }
        }

        return tempBitmap;
    }
}
