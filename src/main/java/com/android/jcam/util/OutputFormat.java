/*
 * Maps each written format to its file extension and MIME type, and picks one from a file name.
 */
package com.android.jcam.util;

import java.util.Locale;

/**
 * The image formats the app writes: JPEG, and PNG for sources that keep transparency.
 */
public enum OutputFormat {
    JPG("jpg", "image/jpeg"),
    PNG("png", "image/png");

    private final String mExtension;
    private final String mMimeType;

    OutputFormat(String extension, String mimeType) {
        mExtension = extension;
        mMimeType = mimeType;
    }

    /** Without the dot. */
    public String getExtension() {
        return mExtension;
    }

    public String getMimeType() {
        return mMimeType;
    }

    /** A name ending in ".png" (any case) gives PNG; any other name JPG. */
    public static OutputFormat getOutputFormatFromFileName(String fileName) {
        // Locale.US keeps the lower-casing independent of the device language. "IMG.PNG" gives
        // PNG; "photo.png.jpg" and a bare "png" give JPG.
        return fileName.toLowerCase(Locale.US).endsWith("." + PNG.mExtension) ? PNG : JPG;
    }
}
