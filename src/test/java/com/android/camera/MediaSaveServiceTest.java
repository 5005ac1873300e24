/*
 * Exercises MediaSaveService through the binder of a Robolectric-built instance, with
 * FakeMediaStore installed so gallery inserts and queries work, and also checks Storage's space
 * reporting. The save helper runs the asynchronous saveBitmapToGallery call and pumps the main
 * looper until its listener fires. dataOf maps a returned content uri back to the file path stored
 * in its DATA column. The tests cover rotation and GPS carried over from the source file's EXIF,
 * replacing an earlier save in place, failure reported through the static errorCode, the
 * storage-state codes and unique file naming.
 */
package com.android.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore.Images.ImageColumns;

import com.android.camera.exif.ExifInterface;
import com.android.jcam.ImageUtil;
import com.piczoo.photolab.testing.FakeMediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MediaSaveServiceTest {
    private MediaSaveService mService;
    private File mDir;

    @Before
    public void setUp() {
        // Installed first so every insert and query in these tests goes to the fake store.
        FakeMediaStore.install();
        IBinder binder = Robolectric.buildService(MediaSaveService.class).create().get().onBind(new Intent());
        mService = ((MediaSaveService.LocalBinder) binder).getService();
        // Saves are expected to land here; one test turns this path into a plain file to make
        // writing fail.
        mDir = new File(Environment.getExternalStorageDirectory(), Storage.DIRECTORY);
    }

    private Uri save(Bitmap bitmap, int orientation, Uri sourceUri, Uri saveUri) throws Exception {
        // One-element arrays let the anonymous listener hand its result back, since captured
        // locals must be effectively final.
        final Uri[] result = new Uri[1];
        final boolean[] called = new boolean[1];
        mService.saveBitmapToGallery(bitmap, orientation, sourceUri, saveUri,
                new MediaSaveService.OnMediaSavedListener() {
                    @Override
                    public void onMediaSaved(Uri uri) {
                        called[0] = true;
                        result[0] = uri;
                    }
                });
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper each time so
        // a callback posted there gets to run; the assertion then fails a save that never
        // reported.
        for (int i = 0; i < 500 && !called[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(called[0]);
        return result[0];
    }

    /**
     * Returns null when the uri matches no row.
     */
    private String dataOf(Uri uri) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, new String[] { ImageColumns.DATA }, null, null, null);
        String path = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return path;
    }

    @Test
    public void savesTurnedJpegWithSourceGpsIntoGalleryAndReplacesEarlierSave() throws Exception {
        // The source: a capture whose EXIF got the location the way the camera writes it.
        File source = new File(RuntimeEnvironment.getApplication().getCacheDir(), "capture-temp.jpg");
        Location location = new Location("gps");
        location.setLatitude(37.5);
        location.setLongitude(-122.25);
        ExifInterface sourceExif = new ExifInterface();
        ImageUtil.writeLocation(location, sourceExif);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        sourceExif.writeExif(bitmap, source.getPath());

        // A 40 by 30 bitmap saved with orientation 90 must come back 30 wide and 40 high, so the
        // service turns the pixels rather than only tagging them, and the location must be read
        // from the source file's EXIF and copied.
        Uri uri = save(bitmap, 90, Uri.fromFile(source), null);
        assertNotNull(uri);
        assertEquals("content", uri.getScheme());
        File saved = new File(dataOf(uri));
        assertTrue(saved.exists());
        assertEquals(mDir.getPath(), saved.getParent());
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getPath(), o);
        assertEquals(30, o.outWidth);
        assertEquals(40, o.outHeight);
        android.media.ExifInterface exif = new android.media.ExifInterface(saved.getPath());
        float[] latLong = new float[2];
        assertTrue(exif.getLatLong(latLong));
        assertEquals(37.5, latLong[0], 1e-4);
        assertEquals(-122.25, latLong[1], 1e-4);
        assertEquals("gps", exif.getAttribute(android.media.ExifInterface.TAG_GPS_PROCESSING_METHOD));

        // Saving again with the earlier uri keeps the row and moves it to a new file.
        Uri again = save(bitmap, 0, Uri.fromFile(source), uri);
        // Passing the first uri as saveUri must reuse that row, and the earlier file must be
        // deleted, not just left unreferenced.
        assertEquals(uri, again);
        assertNotEquals(saved.getPath(), dataOf(uri));
        assertTrue(new File(dataOf(uri)).exists());
        assertFalse(saved.exists());
    }

    @Test
    public void reportsNullAndErrorCodeWhenItCannotWrite() throws Exception {
        // A plain file where the save directory belongs makes the write fail; parents are made
        // first so createNewFile can succeed.
        mDir.getParentFile().mkdirs();
        assertTrue(mDir.createNewFile());
        // errorCode is static and outlives each test, so it is zeroed before the save to prove
        // that this failure set it.
        MediaSaveService.errorCode = 0;
        assertNull(save(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), 0, null, null));
        assertNotEquals(0, MediaSaveService.errorCode);
    }

    @Test
    public void availableSpaceReportsEachState() throws Exception {
        // Unmounted gives -1 and checking gives -2 before any size is looked at.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals(-1L, Storage.getAvailableSpace());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_CHECKING);
        assertEquals(-2L, Storage.getAvailableSpace());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Given counts of 100, 20 and 10, the reported space is the last count, 10, times 4096
        // bytes per block.
        ShadowStatFs.registerStats(mDir, 100, 20, 10);
        assertEquals(10L * 4096, Storage.getAvailableSpace());
        // Replacing the directory with a plain file while mounted yields -3.
        mDir.delete();
        assertTrue(mDir.createNewFile());
        assertEquals(-3L, Storage.getAvailableSpace());
    }

    @Test
    public void saveJpegFileGetsNewNameWhenFirstIsTaken() throws Exception {
        // The same timestamp twice must still give distinct names, in the same folder, once the
        // first file exists.
        long dateTaken = 1500000000000L;
        File first = ImageUtil.getSaveJpegFile(dateTaken);
        assertTrue(first.createNewFile());
        File second = ImageUtil.getSaveJpegFile(dateTaken);
        assertNotEquals(first, second);
        assertFalse(second.exists());
        assertEquals(first.getParent(), second.getParent());
    }
}
