/*
 * Encodes H.264 video from OpenGL drawing: a dedicated EGL thread renders each frame into the
 * codec's input surface and drains the encoded output. prepare creates that input surface, starts
 * the codec and then the draw thread, whose onStart wraps the surface, so the surface must exist
 * first. textureAvailable records a timestamp and wakes the thread, which asks the listener
 * whether to write, lets it draw, and swaps the frame into the codec only when allowed and not
 * paused. After stopRecording clears mIsCapturing, the thread signals onSurfaceDestroy, waits for
 * release(), then releases itself.
 */
package com.milevex.jimage.media.encoder;

import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import com.milevex.jimage.media.glutils.EglTask;
import com.milevex.jimage.media.glutils.WindowSurface;
import com.milevex.jimage.utils.DebugLog;

import java.io.IOException;

public class TextureVideoEncoderOld extends MediaVideoEncoderBase {

    private static final String TAG = "TextureVideoEncoderOld";

    private static final String MIME_TYPE = "video/avc"; // H.264 Advanced Video Coding
    /**
     * Passed to prepare_surface_encoder as the codec's frame rate. The frame timing itself comes
     * from the caller's timestamps.
     */
    public static final int FRAME_RATE = 25;

    public static interface TextureVideoEncoderListener extends MediaEncoderListener {

        public void onSurfaceAvailable(final MediaEncoder encoder);

        public void onSurfaceDestroy(final MediaEncoder encoder);

        public void onDrawFrame(MediaEncoder encoder, int width, int height, long timestamp);

        public boolean readyToWrite(MediaEncoder encoder, long timestamp);

        public void onWriteDone(MediaEncoder encoder, boolean skip);

    }

    protected final Object mSyncRelease = new Object();
    private boolean mIsReleased;
    /**
     * Holds the last timestamp given to textureAvailable. getPTSUs returns it rather than reading
     * a clock, so written frames carry the caller's timestamps.
     */
    private long mCurrentTimestamp;
    /**
     * Built with no shared EGL context and flags 0. Its thread starts only in prepare.
     */
    private final DrawTask mEncoderTask = new DrawTask(null, 0);
    private TextureVideoEncoderListener mEncoderListener;

    private Surface mSurface;

    public TextureVideoEncoderOld(final MediaMuxerWrapper muxer, final TextureVideoEncoderListener listener,
            int width, int height) {
        super(muxer, listener, width, height);
        mEncoderListener = listener;
    }

    public void textureAvailable(long timestamp) {
        if (mEncoderTask != null) {
            // getPTSUs reports whichever timestamp was stored last when the draw thread drains.
            mCurrentTimestamp = timestamp;
            mEncoderTask.requestDraw(timestamp);
        }
    }

    @Override
    void prepare() throws IOException {
        DebugLog.d(TAG, "prepare: ");

        // This must come before the thread starts, because DrawTask.onStart wraps the surface in a
        // WindowSurface.
        mSurface = prepare_surface_encoder(MIME_TYPE, FRAME_RATE);

        mMediaCodec.start();
        // Set before the thread starts so the first draw pass waits for a frame instead of taking
        // the teardown path.
        mIsCapturing = true;

        new Thread(mEncoderTask, "TextureEncoderTask").start();

        DebugLog.d(TAG, "prepare finishing");
        // Listener exceptions are logged, not thrown, so prepare still completes.
        if (mListener != null) {
            try {
                mListener.onPrepared(TextureVideoEncoderOld.this);
            } catch (final Exception e) {
                Log.e(TAG, "prepare:", e);
            }
        }

    }

    void stopRecording() {
        DebugLog.v(TAG, "stopRecording:");
        // The flags change under mSync, and notifyAll wakes a draw thread blocked in wait. That
        // thread then sees mIsCapturing false and takes the teardown path.
        synchronized (mSync) {
            mRequestStop = true;
            mIsCapturing = false;
            mSync.notifyAll();
        }
        super.stopRecording();

    }

    /**
     * Releases the draw thread, which is parked on mSyncRelease after onSurfaceDestroy, so it can
     * call releaseSelf. The flag lets a draw thread that gets there later go on at once.
     */
    protected void release() {
        super.release();

        synchronized (mSyncRelease) {
            mIsReleased = true;
            mSyncRelease.notifyAll();
        }
    }

    @Override
    protected long getPTSUs() {
        return mCurrentTimestamp;
    }

    private final class DrawTask extends EglTask {

        private WindowSurface mEncoderSurface;
        private SurfaceTexture mSourceTexture;
        private Surface mSourceSurface;
        private int mTexId;
        private final float[] mTexMatrix = new float[16];
        private long mTimestamp;

        private boolean requestDraw;

        public DrawTask(final EGLContext shared_context, final int flags) {
            super(shared_context, flags);
        }

