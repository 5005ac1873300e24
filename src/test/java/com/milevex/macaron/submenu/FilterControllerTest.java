/*
 * Drives FilterController through an inflated SubMenuLayout under Robolectric, with a renderer
 * subclass that records calls instead of drawing. The tests check four things: choosing, tapping
 * again and stepping filters updates the renderer and CameraPreferences; long presses add and
 * remove a favourites block at the front of the list; a tap still lands mid-slide; and the beauty
 * toggle and level are stored per camera. setUp builds the views and the controller. Each test
 * then calls start, which idles the main looper so animations and posted work finish before
 * assertions. MaskControllerTest reuses the static helpers and the renderer.
 */
package com.milevex.macaron.submenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jfilter.jdk.datastruct.J_FaceDetectorInfo;
import com.milevex.jimage.gl.GLFilterRenderer;
import com.milevex.macaron.BasePreferences;
import com.milevex.macaron.CameraPreferences;
import com.milevex.macaron.FavoriteManager;
import com.milevex.macaron.R;
import com.milevex.macaron.ui.HorizontalSeekbar;
import com.milevex.macaron.ui.MultiToggleButton;
import com.milevex.macaron.ui.SubMenuController;
import com.milevex.macaron.ui.SubMenuLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilterControllerTest {

    /**
     * Each overridden call is logged as a string, in call order, so tests can compare exact text
     * such as "filter 221" or "value 0.5".
     */
    static class Renderer extends GLFilterRenderer {
        final List<String> calls = new ArrayList<>();
        /**
         * volatile because it is written by face detection while a test thread polls it in a sleep
         * loop, as MaskControllerTest does.
         */
        volatile J_FaceDetectorInfo face;

        Renderer(Context context) {
            super(context);
        }

        @Override
        public synchronized void setFilter(int id) {
            calls.add("filter " + id);
        }

        @Override
        public synchronized void setFilterValue(float value) {
            calls.add("value " + value);
        }

        @Override
        public synchronized void setSkinSmoothingAmount(float amount) {
            calls.add("beauty " + amount);
        }

        @Override
        public synchronized void clearMask() {
            calls.add("clear");
        }

        /**
         * Logs the mask size, row, col and count, then the three eye anchors, on one line;
         * MaskControllerTest matches that line character for character.
         */
        @Override
        public synchronized void changeMask(Bitmap mask, int row, int col, int count, float leftEyeX, float rightEyeX, float eyeY) {
            calls.add(mask.getWidth() + "x" + mask.getHeight() + " " + row + " " + col + " " + count
                    + " " + leftEyeX + " " + rightEyeX + " " + eyeY);
        }

        @Override
        public void setFaceInfo(J_FaceDetectorInfo faceInfo) {
            face = faceInfo;
        }
    }

    private Activity mActivity;
    private FrameLayout mRoot;
    private SubMenuLayout mLayout;
    private Renderer mRenderer;
    private HorizontalSeekbar mBeauty;
    private MultiToggleButton mBeautyButton;
    private FilterController mController;
    private int mCaptures;

    /**
     * Inflates the submenu layout without attaching it, gives it an id, and only then adds it to
     * root. setUp passes id 1, the same id given to the FilterController constructor.
     */
    static SubMenuLayout addSubMenu(Activity activity, FrameLayout root, int id) {
        SubMenuLayout layout = (SubMenuLayout) LayoutInflater.from(activity).inflate(R.layout.submenu_layout, root, false);
        layout.setId(id);
        root.addView(layout);
        return layout;
    }

    /**
     * Reaches a row through two nested ViewGroups under submenu_list. getChildAt returns null past
     * the last child, which is what ends the row search loop in the slide test.
     */
    static View row(SubMenuLayout layout, int position) {
        ViewGroup list = layout.findViewById(R.id.submenu_list);
        return ((ViewGroup) ((ViewGroup) list.getChildAt(0)).getChildAt(0)).getChildAt(position);
    }

    /**
     * Runs main-looper work due within the next two seconds, well past the 600 ms slide, so
     * animations settle before assertions.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * initialize must come before showSubMenu, and the idle then lets the stored filter be applied
     * and the rows be laid out.
     */
    private void start(int cameraId, boolean front) {
        mController.initialize(cameraId, front);
        mController.showSubMenu(true);
        idle();
    }

    @Before
    public void setUp() {
        // Preferences are cleared after the activity is set up, so every test starts from the
        // defaults.
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(mActivity).edit().clear().commit();
        mRoot = new FrameLayout(mActivity);
        mActivity.setContentView(mRoot);
        mLayout = addSubMenu(mActivity, mRoot, 1);
        // The beauty bar is assembled by hand from a SeekBar and a TextView under the ids that the
        // tests later read back through findViewById.
        mBeauty = new HorizontalSeekbar(mActivity, null);
        SeekBar seekBar = new SeekBar(mActivity);
        seekBar.setId(R.id.horizontal_seekbar);
        TextView label = new TextView(mActivity);
        label.setId(R.id.seekbar_text);
        mBeauty.addView(seekBar);
        mBeauty.addView(label);
        // The toggle gets its icon array from a built attribute set, as inflation from XML would
        // supply it.
        mBeautyButton = new MultiToggleButton(mActivity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.toggle_icons, "@array/photo_frame_toggle_icons").build());
        mRenderer = new Renderer(mActivity);
        // The controller is given id 1 to match the submenu added above; the plain View, the null
        // and the TextView arguments are never inspected by these tests.
        mController = new FilterController(mActivity, mRoot, 1, new View(mActivity), null,
                new TextView(mActivity), mBeautyButton, mBeauty);
        mController.setFilterRenderer(mRenderer);
        // Counts onCapture calls, which happen when the filter that is already chosen is tapped
        // again.
        mController.setListener(new SubMenuController.OnSubMenuControllerListener() {
            public void onCapture() {
                mCaptures++;
            }

            public void onSubMenuVisibilityChanged(boolean visible) {
            }
        });
    }

    /**
     * Maps a filter id to its index in FilterMenu's item order; an unknown id fails the test. The
     * index matches a row only while no favourites block sits at the front.
     */
    private static int position(int id) {
        List<ImageMenuItem> items = Arrays.asList(FilterMenu.getItems());
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).mId == id) return i;
        }
        throw new AssertionError(id);
    }

    @Test
    public void choosingFilterAppliesAndStoresItAndItsStrength() {
        // A stored strength of 0.5 for filter 221, the default choice, must reach the renderer
        // when the menu starts.
        CameraPreferences.writeFilterValue(mActivity, 221, 0.5f);
        start(0, false);
        // the stored filter opens with its stored strength
        assertEquals("[filter 221, value 0.5]", mRenderer.calls.toString());
        mRenderer.calls.clear();

        row(mLayout, position(301)).performClick();
        assertEquals(301, CameraPreferences.readFilter(mActivity));
        // Only the first two calls are checked; 301 has no stored strength, so it opens at 1.0.
        assertEquals("[filter 301, value 1.0]", mRenderer.calls.subList(0, 2).toString());

        SeekBar strength = mLayout.findViewById(R.id.seekbar_filter);
        // Robolectric's setProgress does not end a drag, so onStopTrackingTouch is called
        // directly. Progress 40 becomes strength 0.4 and the label "40 %", and the value is stored
        // for 301 only; 302 stays at 1.0.
        strength.setProgress(40);
        shadowOf(strength).getOnSeekBarChangeListener().onStopTrackingTouch(strength);
        assertTrue(mRenderer.calls.contains("value 0.4"));
        assertEquals("40 %", ((TextView) mLayout.findViewById(R.id.filter_value_text)).getText().toString());
        assertEquals(0.4f, CameraPreferences.readFilterValue(mActivity, 301), 1e-6);
        assertEquals(1.0f, CameraPreferences.readFilterValue(mActivity, 302), 1e-6);

        // tapping the chosen filter again takes a picture
        row(mLayout, position(301)).performClick();
        assertEquals(1, mCaptures);
        assertEquals(301, CameraPreferences.readFilter(mActivity));

        // From 301 a forward step chooses 302, the next item in menu order.
        mController.selectNextOrPrev(true);
        assertEquals(302, CameraPreferences.readFilter(mActivity));
        // the list wraps around at its ends
        row(mLayout, 0).performClick();
        // After choosing row 0, a backward step wraps around to the last item, 901.
        mController.selectNextOrPrev(false);
        assertEquals(901, CameraPreferences.readFilter(mActivity));
    }

    @Test
    public void longPressTogglesFavouriteBlockAtTheFront() {
        start(0, false);
        // Item count with no favourites, used to check that the block adds exactly two items.
        int n = mLayout.getItemCount();
        row(mLayout, position(351)).performLongClick();
        idle();
        assertEquals(Arrays.asList(351), FavoriteManager.getFavoriteList(mActivity));
        // The block is the favourite copy at index 0 followed by an item with id -1, which sets it
        // apart from the full list after it.
        assertEquals(n + 2, mLayout.getItemCount());
        assertEquals(351, mLayout.getItem(0).mId);
        assertEquals(-1, mLayout.getItem(1).mId);

        // choosing the favourite copy is remembered, so the menu opens on it again
        row(mLayout, 0).performClick();
        assertTrue(CameraPreferences.readFavoriteSelected(mActivity));

        row(mLayout, 0).performLongClick();
        idle();
        // A long press on the favourite copy removes it: the count returns to n and the list
        // starts again with 130.
        assertEquals(0, FavoriteManager.getCount(mActivity));
        assertEquals(n, mLayout.getItemCount());
        assertEquals(130, mLayout.getItem(0).mId);
    }

    @Test
    public void firstFilterIsChosenAgainWhenMenuOpensWithoutFavourites() {
        // 130 is the first menu item, so with no favourites it is row 0, and tapping it counts as
        // tapping the chosen filter.
        CameraPreferences.writeFilter(mActivity, 130);
        start(0, false);
        // tapping the chosen filter takes a picture
        row(mLayout, 0).performClick();
        assertEquals(1, mCaptures);
    }

    @Test
    public void tapWhileFavouriteSlidesInChoosesTheFilterShown() {
        start(0, false);
        row(mLayout, position(351)).performLongClick();
        // the list lays out again before the 600 ms slide ends
        View list = mLayout.findViewById(R.id.submenu_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        String name = FilterMenu.getItems()[position(301)].getName(mActivity);
        for (int i = 0; row(mLayout, i) != null; i++) {
            TextView title = row(mLayout, i).findViewById(R.id.menu_title);
            if (name.equals(title.getText().toString())) {
                row(mLayout, i).performClick();
                break;
            }
        }
        assertEquals(301, CameraPreferences.readFilter(mActivity));
    }

    @Test
    public void beautyToggleAndLevelAreKeptPerCamera() {
        start(0, false);
        SeekBar level = mBeauty.findViewById(R.id.horizontal_seekbar);
        // The beauty bar stays hidden until the toggle is pressed.
        assertEquals(View.INVISIBLE, mBeauty.getVisibility());

        mBeautyButton.performClick();
        assertEquals(View.VISIBLE, mBeauty.getVisibility());
        level.setProgress(40);
        shadowOf(level).getOnSeekBarChangeListener().onStopTrackingTouch(level);
        // the seek bar shows its percentage label
        assertEquals("40 %", ((TextView) mBeauty.findViewById(R.id.seekbar_text)).getText().toString());
        assertTrue(mRenderer.calls.contains("beauty 0.4"));

        // Beauty settings live in per-camera local preferences. Camera 0 records enabled and 0.4,
        // while camera 1 has no level stored, as the -1 default returned shows.
        BasePreferences back = BasePreferences.getLocalPreferences(mActivity, 0);
        BasePreferences front = BasePreferences.getLocalPreferences(mActivity, 1);
        assertTrue(back.getBoolean(CameraPreferences.KEY_BEAUTY_ENABLE, false));
        assertEquals(0.4f, back.getFloat(CameraPreferences.KEY_BEAUTY_VALUE, 0), 1e-6);
        assertEquals(-1f, front.getFloat(CameraPreferences.KEY_BEAUTY_VALUE, -1), 0);

        // the front camera starts with beauty on at its default level
        start(1, true);
        assertEquals(1, mBeautyButton.getSelectIndex());
        assertEquals(50, level.getProgress());
    }
}
