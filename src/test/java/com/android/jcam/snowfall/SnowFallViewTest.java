/*
 * Checks that SnowFallView asks for another frame only while its state is PLAY, and that a layout
 * with zero width or height completes without error.
 */
package com.android.jcam.snowfall;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SnowFallViewTest {
    private SnowFallView mView;

    @Before
    public void setUp() {
        mView = new SnowFallView(RuntimeEnvironment.getApplication(), null);
    }

    @Test
    public void onlyPlayingSnowAsksForTheNextFrame() {
        // The view is given a size before drawing, so the snow has an area to fall in.
        mView.layout(0, 0, 480, 800);
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        mView.setSnowFallState(SnowFallView.SnowFallState.PLAY);
        mView.draw(canvas);
        // isDirty after draw shows that draw invalidated the view to get the next frame.
        assertTrue(mView.isDirty());

        mView.setSnowFallState(SnowFallView.SnowFallState.PAUSE);
        mView.draw(canvas);
        // Paused and stopped snow leave no invalidate pending, so no further frames are drawn.
        assertFalse(mView.isDirty());

        mView.setSnowFallState(SnowFallView.SnowFallState.STOP);
        mView.draw(canvas);
        assertFalse(mView.isDirty());
    }

    @Test
    public void collapsedViewIsLaidOutWithoutSnow() {
        // Zero width, then zero height: the test passes if neither layout throws.
        mView.layout(0, 0, 0, 800);
        mView.layout(0, 0, 480, 0);
    }
}
