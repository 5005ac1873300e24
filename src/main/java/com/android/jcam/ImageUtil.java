/*
 * Static helpers for saving edited or captured images and registering them in the media store.
 * Saving compresses a bitmap to JPEG or PNG, chosen from the source's file extension, and writes
 * it under the shared storage directory. The new file is then linked to a media store row, either
 * by inserting a new row or by updating the source row and deleting the old file. Source uris are
 * resolved to local files and read for location through one cursor helper, which passes only the
 * first row to a callback. Stream copying and EXIF location writing complete the set.
 */
package com.android.jcam;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.android.camera.Storage;
import com.android.camera.exif.ExifInterface;
import com.android.camera.util.CameraUtil;
import com.android.jcam.util.OutputFormat;
import com.milevex.macaron.utils.AppContants;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class ImageUtil {
	private static final String TAG = "ImageUtil";

	/**
	 * Relative to the external storage root, as used by getFinalSaveDirectory.
	 */
	public static final String DEFAULT_SAVE_DIRECTORY = Storage.DIRECTORY;

	private static final String POSTFIX_JPG = ".jpg";
	private static final String POSTFIX_PNG = ".png";
	private static final String PREFIX_IMG = "FilterSelfie";
	private static final String TIME_STAMP_NAME = "_yyyyMMdd_HHmmss";

    /**
     * Only the exact lowercase "png" gives PNG; anything else, including "PNG", gives JPEG. The
     * argument must not be null.
     */
    public static Bitmap.CompressFormat convertExtensionToCompressFormat(String extension){
        return extension.equals("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
    }

    /**
     * Reduces any requested format to png or jpg: null becomes "jpg", "GIF" lowercases to "gif"
     * and maps to "png", and "jpeg" or "webp" map to "jpg".
     */
    public static String getFileExtension(String requestFormat){
        String outputFormat = (requestFormat == null) ? "jpg" : requestFormat;
        outputFormat = outputFormat.toLowerCase();
        return (outputFormat.equals("png") || outputFormat.equals("gif"))
                ? "png" : "jpg";
    }

	public interface ContentResolverQueryCallback {
		void onCursorResult(Cursor cursor);
	}

	// a null uri counts as a file uri
	public static boolean isFileUri(Uri sourceUri) {
		if (sourceUri != null) {
			String scheme = sourceUri.getScheme();
			if (scheme == null || !scheme.equals(ContentResolver.SCHEME_FILE)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the same fixed directory under external storage whatever uri is passed, creating it
	 * with any missing parents when absent; a failed mkdirs is not reported.
	 */
	public static File getFinalSaveDirectory(Context context, Uri sourceUri) {
		File savaDir = new File(Environment.getExternalStorageDirectory(), DEFAULT_SAVE_DIRECTORY);


		if (!savaDir.exists()) {
			savaDir.mkdirs();
		}

		return savaDir;
	}

	/**
	 * Checks storage first, then builds a JPEG path from the timestamp. If that path is taken, it
	 * asks for a new name up to ten more times and keeps the first free one; it returns null when
	 * all of them are taken.
	 */
	public static File getSaveJpegFile(long dateTaken) {
		Storage.checkStorageAvaialble();
		
		String filename = CameraUtil.createJpegName(dateTaken);
		String filepath = Storage.generateFilepath(filename, OutputFormat.JPG.getExtension());
        
        File jpegFile = new File(filepath);
        
		if(jpegFile.exists()) {
			for(int val = 0 ; val < 10 ; val++) {
				filename = CameraUtil.createJpegName(dateTaken);
				filepath = Storage.generateFilepath(filename, OutputFormat.JPG.getExtension());
		        
				jpegFile = new File(filepath);
				if (jpegFile.exists() == false) {
					// found valid filename
					break;
				}
			}
		}

        if (jpegFile.exists()) {
	        // should not happen. if happen, we need to try another file name
			Log.e(TAG, "can't save a image file to Gallery because the file already exist");
			jpegFile = null;
        }

        return jpegFile;
	}

	public static byte[] makeJpegData(Bitmap bitmap) {
		byte[] data = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, AppContants.DEFAULT_JPEG_QUALITY, bos);
		data = bos.toByteArray();
		try {
			bos.close();
		} catch (Exception e) {
			Log.e(TAG, "Exception in storing final bitmap", e);
		}
		return data;
	}

	public static byte[] makePngData(Bitmap bitmap) {
		byte[] data = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// PNG is lossless, so Bitmap.compress ignores the quality value here.
		bitmap.compress(Bitmap.CompressFormat.PNG, AppContants.DEFAULT_JPEG_QUALITY, bos);
		data = bos.toByteArray();
		try {
			bos.close();
		} catch (Exception e) {
			Log.e(TAG, "Exception in storing final bitmap", e);
		}
		return data;
	}

    /**
     * Only registers a path; nothing is written here, so the recorded size is whatever file.length
     * reports, which is 0 for a missing file. The name is the formatted timestamp alone, beginning
     * with an underscore, with an upper-case .JPG extension.
     */
    public static Uri makeAndInsertUri(Context context, Uri sourceUri) {
        long current = System.currentTimeMillis();

        String filename = new SimpleDateFormat(TIME_STAMP_NAME)
                .format(new Date(current));

        File saveDirectory = getFinalSaveDirectory(context, sourceUri);


        File file = new File(saveDirectory, filename + ".JPG");


        return linkNewFileToUri(context, sourceUri, file, current, false);
    }

	/**
	 * The same current time serves as both the name source and the date taken passed on.
	 */
	public static Uri makeAndInsertUri(Context context, Uri sourceUri, Bitmap resultBitmap) throws IOException {
		long current = System.currentTimeMillis();

		String filename = CameraUtil.createJpegName(current);

        return makeAndInsertUri(context, sourceUri, resultBitmap, current, filename);

	}

	public static Uri makeAndInsertUri(Context context, Uri sourceUri,
			Bitmap resultBitmap, long current, String filename) throws IOException {

        // A source with no local file, such as another app's content uri, saves as JPEG.
        File sourceFile = getLocalFileFromUri(context, sourceUri);
        // For example, a source file "photo.gif" gives "gif", which getFileExtension maps to
        // "png", so the bitmap is compressed as PNG and saved with ".png".
        String extention = MimeTypeMap.getFileExtensionFromUrl(sourceFile != null ? sourceFile.getName() : "");
        Bitmap.CompressFormat cf = convertExtensionToCompressFormat(ImageUtil.getFileExtension(extention));

        if(cf == Bitmap.CompressFormat.PNG)
            extention = POSTFIX_PNG;
		else
            extention = POSTFIX_JPG;

		File saveDirectory = getFinalSaveDirectory(context, sourceUri);


		// This path is recorded for content uris, and also when resultBitmap is null, in which
		// case no file is written.
		File file = new File(saveDirectory, filename + extention);

		if (resultBitmap != null) {
            // For file uris the target goes under Storage's directory, so the directory chosen
            // above does not apply; the extension does.
            if(isFileUri(sourceUri)){
                // substring(1) drops the leading dot, so ".png" becomes "png".
                String filepath = Storage.generateFilepath(filename, extention.substring(1));
                file = new File(filepath);
            }

			ByteArrayOutputStream aOut = null;
			FileOutputStream fOut = null;
			try {
				// The image is fully compressed in memory first, so the output file is opened only
				// once the encoded bytes exist.
				aOut = new ByteArrayOutputStream(2048);
				resultBitmap.compress(cf, AppContants.DEFAULT_JPEG_QUALITY, aOut);
                byte[] imageData = aOut.toByteArray();
				aOut.close();
                // Nulled after closing so that the later closeSilently calls skip it.
                aOut = null;

				fOut = new FileOutputStream(file);
				fOut.write(imageData);
				fOut.close();
			} catch (Throwable t) {
                closeSilently(aOut);
                closeSilently(fOut);
                throw t;
            }finally {
				closeSilently(aOut);
				closeSilently(fOut);
			}
		}

		// deleteOriginal is false, so this call always inserts a new row and leaves the source
		// untouched.
		return linkNewFileToUri(context, sourceUri, file, current, false);
	}

	/**
	 * Inserts a new row unless all three conditions hold: the source is not a file uri, it
	 * resolves to a local file, and deleteOriginal is true. In that case the source row is updated
	 * to describe the new file, the old file is deleted and the source uri is returned.
	 * Orientation is recorded as 0, and an insert failure is not caught here.
	 */
	public static Uri linkNewFileToUri(Context context, Uri sourceUri,
			File file, long current, boolean deleteOriginal) {

		File oldSelectedFile = getLocalFileFromUri(context, sourceUri);

		ContentValues values = getContentValues(context, sourceUri, file,
				current, 0);
		Uri result;
		boolean preserveSourceUri = isFileUri(sourceUri);
		if (preserveSourceUri || oldSelectedFile == null || !deleteOriginal) {
			result = context.getContentResolver().insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} else {
			context.getContentResolver().update(sourceUri, values, null, null);
			if (oldSelectedFile.exists()) {
				oldSelectedFile.delete();
			}
			result = sourceUri;
		}

		return result;

	}

	// If the insertion succeeds, return the new Uri; otherwise return null.
	public static Uri linkNewFileToUri(Context context, Uri sourceUri,
			File file, long current, Location loc, int orientation, boolean deleteOriginal) {

		// JPG is used only when no file is given; otherwise the format follows the file name.
		OutputFormat outputFormat = OutputFormat.JPG;
		if (file != null) {
			outputFormat = OutputFormat.getOutputFormatFromFileName(file.getName());
		}

		File oldSelectedFile = getLocalFileFromUri(context, sourceUri);

		ContentValues values = getContentValues(context, sourceUri, file,
				outputFormat, current, orientation);
		Uri result;
		boolean preserveSourceUri = isFileUri(sourceUri);
		if (preserveSourceUri || oldSelectedFile == null || !deleteOriginal) {
			// An explicit location is added only for file uris, and only when at least one
			// coordinate is non-zero; it overrides any coordinates copied from the source query.
			if (preserveSourceUri && loc != null
					&& (loc.getLatitude() != 0 || loc.getLongitude() != 0)) {
				values.put(ImageColumns.LATITUDE, loc.getLatitude());
				values.put(ImageColumns.LONGITUDE, loc.getLongitude());
			}
			try {
				result = context.getContentResolver().insert(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			} catch (Exception e) {
				e.printStackTrace();
				result = null;
			}
		} else {
			context.getContentResolver().update(sourceUri, values, null, null);
			if (oldSelectedFile.exists()) {
				oldSelectedFile.delete();
			}
			result = sourceUri;
		}

		return result;
	}

	private static ContentValues getContentValues(Context context,
			Uri sourceUri, File file, long current, int orientation) {
		return getContentValues(context, sourceUri, file,
				OutputFormat.getOutputFormatFromFileName(file.getName()), current, orientation);
	}

	/**
	 * The title is the name without its last extension, so "IMG_1.edit.jpg" gives the title
	 * "IMG_1.edit", and the name must contain a dot. DATE_TAKEN stays in milliseconds while the
	 * other two dates are in seconds, so 12345 ms becomes 12. SIZE is read from the file at this
	 * point, so it reflects only what has already been written.
	 */
	private static ContentValues getContentValues(Context context, Uri sourceUri, File file,
				OutputFormat outputFormat, long current, int orientation) {

		ContentValues values = new ContentValues();
		String filepath = file.getName();
		String filename = filepath.substring(0, filepath.lastIndexOf('.'));
		values.put(ImageColumns.TITLE, filename);
		values.put(ImageColumns.DISPLAY_NAME, filepath);
		values.put(ImageColumns.MIME_TYPE, outputFormat.getMimeType());

		values.put(ImageColumns.DATE_TAKEN, current);
		values.put(ImageColumns.DATE_MODIFIED, current / 1000);
		values.put(ImageColumns.DATE_ADDED, current / 1000);
		values.put(ImageColumns.ORIENTATION, orientation);

		values.put(ImageColumns.DATA, file.getAbsolutePath());
		values.put(ImageColumns.SIZE, file.length());

		String[] projection = new String[] { ImageColumns.DATE_TAKEN,
				ImageColumns.LATITUDE, ImageColumns.LONGITUDE, };

		if (sourceUri != null) {
			querySource(context, sourceUri, projection,
					new ContentResolverQueryCallback() {

						@Override
						public void onCursorResult(Cursor cursor) {
							// Indices 1 and 2 follow the projection order, giving latitude and
							// longitude; a point where both are 0 is not copied.
							double latitude = cursor.getDouble(1);
							double longitude = cursor.getDouble(2);
							if ((latitude != 0) || (longitude != 0)) {
								values.put(ImageColumns.LATITUDE, latitude);
								values.put(ImageColumns.LONGITUDE, longitude);
							}

						}
					});
		}

		return values;
	}

	public static void querySource(Context context, Uri sourceUri,
			String[] projection, ContentResolverQueryCallback callback) {
		ContentResolver contentResolver = context.getContentResolver();
		querySourceFromContentResolver(contentResolver, sourceUri, projection,
				callback);
	}

	/**
	 * Any exception, including one thrown by the callback, is swallowed, and the cursor is closed
	 * in every case. The callback sees only the first row and is not called for a null or empty
	 * cursor.
	 */
	private static void querySourceFromContentResolver(
			ContentResolver contentResolver, Uri sourceUri,
			String[] projection, ContentResolverQueryCallback callback) {
		Cursor cursor = null;
		try {
			cursor = contentResolver.query(sourceUri, projection, null, null,
					null);
			if ((cursor != null) && cursor.moveToNext()) {
				callback.onCursorResult(cursor);
			}
		} catch (Exception e) {
			// ignore
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * File uris resolve by their path and media store content uris by their DATA column. Other
	 * authorities, other schemes, a null uri or a failed query all give null.
	 */
	public static File getLocalFileFromUri(Context context, Uri srcUri) {
		if (srcUri == null) {
			return null;
		}

		String scheme = srcUri.getScheme();
		if (scheme == null) {
			Log.e(TAG, "scheme is null.");
			return null;
		}

		// A one-element array lets the anonymous callback store its result, since captured locals
		// must be effectively final.
		final File[] fileHolder = new File[1];
		if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
			if (srcUri.getAuthority().equals(MediaStore.AUTHORITY)) {
				querySource(context, srcUri, new String[] { ImageColumns.DATA },
						new ContentResolverQueryCallback() {
							@Override
							public void onCursorResult(Cursor cursor) {
								fileHolder[0] = new File(cursor.getString(0));
							}
						});
			}
		} else if (scheme.equals(ContentResolver.SCHEME_FILE)) {
			fileHolder[0] = new File(srcUri.getPath());
		}

		return fileHolder[0];
	}

	/**
	 * Returns the parent directory of the source's local file, or null when the uri does not
	 * resolve to a local file.
	 */
	private static File getSaveDirectory(Context context, Uri sourceUri) {
		File file = getLocalFileFromUri(context, sourceUri);
		File directory = null;
		if (file != null) {
			directory = file.getParentFile();
		}
		return directory;
	}


    /**
     * Only IOException is caught and logged; a runtime exception from close still propagates.
     */
    public static void closeSilently(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException t) {
            Log.w(TAG, "close fail ", t);
        }
    }

    /**
     * A null location leaves the EXIF data untouched. Otherwise the method writes latitude and
     * longitude GPS tags, plus the location's provider as the processing method.
     */
    public static void writeLocation(Location location, ExifInterface exif) {
        if (location != null) {
            exif.addGpsTags(location.getLatitude(), location.getLongitude());
            String provider = location.getProvider();
            // add the Exif Gps Processing Method
            exif.setTag(exif.buildTag(
                    ExifInterface.TAG_GPS_PROCESSING_METHOD,
                    provider));
        }
    }

	/**
	 * Opens both streams through the content resolver and returns false if either cannot be
	 * opened; otherwise the stream overload performs the copy.
	 */
	public static boolean copyFile(Context context, Uri in, Uri out){
		InputStream fis = null;
		OutputStream newfos = null;

		try{
			fis  = context.getContentResolver().openInputStream(in);
			newfos =  context.getContentResolver().openOutputStream(out);
		} catch (FileNotFoundException e){
			e.printStackTrace();
			closeSilently(fis);
		}

		return (fis != null && newfos != null) ? copyFile(fis, newfos) : false;

	}

    /**
     * Same as the uri version but for plain files; FileOutputStream creates the output or
     * truncates an existing one.
     */
    public static boolean copyFile(File file, File output){
        InputStream fis = null;
        OutputStream newfos = null;

        try{
            fis  = new FileInputStream(file);
            newfos =  new FileOutputStream(output);
        } catch (FileNotFoundException e){
            e.printStackTrace();
            closeSilently(fis);
        }

        return (fis != null && newfos != null) ? copyFile(fis, newfos) : false;
    }

	/**
	 * Copies in 1024-byte chunks until read returns -1, then flushes and closes both streams; it
	 * returns true only if all of that completes. Any failure closes both quietly and returns
	 * false, and a null input returns false at once.
	 */
	public static boolean copyFile(InputStream fis, OutputStream newfos) {

		boolean success = false;

		if (fis != null) {
            try {
                byte[] buffer = new byte[1024];
                int readcount = 0;
                while((readcount = fis.read(buffer, 0, 1024)) != -1){
                    newfos.write(buffer, 0, readcount);
                }
                newfos.flush();
                newfos.close();
                fis.close();
                success = true;
            } catch (Exception e){
                e.printStackTrace();
                closeSilently(newfos);
                closeSilently(fis);
            }
		}

		return success;
	}
}
