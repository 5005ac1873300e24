/*
 * Drives the photo editor activity under Robolectric. Each test launches it with an edit or share
 * intent, works its filter list, strength slider and buttons, and then checks the result code, the
 * result intent and the gallery entries. setUp leaves exactly one photo in the gallery, so a saved
 * edit shows up as the count going from one to two.
 */
package com.android.gallery3d.filtershow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore.Images.ImageColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.piczoo.photolab.R;
import com.piczoo.photolab.testing.FakeMediaStore;
import com.piczoo.photolab.testing.GalleryPhotos;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UncheckedIOException;

@RunWith(RobolectricTestRunner.class)
public class FilterShowActivityTest {
    private Application mApp;
    private Uri mPhoto;

    @Before
    public void setUp() throws Exception {
        // Every test starts from this one inserted photo. backReturnsCanceled expects the count to
        // stay at one, and the save tests expect it to reach two.
        mApp = RuntimeEnvironment.getApplication();
        FakeMediaStore.install();
        mPhoto = GalleryPhotos.insert(mApp, "photo", 1000);
    }

    /**
     * Sends ACTION_EDIT with the photo as data and asks for filter mode with default filter 130.
     * setup runs create, start and resume, so the views exist when the activity is returned.
     */
    private static FilterShowActivity start(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_EDIT).setDataAndType(uri, "image/*")
                .putExtra("edit_filter_mode", true).putExtra("edit_filter_default_id", 130);
        return Robolectric.buildActivity(FilterShowActivity.class, intent).setup().get();
    }

    /**
     * Returns the one selected child of the filter list, or null when none is selected. A second
     * selected child fails the assertion, because selected is no longer null by then.
     */
    private static View selectedFilter(Activity activity) {
        ViewGroup list = activity.findViewById(R.id.filtershow_filter_list);
        View selected = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).isSelected()) {
                assertEquals(null, selected);
                selected = list.getChildAt(i);
            }
        }
        return selected;
    }

    @Test
    public void startsOnDefaultFilterSliderSetsStrengthAndSaveReturnsNewPhoto() {
        FilterShowActivity activity = start(mPhoto);
        assertEquals(130, selectedFilter(activity).getTag());
        assertEquals(130, activity.mRepresentation.getFilterId());

        ViewGroup controls = activity.findViewById(R.id.controlArea);
        SeekBar strength = (SeekBar) controls.getChildAt(0);
        // A fresh filter shows slider progress 100. Setting progress 40 must give a representation
        // value of 0.4, and a new filtered bitmap must replace the one kept in shown.
        assertEquals(100, strength.getProgress());
        Bitmap shown = activity.mFilteredBitmap;
        strength.setProgress(40);
        assertEquals(0.4f, activity.mRepresentation.getValue(), 1e-6);
        // the strength change renders the photo again
        assertNotEquals(shown, activity.mFilteredBitmap);

        // another filter starts at full strength; the zoom shows the filtered photo
        ((ViewGroup) activity.findViewById(R.id.filtershow_filter_list)).getChildAt(3).performClick();
        // Child 3 is a filter other than the default. Its id differs from 130 and its value resets
        // to 1.0 instead of keeping 0.4.
        assertNotEquals(130, activity.mRepresentation.getFilterId());
        assertEquals(1.0f, activity.mRepresentation.getValue(), 1e-6);
        activity.findViewById(R.id.filtershow_btn_zoom).performClick();
        assertEquals(activity.mFilteredBitmap, ((BitmapDrawable)
                ((ImageView) activity.findViewById(R.id.imageZoom)).getDrawable()).getBitmap());

        // Saving finishes with RESULT_OK and a uri other than mPhoto. The count rising from one to
        // two shows the edit was added as a new photo rather than written over the opened one.
        activity.findViewById(R.id.filtershow_btn_save).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Uri saved = shadowOf(activity).getResultIntent().getData();
        assertNotEquals(mPhoto, saved);
        assertEquals(2, GalleryPhotos.count(mApp));
    }

    @Test
    public void savedPngPhotoIsRegisteredAsPng() throws Exception {
        // Writes a blank 40 by 30 PNG into the cache dir and opens it by file uri, so the saved
        // copy has a PNG source.
        File png = new File(mApp.getCacheDir(), "drawing.png");
        FileOutputStream out = new FileOutputStream(png);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        FilterShowActivity activity = start(Uri.fromFile(png));
        activity.findViewById(R.id.filtershow_btn_save).performClick();
        Uri saved = shadowOf(activity).getResultIntent().getData();
        // Columns come back in projection order, so index 0 is the MIME type and index 1 the data
        // path, which must end in .png.
        Cursor c = mApp.getContentResolver().query(saved,
                new String[] { ImageColumns.MIME_TYPE, ImageColumns.DATA }, null, null, null);
        c.moveToFirst();
        assertEquals("image/png", c.getString(0));
        assertTrue(c.getString(1).endsWith(".png"));
        c.close();
    }

    @Test
    public void photoSharedFromAnotherAppSaves() throws Exception {
        // the file of the photo setUp inserted, behind another app's uri
        final File jpeg = new File(mApp.getCacheDir(), "photo.jpg");
        Uri shared = Uri.parse("content://com.example.photos/item/7");
        // The supplier lambda cannot throw a checked exception, so a missing file is rethrown as
        // UncheckedIOException. Each time the uri is opened, a new stream is created.
        shadowOf(mApp.getContentResolver()).registerInputStreamSupplier(shared, () -> {
            try {
                return new FileInputStream(jpeg);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        // The photo travels in EXTRA_STREAM of an ACTION_SEND intent with no data uri, which is
        // why the start helper is not used here.
        FilterShowActivity activity = Robolectric.buildActivity(FilterShowActivity.class,
                new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, shared))
                .setup().get();
        activity.findViewById(R.id.filtershow_btn_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(2, GalleryPhotos.count(mApp));
    }

    @Test
    public void backReturnsCanceled() {
        FilterShowActivity activity = start(mPhoto);
        // Back ends the activity as canceled and leaves the gallery at the single photo from
        // setUp.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(1, GalleryPhotos.count(mApp));
    }

    @Test
    public void unreadablePhotoEndsWithToast() {
        // Nothing exists at missing.jpg, so by the end of setup the activity is already finishing
        // and the latest toast carries the cannot_load_image text.
        FilterShowActivity activity = start(Uri.fromFile(new File(mApp.getCacheDir(), "missing.jpg")));
        assertTrue(activity.isFinishing());
        assertEquals(mApp.getString(R.string.cannot_load_image), ShadowToast.getTextOfLatestToast());
    }
}
