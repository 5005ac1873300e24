/*
 * Drives GalleryActivity under Robolectric against the fake media store, seeded with two photos,
 * and binds a real MediaSaveService instance so that the photo view's save button writes through
 * it. Tests open the album grid with a view intent, tap items by position, wait for the
 * PhotoViewFragment found by its tag and read the intents the activity starts. They cover the
 * editor launch and its extras, saving and returning to a refreshed grid, the edit mode that skips
 * the photo view, EXIF-rotated thumbnails and the logo corner on a rotated save. waitFor polls
 * while idling the main looper, since loading and saving finish asynchronously.
 */
package com.android.gallery3d.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.android.camera.MediaSaveService;
import com.android.gallery3d.filtershow.FilterShowActivity;
import com.android.jcam.AppSettings;
import com.android.jcam.PhotoViewFragment;
import com.piczoo.photolab.R;
import com.piczoo.photolab.testing.FakeMediaStore;
import com.piczoo.photolab.testing.PixelShadows;
import com.piczoo.photolab.testing.GalleryPhotos;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileInputStream;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {
    private Application mApp;
    private Uri mOld;
    private Uri mNew;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        FakeMediaStore.install();
        // bindService for MediaSaveService returns this binder, so saves run in a service built
        // here.
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, MediaSaveService.class),
                Robolectric.buildService(MediaSaveService.class).create().get().onBind(new Intent()));
        // The grid is expected to list the entry inserted with 2000 before the one inserted with
        // 1000.
        mOld = GalleryPhotos.insert(mApp, "old", 1000);
        mNew = GalleryPhotos.insert(mApp, "new", 2000);
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Up to 500 checks 10 ms apart, about five seconds, each followed by idling the main
        // looper; the final assert fails a condition that was never met.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    private static GalleryActivity start(Intent intent) {
        return Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
    }

    private static void tap(GridView grid, int position) {
        // performItemClick gets a null view, so the click handler has only the position and id to
        // work with.
        grid.performItemClick(null, position, grid.getAdapter().getItemId(position));
    }

    private static PhotoViewFragment photoView(GalleryActivity activity) {
        return (PhotoViewFragment) activity.getSupportFragmentManager().findFragmentByTag("PhotoViewFragment");
    }

    @Test
    public void albumShowsTappedPhotoWhoseFilterButtonStartsEditorAndSaveAddsPhoto() throws Exception {
        // A view intent with type *.* opens the album grid.
        final GalleryActivity activity = start(new Intent(Intent.ACTION_VIEW).setType("*.*"));
        GridView grid = activity.findViewById(R.id.gallery_grid);
        assertEquals(2, grid.getAdapter().getCount());
        // newest first
        assertEquals(ContentUris.parseId(mNew), grid.getAdapter().getItemId(0));
        assertEquals(ContentUris.parseId(mOld), grid.getAdapter().getItemId(1));

        tap(grid, 0);
        waitFor(() -> photoView(activity) != null && photoView(activity).getView() != null
                && photoView(activity).getView().findViewById(R.id.btn_delete_or_save).getVisibility() == View.VISIBLE);
        final PhotoViewFragment fragment = photoView(activity);
        // The tapped photo opens in gallery mode, where the filter button is shown.
        assertTrue(fragment.getArguments().getBoolean(PhotoViewFragment.KEY_GALLERY_MODE));
        View filter = fragment.getView().findViewById(R.id.btn_filter);
        assertEquals(View.VISIBLE, filter.getVisibility());
        filter.performClick();
        // The filter button must start the editor for the tapped photo's uri, in filter mode and
        // not fullscreen.
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(FilterShowActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(mNew, edit.getData());
        assertEquals("image/*", edit.getType());
        assertTrue(edit.getBooleanExtra("edit_filter_mode", false));
        assertEquals(130, edit.getIntExtra("edit_filter_default_id", 0));
        assertFalse(edit.getBooleanExtra("launch-fullscreen", true));

        // save writes the photo into the gallery through MediaSaveService
        fragment.getView().findViewById(R.id.btn_delete_or_save).performClick();
        // Saving inserts a third photo; the count is polled because the service writes
        // asynchronously.
        waitFor(() -> GalleryPhotos.count(mApp) == 3);

        // closing the saved photo returns to the grid, which shows the new photo too
        fragment.getView().findViewById(R.id.btn_close).performClick();
        // The fragment is removed on close, and the grid's adapter then holds all three photos.
        waitFor(() -> photoView(activity) == null);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(3, grid.getAdapter().getCount());
    }

    @Test
    public void editModeOpensTappedPhotoInEditorAtOnce() {
        // With the edit extra set, a tap opens the editor at once with the tapped photo, here
        // position 1, the older one, and no photo view appears.
        GalleryActivity activity = start(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "vnd.android.cursor.dir")
                .putExtra("edit", true));
        tap((GridView) activity.findViewById(R.id.gallery_grid), 1);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(FilterShowActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(mOld, edit.getData());
        assertNull(photoView(activity));
    }

    @Test
    public void thumbnailIsTurnedByExifRotation() throws Exception {
        // A 400 by 300 photo tagged ROTATE_90: the thumbnail scales it to 100 by 75 and turns it,
        // giving 75 wide and 100 high.
        GalleryPhotos.insert(mApp, "turned", 3000, 400, 300, ExifInterface.ORIENTATION_ROTATE_90);
        GalleryActivity activity = start(new Intent(Intent.ACTION_VIEW).setType("*.*"));
        GridView grid = activity.findViewById(R.id.gallery_grid);
        // getView is called directly so that the thumbnail can be watched while it loads.
        final ImageView thumbnail = (ImageView) grid.getAdapter().getView(0, null, grid);
        waitFor(() -> thumbnail.getDrawable() != null);
        Bitmap bitmap = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
        assertEquals(75, bitmap.getWidth());
        assertEquals(100, bitmap.getHeight());
    }

    /**
     * Counts pixels whose red is above 128 in columns left up to right minus one, over the
     * bitmap's lower half.
     */
    private static int logoPixels(Bitmap bitmap, int left, int right) {
        int count = 0;
        for (int x = left; x < right; x++) {
            for (int y = bitmap.getHeight() / 2; y < bitmap.getHeight(); y++) {
                count += Color.red(bitmap.getPixel(x, y)) > 128 ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    @Config(shadows = {PixelShadows.ShadowTurningBitmap.class, PixelShadows.ShadowScalingCanvas.class,
            PixelShadows.ShadowBoundsBitmapDrawable.class})
    public void logoIsSavedBottomRightOnExifRotatedPhoto() throws Exception {
        GalleryPhotos.insert(mApp, "turned", 3000, 400, 300, ExifInterface.ORIENTATION_ROTATE_90);
        // Logo index 1 is chosen so that the save draws a logo.
        AppSettings.writeLogoIndex(mApp, 1);
        final GalleryActivity activity = start(new Intent(Intent.ACTION_VIEW).setType("*.*"));
        tap((GridView) activity.findViewById(R.id.gallery_grid), 0);
        waitFor(() -> photoView(activity) != null && photoView(activity).getView() != null
                && photoView(activity).getView().findViewById(R.id.btn_delete_or_save).getVisibility() == View.VISIBLE);
        photoView(activity).getView().findViewById(R.id.btn_delete_or_save).performClick();
        // Four photos: the two from setUp, the turned one and the saved copy.
        waitFor(() -> GalleryPhotos.count(mApp) == 4);

        // The newest row by _ID is the saved photo.
        Cursor c = mApp.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.ImageColumns.DATA}, null, null,
                MediaStore.Images.ImageColumns._ID + " DESC");
        c.moveToFirst();
        FileInputStream in = new FileInputStream(c.getString(0));
        c.close();
        Bitmap saved = BitmapFactory.decodeStream(in);
        in.close();
        // The save is 300 by 400, so the rotation was applied to the pixels; counted pixels appear
        // only in the right half of the lower half, the bottom-right corner.
        assertEquals(300, saved.getWidth());
        assertEquals(400, saved.getHeight());
        assertEquals(0, logoPixels(saved, 0, 150));
        assertTrue(logoPixels(saved, 150, 300) > 0);
    }
}
