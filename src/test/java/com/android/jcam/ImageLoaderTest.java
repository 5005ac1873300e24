/*
 * Checks image loading and copying helpers: a constrained load of an EXIF-rotated JPEG, the
 * down-scaling helper in BitmapUtils, and ImageUtil.copyFile on a stream that fails partway.
 */
package com.android.jcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;

import com.android.gallery3d.common.BitmapUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    @Test
    public void loadsConstrainedMutableBitmapAndItsExifRotation() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getCacheDir(), "photo.jpg");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // Tags the JPEG as rotated 90 degrees, so that rotation can be read back from its
        // metadata.
        android.media.ExifInterface exif = new android.media.ExifInterface(file.getPath());
        exif.setAttribute(android.media.ExifInterface.TAG_ORIENTATION,
                String.valueOf(android.media.ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        Uri uri = Uri.fromFile(file);
        Rect bounds = new Rect();
        // bounds receives the source size of 200 by 100, and the bitmap comes back at 50 by 25.
        // Half of 200 would be 100, still over the bound of 60, while a quarter gives 50, which
        // fits. The rotation is not applied, so the width stays the longer side.
        Bitmap bitmap = ImageLoader.loadConstrainedBitmap(uri, context, 60, bounds, false);
        assertEquals(new Rect(0, 0, 200, 100), bounds);
        assertEquals(50, bitmap.getWidth());
        assertEquals(25, bitmap.getHeight());
        assertTrue(bitmap.isMutable());
        assertEquals(90, ImageLoader.getMetadataRotation(context, uri));
    }

    @Test
    public void resizeDownBySideLengthScalesOnlyLargeBitmaps() {
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // Scales 200 by 100 down to a longest side of 50, keeping the 2 to 1 shape. Asking for
        // 200, already the longest side, returns the same instance.
        Bitmap resized = BitmapUtils.resizeDownBySideLength(bitmap, 50, false);
        assertEquals(50, resized.getWidth());
        assertEquals(25, resized.getHeight());
        assertTrue(resized.isMutable());
        assertSame(bitmap, BitmapUtils.resizeDownBySideLength(bitmap, 200, false));
    }

    @Test
    public void copyFileReportsAReadFailingPartwayAsFailure() {
        InputStream in = new InputStream() {
            // Returns the bytes 0 to 9 and then throws on the eleventh read. copyFile therefore
            // meets an error after data has started flowing, and it must report false rather than
            // throw.
            int mRead;

            @Override
            public int read() throws IOException {
                if (mRead == 10) {
                    throw new IOException("read error");
                }
                return mRead++;
            }
        };
        assertFalse(ImageUtil.copyFile(in, new ByteArrayOutputStream()));
    }
}
