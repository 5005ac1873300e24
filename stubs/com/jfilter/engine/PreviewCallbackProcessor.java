// Stand-in for PreviewCallbackProcessor of the jfilter face-detection SDK, which no registry
// serves. It hands the work to Android's android.media.FaceDetector: each NV21 preview frame,
// while started and the previous one is done, is shrunk to a bitmap, turned the way the screen
// shows it and then upright for the device's rotation, searched for faces, and each face's eyes
// (its mid point plus and minus half its eye distance) are reported in screen-oriented preview
// pixels through FaceDetector.Callback, on a worker thread.
package com.jfilter.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Handler;
import android.os.HandlerThread;

import com.jfilter.jdk.datastruct.J_FaceDetectorInfo;

public class PreviewCallbackProcessor {
    private static final int MAX_FACES = 4;
    /** Frames are searched at most this wide. */
    private static final int MAX_DETECT_SIZE = 320;

    private FaceDetector.Callback mCallback;
    private HandlerThread mThread;
    private Handler mHandler;
    private volatile boolean mBusy;
    private int mWidth;
    private int mHeight;
    private int mDisplayOrientation;
    private boolean mFlipHorizontal;
    private int mOrientation;

    public PreviewCallbackProcessor(Context context) {
    }

    public void setFaceDetectorCallback(FaceDetector.Callback callback) {
        mCallback = callback;
    }

    public synchronized void start() {
        if (mThread == null) {
            mThread = new HandlerThread("PreviewCallbackProcessor");
            mThread.start();
            mHandler = new Handler(mThread.getLooper());
        }
    }

    public synchronized void stop() {
        if (mThread != null) {
            mThread.quit();
            mThread = null;
            mHandler = null;
        }
        mBusy = false;
    }

    public void setPreviewSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public void setDisplayOrientation(int degrees) {
        mDisplayOrientation = degrees;
    }

    public void setFlipHorizontal(boolean flip) {
        mFlipHorizontal = flip;
    }

    /** The device's rotation in degrees, a multiple of 90. */
    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    public synchronized void onPreviewFrame(final byte[] data) {
        if (mHandler == null || mBusy || data == null || mWidth <= 0 || mHeight <= 0
                || data.length < mWidth * mHeight * 3 / 2) {
            return;
        }
        mBusy = true;
        final int width = mWidth, height = mHeight;
        final int display = mDisplayOrientation, orientation = mOrientation;
        final boolean flip = mFlipHorizontal;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                J_FaceDetectorInfo info = detect(data, width, height, display, flip, orientation);
                mBusy = false;
                FaceDetector.Callback callback = mCallback;
                if (callback != null) {
                    callback.onFaceDetected(info);
                }
            }
        });
    }

    private static J_FaceDetectorInfo detect(byte[] nv21, int width, int height, int display,
                                             boolean flip, int orientation) {
        int step = Math.max(1, Math.max(width, height) / MAX_DETECT_SIZE);
        Bitmap small = toBitmap(nv21, width, height, step);

        // frame -> screen orientation (mirrored for a front camera); the face is found after a
        // further turn by the device's rotation, so it stands upright
        Matrix toScreen = new Matrix();
        toScreen.postRotate(display);
        if (flip) {
            toScreen.postScale(-1, 1);
        }
        Matrix toUpright = new Matrix(toScreen);
        toUpright.postRotate(orientation);
        Bitmap upright = Bitmap.createBitmap(small, 0, 0, small.getWidth(), small.getHeight(), toUpright, false);
        small.recycle();
        // android.media.FaceDetector wants RGB_565 and an even width
        Bitmap rgb = Bitmap.createBitmap(upright.getWidth() & ~1, upright.getHeight(), Bitmap.Config.RGB_565);
        new android.graphics.Canvas(rgb).drawBitmap(upright, 0, 0, null);
        upright.recycle();

        android.media.FaceDetector.Face[] faces = new android.media.FaceDetector.Face[MAX_FACES];
        int found = new android.media.FaceDetector(rgb.getWidth(), rgb.getHeight(), MAX_FACES)
                .findFaces(rgb, faces);

        // upright (scaled) -> screen-oriented preview pixels
        boolean sideways = display % 180 != 0;
        int screenWidth = sideways ? height : width;
        int screenHeight = sideways ? width : height;
        Matrix back = new Matrix();
        back.setRotate(-orientation, rgb.getWidth() / 2f, rgb.getHeight() / 2f);
        float turnedWidth = orientation % 180 != 0 ? rgb.getHeight() : rgb.getWidth();
        float turnedHeight = orientation % 180 != 0 ? rgb.getWidth() : rgb.getHeight();
        back.postTranslate(turnedWidth / 2f - rgb.getWidth() / 2f, turnedHeight / 2f - rgb.getHeight() / 2f);
        back.postScale(screenWidth / turnedWidth, screenHeight / turnedHeight);
        rgb.recycle();

        J_FaceDetectorInfo info = new J_FaceDetectorInfo();
        info.previewWidth = screenWidth;
        info.previewHeight = screenHeight;
        PointF mid = new PointF();
        float[] eyes = new float[4];
        for (int i = 0; i < found; i++) {
            faces[i].getMidPoint(mid);
            float half = faces[i].eyesDistance() / 2;
            eyes[0] = mid.x - half;
            eyes[1] = mid.y;
            eyes[2] = mid.x + half;
            eyes[3] = mid.y;
            back.mapPoints(eyes);
            info.eyeLeft[i].set(Math.round(eyes[0]), Math.round(eyes[1]));
            info.eyeRight[i].set(Math.round(eyes[2]), Math.round(eyes[3]));
        }
        info.numDetectedFaces = found;
        return info;
    }

    /** NV21 to an ARGB bitmap, taking every step-th pixel of every step-th row. */
    private static Bitmap toBitmap(byte[] nv21, int width, int height, int step) {
        int w = width / step, h = height / step;
        int[] argb = new int[w * h];
        int frame = width * height;
        for (int y = 0; y < h; y++) {
            int sy = y * step;
            for (int x = 0; x < w; x++) {
                int sx = x * step;
                int lum = (nv21[sy * width + sx] & 0xff) - 16;
                int uv = frame + (sy >> 1) * width + (sx & ~1);
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                float yy = 1.164f * Math.max(lum, 0);
                int r = clamp(yy + 1.596f * v);
                int g = clamp(yy - 0.813f * v - 0.391f * u);
                int b = clamp(yy + 2.018f * u);
                argb[y * w + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(float c) {
        return c < 0 ? 0 : c > 255 ? 255 : (int) c;
    }
}
