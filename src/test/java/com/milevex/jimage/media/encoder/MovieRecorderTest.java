/*
 * Runs a MovieRecorder over a GLPreview under Robolectric, with an audio encoder registered in
 * ShadowMediaCodec that copies input to output and an AudioRecord source paced by sleeping. Frames
 * are pushed by calling textureAvailable on the TextureVideoEncoder that the preview receives. The
 * main looper is idled before each check of the info listener.
 */
package com.milevex.jimage.media.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;

import com.milevex.jimage.media.MovieRecorder;
import com.milevex.jimage.view.GLPreview;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MovieRecorderTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    /**
     * Records the preview's texture and the microphone into the file at the preview's ratio; the
     * time spent paused does not count towards the maximum duration, whose end the info listener
     * hears once; stop detaches the encoder from the preview.
     */
    @Test
    public void recordsPausesAndTellsMaxDuration() throws Exception {
        // The codec callback copies each input buffer straight into the output buffer.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(2048, 2048,
                (in, out) -> out.put(in)));
        // the microphone gives a frame every 20 ms
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                SystemClock.sleep(20);
                return ShadowAudioRecord.AudioRecordSource.super.readInDirectBuffer(buffer, size, blocking);
            }
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConfigurationInfo gles2 = new ConfigurationInfo();
        // Reports GLES 2 in the device configuration before the preview is built.
        gles2.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(gles2);
        // Records each setVideoEncoder call, including the later null one, before passing it on.
        final List<TextureVideoEncoder> attached = Collections.synchronizedList(new ArrayList<TextureVideoEncoder>());
        GLPreview preview = new GLPreview(activity, null) {
            @Override
            public void setVideoEncoder(TextureVideoEncoder encoder) {
                attached.add(encoder);
                super.setVideoEncoder(encoder);
            }

            @Override
            public float getOutputRatio() {
                return 1f;
            }
        };
        File out = new File(mTmp.getRoot(), "movie.mp4");
        MovieRecorder recorder = new MovieRecorder(activity, preview);
        recorder.setOutputFile(out.getPath());
        recorder.setVideoSize(1280, 720);
        // Limit of 500; the 200 ms recorded plus the 600 ms paused would already exceed it if the
        // pause counted.
        recorder.setMaxDuration(500);
        final List<Integer> infos = new ArrayList<>();
        recorder.setOnInfoListener((mr, what, extra) -> infos.add(what));

        recorder.start();
        TextureVideoEncoder encoder = attached.get(0);
        assertEquals(720, encoder.mWidth);
        assertEquals(720, encoder.mHeight);
        assertTrue(encoder.textureAvailable(3, System.nanoTime() / 1000));
        Thread.sleep(200);
        recorder.pause();
        assertFalse(encoder.isStarted());
        Thread.sleep(600);
        recorder.resume();
        assertTrue(encoder.textureAvailable(3, System.nanoTime() / 1000));
        shadowOf(Looper.getMainLooper()).idle();
        // No info yet: only about 200 ms of recording has passed, the 600 ms pause excluded.
        assertEquals(0, infos.size());
        // Timestamps in microseconds, 500 ms and 600 ms ahead of now, carry the recorded time past
        // the limit; both frames are past it, yet infos holds a single entry.
        encoder.textureAvailable(3, System.nanoTime() / 1000 + 500000);
        encoder.textureAvailable(3, System.nanoTime() / 1000 + 600000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED), infos);

        recorder.stop();
        // Waits up to 100 x 20 ms = 2 s for the preview's second setVideoEncoder call.
        for (int i = 0; i < 100 && attached.size() < 2; i++) {
            Thread.sleep(20);
        }
        // The second call passes null, which detaches the encoder from the preview.
        assertNull(attached.get(1));
        assertTrue(out.length() > 0);
    }
}
