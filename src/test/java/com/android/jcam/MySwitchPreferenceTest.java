/*
 * Checks that the custom switch preference builds its row with the app's minimum height and title
 * font size, and with the colour set through setTextColor.
 */
package com.android.jcam;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.piczoo.photolab.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MySwitchPreferenceTest {
    @Test
    public void rowTakesAppHeightTitleSizeAndColour() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MySwitchPreference preference = new MySwitchPreference(activity, null);
        preference.setTitle("Show after capture");
        preference.setTextColor(0xFFFF0000);

        // A null convertView makes getView build a new row inside the given parent.
        View row = preference.getView(null, new FrameLayout(activity));
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.setting_min_height),
                row.getMinimumHeight());
        TextView title = row.findViewById(android.R.id.title);
        // getDimension gives the size in pixels as a float. It is compared with the title's text
        // size, also in pixels, within a tolerance of 0.01.
        assertEquals(activity.getResources().getDimension(R.dimen.setting_title_font_size),
                title.getTextSize(), 0.01f);
        assertEquals(0xFFFF0000, title.getCurrentTextColor());
    }
}
