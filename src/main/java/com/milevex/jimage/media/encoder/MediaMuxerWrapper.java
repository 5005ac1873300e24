package com.milevex.jimage.media.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Writes the tracks of the encoders that register with it into one MP4 file. The muxer starts once
 * every registered encoder has added its track and stops when all of them have stopped.
 */
public class MediaMuxerWrapper {
    /**
     * MediaMuxer and codec input surfaces need Android 4.3.
     */
    public static final boolean SUPPORT_VIDEO_RECORDING = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;

    private final MediaMuxer mMediaMuxer;
    private final ArrayList<MediaEncoder> mEncoders = new ArrayList<MediaEncoder>();
    private int mTrackCount;
    private int mStoppedCount;
    private boolean mIsStarted;

    public MediaMuxerWrapper(String path) throws IOException {
        mMediaMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    public void setOrientation(int degrees) {
        mMediaMuxer.setOrientationHint(degrees);
    }

    public void prepare() throws IOException {
        for (MediaEncoder encoder : mEncoders) {
            encoder.prepare();
        }
    }

    public void startRecording() {
        for (MediaEncoder encoder : mEncoders) {
            encoder.startRecording();
        }
    }

    public void stopRecording() {
        for (MediaEncoder encoder : mEncoders) {
            encoder.stopRecording();
        }
    }

    public void pauseRecording() {
        for (MediaEncoder encoder : mEncoders) {
            encoder.pauseRecording();
        }
    }

    public void resumeRecording() {
        for (MediaEncoder encoder : mEncoders) {
            encoder.resumeRecording();
        }
    }

    public synchronized boolean isStarted() {
        return mIsStarted;
    }

    synchronized void addEncoder(MediaEncoder encoder) {
        mEncoders.add(encoder);
    }

    synchronized int addTrack(MediaFormat format) {
        return mMediaMuxer.addTrack(format);
    }

    /**
     * Called by each encoder after its addTrack; returns whether the muxer has started.
     */
    synchronized boolean start() {
        if (++mTrackCount == mEncoders.size()) {
            mMediaMuxer.start();
            mIsStarted = true;
            notifyAll();
        }
        return mIsStarted;
    }

    /**
     * Called by each encoder when it has stopped.
     */
    synchronized void stop() {
        if (++mStoppedCount < mEncoders.size()) {
            return;
        }
        if (mIsStarted) {
            mMediaMuxer.stop();
            mIsStarted = false;
        }
        mMediaMuxer.release();
    }

    synchronized void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        if (mIsStarted) {
            mMediaMuxer.writeSampleData(trackIndex, byteBuf, bufferInfo);
        }
    }
}
