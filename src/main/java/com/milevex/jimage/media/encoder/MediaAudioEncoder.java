package com.milevex.jimage.media.encoder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * AAC track from the microphone. Sound read while paused is dropped.
 */
public class MediaAudioEncoder extends MediaEncoder {
    private static final String TAG = "MediaAudioEncoder";

    private static final String MIME_TYPE = "audio/mp4a-latm";
    private static final int SAMPLE_RATE = 44100;
    private static final int BIT_RATE = 64000;
    private static final int SAMPLES_PER_FRAME = 1024;

    public MediaAudioEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        super(muxer, listener);
    }

    /**
     * Mono 16-bit PCM at SAMPLE_RATE in, AAC out; PcmAudioEncoder takes the same input.
     */
    static MediaCodec createAudioCodec() throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        MediaCodec codec = MediaCodec.createEncoderByType(MIME_TYPE);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        return codec;
    }

    @Override
    void prepare() throws IOException {
        mMediaCodec = createAudioCodec();
        if (mListener != null) {
            mListener.onPrepared(this);
        }
    }

    @Override
    void startRecording() {
        super.startRecording();
        new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }, "AudioThread").start();
    }

    private void record() {
        int bufferSize = Math.max(SAMPLES_PER_FRAME * 2 * 4, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        AudioRecord audioRecord;
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        } catch (Exception e) {
            Log.e(TAG, "AudioRecord failed", e);
            return;
        }
        try {
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "AudioRecord not initialized");
                return;
            }
            ByteBuffer buf = ByteBuffer.allocateDirect(SAMPLES_PER_FRAME * 2);
            audioRecord.startRecording();
            while (mIsCapturing && !mRequestStop) {
                buf.clear();
                int size = audioRecord.read(buf, SAMPLES_PER_FRAME * 2);
                if (size > 0 && !mRequestPause) {
                    buf.limit(size);
                    buf.rewind();
                    encode(buf, size, getPTSUs());
                    requestDrain();
                }
            }
            audioRecord.stop();
        } finally {
            audioRecord.release();
        }
    }
}
