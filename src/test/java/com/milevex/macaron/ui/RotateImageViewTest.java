/*
 * Checks that a RotateImageView turned to orientation 90 rotates itself by -90 degrees and scales
 * up to fill the swapped box.
 */
package com.milevex.macaron.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RotateImageViewTest {

    @Test
    public void shapeDrawableTurnsAndFitsSideways() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RotateImageView view = new RotateImageView(activity, null);
        GradientDrawable shape = new GradientDrawable();
        shape.setSize(40, 20);
        view.setImageDrawable(shape);
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 200);

        // In a 100x200 view turned sideways, the scale becomes 2, the 200/100 ratio of the view's
        // sides.
        view.setOrientation(90, false);
        assertEquals(-90f, view.getRotation(), 0);
        assertEquals(2f, view.getScaleX(), 1e-6);
    }
}
