/*
 * Checks that ViewPagerIndicator marks exactly one of its dots selected, and that the mark follows
 * the current page.
 */
package com.android.jcam.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewPagerIndicatorTest {

    @Test
    public void marksTheCurrentPage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout holder = new LinearLayout(activity);
        ViewPagerIndicator indicator = new ViewPagerIndicator();
        // Current page 1 of 4: four children are added to the holder, and only the second is
        // selected.
        indicator.create(activity, holder, 1, 4);
        assertEquals("0100", selection(holder));
        indicator.pageChanged(3);
        assertEquals("0001", selection(holder));
    }

    /**
     * One character per child in child order, '1' if selected; "0100" means page 1 of four.
     */
    private static String selection(LinearLayout holder) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < holder.getChildCount(); i++) {
            s.append(holder.getChildAt(i).isSelected() ? '1' : '0');
        }
        return s.toString();
    }
}
