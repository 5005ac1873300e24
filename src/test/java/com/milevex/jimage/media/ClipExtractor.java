/*
 * Extends Robolectric's MediaExtractor shadow so that test clips have sample times. addClip must
 * register a path's times and its video and audio tracks before any extractor opens that path.
 * setDataSource then picks the time list for the path, and getSampleTime reads it at the count of
 * advance calls, a count the tracks share.
 */
package com.milevex.jimage.media;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
 * Robolectric's extractor with sample times: a clip's samples are 512 bytes (the shadow codec's
 * buffer) each, its video and audio tracks share one list of times in microseconds.
 */
@Implements(MediaExtractor.class)
public class ClipExtractor extends ShadowMediaExtractor {
    public static final int SAMPLE_BYTES = 512;
    /**
     * Times per clip path, kept static so every extractor opened on a path sees them.
     */
    private static final Map<String, long[]> sTimes = new HashMap<>();
    private long[] mTimes;
    private int mIndex;

    /** Audio samples are 16-bit PCM all at level. */
    public static void addClip(String path, long[] times, int videoSamples, int audioSamples, short level) {
        // Video samples are all zero bytes; only their count matters.
        sTimes.put(path, times);
        addTrack(DataSource.toDataSource(path), MediaFormat.createVideoFormat("video/avc", 320, 240),
                new byte[videoSamples * SAMPLE_BYTES]);
        ByteBuffer pcm = ByteBuffer.allocate(audioSamples * SAMPLE_BYTES).order(ByteOrder.LITTLE_ENDIAN);
        // Each 512-byte sample holds 256 little-endian shorts, all equal to level.
        while (pcm.hasRemaining()) {
            pcm.putShort(level);
        }
        addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1),
                pcm.array());
    }

    public static long[] times(int count) {
        long[] times = new long[count];
        for (int i = 0; i < count; i++) {
            // Worked: a count of 3 gives 40000, 80000 and 120000 µs, one sample every 40 ms.
            times[i] = (i + 1) * 40000L;
        }
        return times;
    }

    @Implementation
    @Override
    protected void setDataSource(String path) {
        super.setDataSource(path);
        mTimes = sTimes.get(path);
    }

    @Implementation
    @Override
    protected boolean advance() {
        // The index moves before the shadow advances, so it counts every advance call, whether or
        // not a sample is left.
        mIndex++;
        return super.advance();
    }

    @Implementation
    protected long getSampleTime() {
        // Past the end of the list the method returns −1, the value MediaExtractor uses when no
        // sample is left.
        return mIndex < mTimes.length ? mTimes[mIndex] : -1;
    }
}
