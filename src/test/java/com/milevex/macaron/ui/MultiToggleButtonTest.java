/*
 * Checks that each click on a MultiToggleButton moves to the next icon of its toggle_icons array,
 * wraps from the last icon back to index 0, and reports every change to the listener with the user
 * flag set.
 */
package com.milevex.macaron.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.AttributeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MultiToggleButtonTest {

    @Test
    public void clickStepsIconAndWrapsTellingListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.toggle_icons, "@array/photo_frame_toggle_icons").build();
        MultiToggleButton button = new MultiToggleButton(activity, attrs);
        List<String> calls = new ArrayList<>();
        // Each change is logged as index:user, so the log shows both the order of changes and the
        // flag.
        button.setOnSelectedChangeListener((index, user) -> calls.add(index + ":" + user));

        assertEquals(R.drawable.photo_frame_none,
                Shadows.shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        button.performClick();
        assertEquals(R.drawable.photo_frame_black,
                Shadows.shadowOf(button.getDrawable()).getCreatedFromResId());
        // The third click wraps from index 2 to 0. Icons are checked through the resource id
        // Robolectric records for each drawable.
        button.performClick();
        assertEquals(0, button.getSelectIndex());
        assertEquals("[1:true, 2:true, 0:true]", calls.toString());
    }
}
