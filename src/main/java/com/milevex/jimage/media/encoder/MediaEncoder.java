package com.milevex.jimage.media.encoder;

import android.media.MediaCodec;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One track of a MediaMuxerWrapper. Each encoder registers with the wrapper it is given and runs
 * a thread of its own that drains the codec into the muxer on request and, once a stop is
 * requested, ends the stream and releases the codec.
 */
public abstract class MediaEncoder implements Runnable {
    private static final String TAG = "MediaEncoder";
    protected static final int TIMEOUT_USEC = 10000;

    public interface MediaEncoderListener {
        void onPrepared(MediaEncoder encoder);

        void onStopped(MediaEncoder encoder);
    }

    protected final Object mSync = new Object();
    protected volatile boolean mIsCapturing;
    protected volatile boolean mRequestStop;
    protected volatile boolean mRequestPause;
    protected MediaCodec mMediaCodec;
    protected final MediaEncoderListener mListener;
    /**
     * Time spent paused, in microseconds; taken off presentation times so the file has no gap.
     */
    protected long mPausedUs;
    private long mPauseStartUs;
    private int mRequestDrain;
    private int mTrackIndex;
    private final MediaMuxerWrapper mMuxer;
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

    public MediaEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        mMuxer = muxer;
        mListener = listener;
        muxer.addEncoder(this);
        synchronized (mSync) {
            new Thread(this, getClass().getSimpleName()).start();
            try {
                mSync.wait();
            } catch (InterruptedException e) {
                Log.w(TAG, "interrupted while starting");
            }
        }
    }

    /**
     * Creates and configures mMediaCodec, then tells the listener.
     */
    abstract void prepare() throws IOException;

    void startRecording() {
        synchronized (mSync) {
            mIsCapturing = true;
            mRequestStop = false;
            mSync.notifyAll();
        }
    }

    void stopRecording() {
        synchronized (mSync) {
            if (!mIsCapturing || mRequestStop) {
                return;
            }
            mRequestStop = true;
            mSync.notifyAll();
        }
    }

    void pauseRecording() {
        synchronized (mSync) {
            if (!mRequestPause) {
                mRequestPause = true;
                mPauseStartUs = System.nanoTime() / 1000;
            }
        }
    }

    void resumeRecording() {
        synchronized (mSync) {
            if (mRequestPause) {
                mPausedUs += System.nanoTime() / 1000 - mPauseStartUs;
                mRequestPause = false;
            }
        }
    }

    /**
     * Asks the encoder thread to drain the codec.
     */
    protected void requestDrain() {
        synchronized (mSync) {
            mRequestDrain++;
            mSync.notifyAll();
        }
    }

    @Override
    public void run() {
        synchronized (mSync) {
            mRequestStop = false;
            mRequestDrain = 0;
            mSync.notifyAll();
        }
        while (true) {
            boolean localRequestStop;
            synchronized (mSync) {
                localRequestStop = mRequestStop;
                if (!localRequestStop && mRequestDrain == 0) {
                    try {
                        mSync.wait();
                    } catch (InterruptedException e) {
                        break;
                    }
                    continue;
                }
                mRequestDrain = 0;
            }
            drain();
            if (localRequestStop) {
                signalEndOfInputStream();
                drain();
                release();
                break;
            }
        }
    }

    /**
     * Queues one input buffer; a null buffer ends the stream.
     */
    protected synchronized void encode(ByteBuffer buffer, int length, long presentationTimeUs) {
        if (buffer != null && mRequestStop) {
            // the stream may have ended already
            return;
        }
        int index = MediaCodec.INFO_TRY_AGAIN_LATER;
        // drains between tries, so a codec whose output is full takes input again
        for (int tries = 0; index < 0 && tries < 10 && mIsCapturing && mMediaCodec != null; tries++) {
            if (tries > 0) {
                drain();
            }
            index = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
        }
        if (index < 0) {
            return;
        }
        ByteBuffer input = mMediaCodec.getInputBuffer(index);
        input.clear();
        if (buffer == null) {
            mMediaCodec.queueInputBuffer(index, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        } else {
            input.put(buffer);
            mMediaCodec.queueInputBuffer(index, 0, length, presentationTimeUs, 0);
        }
    }

    protected void signalEndOfInputStream() {
        encode(null, 0, getPTSUs());
    }

    /**
     * Writes what the codec has encoded to the muxer. The first output adds the track; samples
     * wait until every track is added and the muxer has started, or a stop is requested.
     */
    protected synchronized void drain() {
        if (mMediaCodec == null) {
            return;
        }
        int tries = 0;
        while (true) {
            int status = mMediaCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
            if (status == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // once stopping, waits a little for the end of the stream
                if (!mRequestStop || ++tries > 5) {
                    break;
                }
            } else if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                mTrackIndex = mMuxer.addTrack(mMediaCodec.getOutputFormat());
                if (!mMuxer.start()) {
                    synchronized (mMuxer) {
                        while (!mMuxer.isStarted() && !mRequestStop) {
                            try {
                                mMuxer.wait(100);
                            } catch (InterruptedException e) {
                                break;
                            }
                        }
                    }
                }
            } else if (status >= 0) {
                ByteBuffer encodedData = mMediaCodec.getOutputBuffer(status);
                // codec config data went to the muxer with the format
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && mBufferInfo.size > 0) {
                    encodedData.position(mBufferInfo.offset);
                    encodedData.limit(mBufferInfo.offset + mBufferInfo.size);
                    mMuxer.writeSampleData(mTrackIndex, encodedData, mBufferInfo);
                }
                mMediaCodec.releaseOutputBuffer(status, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    /**
     * Releases the codec, tells the muxer this track has stopped, then tells the listener.
     */
    protected void release() {
        mIsCapturing = false;
        synchronized (this) {
            if (mMediaCodec != null) {
                try {
                    mMediaCodec.stop();
                    mMediaCodec.release();
                } catch (Exception e) {
                    Log.e(TAG, "failed releasing MediaCodec", e);
                }
                mMediaCodec = null;
            }
        }
        // The muxer's lock is held across both, so only the track that stops the muxer last finds
        // it stopped.
        synchronized (mMuxer) {
            mMuxer.stop();
            if (mListener != null) {
                try {
                    mListener.onStopped(this);
                } catch (Exception e) {
                    Log.e(TAG, "failed onStopped", e);
                }
            }
        }
    }

    /**
     * Now on the clock System.nanoTime uses, in microseconds, less the time spent paused.
     */
    protected long getPTSUs() {
        return System.nanoTime() / 1000 - mPausedUs;
    }
}
