/*
 * Stands in for the MediaStore images provider, backed by an in-memory SQLite table whose columns
 * are the image fields the tests use. install registers it under the MediaStore authority, so
 * content resolver calls on image uris reach it. GalleryPhotos adds its rows through it, and
 * query, update and delete address a single row when the uri ends in an id.
 */
package com.piczoo.photolab.testing;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;

import org.robolectric.Robolectric;

/**
 * The MediaStore images table for tests: Robolectric has no media provider. A uri ending in an
 * id addresses that row.
 */
public class FakeMediaStore extends ContentProvider {
    private SQLiteDatabase mDb;

    public static void install() {
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // create(null) opens an in-memory database, so every provider instance starts with an
        // empty table.
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE images (" + ImageColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + ImageColumns.DATA + ", " + ImageColumns.TITLE + ", " + ImageColumns.DISPLAY_NAME + ", "
                + ImageColumns.MIME_TYPE + ", " + ImageColumns.DATE_TAKEN + " INTEGER, "
                + ImageColumns.DATE_MODIFIED + " INTEGER, " + ImageColumns.DATE_ADDED + " INTEGER, "
                + ImageColumns.ORIENTATION + " INTEGER, " + ImageColumns.LATITUDE + " REAL, "
                + ImageColumns.LONGITUDE + " REAL, " + ImageColumns.SIZE + " INTEGER)");
        return true;
    }

    /**
     * True when the last path segment is all digits, as in an id uri; the collection uri ends in
     * "media" and gives false.
     */
    private static boolean hasId(Uri uri) {
        return uri.getLastPathSegment().matches("\\d+");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // An id uri replaces whatever selection and arguments the caller passed with a match on
        // that row's id.
        if (hasId(uri)) {
            selection = ImageColumns._ID + "=?";
            args = new String[] { uri.getLastPathSegment() };
        }
        return mDb.query("images", projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The uri passed in is ignored; SQLiteDatabase.insert returns -1 on failure, which becomes
        // null, and otherwise the new id is appended to the external images uri.
        long id = mDb.insert("images", null, values);
        return id < 0 ? null : ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Always matches on the uri's last segment and ignores selection. On the collection uri,
        // "media" matches no integer id, so nothing changes.
        return mDb.update("images", values, ImageColumns._ID + "=?", new String[] { uri.getLastPathSegment() });
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Deletes by the uri's last segment in the same way, so deleting through the collection
        // uri removes no rows.
        return mDb.delete("images", ImageColumns._ID + "=?", new String[] { uri.getLastPathSegment() });
    }

    @Override
    public String getType(Uri uri) {
        // Every uri, including the collection uri, reports image/jpeg.
        return "image/jpeg";
    }
}
