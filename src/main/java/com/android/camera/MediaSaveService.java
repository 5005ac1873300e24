package com.android.camera;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.camera.exif.ExifInterface;
import com.android.jcam.ImageUtil;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Saves photos into the gallery off the main thread: the bitmap is written as a JPEG under
 * Storage.DIRECTORY and linked into MediaStore. The camera binds it while it is started.
 */
public class MediaSaveService extends Service {
    private static final String TAG = "CAM_MediaSaveService";

    // Bitmaps waiting to be saved may hold up to this many bytes before the queue counts as full.
    private static final long SAVE_TASK_MEMORY_LIMIT = 40 * 1024 * 1024;

    private static final int ERROR_NO_FILE_NAME = 1002;
    private static final int ERROR_WRITE = 1003;
    private static final int ERROR_INSERT = 1004;

    /** Why the last save failed; read when a listener got a null uri. */
    public static int errorCode = 0;

    /** Told when the save queue becomes full and when it has room again. */
    public interface Listener {
        public void onQueueStatus(boolean full);
    }

    public interface OnMediaSavedListener {
        /** On the main thread; null when the save failed (see errorCode). */
        public void onMediaSaved(Uri uri);
    }

    public class LocalBinder extends Binder {
        public MediaSaveService getService() {
            return MediaSaveService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private Listener mListener;
    private long mMemoryUse;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Saves already queued still finish.
        mExecutor.shutdown();
        super.onDestroy();
    }

    private boolean isQueueFull() {
        return mMemoryUse >= SAVE_TASK_MEMORY_LIMIT;
    }

    public void setListener(Listener listener) {
        mListener = listener;
        if (listener != null) {
            listener.onQueueStatus(isQueueFull());
        }
    }

    /**
     * Writes the bitmap, turned clockwise by orientation degrees, to a new JPEG with the EXIF of
     * sourceUri's file, and inserts its MediaStore row. A non-null saveUri is an earlier save of
     * the same photo: its row is pointed at the new file and its old file deleted.
     */
    public void saveBitmapToGallery(final Bitmap bitmap, final int orientation, final Uri sourceUri,
            final Uri saveUri, final OnMediaSavedListener listener) {
        final int size = bitmap.getByteCount();
        mMemoryUse += size;
        if (isQueueFull() && mListener != null) {
            mListener.onQueueStatus(true);
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Uri uri = save(bitmap, orientation, sourceUri, saveUri);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        boolean wasFull = isQueueFull();
                        mMemoryUse -= size;
                        if (wasFull && !isQueueFull() && mListener != null) {
                            mListener.onQueueStatus(false);
                        }
                        if (listener != null) {
                            listener.onMediaSaved(uri);
                        }
                    }
                });
            }
        });
    }

    private Uri save(Bitmap bitmap, int orientation, Uri sourceUri, Uri saveUri) {
        long dateTaken = System.currentTimeMillis();
        File file = ImageUtil.getSaveJpegFile(dateTaken);
        if (file == null) {
            errorCode = ERROR_NO_FILE_NAME;
            return null;
        }

        if (orientation % 360 != 0) {
            Matrix m = new Matrix();
            m.postRotate(orientation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        }

        ExifInterface exif = new ExifInterface();
        File sourceFile = ImageUtil.getLocalFileFromUri(this, sourceUri);
        if (sourceFile != null && sourceFile.exists()) {
            try {
                exif.readExif(sourceFile.getAbsolutePath());
            } catch (IOException e) {
                Log.w(TAG, "no exif in " + sourceFile, e);
            }
        }
        try {
            exif.writeExif(bitmap, file.getAbsolutePath());
        } catch (IOException e) {
            Log.e(TAG, "cannot write " + file, e);
            file.delete();
            errorCode = ERROR_WRITE;
            return null;
        }

        Uri uri = ImageUtil.linkNewFileToUri(this, saveUri != null ? saveUri : sourceUri,
                file, dateTaken, null, 0, saveUri != null);
        if (uri == null) {
            file.delete();
            errorCode = ERROR_INSERT;
        }
        return uri;
    }
}