        @Override
        protected void onStart() {
            DebugLog.d(TAG, "onStart");
            // onDrawFrame output lands on this surface, and swapBuffers on it feeds the codec.
            mEncoderSurface = new WindowSurface(getEglCore(), mSurface);
            if (mEncoderListener != null) {
                mEncoderListener.onSurfaceAvailable(TextureVideoEncoderOld.this);
            }
            // Starts the draw loop. Each pass queues itself again until capture ends.
            queueEvent(mDrawTask);
        }

        @Override
        protected void onStop() {
            if (mEncoderSurface != null) {
                mEncoderSurface.release();
                mEncoderSurface = null;
            }
            // After the encoder surface is released, the task's own EGL surface is made current
            // again.
            makeCurrent();
            DebugLog.v(TAG, "DrawTask#onStop:");
        }

        @Override
        protected boolean onError(final Exception e) {
            DebugLog.e(TAG, "onError");
            e.printStackTrace();
            return false;
        }

        @Override
        protected boolean processRequest(int request, int arg1, Object arg2) {
            return false;
        }

        /**
         * Only the latest timestamp survives. Calls made before the thread wakes overwrite
         * mTimestamp, so those frames collapse into one draw. When not capturing, nothing is set
         * and false is returned, and textureAvailable ignores that result.
         */
        public boolean requestDraw(long timestamp) {
            DebugLog.d(TAG, "[VideoDecoder] requestDraw, timestamp = " + timestamp);

            boolean ret = true;

            if (mIsCapturing) {
                synchronized (mSync) {
                    mTimestamp = timestamp;
                    requestDraw = true;
                    mSync.notifyAll();
                }
            } else {
                Log.e(TAG, "[VideoDecoder] error, requestDraw, mIsCapturing = false");
                ret = false;
            }

            return ret;
        }

        private final Runnable mDrawTask = new Runnable() {
            @Override
            public void run() {
                boolean local_request_pause;
                boolean local_request_draw;
                // A wake-up from stopRecording or a spurious one leaves local_request_draw false.
                // That pass draws nothing and only checks mIsCapturing. A stop that came before
                // this pass is not waited for.
                synchronized (mSync) {
                    local_request_pause = mRequestPause;
                    local_request_draw = requestDraw;
                    // When a request is already pending, the pass skips waiting and uses the flags
                    // read just above.
                    if (!requestDraw && mIsCapturing) {
                        try {
                            DebugLog.d(TAG, "[VideoDecoder] DrawTask, wait");
                            mSync.wait();
                            DebugLog.d(TAG, "[VideoDecoder] DrawTask, wait done");
                            local_request_pause = mRequestPause;
                            local_request_draw = requestDraw;
                            requestDraw = false;
                        } catch (final InterruptedException e) {
                            return;
                        }
                    } else {
                        DebugLog.d(TAG, "[VideoDecoder] DrawTask, pass to wait, requestDraw = true");
                    }
                    requestDraw = false;
                }
                if (mIsCapturing) {
                    long timestamp = mTimestamp;
                    boolean readyToWrite = false;
                    if (local_request_draw) {
                        if (mEncoderListener != null) {
                            mEncoderSurface.makeCurrent();
                            // readyToWrite is asked before drawing. onDrawFrame runs either way,
                            // but only a frame that is ready and not paused is stamped and swapped
                            // into the codec.
                            readyToWrite = mEncoderListener.readyToWrite(TextureVideoEncoderOld.this, timestamp);
                            mEncoderListener.onDrawFrame(TextureVideoEncoderOld.this, mEncoderSurface.getWidth(),
                                    mEncoderSurface.getHeight(), timestamp);

                            if (!local_request_pause && readyToWrite) {
                                mEncoderSurface.setPresentationTime(timestamp);
                                mEncoderSurface.swapBuffers();
                            }
                        }
                    }

                    // Switches back to the task's own surface and clears it, so the encoder
                    // surface is not left current between passes.
                    makeCurrent();
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    GLES20.glFlush();

                    if (local_request_draw) {
                        if (readyToWrite && !local_request_pause) {
                            // Output is drained only after a frame was actually swapped in.
                            drain();
                        }
                        if (mEncoderListener != null) {
                            // skip is just the negation of readyToWrite. A frame that was ready
                            // but paused is reported with skip false.
                            mEncoderListener.onWriteDone(TextureVideoEncoderOld.this, !readyToWrite);
                        }

                    }

                    queueEvent(this);
                } else {
                    // Reached once capture has stopped. The client is told while the EGL task is
                    // still alive, before the wait and releaseSelf.
                    if (mEncoderListener != null) {
                        mEncoderListener.onSurfaceDestroy(TextureVideoEncoderOld.this);
                    }
                    synchronized (mSyncRelease) {
                        try {
                            // Blocks until release() has run. Only after that is the EGL task
                            // torn down.
                            while (!mIsReleased) {
                                mSyncRelease.wait();
                            }
                        } catch (final InterruptedException e) {
                            // An interrupt ends the wait early, and releaseSelf still runs
                            // afterwards.
                            e.printStackTrace();
                        }
                    }
                    releaseSelf();
                }
            }
        };

        private long intervals;
    }

}
