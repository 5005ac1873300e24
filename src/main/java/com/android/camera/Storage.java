/*
 * Builds file paths inside the app's DCIM folder on external storage, checks that folder can be
 * written, reports its free space, and removes saved images. getAvailableSpace calls
 * checkStorageAvaialble before measuring, so asking for free space also creates the folder. The
 * negative constants are the status codes that getAvailableSpace returns in place of a byte count.
 */
package com.android.camera;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore.Images.ImageColumns;
import android.util.Log;

import com.android.jcam.util.OutputFormat;

import java.io.File;

/**
 * Where the camera saves its photos, and how much room is left there.
 */
public class Storage {
    private static final String TAG = "CameraStorage";

    /** Relative to the external storage directory. */
    public static final String DIRECTORY = Environment.DIRECTORY_DCIM + "/FilterSelfie";

    /**
     * All three codes are negative, so they can never be mistaken for a byte count, which is zero
     * or more.
     */
    public static final long UNAVAILABLE = -1L;
    public static final long PREPARING = -2L;
    public static final long UNKNOWN_SIZE = -3L;

    private static String getDirectory() {
        // Built again on every call from the current external storage root, so a change in that
        // root is picked up.
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getPath();
    }

    public static String generateFilepath(String title) {
        // Uses the JPG extension from OutputFormat.
        return generateFilepath(title, OutputFormat.JPG.getExtension());
    }

    public static String generateFilepath(String title, String extension) {
        // For example, title "a" and extension "png" give "<save dir>/a.png". Nothing is escaped,
        // so a title containing '/' would point into a subfolder.
        return getDirectory() + '/' + title + '.' + extension;
    }

    /**
     * Creates the save directory when it is missing; true when it is a writable directory.
     */
    public static boolean checkStorageAvaialble() {
        File dir = new File(getDirectory());
        // The result of mkdirs is ignored because it is also false when the folder already exists;
        // the isDirectory test below decides.
        dir.mkdirs();
        return dir.isDirectory() && dir.canWrite();
    }

    /**
     * Free bytes in the save directory, or UNAVAILABLE (no storage mounted), PREPARING (the
     * storage is being checked) or UNKNOWN_SIZE (the directory cannot be made or read).
     */
    public static long getAvailableSpace() {
        String state = Environment.getExternalStorageState();
        Log.d(TAG, "External storage state=" + state);
        // This check has to come before the mounted check, because a volume that is being checked
        // is also not mounted and would otherwise be reported as UNAVAILABLE.
        if (Environment.MEDIA_CHECKING.equals(state)) {
            return PREPARING;
        }
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return UNAVAILABLE;
        }
        if (!checkStorageAvaialble()) {
            return UNKNOWN_SIZE;
        }
        try {
            StatFs stat = new StatFs(getDirectory());
            // The product is computed in long, for example 1000 free blocks × 4096 bytes =
            // 4,096,000 bytes.
            return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } catch (Exception e) {
            Log.i(TAG, "Fail to access external storage", e);
        }
        return UNKNOWN_SIZE;
    }

    /**
     * Removes the MediaStore row and its file; true when the row was deleted.
     */
    public static boolean deleteImageWithResult(ContentResolver resolver, Uri uri) {
        String path = null;
        // The file path is read before the row is deleted, because it cannot be queried once the
        // row is gone.
        Cursor cursor = resolver.query(uri, new String[] { ImageColumns.DATA }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            // The cursor is closed whether or not it had a row. If the cursor is null, the path
            // stays null and only the row is removed.
            cursor.close();
        }
        boolean deleted = resolver.delete(uri, null, null) > 0;
        if (deleted && path != null) {
            // The file is removed only after its row is deleted. The result of File.delete is not
            // checked.
            new File(path).delete();
        }
        return deleted;
    }
}
