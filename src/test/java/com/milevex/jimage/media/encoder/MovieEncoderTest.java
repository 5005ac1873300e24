/*
 * Exercises MovieEncoder's shutdown under Robolectric, using a listener base class whose methods
 * do nothing. Each test starts a recording into a temporary folder. It then replaces a track's
 * mListener by reflection with a wrapper that waits before forwarding onStopped to the original
 * listener, so the track threads reach the encoder in a chosen order. Latches and a blocking queue
 * carry signals between the test thread and the encoder's threads, and every wait has a timeout.
 */
package com.milevex.jimage.media.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.opengl.EGL14;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MovieEncoderTest {
    /**
     * TemporaryFolder gives each test a fresh directory for merged.mp4 and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    /**
     * Each track's stop is held until the other track has stopped too, the order in which both
     * found the muxer stopped: the merge is still reported once.
     */
    @Test
    public void mergeIsReportedOnceWhenBothTracksStopTogether() throws Exception {
        final List<String> finished = Collections.synchronizedList(new ArrayList<String>());
        MovieEncoder encoder = new MovieEncoder();
        encoder.setListener(new Listener() {
            @Override
            public void onFinishedRecoding(String path, long size, int width, int height) {
                finished.add(path);
            }
        });
        String path = new File(mTmp.getRoot(), "merged.mp4").getPath();
        encoder.setRecodingOutputFilePath(path, 0);
        encoder.startRecording(new MovieEncoder.EncoderConfig(320, 240, 1000000, EGL14.eglGetCurrentContext()));
        // Each track's onStopped counts this down once; neither wrapper forwards until both tracks
        // have arrived or a second has passed.
        final CountDownLatch stopped = new CountDownLatch(2);
        // The tracks are reached after startRecording, and each original listener is captured
        // first so its wrapper can forward to it.
        for (MediaEncoder track : new MediaEncoder[] {encoder.mVideoEncoder, encoder.mAudioEncoder}) {
            final MediaEncoder.MediaEncoderListener listener = track.mListener;
            ReflectionHelpers.setField(track, "mListener", new MediaEncoder.MediaEncoderListener() {
                @Override
                public void onPrepared(MediaEncoder encoder) {
                }

                @Override
                public void onStopped(MediaEncoder encoder) {
                    stopped.countDown();
                    try {
                        stopped.await(1, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    listener.onStopped(encoder);
                }
            });
        }
        encoder.stopRecording();

        // Polls for up to 500 x 10 ms = 5 s for the first report, then sleeps 300 ms more so that
        // a second report would have time to land before the list is checked.
        for (int i = 0; i < 500 && finished.isEmpty(); i++) {
            Thread.sleep(10);
        }
        Thread.sleep(300);
        // A duplicate report for the same path would make this a two-element list.
        assertEquals(Collections.singletonList(path), finished);
    }

    /**
     * Recording stops before the draw thread's first pass, and the video track has released
     * itself before the draw thread tears the surface down: the draw thread still ends.
     */
    @Test
    public void drawThreadEndsWhenRecordingStopsBeforeItsFirstPass() throws Exception {
        final CountDownLatch stopped = new CountDownLatch(1);
        final CountDownLatch trackStopped = new CountDownLatch(1);
        // A one-slot array lets the anonymous listener publish the track's thread; it is written
        // before trackStopped counts down, so the await in onFinishDrawContext sees it.
        final Thread[] track = new Thread[1];
        // Capacity one: a second onFinishDrawContext call before the test polls would make add
        // throw IllegalStateException.
        final BlockingQueue<Thread> draw = new ArrayBlockingQueue<Thread>(1);
        MovieEncoder encoder = new MovieEncoder();
        encoder.setListener(new Listener() {
            @Override
            public void onReadyDrawContext() {
                try {
                    // Holds the draw thread's setup until stopRecording has returned on the test
                    // thread, so the stop comes before the first pass.
                    stopped.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onFinishDrawContext() {
                try {
                    // Teardown waits for the video track's onStopped to finish and for its thread
                    // to end, so the track has released itself first.
                    trackStopped.await(5, TimeUnit.SECONDS);
                    track[0].join(5000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                draw.add(Thread.currentThread());
            }
        });
        encoder.setRecodingOutputFilePath(new File(mTmp.getRoot(), "merged.mp4").getPath(), 0);
        encoder.startRecording(new MovieEncoder.EncoderConfig(320, 240, 1000000, EGL14.eglGetCurrentContext()));
        final MediaEncoder.MediaEncoderListener listener = encoder.mVideoEncoder.mListener;
        ReflectionHelpers.setField(encoder.mVideoEncoder, "mListener", new MediaEncoder.MediaEncoderListener() {
            @Override
            public void onPrepared(MediaEncoder encoder) {
            }

            @Override
            public void onStopped(MediaEncoder encoder) {
                track[0] = Thread.currentThread();
                listener.onStopped(encoder);
                trackStopped.countDown();
            }
        });
        encoder.stopRecording();
        // Counted down only after stopRecording returns, which frees onReadyDrawContext.
        stopped.countDown();

        // The draw thread hands itself over only when it reaches teardown; null after 10 s means
        // it never got there.
        Thread drawThread = draw.poll(10, TimeUnit.SECONDS);
        assertNotNull("surface torn down", drawThread);
        // Joining with a time limit and then checking isAlive shows that the thread ended after
        // teardown instead of hanging.
        drawThread.join(5000);
        assertFalse(drawThread.isAlive());
    }

    /**
     * Every callback is a no-op and readyToRecord always answers false; each test overrides only
     * the calls it observes.
     */
    private static class Listener implements MovieEncoder.MovieEncoderListener {
        @Override
        public void onReadyDrawContext() {
        }

        @Override
        public void onDrawFrame(int width, int height, long timestamp) {
        }

        @Override
        public void onFinishDrawContext() {
        }

        @Override
        public boolean readyToRecord(long timestamp) {
            return false;
        }

        @Override
        public void onRecordingTime(double seconds) {
        }

        @Override
        public void onStopRecording() {
        }

        @Override
        public void onFinishedRecoding(String path, long size, int width, int height) {
        }

        @Override
        public void onFrameRecorded(boolean skip) {
        }
    }
}
