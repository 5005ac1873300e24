/*
 * Creates JPEG files in the cache directory, adds them to FakeMediaStore, and registers each
 * returned uri with Robolectric's content resolver shadow so that opening it streams the file.
 * count reads back the number of rows. FakeMediaStore.install must run first: insert needs a
 * provider to return a uri to register.
 */
package com.piczoo.photolab.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Photos in FakeMediaStore that also open through their content uris, as the album and the editor
 * read them.
 */
public class GalleryPhotos {

    /** Writes a small JPEG and adds it to the gallery as taken at dateTaken. */
    public static Uri insert(Context context, String name, long dateTaken) throws IOException {
        // Defaults to a 40x30 image with normal orientation.
        return insert(context, name, dateTaken, 40, 30, ExifInterface.ORIENTATION_NORMAL);
    }

    /** The same with a black width x height JPEG whose EXIF orientation is orientation. */
    public static Uri insert(Context context, String name, long dateTaken, int width, int height,
            int orientation) throws IOException {
        // A name used again overwrites the earlier file, but the gallery still gets a new row for
        // it.
        final File file = new File(context.getCacheDir(), name + ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // EXIF is written only after the stream is closed, because ExifInterface rewrites the
        // finished file in place.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        // Only these four columns are set; the other columns of the fake table stay null.
        ContentValues values = new ContentValues();
        values.put(ImageColumns.DATA, file.getPath());
        values.put(ImageColumns.DISPLAY_NAME, file.getName());
        values.put(ImageColumns.MIME_TYPE, "image/jpeg");
        values.put(ImageColumns.DATE_TAKEN, dateTaken);
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // The supplier opens a new stream on each call, so the uri can be read more than once. The
        // lambda cannot throw a checked exception, so a missing file surfaces as
        // UncheckedIOException.
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        return uri;
    }

    public static int count(Context context) {
        // No selection or id, so the query covers the whole collection and the count includes
        // every row inserted.
        Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }
}
