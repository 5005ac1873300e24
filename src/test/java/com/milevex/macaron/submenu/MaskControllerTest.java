/*
 * Runs MaskController with the recording renderer from FilterControllerTest, in one test whose
 * steps follow each other. It chooses a mask, feeds a preview frame to face detection, clears the
 * mask, switches to the hashtag tab and chooses a hashtag, and finally opens the hashtag list.
 * Later assertions depend on state left by earlier steps, such as the renderer call count and the
 * new-mask list, so the steps cannot be reordered freely.
 */
package com.milevex.macaron.submenu;

import static com.milevex.macaron.submenu.FilterControllerTest.addSubMenu;
import static com.milevex.macaron.submenu.FilterControllerTest.idle;
import static com.milevex.macaron.submenu.FilterControllerTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.milevex.macaron.CameraPreferences;
import com.milevex.macaron.HashTagListActivity;
import com.milevex.macaron.R;
import com.milevex.macaron.ui.SubMenuLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MaskControllerTest {

    @Test
    public void masksHashtagsAndFaceDetectionDriveTheRenderer() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Seeds the non-Korean default hashtags so the hashtag tab has rows to choose from, and
        // marks mask 118 as new so the indicator starts visible.
        CameraPreferences.writeHashTagList(activity, HashTagManager.getDefaultList(activity, false));
        CameraPreferences.writeNewMasks(activity, new ArrayList<>(Arrays.asList(118)));
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        SubMenuLayout layout = addSubMenu(activity, root, 1);
        ImageView maskButton = new ImageView(activity);
        ImageView indicator = new ImageView(activity);
        indicator.setVisibility(View.GONE);
        FilterControllerTest.Renderer renderer = new FilterControllerTest.Renderer(activity);
        MaskController controller = new MaskController(activity, root, 1, maskButton, indicator);
        controller.setFilterRenderer(renderer);
        controller.initialize();
        controller.showSubMenu(true);
        idle();
        assertEquals(View.VISIBLE, indicator.getVisibility());

        // a mask: its sheet with the eye anchors as fractions of one 64 px frame
        row(layout, 0).performClick();
        // The sheet is 128x128, a 2 x 2 grid of 64 px frames holding 4 masks; the anchors are
        // 22/64 = 0.34375, 42/64 = 0.65625 and 28/64 = 0.4375.
        assertEquals("[128x128 2 2 4 0.34375 0.65625 0.4375]", renderer.calls.toString());
        assertEquals(118, CameraPreferences.readMaskId(activity));
        assertEquals(R.drawable.ic_mask_on, shadowOf(maskButton.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, indicator.getVisibility());
        // Choosing the new mask hides the indicator and leaves the new-mask list null rather than
        // empty.
        assertNull(CameraPreferences.readNewMasks(activity));

        // preview frames go to face detection, whose result reaches the renderer
        controller.setPreviewInfo(64, 48, 90, false);
        controller.onPreviewFrame(new byte[64 * 48 * 3 / 2], 0);
        // The result arrives asynchronously, so the test polls for up to 100 x 50 ms = 5 s before
        // failing.
        for (int i = 0; i < 100 && renderer.face == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull(renderer.face);

        layout.findViewById(R.id.btn_mask_none).performClick();
        // Index 1, because the changeMask line from choosing the mask is entry 0.
        assertEquals("clear", renderer.calls.get(1));
        assertEquals(0, CameraPreferences.readMaskId(activity));
        assertEquals(R.drawable.ic_mask_default, shadowOf(maskButton.getDrawable()).getCreatedFromResId());

        View add = layout.findViewById(R.id.btn_add_hashtag);
        assertEquals(View.GONE, add.getVisibility());
        layout.findViewById(R.id.tab_hashtag).performClick();
        idle();
        assertEquals(View.VISIBLE, add.getVisibility());
        assertEquals(4, layout.getItemCount());
        row(layout, 1).performClick();
        assertEquals(10001, CameraPreferences.readMaskId(activity));
        // The second hashtag row has id 10001, and it adds the third renderer call after the mask
        // and the clear.
        assertEquals(3, renderer.calls.size());

        add.performClick();
        assertEquals(HashTagListActivity.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // Ends the preview begun with setPreviewInfo above, after the last use of the controller.
        controller.onPreviewStopped();
    }
}
