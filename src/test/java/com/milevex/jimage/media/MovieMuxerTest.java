/*
 * Runs MovieMuxer's clip merge end to end under Robolectric, with ClipExtractor supplying two
 * short clips and the passthrough shadow codecs leaving the bytes unchanged. setUp fakes a back
 * camera and a 720p profile, and wraps the muxer's private decoder callback. The wrapper logs each
 * decoded video frame and makes the decoder's surface textures signal frame available, as a GPU
 * would. Tests wait with idleUntil, which pumps the main looper, then inspect the listener's
 * report, the output file, or muxer state reached through reflection.
 */
package com.milevex.jimage.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.milevex.jimage.media.decoder.MultiVideoDecoder;
import com.milevex.jimage.media.encoder.MovieEncoder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClipExtractor.class)
public class MovieMuxerTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private MovieMuxer mMuxer;
    private File mOut;
    /**
     * Video timestamps seen by the decoder callback, in µs; the list is synchronized because the
     * callback may run on another thread.
     */
    private final List<Long> mFrameTimes = Collections.synchronizedList(new ArrayList<Long>());
    /**
     * Released by the first decoded video frame.
     */
    private final CountDownLatch mDecoding = new CountDownLatch(1);
    /**
     * Written by the completion callback and polled through idleUntil's condition, so it is
     * volatile.
     */
    private volatile String mCompleted;

    @Before
    public void setUp() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        // Gives camera 0 a 720p camcorder profile before the muxer is built.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P,
                ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_720P, 2, 2, 8000000, 30, 1280, 720, 3, 96000, 44100, 1));
        // clip a's sound runs 57 samples past clip b's
        ClipExtractor.addClip("/clips/a.mp4", ClipExtractor.times(60), 3, 60, (short) 1000);
        // Clip b has 3 video and 3 audio samples at level −2000; both clips have 3 video frames.
        ClipExtractor.addClip("/clips/b.mp4", ClipExtractor.times(3), 3, 3, (short) -2000);
        mOut = new File(mTmp.getRoot(), "merged.mp4");

        mMuxer = new MovieMuxer(Robolectric.buildActivity(Activity.class).get());
        // Stands in for the GPU: each texture the decoder renders to reports a new frame.
        final MultiVideoDecoder.VideoDecoderCallback decoded =
                ReflectionHelpers.getField(mMuxer, "mVideoDecoderCallback");
        // The wrapper goes in before the merge starts, so every decoder callback passes through it
        // first.
        ReflectionHelpers.setField(mMuxer, "mVideoDecoderCallback", new MultiVideoDecoder.VideoDecoderCallback() {
            @Override
            public boolean onDecodedVideo(int count, long timestamp) {
                // Timestamps arrive in ns; dividing by 1000 logs µs, which matches ClipExtractor's
                // times.
                mFrameTimes.add(timestamp / 1000);
                boolean render = decoded.onDecodedVideo(count, timestamp);
                SurfaceTexture[] textures = ReflectionHelpers.getField(mMuxer, "mDecoderSurfaces");
                for (int i = 0; i < count; i++) {
                    // Posts the frame-available event the native layer would send for each decoder
                    // texture, since no GPU renders here.
                    ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                            ClassParameter.from(WeakReference.class, new WeakReference<>(textures[i])));
                }
                mDecoding.countDown();
                return render;
            }

            @Override
            public boolean onDecodedAudio(int index, ByteBuffer buf, int size, boolean end, long time) {
                return decoded.onDecodedAudio(index, buf, size, end, time);
            }

            @Override
            public void onDecoderFinished() {
                decoded.onDecoderFinished();
            }
        });
        // The listener packs name, path, size and dimensions into one string that
        // mergesClipsIntoOutputFile compares.
        mMuxer.combineMultiRecordingFiles(mOut.getPath(), mTmp.getRoot().getPath(),
                new Uri[]{Uri.parse("/clips/a.mp4"), Uri.parse("/clips/b.mp4")}, 2, 1, 2, 320, 240, 640, 240, 0,
                new MovieMuxer.MovieMergeManagerListener() {
                    @Override
                    public void onRenderedFirstEncodedFrame(Bitmap image, int handle) {
                    }

                    @Override
                    public void onCompletedMergeMovieFile(String name, String path, long size, int w, int h) {
                        mCompleted = name + "|" + path + "|" + size + "|" + w + "x" + h;
                    }
                });
    }

    /**
     * Pumps the main looper every 10 ms until done holds or time runs out; it never fails by
     * itself, so the asserts after it decide the test.
     */
    private void idleUntil(long ms, java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * The collage gets every frame of the clips and their sound mixed (averaged) to the end of the
     * longer one, written to the output path it reports.
     */
    @Test
    public void mergesClipsIntoOutputFile() throws Exception {
        idleUntil(20000, () -> mCompleted != null);

        String path = mOut.getPath();
        // Worked: clip a's 60 audio samples of 512 bytes give 30720 bytes, and the output is
        // 640x240, the size passed in.
        assertEquals(path + "|" + path + "|" + (60 * ClipExtractor.SAMPLE_BYTES) + "|640x240", mCompleted);
        // Three video frames at 40, 80 and 120 ms, one for each time the two clips share.
        assertEquals("[40000, 80000, 120000]", mFrameTimes.toString());
        // the passthrough codecs leave the mixed PCM as the file's bytes
        ByteBuffer pcm = ByteBuffer.wrap(Files.readAllBytes(mOut.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; pcm.hasRemaining(); i++) {
            // Worked: while both clips sound, the mix is (1000 + −2000) / 2 = −500 for b's 3
            // samples × 256 shorts = 768 shorts; after that only a plays, at 1000.
            assertEquals("sample " + i, i < 3 * ClipExtractor.SAMPLE_BYTES / 2 ? -500 : 1000, pcm.getShort());
        }
    }

    @Test
    public void abortDeletesOutputAndReportsNothing() throws Exception {
        // Waits for the first decoded frame, so the output exists and the merge is under way
        // before the abort.
        idleUntil(10000, () -> mDecoding.getCount() == 0);
        assertTrue(mOut.exists());
        mMuxer.abortDecoding();
        idleUntil(10000, () -> !mOut.exists());

        assertFalse(mOut.exists());
        // An aborted merge must never report completion.
        assertNull(mCompleted);
    }

    /**
     * No video frame comes, so the muxer cannot start, while the sound track waits for it and clip
     * b's last sounds wait to be mixed at the stop: the stop ends the merge all the same.
     */
    @Test
    public void mergeWhoseMuxerCannotStartEndsAtTheStop() throws Exception {
        final MovieMuxer muxer = new MovieMuxer(Robolectric.buildActivity(Activity.class).get());
        final MultiVideoDecoder.VideoDecoderCallback decoded =
                ReflectionHelpers.getField(muxer, "mVideoDecoderCallback");
        ReflectionHelpers.setField(muxer, "mVideoDecoderCallback", new MultiVideoDecoder.VideoDecoderCallback() {
            // Lets only clip a's first audio sample through; a's later samples are dropped.
            private boolean mFirstOfA = true;

            @Override
            public boolean onDecodedVideo(int count, long timestamp) {
                // Every video frame is dropped, so the muxer never gets a video track and cannot
                // start.
                return false;
            }

            @Override
            public boolean onDecodedAudio(int index, ByteBuffer buf, int size, boolean end, long time) {
                if (index == 0 && !mFirstOfA) {
                    return false;
                }
                mFirstOfA = false;
                decoded.onDecodedAudio(index, buf, size, end, time);
                // the first pair is mixed: its track waits, holding its encoder, for the muxer
                Object tracks = ReflectionHelpers.getField(ReflectionHelpers.getField(muxer, "mMovieEncoder"), "mMuxer");
                // Holds this decoder callback for up to 5 s, 500 waits of 10 ms, until the muxer
                // has added a track.
                for (int i = 0; i < 500 && (int) ReflectionHelpers.getField(tracks, "mTrackCount") == 0; i++) {
                    SystemClock.sleep(10);
                }
                return true;
            }

            @Override
            public void onDecoderFinished() {
                decoded.onDecoderFinished();
            }
        });
        muxer.combineMultiRecordingFiles(new File(mTmp.getRoot(), "silent.mp4").getPath(), mTmp.getRoot().getPath(),
                new Uri[]{Uri.parse("/clips/a.mp4"), Uri.parse("/clips/b.mp4")}, 2, 1, 2, 320, 240, 640, 240, 0, null);

        // Decoding must stop within 10 s even though the muxer never started.
        idleUntil(10000, () -> !muxer.isDecoding());
        assertFalse(muxer.isDecoding());
    }

    /**
     * Frames reported while the muxer thread is still busy reach the encoder each at its own time,
     * and a time that goes back comes just after the last one.
     */
    @Test
    public void framesQueuedOnTheMuxerThreadKeepTheirTimes() throws Exception {
        final List<Long> encoded = Collections.synchronizedList(new ArrayList<Long>());
        MovieMuxer muxer = new MovieMuxer(Robolectric.buildActivity(Activity.class).get());
        // Replaces the encoder, so each timestamp handed to frameAvailable is recorded instead of
        // encoded.
        ReflectionHelpers.setField(muxer, "mMovieEncoder", new MovieEncoder() {
            @Override
            public void frameAvailable(long timestamp) {
                encoded.add(timestamp);
            }
        });
        muxer.startMuxer();
        Handler thread = ReflectionHelpers.getField(muxer, "mHandler");
        final CountDownLatch busy = new CountDownLatch(1);
        // Blocks the muxer's handler thread, so the three frames below queue up behind this task.
        thread.post(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        MultiVideoDecoder.VideoDecoderCallback decoded = ReflectionHelpers.getField(muxer, "mVideoDecoderCallback");
        // Builds, through reflection, the muxer's private frame listener for texture 0.
        SurfaceTexture.OnFrameAvailableListener texture = ReflectionHelpers.callConstructor(
                Class.forName(MovieMuxer.class.getName() + "$FrameAvailableListenerHolder").asSubclass(
                        SurfaceTexture.OnFrameAvailableListener.class),
                ClassParameter.from(MovieMuxer.class, muxer), ClassParameter.from(int.class, 0));
        // The third time goes back below the second.
        for (long time : new long[] {40000000L, 80000000L, 60000000L}) {
            // Each frame reports its decode time first, then frame available, the order the
            // decoder and the texture follow.
            decoded.onDecodedVideo(1, time);
            texture.onFrameAvailable(new SurfaceTexture(1));
        }
        final CountDownLatch handled = new CountDownLatch(1);
        // Queued after the frames, so they have all been handled when it runs; quitting the looper
        // ends the handler thread.
        thread.post(() -> {
            handled.countDown();
            Looper.myLooper().quit();
        });
        busy.countDown();

        assertTrue(handled.await(10, TimeUnit.SECONDS));
        // Worked: 40000000 and 80000000 pass unchanged, and 60000000, which is below the last
        // time, becomes 80000000 + 1.
        assertEquals(Arrays.asList(40000000L, 80000000L, 80000001L), encoded);
    }

    /** An output file that cannot be opened fails the merge, and the muxer is free for the next one. */
    @Test
    public void mergeToAFileThatCannotBeOpenedFailsAndFreesTheMuxer() throws Exception {
        final MovieMuxer muxer = new MovieMuxer(Robolectric.buildActivity(Activity.class).get());
        try {
            // The parent directory "missing" does not exist, so the output cannot be opened and
            // the call throws.
            muxer.combineMultiRecordingFiles(new File(mTmp.getRoot(), "missing/merged.mp4").getPath(),
                    mTmp.getRoot().getPath(), new Uri[]{Uri.parse("/clips/a.mp4"), Uri.parse("/clips/b.mp4")},
                    2, 1, 2, 320, 240, 640, 240, 0, null);
            fail("the merge started");
        } catch (RuntimeException expected) {
        }
        // After the failure the muxer must report that it is not decoding, which frees it for
        // another merge.
        idleUntil(10000, () -> !muxer.isDecoding());
        assertFalse(muxer.isDecoding());
    }
}
