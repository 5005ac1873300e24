/*
 * Resolves the public external DCIM, Pictures and Movies paths once when the class loads, and
 * derives the app's photo, picture and video folder paths by appending a fixed subfolder name to
 * each.
 */
package com.milevex.macaron.utils;

import android.os.Environment;

public class StorageUtil {
	public static final String DCIM = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
	public static final String PICTURE = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
	public static final String MOVIE = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).toString();

	public static final String DIRECTORY = DCIM + "/FilterSelfie";
	public static final String DIRECTORY_PICTURE = PICTURE + "/FilterSelfie";
	public static final String DIRECTORY_MOVIE = MOVIE + "/FilterSelfieVideo";
}
