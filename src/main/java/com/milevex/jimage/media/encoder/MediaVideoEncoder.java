package com.milevex.jimage.media.encoder;

import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import com.milevex.jimage.gl.GLSingleFrame;
import com.milevex.jimage.media.glutils.EglCore;
import com.milevex.jimage.media.glutils.EglTask;
import com.milevex.jimage.media.glutils.WindowSurface;

import java.io.IOException;

/**
 * H.264 track drawn from a texture of another EGL context: once setEglContext has given that
 * context, each frameAvailableSoon draws the texture onto the codec's input surface on a render
 * thread of this encoder.
 */
public class MediaVideoEncoder extends MediaVideoEncoderBase {
    private static final String TAG = "MediaVideoEncoder";

    private static final String MIME_TYPE = "video/avc";
    private static final int FRAME_RATE = 30;
    /**
     * With the maximum frame rate off, frames come at most at this rate.
     */
    private static final int LOW_FRAME_RATE = 15;

    /**
     * True stamps frames with the time they arrive; false with the timestamp the caller gives.
     */
    protected boolean mIsRealtime = true;
    protected final RenderHandler mRenderHandler = new RenderHandler();
    private Surface mSurface;
    private long mFrameIntervalUs;
    private long mFirstPtsUs = -1;
    private long mLastPtsUs = -1;

    public MediaVideoEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener, int width, int height) {
        super(muxer, listener, width, height);
    }

    public void setIsMaxFrameRate(boolean isMax) {
        mFrameIntervalUs = isMax ? 0 : 1000000 / LOW_FRAME_RATE;
    }

    /**
     * Call on the thread where sharedContext is current. textureId is drawn when a frame gives
     * none (-1).
     */
    public void setEglContext(EGLContext sharedContext, int textureId) {
        mRenderHandler.setEglContext(sharedContext, textureId);
    }

    /**
     * timestamp is in microseconds. Returns false when the frame is not recorded: not capturing,
     * paused, no context yet, or too soon after the last frame.
     */
    public boolean frameAvailableSoon(int textureId, long timestamp) {
        if (!mIsCapturing || mRequestStop || mRequestPause) {
            return false;
        }
        long ptsUs = mIsRealtime ? getPTSUs() : timestamp - mPausedUs;
        if (mLastPtsUs >= 0 && ptsUs - mLastPtsUs < mFrameIntervalUs) {
            return false;
        }
        if (!mRenderHandler.draw(textureId, ptsUs * 1000)) {
            return false;
        }
        if (mFirstPtsUs < 0) {
            mFirstPtsUs = ptsUs;
        }
        mLastPtsUs = ptsUs;
        return true;
    }

    /**
     * From the first recorded frame to the last, less the time spent paused.
     */
    public long getRecordingTimeUs() {
        return mFirstPtsUs < 0 ? 0 : mLastPtsUs - mFirstPtsUs;
    }

    @Override
    void prepare() throws IOException {
        mSurface = prepare_surface_encoder(MIME_TYPE, FRAME_RATE);
        mMediaCodec.start();
        if (mListener != null) {
            mListener.onPrepared(this);
        }
    }

    @Override
    protected void release() {
        mRenderHandler.release();
        super.release();
    }

    public class RenderHandler {
        private final Object mDrawSync = new Object();
        private RenderTask mTask;

        /**
         * Held by the render thread while it draws the shared texture.
         */
        public Object getDrawSync() {
            return mDrawSync;
        }

        synchronized void setEglContext(EGLContext sharedContext, int textureId) {
            release();
            mTask = new RenderTask(sharedContext, textureId);
            new Thread(mTask, TAG).start();
        }

        synchronized boolean draw(int textureId, long ptsNs) {
            if (mTask == null) {
                return false;
            }
            mTask.draw(textureId, ptsNs);
            return true;
        }

        synchronized void release() {
            if (mTask != null) {
                mTask.releaseSelf();
                mTask = null;
            }
        }
    }

    private class RenderTask extends EglTask {
        private final int mTextureId;
        private WindowSurface mInputSurface;
        private GLSingleFrame mDrawer;

        RenderTask(EGLContext sharedContext, int textureId) {
            super(sharedContext, EglCore.FLAG_RECORDABLE);
            mTextureId = textureId;
        }

        @Override
        protected void onStart() {
            mInputSurface = new WindowSurface(getEglCore(), mSurface);
            mDrawer = new GLSingleFrame();
            mDrawer.init();
        }

        @Override
        protected void onStop() {
            mDrawer.destroy();
            mInputSurface.release();
        }

        @Override
        protected boolean onError(Exception e) {
            Log.e(TAG, "render error", e);
            return false;
        }

        @Override
        protected boolean processRequest(int request, int arg1, Object arg2) {
            return false;
        }

        void draw(final int textureId, final long ptsNs) {
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    synchronized (mRenderHandler.getDrawSync()) {
                        mInputSurface.makeCurrent();
                        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                        GLES20.glViewport(0, 0, mWidth, mHeight);
                        mDrawer.setInputFrameBuffer(textureId >= 0 ? textureId : mTextureId);
                        mDrawer.drawSelf();
                        mInputSurface.setPresentationTime(ptsNs);
                        mInputSurface.swapBuffers();
                    }
                    makeCurrent();
                    requestDrain();
                }
            });
        }
    }
}
