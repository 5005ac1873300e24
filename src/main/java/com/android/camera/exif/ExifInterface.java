/*
 * Copies shot metadata between JPEGs. readExif fills an ordered name-to-value map from a source
 * file; addGpsTags, or buildTag followed by setTag, add or replace entries; writeExif encodes a
 * bitmap and then writes the map into the new file through android.media.ExifInterface. readExif
 * clears the map first, so it must be called before the setters, or their values are lost.
 */
package com.android.camera.exif;

import android.graphics.Bitmap;

import com.milevex.macaron.utils.AppContants;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Carries EXIF tags from one JPEG to a newly written one: readExif takes the tags of a file,
 * writeExif encodes a bitmap and puts them into the new file. android.media.ExifInterface does
 * the reading and writing. Only tags about the shot are carried: sizes, thumbnails and the
 * orientation describe the old pixels, not the bitmap being written.
 */
public class ExifInterface {
    /** The EXIF tag number of the GPS processing method. */
    public static final int TAG_GPS_PROCESSING_METHOD = 0x001B;

    /**
     * The reader keeps only these names, in this order. Other tags in the source file are never
     * carried over.
     */
    private static final String[] CARRIED_TAGS = {
            android.media.ExifInterface.TAG_DATETIME,
            android.media.ExifInterface.TAG_MAKE,
            android.media.ExifInterface.TAG_MODEL,
            android.media.ExifInterface.TAG_FLASH,
            android.media.ExifInterface.TAG_FOCAL_LENGTH,
            android.media.ExifInterface.TAG_WHITE_BALANCE,
            android.media.ExifInterface.TAG_GPS_LATITUDE,
            android.media.ExifInterface.TAG_GPS_LATITUDE_REF,
            android.media.ExifInterface.TAG_GPS_LONGITUDE,
            android.media.ExifInterface.TAG_GPS_LONGITUDE_REF,
            android.media.ExifInterface.TAG_GPS_ALTITUDE,
            android.media.ExifInterface.TAG_GPS_ALTITUDE_REF,
            android.media.ExifInterface.TAG_GPS_TIMESTAMP,
            android.media.ExifInterface.TAG_GPS_DATESTAMP,
            android.media.ExifInterface.TAG_GPS_PROCESSING_METHOD,
    };

    /**
     * Keyed by the android.media.ExifInterface tag name. A put for a name that is already present
     * replaces its value and keeps its place in the order.
     */
    private final Map<String, String> mTags = new LinkedHashMap<String, String>();

    /** A tag built by buildTag, to be set with setTag. */
    public static class ExifTag {
        /**
         * setTag reads these two fields directly.
         */
        private final String mName;
        private final String mValue;

        private ExifTag(String name, String value) {
            mName = name;
            mValue = value;
        }
    }

    /**
     * Replaces the tags held with those of the JPEG at path.
     */
    public void readExif(String path) throws IOException {
        android.media.ExifInterface exif = new android.media.ExifInterface(path);
        // Tags from a file read earlier, and any GPS or processing-method values set before this
        // call, are discarded.
        mTags.clear();
        for (String name : CARRIED_TAGS) {
            String value = exif.getAttribute(name);
            // Tags missing from the source are left out of the map instead of being stored as
            // null.
            if (value != null) {
                mTags.put(name, value);
            }
        }
    }

    /**
     * Writes the bitmap as a JPEG to path, with the tags held.
     */
    public void writeExif(Bitmap bitmap, String path) throws IOException {
        // Creates the file, or truncates it if it exists.
        OutputStream out = new FileOutputStream(path);
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, AppContants.DEFAULT_JPEG_QUALITY, out)) {
                throw new IOException("cannot encode " + path);
            }
        } finally {
            // The stream is closed even when encoding fails. It must also be closed before the
            // file is reopened below, since the reader needs the finished JPEG.
            out.close();
        }
        // With no tags to add, the file is left exactly as the encoder wrote it.
        if (mTags.isEmpty()) {
            return;
        }
        android.media.ExifInterface exif = new android.media.ExifInterface(path);
        for (Map.Entry<String, String> tag : mTags.entrySet()) {
            exif.setAttribute(tag.getKey(), tag.getValue());
        }
        // None of the setAttribute calls reach the file until this call rewrites it.
        exif.saveAttributes();
    }

    /**
     * Sets the GPS position tags, in degrees, minutes and seconds with their N/S and E/W refs.
     */
    public void addGpsTags(double latitude, double longitude) {
        mTags.put(android.media.ExifInterface.TAG_GPS_LATITUDE, toRationalDms(latitude));
        // The sign picks the ref, and 0 counts as N or E. The rational value itself is always
        // unsigned.
        mTags.put(android.media.ExifInterface.TAG_GPS_LATITUDE_REF, latitude >= 0 ? "N" : "S");
        mTags.put(android.media.ExifInterface.TAG_GPS_LONGITUDE, toRationalDms(longitude));
        mTags.put(android.media.ExifInterface.TAG_GPS_LONGITUDE_REF, longitude >= 0 ? "E" : "W");
    }

    /** Null for a tag number this class does not carry. */
    public ExifTag buildTag(int tagId, Object value) {
        // Any other tag number, or a null value, gives null, which setTag ignores.
        if (tagId != TAG_GPS_PROCESSING_METHOD || value == null) {
            return null;
        }
        return new ExifTag(android.media.ExifInterface.TAG_GPS_PROCESSING_METHOD, value.toString());
    }

    public void setTag(ExifTag tag) {
        if (tag != null) {
            mTags.put(tag.mName, tag.mValue);
        }
    }

    // For example 37.5 gives "37/1,30/1,0/1000".
    private static String toRationalDms(double value) {
        // The sign is dropped here because the N/S or E/W ref carries it.
        value = Math.abs(value);
        int degrees = (int) value;
        value = (value - degrees) * 60;
        int minutes = (int) value;
        // Seconds are kept in thousandths. For example, 37.51 gives 30.6 minutes; 30 is kept, 0.6
        // × 60 × 1000 rounds to 36000, and the result is "37/1,30/1,36000/1000".
        long seconds = Math.round((value - minutes) * 60 * 1000);
        return degrees + "/1," + minutes + "/1," + seconds + "/1000";
    }
}
