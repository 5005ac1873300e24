/*
 * Checks that GLPreview relays the texture it receives from its renderer to a
 * TextureView.SurfaceTextureListener, with the size the holder reported earlier. The test calls
 * the holder callback itself, hands the preview a texture, idles the main looper, and then reads
 * the order of the listener calls.
 */
package com.milevex.jimage.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.TextureView;

import com.milevex.jimage.gl.GLFilterRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GLPreviewTest {

    /**
     * A size change reported before the texture exists is passed on, then given again with the
     * texture; destroying the surface then reports that same texture.
     */
    @Test
    public void rendererTextureReachesTheListenerWithTheSurfaceSize() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConfigurationInfo gles2 = new ConfigurationInfo();
        gles2.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(gles2);
        GLPreview preview = new GLPreview(activity, null);
        preview.setFilterRenderer(new GLFilterRenderer(activity));
        final List<String> calls = new ArrayList<>();
        final SurfaceTexture texture = new SurfaceTexture(7);
        preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
                calls.add("available " + (st == texture) + " " + width + "x" + height);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
                calls.add("size " + width + "x" + height);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
                calls.add("destroyed " + (st == texture));
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture st) {
            }
        });

        SurfaceHolder holder = preview.getHolder();
        SurfaceHolder.Callback callback = null;
        // The preview registers itself on its holder too; the loop keeps the other callback, and
        // if there is none, callback stays null and surfaceChanged throws.
        for (SurfaceHolder.Callback registered : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            if (registered != preview) {
                callback = registered;
            }
        }
        callback.surfaceChanged(holder, 0, 1080, 1440);
        preview.onPreviewSurfaceTextureCreated(texture, 7);
        // Idling runs any work posted to the main looper before the surface is destroyed.
        shadowOf(Looper.getMainLooper()).idle();
        callback.surfaceDestroyed(holder);

        assertEquals("[size 1080x1440, available true 1080x1440, destroyed true]", calls.toString());
        // Once the surface is destroyed the output ratio reads exactly 0, with no tolerance.
        assertEquals(0f, preview.getOutputRatio(), 0f);
    }
}
