/*
 * Checks drawFrames on a blue 40x40 bitmap: white lines must cover the outer edges and the borders
 * between cells of a 2x2 grid, while cell interiors stay blue.
 */
package com.android.jcam.submenu;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenLayoutControllerTest {

    @Test
    public void drawFramesColoursTheCellEdgesOfA2x2Grid() {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);

        // Two columns and two rows of 20 px each; the 2 px line between cells covers x 19 to 20
        // and y 20 to 21.
        ScreenLayoutController.drawFrames(bitmap, 2, 2, Color.WHITE, 2f);

        // outer edges, the lines between the cells, and the cell centres left alone
        assertEquals(Color.WHITE, bitmap.getPixel(0, 10));
        assertEquals(Color.WHITE, bitmap.getPixel(39, 30));
        assertEquals(Color.WHITE, bitmap.getPixel(10, 0));
        assertEquals(Color.WHITE, bitmap.getPixel(19, 10));
        assertEquals(Color.WHITE, bitmap.getPixel(20, 30));
        assertEquals(Color.WHITE, bitmap.getPixel(30, 21));
        assertEquals(Color.BLUE, bitmap.getPixel(10, 10));
        assertEquals(Color.BLUE, bitmap.getPixel(30, 30));
        // Two pixels left of the middle line the blue remains, so the line does not spill into the
        // cell.
        assertEquals(Color.BLUE, bitmap.getPixel(17, 10));
    }
}
