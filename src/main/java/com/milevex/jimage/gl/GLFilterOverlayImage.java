/*
 * Blends a bitmap decoded from a resource over the filter input through the inherited alpha-blend
 * filter. The bitmap is decoded on the caller's thread but turned into a GL texture only inside
 * onPreDraw, under the same lock setOverlayResource holds. The texture goes to input 1, and a
 * second coordinate attribute feeds it vertically flipped coordinates.
 */
package com.milevex.jimage.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.util.Log;

public class GLFilterOverlayImage extends GLFilterBlendAlpha {
    private final static String TAG = "GLFilterOverlayImage";

    protected Bitmap mOverlayImage;
    /**
     * 0 means no texture is uploaded yet; onPreDraw uploads whenever it is 0 and a live bitmap
     * exists.
     */
    protected int mBitmapTexture;
    protected int mTexCoordsAttr2;
    protected Context mContext;

    public GLFilterOverlayImage(Context context) {
        super(1.0f);

        mContext = context;
    }

    /**
     * May run off the GL thread, so it holds the lock onPreDraw uploads under. The old texture is
     * therefore deleted through a queued GL runnable. The id is zeroed so onPreDraw uploads the
     * new bitmap. If decoding fails, mOverlayImage stays null and isEnabled() returns false.
     */
    public synchronized GLFilterOverlayImage setOverlayResource(int resId) {

        // Recycles the previous bitmap first, so the field never points at more than one decoded
        // bitmap.
        clearResource();

        if (mBitmapTexture != 0) {
            final int deleteTexture = mBitmapTexture;
            addGLRunnable(new Runnable() {
                @Override
                public void run() {
                    GlUtil.deleteTexture(deleteTexture);
                    debugLog(TAG, "GlUtil.deleteTexture(deleteTexture) = " + deleteTexture);
                }
            });
            mBitmapTexture = 0;
        }
        mOverlayImage = BitmapFactory.decodeResource(mContext.getResources(), resId);

        return this;
    }

    public synchronized boolean isEnabled() {
        return mOverlayImage != null;
    }

    /**
     * Not synchronized itself: setOverlayResource calls it under the lock, while destroy calls it
     * without.
     */
    public void clearResource() {
        if (mOverlayImage != null) {
            if (!mOverlayImage.isRecycled()) {
                mOverlayImage.recycle();
            }
            mOverlayImage = null;
        }
    }

    @Override
    public void destroy() {
        clearResource();
        // Deletes the texture at once rather than through addGLRunnable as setOverlayResource
        // does.
        if (mBitmapTexture != 0) {
            GlUtil.deleteTexture(mBitmapTexture);
            debugLog(TAG, "GlUtil.deleteTexture(mBitmapTexture) = " + mBitmapTexture);
            mBitmapTexture = 0;
        }

        super.destroy();
    }


    @Override
    protected void onInit() {
        super.onInit();
        // Resetting the id on init makes the next onPreDraw upload the bitmap again.
        mBitmapTexture = 0;
        mTexCoordsAttr2 = GLES20.glGetAttribLocation(getProgram(), "inputTextureCoordinate2");
        checkGlError("inputTextureCoordinate2");
    }

    @Override
    protected synchronized void onPreDraw() {
        if (mBitmapTexture == 0 && mOverlayImage != null && !mOverlayImage.isRecycled()) {
            mBitmapTexture = GlUtil.createBitmapTexture(mOverlayImage);
            Log.d(TAG, "GlUtil.createBitmapTexture = " + mBitmapTexture);
        }
        super.onPreDraw();

        // With no usable bitmap the id is still 0, and 0 is what input 1 receives.
        setInputFrameBuffer(mBitmapTexture, 1);
        checkGlError("createBitmapTexture");

        // Coordinates for the second texture come from getTexFlipVerticalCoordArray, so the
        // overlay is sampled flipped vertically.
        GLES20.glVertexAttribPointer(mTexCoordsAttr2, getCoordsPerVertex(),
                GLES20.GL_FLOAT, false, 0, getTexFlipVerticalCoordArray());
        GLES20.glEnableVertexAttribArray(mTexCoordsAttr2);

        checkGlError("onInit");
    }

    @Override
    public int nextAvailableTextureIndex() {
        return 0;
    }

}
