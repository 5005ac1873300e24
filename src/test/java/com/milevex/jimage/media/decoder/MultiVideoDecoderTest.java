/*
 * Drives MultiVideoDecoder over clips registered with ClipExtractor, which the Robolectric config
 * installs as a shadow, and records what its callback receives. The first test checks the video
 * timestamp at each base frame and every audio time per track. The second wraps the decoder's two
 * runnables by reflection so that audio ends before video starts. Latches join the test thread to
 * the decoder's threads, and every wait has a timeout, so a hang fails the test instead of
 * blocking it.
 */
package com.milevex.jimage.media.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.net.Uri;

import com.milevex.jimage.media.ClipExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClipExtractor.class)
public class MultiVideoDecoderTest {

    /**
     * Three clips at 25 fps: every track is brought to each base frame, every audio sample is
     * handed on at its own time, and samples the callback leaves unreleased do not stall a track.
     */
    @Test
    public void decodesEveryTrackAtItsOwnTimes() throws Exception {
        ClipExtractor.addClip("/clips/a.mp4", ClipExtractor.times(3), 3, 3, (short) 1);
        ClipExtractor.addClip("/clips/b.mp4", new long[]{40000, 130000}, 2, 2, (short) 1);
        ClipExtractor.addClip("/clips/c.mp4", ClipExtractor.times(12), 3, 12, (short) 1);
        Uri[] uris = {Uri.parse("/clips/a.mp4"), Uri.parse("/clips/b.mp4"), Uri.parse("/clips/c.mp4")};
        SurfaceTexture[] surfaces = {new SurfaceTexture(1), new SurfaceTexture(2), new SurfaceTexture(3)};

        final List<String> video = Collections.synchronizedList(new ArrayList<String>());
        // Per-track lists, indexed by the index onDecodedAudio receives; the test reads them only
        // after finished has been reached.
        final List<List<Long>> audio = Arrays.asList(new ArrayList<Long>(), new ArrayList<Long>(), new ArrayList<Long>());
        // Clips a, b and c register 3, 2 and 12 audio times, so the audio callbacks total 3 + 2 +
        // 12 = 17, the count this latch waits for.
        final CountDownLatch audioDone = new CountDownLatch(17);
        final CountDownLatch finished = new CountDownLatch(1);
        MultiVideoDecoder decoder = new MultiVideoDecoder(uris, surfaces, new MultiVideoDecoder.VideoDecoderCallback() {
            @Override
            public boolean onDecodedVideo(int count, long timestamp) {
                try {
                    // lets the audio thread finish first
                    audioDone.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                // Dividing by 1000 puts the video timestamp on the same scale as the audio times,
                // so base frames read 40000, 80000 and 120000.
                video.add(count + "@" + timestamp / 1000);
                return false;
            }

            @Override
            public boolean onDecodedAudio(int index, ByteBuffer buf, int size, boolean end, long time) {
                audio.get(index).add(time);
                audioDone.countDown();
                return false;
            }

            @Override
            public void onDecoderFinished() {
                finished.countDown();
            }
        });
        // One frame at 25 per second lasts 1,000,000 / 25 = 40000 microseconds, the spacing of the
        // expected frame times.
        decoder.start(25);

        assertTrue("decoding finished", finished.await(10, TimeUnit.SECONDS));
        // Three base frames, each with the count the callback received; clip b has no time between
        // 40000 and 130000, and the count at 80000 is 2.
        assertEquals("[3@40000, 2@80000, 3@120000]", video.toString());
        assertEquals("[40000, 80000, 120000]", audio.get(0).toString());
        assertEquals("[40000, 130000]", audio.get(1).toString());
        // Clip c's expected times come from the same helper that registered them, so all twelve
        // must arrive unchanged and in order.
        assertEquals(Arrays.toString(ClipExtractor.times(12)), audio.get(2).toString());
    }

    /** The audio thread is over before the video thread begins: the video is decoded all the same. */
    @Test
    public void videoThreadBeginningAfterTheAudioEndedStillDecodes() throws Exception {
        ClipExtractor.addClip("/clips/a.mp4", ClipExtractor.times(3), 3, 3, (short) 1);
        final List<Long> video = Collections.synchronizedList(new ArrayList<Long>());
        final CountDownLatch finished = new CountDownLatch(1);
        MultiVideoDecoder decoder = new MultiVideoDecoder(new Uri[]{Uri.parse("/clips/a.mp4")},
                new SurfaceTexture[]{new SurfaceTexture(1)}, new MultiVideoDecoder.VideoDecoderCallback() {
            @Override
            public boolean onDecodedVideo(int count, long timestamp) {
                video.add(timestamp / 1000);
                return false;
            }

            @Override
            public boolean onDecodedAudio(int index, ByteBuffer buf, int size, boolean end, long time) {
                return false;
            }

            @Override
            public void onDecoderFinished() {
                finished.countDown();
            }
        });
        // Both runnables are taken from the decoder's fields and wrapped before start(25) is
        // called.
        final Runnable videoThread = ReflectionHelpers.getField(decoder, "doVideoDecoding");
        final Runnable audioThread = ReflectionHelpers.getField(decoder, "doAudioDecoding");
        final CountDownLatch audioOver = new CountDownLatch(1);
        ReflectionHelpers.setField(decoder, "doAudioDecoding", (Runnable) () -> {
            audioThread.run();
            audioOver.countDown();
        });
        // The video wrapper waits up to 5 s on audioOver, which counts down only after the
        // original audio runnable returns, so video decoding begins after audio has ended.
        ReflectionHelpers.setField(decoder, "doVideoDecoding", (Runnable) () -> {
            try {
                audioOver.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            videoThread.run();
        });
        decoder.start(25);

        assertTrue("decoding finished", finished.await(10, TimeUnit.SECONDS));
        // All three frame times still arrive, in order, even though no audio work runs alongside
        // the video.
        assertEquals("[40000, 80000, 120000]", video.toString());
    }
}
