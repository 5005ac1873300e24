/*
 * Records a movie by wiring a muxer, a texture-driven video encoder and a PCM audio encoder, and
 * passes encoder events on to one MovieEncoderListener. Callers set the output path and
 * orientation, call startRecording, push frames through frameAvailable and audio through
 * enqueueAudioBuffer, and end with stopRecording. The video encoder calls back on its own draw
 * thread to ask whether a frame may be written and to have the client draw it, and those calls
 * pass through mTextureEncoderListener. When an encoder stops after the muxer is no longer
 * started, the listener gets onFinishedRecoding with the output path and file size.
 */
package com.milevex.jimage.media.encoder;

import android.opengl.EGLContext;
import android.util.Log;

import com.milevex.jimage.utils.DebugLog;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class MovieEncoder {

    private static final String TAG = "MovieEncoder";
    public static final boolean DEBUG_SINGLE_FRAME_ONLY = false;
    /**
     * These are compile-time switches. When one is false, startRecording builds no encoder of that
     * kind and the field stays null, so frameAvailable or enqueueAudioBuffer for that track does
     * nothing.
     */
    public static final boolean DEBUG_RECORD_VIDEO_TRACK = true;
    public static final boolean DEBUG_RECORD_AUDIO_TRACK = true;


    /**
     * Holds the size, bit rate and shared EGL context for one recording, fixed at construction. Of
     * these, startRecording reads only the width and height.
     */
    public static class EncoderConfig {
        final int mWidth;
        final int mHeight;
        final int mBitRate;
        final EGLContext mEglContext;


        public EncoderConfig(int width, int height, int bitRate, EGLContext sharedEglContext) {
            mWidth = width;
            mHeight = height;
            mBitRate = bitRate;
            mEglContext = sharedEglContext;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        @Override
        public String toString() {
            return "EncoderConfig: " + mWidth + "x" + mHeight + " @" + mBitRate + " to  ctxt=" + mEglContext;
        }
    }


    public interface MovieEncoderListener {

        void onReadyDrawContext();

        void onDrawFrame(int width, int height, long timestamp);

        void onFinishDrawContext();

        /**
         * The result decides whether the frame drawn for this timestamp is swapped into the codec.
         * A false result makes the frame count as skipped.
         */
        boolean readyToRecord(long timestamp);

        void onRecordingTime(double seconds);

        void onStopRecording();

        void onFinishedRecoding(String source_path, long duration, int width, int height);

        void onFrameRecorded(boolean skip);
    }


    /**
     * Keeps muxer setup in startRecording and the stop request in stopRecording from running at
     * the same time.
     */
    private Object mSync = new Object();
    private MediaMuxerWrapper mMuxer;
    /**
     * Stays null until startRecording runs with the matching switch on, so frames and audio that
     * arrive before that are dropped.
     */
    TextureVideoEncoderOld mVideoEncoder;
    PcmAudioEncoder mAudioEncoder;

    private MovieEncoderListener mListener;

    /**
     * Must be set before startRecording. callbackFinishRecording also reads it to measure the
     * output file.
     */
    private String mOutputFilePath = null;
    private int mOrientation;

    public void setListener(MovieEncoderListener listener) {
        mListener = listener;
    }

    public void setRecodingOutputFilePath(String path, int orientation) {
        mOutputFilePath = path;
        mOrientation = orientation;
    }


    public void enqueueAudioBuffer(ByteBuffer buf, long presentationTimeUs) {
        if (DEBUG_RECORD_AUDIO_TRACK) {
            if (mAudioEncoder != null) {
                mAudioEncoder.enqueueAudioBuffer(buf, presentationTimeUs);
            }
        }
    }

    /**
     * The timestamp becomes the frame's presentation time. The video encoder stores it for
     * getPTSUs and wakes its draw thread, which passes it to onDrawFrame.
     */
    public void frameAvailable(long timestamp) {
        DebugLog.d(TAG, "frameAvailable");
        if (mVideoEncoder != null) {
            mVideoEncoder.textureAvailable(timestamp);
        }
    }

    /**
     * Call setRecodingOutputFilePath first, because the muxer is built from mOutputFilePath and
     * mOrientation. Holding mSync keeps this from interleaving with stopRecording. Throws a
     * RuntimeException when the output file or an encoder cannot be set up.
     */
    public void startRecording(EncoderConfig config) {

        DebugLog.v(TAG, "startRecording, output path = " + mOutputFilePath);
        synchronized (mSync) {

            try {
                mMuxer = new MediaMuxerWrapper(mOutputFilePath);
                mMuxer.setOrientation(mOrientation);

                if (DEBUG_RECORD_VIDEO_TRACK) {
                    mVideoEncoder = new TextureVideoEncoderOld(mMuxer, mTextureEncoderListener, config.getWidth(),
                            config.getHeight());
                }

                if (DEBUG_RECORD_AUDIO_TRACK) {
                    mAudioEncoder = new PcmAudioEncoder(mMuxer, mAudioEncoderListener);
                }

                mMuxer.prepare();
                mMuxer.startRecording();
            } catch (IOException e) {
                Log.e(TAG, "startScreenRecord:", e);
                throw new RuntimeException(e.getMessage());
            }
        }
    }


    /**
     * Only asks the muxer to stop and leaves the fields set. The finish callback comes later
     * through an encoder's onStopped. If startRecording never ran, this does nothing.
     */
    public void stopRecording() {
        DebugLog.v(TAG, "stopRecording:mMuxer=" + mMuxer);
        synchronized (mSync) {
            if (mMuxer != null) {
                mMuxer.stopRecording();
            }
        }
    }

    private final TextureVideoEncoderOld.TextureVideoEncoderListener mTextureEncoderListener = new TextureVideoEncoderOld.TextureVideoEncoderListener() {
        @Override
        public void onSurfaceAvailable(final MediaEncoder encoder) {
            DebugLog.d(TAG, "onSurfaceAvaiable");
            if(mListener!=null){
                mListener.onReadyDrawContext();
            }

        }

        @Override
        public void onSurfaceDestroy(MediaEncoder encoder) {
            DebugLog.d(TAG, "onSurfaceDestroy");
            if(mListener!=null){
                mListener.onFinishDrawContext();
            }

        }

        @Override
        public void onDrawFrame(MediaEncoder encoder, int width, int height, long timestamp) {
            DebugLog.d(TAG, "onDrawFrame");
            if(mListener!=null){
                mListener.onDrawFrame(width, height, timestamp);
            }
        }

        @Override
        public boolean readyToWrite(MediaEncoder encoder, long timestamp) {
            // With no client listener this returns false, so the draw loop neither swaps nor
            // drains and reports the frame as skipped.
            if(mListener!=null){
                boolean readyToRecord = mListener.readyToRecord(timestamp);
                DebugLog.d(TAG, "readyToRecord = " + readyToRecord);
                return readyToRecord;
            }

            return false;
        }

        @Override
        public void onWriteDone(MediaEncoder encoder, boolean skip) {
            if(mListener!=null){
                mListener.onFrameRecorded(skip);
            }
        }

        @Override
        public void onPrepared(MediaEncoder encoder) {
            DebugLog.v(TAG, "onPrepared:encoder=" + encoder);

        }

        @Override
        public void onStopped(MediaEncoder encoder) {
            DebugLog.v(TAG, "onStopped:encoder=" + encoder);
            // The finish callback is gated on the muxer having stopped or never existing. An
            // encoder that stops while the muxer still runs reports nothing.
            if (mMuxer == null || !mMuxer.isStarted()) {
                callbackFinishRecording();
            }
        }
    };

    private final MediaEncoder.MediaEncoderListener mAudioEncoderListener = new MediaEncoder.MediaEncoderListener() {
        @Override
        public void onPrepared(MediaEncoder encoder) {
            DebugLog.v(TAG, "onPrepared:encoder=" + encoder);
        }

        @Override
        public void onStopped(MediaEncoder encoder) {
            DebugLog.v(TAG, "onStopped:encoder=" + encoder);
            if (mMuxer == null || !mMuxer.isStarted()) {
                callbackFinishRecording();
            }
        }
    };

    private void callbackFinishRecording() {
        if (mListener != null) {
            // File.length gives 0 when the file does not exist, so the reported size is then 0.
            // The second argument is that size in bytes, followed by the video encoder's width and
            // height.
            File outputFile = new File(mOutputFilePath);
            mListener.onFinishedRecoding(mOutputFilePath, outputFile.length(), mVideoEncoder.mWidth, mVideoEncoder.mHeight);
        }
    }
}
