/*
 * Runs the group's own drawSelf pass into its output framebuffer. Then, for each detected face, it
 * draws an alpha-blended quad textured with one frame of a sprite-sheet bitmap, rotated, scaled
 * and placed so the mask's eye points land on the face's eyes. Face data arrives through
 * setFaceInfo and the mask through setOverlayMask, both under the object lock that draw and
 * onPreDraw also take, and the bitmap becomes a texture lazily in onPreDraw. setOutputSize must
 * run with a nonzero size before faces are drawn, because it builds the projection and sets the
 * width and height the face math divides by.
 */
package com.milevex.jimage.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.jfilter.jdk.datastruct.J_FaceDetectorInfo;

public class GLFilterOverlayMask extends GLFilterGroup {
    private final static String TAG = "GLFilterOverlayMask";

    private static boolean DEBUG_LOG_ENABLED = true;

    @Override
    protected boolean isDebugLogEnabled() {
        return DEBUG_LOG_ENABLED;
    }


    protected Bitmap mOverlayImage;
    protected int mBitmapTexture;

    // animation setting
    private int mAniFramePerCol;
    /**
     * mAniFramePerCol divides the sheet width and mAniFramePerRow divides its height; frames are
     * numbered left to right, then on to the next row.
     */
    private int mAniFramePerRow;
    private int mAniFrameCount;
    private int mAniFrameIndex;
    private long mAniTimeStamp;
    /**
     * One full frame cycle takes this long, so each frame shows for MASK_FRAME_INTERVAL /
     * mAniFrameCount ms, e.g. 100 ms with 10 frames. Integer division gives 0 above 1000 frames,
     * so the frame then advances on almost every draw.
     */
    private final static long MASK_FRAME_INTERVAL = 1000; //milli second

    // Matrix
    private float[] mModelMatrix = new float[16];
    /**
     * mMVPMatrix is recomputed from the other three for each face in draw; the view and projection
     * change only in setOutputSize.
     */
    private float[] mViewMatrix = new float[16];
    private float[] mProjectionMatrix = new float[16];
    private float[] mMVPMatrix = new float[16];

    /**
     * Bitmap size in pixels, used to find the aspect ratio of one animation frame.
     */
    private int mMaskWidth;
    private int mMaskHeight;
    /**
     * Mask eye positions, in the same 0..1 units as the quad center (0.5, 0.5) used in
     * updateFaceModelMatrix.
     */
    private float mMaskLeftEyeX;
    private float mMaskRightEyeX;
    private float mMaskEyeY;

    private boolean mAnimationPaused = false;

    // filter
    private GLSingleFrame mMaskFilter;

    protected Context mContext;
    private J_FaceDetectorInfo mFaceInfo;

    /**
     * Counts consecutive face reports received while no face is held; see setFaceInfo.
     */
    private int mSkipCount;

    public GLFilterOverlayMask(Context context) {
        super();
        mFaceInfo = new J_FaceDetectorInfo();
        mSkipCount = 0;
        mContext = context;
        makeIdentityMatrix();

        mMaskFilter = new GLSingleFrame();
        // The quad spans -1..1 on both axes, listed top-left, top-right, bottom-left,
        // bottom-right.
        mMaskFilter.setVertexCoordArray(GlUtil.createFloatBuffer(new float[]{-1f, 1f, 1f, 1f, -1f, -1f, 1f, -1f}));
        addFilter(mMaskFilter);
    }

    /**
     * A null bitmap is ignored and the current mask stays. Passing the bitmap already set keeps
     * it; any other bitmap causes the old one to be recycled, so callers must not use the old one
     * afterwards. The old texture is deleted through a queued GL runnable and the id zeroed, so
     * onPreDraw uploads the new bitmap. The frame index and timestamp are reset, so the next draw
     * selects frame 0 at once.
     */
    public synchronized void setOverlayMask(Bitmap maskImage, int framePerRow, int framePerCol, int frameCount
            , float leftEyeX, float rightEyeX, float eyeY) {

        if (maskImage == null) return;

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

        if (mOverlayImage != maskImage) {
            clearResource();
        }
        mOverlayImage = maskImage;

        mMaskLeftEyeX = leftEyeX;
        mMaskRightEyeX = rightEyeX;
        mMaskEyeY = eyeY;

        mAniFramePerRow = framePerRow;
        mAniFramePerCol = framePerCol;
        mAniFrameCount = frameCount;
        mAniFrameIndex = 0;
        mAniTimeStamp = 0;

        mMaskWidth = mOverlayImage.getWidth();
        mMaskHeight = mOverlayImage.getHeight();
    }

    public synchronized boolean isEnabled() {
        return mOverlayImage != null;
    }

    /**
     * Not synchronized. While paused, updateTextureMatrix keeps the current frame and does not
     * refresh the timestamp, so after resuming the next draw advances at once if an interval has
     * already passed.
     */
    public void setAnimationPause(boolean pause) {
        mAnimationPaused = pause;
    }

    public synchronized void clearResource() {
        if (mOverlayImage != null) {
            if (!mOverlayImage.isRecycled()) {
                mOverlayImage.recycle();
            }
            mOverlayImage = null;
        }
    }

    public synchronized void setFaceInfo(J_FaceDetectorInfo faceInfo) {

        // a newly appearing face is only accepted on the second consecutive report
        if(mFaceInfo.numDetectedFaces == 0 && faceInfo.numDetectedFaces > 0){
            // Trace: with 0 faces held, a report of 1 face sets mSkipCount to 1 and copies
            // nothing; the next such report makes it 2 > 1, copies, and resets it. A zero-face
            // report in between takes the else branch and resets the count.
            mSkipCount++;
            if(mSkipCount>1){
                mFaceInfo.copyFrom(faceInfo);
                mSkipCount = 0;
            }
        }else{
            // Reports arriving while a face is held, including zero-face ones, are copied at once,
            // so a face disappears on the first empty report.
            mFaceInfo.copyFrom(faceInfo);
            mSkipCount = 0;
        }
    }

    @Override
    public synchronized void init() {
        super.init();
        // Re-init clears the texture id and the held faces, so no mask draws until onPreDraw
        // uploads again and two consecutive face reports arrive.
        mBitmapTexture = 0;
        mFaceInfo.numDetectedFaces = 0;
    }

    @Override
    public synchronized void destroy() {
        debugLog(TAG, "destroy");
        clearResource();

        // Deleted directly, unlike the queued delete in setOverlayMask.
        if (mBitmapTexture != 0) {
            GlUtil.deleteTexture(mBitmapTexture);
            debugLog(TAG, "GlUtil.deleteTexture(mBitmapTexture) = " + mBitmapTexture);
            mBitmapTexture = 0;
        }
        super.destroy();
    }

    @Override
    public void setOutputSize(int width, int height) {
        // The projection spans x -1..1 and y ±height/width, so a unit step is the same length on
        // both axes. For 720x1280, top = 1.778. It is rebuilt when either dimension changes.
        if (width > 0 && height > 0
                && (width != mWidth
                || height != mHeight)) {
            float right = 1.0f;
            float left = -right;

            float top = height/(float)width;
            float bottom = -top;

            float near = -2.f;
            float far = 2.f;

            Matrix.orthoM(mProjectionMatrix, 0, left, right, bottom, top, near, far);
            Matrix.setLookAtM(mViewMatrix, 0,   0f, 0f, 1f,   0f, 0f,0f,  0f, 1f, 0f);
        }

        super.setOutputSize(width, height);
    }

    /**
     * Calls are ignored, so no stage is made the group's output filter; draw binds the group's
     * output framebuffer itself.
     */
    @Override
    public void setOutputFilter(GLFilterBase filter) {

    }

    @Override
    protected void onInit() {
        super.onInit();
    }

    @Override
    protected synchronized void onPreDraw() {
        // Uploading under the lock that setOverlayMask and clearResource also take keeps those
        // methods from swapping or recycling the bitmap mid-upload.
        if (mBitmapTexture == 0 && mOverlayImage != null && !mOverlayImage.isRecycled()) {
            mBitmapTexture = GlUtil.createBitmapTexture(mOverlayImage);
            Log.d(TAG, "GlUtil.createBitmapTexture = " + mBitmapTexture);
        }

        super.onPreDraw();
    }

    @Override
    public synchronized void draw() {

        // skip calling GLFilterGroup draw()
        bindOutputFrameBuffer();
        drawSelf();

        // With no faces held, the frame is just the drawSelf output.
        if(mFaceInfo !=null && mFaceInfo.numDetectedFaces > 0) {
            updateTextureMatrix();

            {   //image alpha blend
                // This blend computes result = src + dst × (1 − src alpha), so a mask texel with
                // alpha 0.25 keeps 75% of the frame beneath it.
                GLES20.glEnable(GLES20.GL_BLEND);
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            }

            {

                int size = mFaceInfo.numDetectedFaces;
                for( int i = 0; i < size; ++ i ) {
                    // If updateFaceModelMatrix returns early, mModelMatrix keeps its previous
                    // value and the quad is placed with it.
                    updateFaceModelMatrix(i);

                    Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, mModelMatrix, 0);
                    Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVPMatrix, 0);
                    mMaskFilter.setTransformMatrix(mMVPMatrix);

                    // Without an uploaded texture the matrices are still computed, but nothing is
                    // drawn for this face.
                    if (mBitmapTexture != 0) {
                        mMaskFilter.setInputFrameBuffer(mBitmapTexture, 0);
                        mMaskFilter.drawSelf();
                    }
                }
            }
            {   //init value image alpha blend
                // Blending is switched off again so later GL drawing is not blended.
                GLES20.glDisable(GLES20.GL_BLEND);
            }
        }
    }

    public void updateTextureMatrix() {
        // Zero counts would divide by zero below, so the current texture matrix is left unchanged.
        if(mAniFramePerCol == 0 || mAniFramePerRow == 0 || mAniFrameCount == 0) {
            Log.e(TAG, "updateTextureMatrix, col or row is 0");
            return;
        }
        // animation update
        if( !mAnimationPaused ) {
            long frame_interval = MASK_FRAME_INTERVAL / mAniFrameCount;
            long currentTime = System.currentTimeMillis();
            long timeDiff = currentTime - mAniTimeStamp;

            // mAniTimeStamp starts at 0, so the first call after setOverlayMask passes this test.
            if (timeDiff > frame_interval) {
                float textureMatrix[] = new float[16];
                Matrix.setIdentityM(textureMatrix, 0);

                float texture_w = 1.0f / mAniFramePerCol;
                float texture_h = 1.0f / mAniFramePerRow;

                // Example with mAniFramePerCol 4 and mAniFramePerRow 2: frame 5 gives column 5 % 4
                // = 1 and row 5 / 4 = 1, so the offset is (0.25, 0.5) and the size is (0.25, 0.5).
                float translate_x = texture_w * (mAniFrameIndex % mAniFramePerCol);
                float translate_y = texture_h * (mAniFrameIndex / mAniFramePerCol);

                // Translate then scale on one matrix maps a coordinate t to offset + size × t,
                // selecting one cell of the sheet.
                Matrix.translateM(textureMatrix, 0, translate_x, translate_y, 0.0f);
                Matrix.scaleM(textureMatrix, 0, texture_w, texture_h, 1.0f);

                mMaskFilter.setTextureMatrix(textureMatrix);

                if (++mAniFrameIndex >= mAniFrameCount) {
                    mAniFrameIndex = 0;
                }
                // The timestamp is taken after the update, so the next interval is measured from
                // this draw.
                mAniTimeStamp = System.currentTimeMillis();
            }
        }
    }

    public void updateFaceModelMatrix(int detectedFaceIndex) {
        if(mOverlayImage == null) {
            Log.e(TAG, "mask bitmap is null");
            return;
        }
        // A zero preview size would divide by zero in the eye normalisation below.
        if(mFaceInfo.previewWidth == 0 || mFaceInfo.previewHeight == 0) {
            Log.e(TAG, "faceInfo preview width or height is zero");
            return;
        }

        PointF maskCenter = new PointF(0.5f, 0.5f);

        // Eye coordinates become fractions of the preview size; eyeLeft and eyeRight must hold at
        // least numDetectedFaces entries.
        PointF leftEye = new PointF((float)mFaceInfo.eyeLeft[detectedFaceIndex].x/mFaceInfo.previewWidth,(float)mFaceInfo.eyeLeft[detectedFaceIndex].y/mFaceInfo.previewHeight);
        PointF rightEye = new PointF((float)mFaceInfo.eyeRight[detectedFaceIndex].x/mFaceInfo.previewWidth,(float)mFaceInfo.eyeRight[detectedFaceIndex].y/mFaceInfo.previewHeight);

        PointF faceEye = new PointF((leftEye.x+rightEye.x)/2,(leftEye.y+rightEye.y)/2);

        //change -1 , 1
        faceEye.x = (faceEye.x - maskCenter.x) * 2;
        // y is negated because preview y grows downward, then scaled by height/width to match the
        // projection. In 720x1280, midpoint (0.5, 0.25) becomes (0, 0.5 × 1.778 ≈ 0.889).
        faceEye.y = (faceEye.y - maskCenter.y) * -2;
        faceEye.y = faceEye.y * mHeight / mWidth;

        float maskLeftEyeX = mMaskLeftEyeX;
        float maskRightEyeX = mMaskRightEyeX;
        float maskEyeY = mMaskEyeY;
        float maskEyeX = (maskLeftEyeX + maskRightEyeX) / 2.f;

        // mask eye center relative to the quad center
        float translateX = maskEyeX - maskCenter.x;
        // Example: mask eyes at x 0.4 and 0.6 with y 0.45 give an offset of (0, −0.05).
        float translateY = maskEyeY - maskCenter.y;

        float[] translateFaceTexture = new float[16];
        Matrix.setIdentityM(translateFaceTexture, 0);
        Matrix.translateM(translateFaceTexture, 0, translateX, translateY, 0.0f);

        float[] scaleMatrix = new float[16];
        Matrix.setIdentityM(scaleMatrix, 0);
        float angle = getFaceAngle(leftEye, rightEye);
        // rotateM then scaleM on one matrix give rotation × scale, so a vertex is scaled first and
        // rotated after.
        Matrix.rotateM(scaleMatrix, 0, angle, 0f, 0f, 1.0f);

        float maskEyeDistance = maskRightEyeX - maskLeftEyeX; //Texture Coordinate Size

        float distx = (leftEye.x - rightEye.x);
        // dy gets the same height/width factor as faceEye.y, so the distance is measured in the
        // projection's equal-length units.
        float disty = (leftEye.y - rightEye.y) * mHeight / mWidth;

        float faceEyeDistance = (float) Math.sqrt(Math.pow(distx, 2.0) + Math.pow(disty, 2.0));

        // Example: face eyes at x 0.4 and 0.6 on one row give distance 0.2; mask eyes at 0.4 and
        // 0.6 also give 0.2, so the scale is 1.
        float scaleX = faceEyeDistance / maskEyeDistance;
        float scaleY = scaleX;

        // The quad is square in model space, so scaleY is divided by one frame's width/height. A
        // 1024x512 sheet with mAniFramePerCol 4 and mAniFramePerRow 4 has 256x128 frames, aspect
        // 2, which halves scaleY.
        if(mAniFramePerCol > 0 && mAniFramePerRow > 0){
            float singleFrameWidth = ((float)mMaskWidth / mAniFramePerCol);
            float singleFrameHeight = ((float)mMaskHeight / mAniFramePerRow);
            float imageAspect =  singleFrameWidth/singleFrameHeight;
            scaleY = scaleY / imageAspect;
        }
        // A z scale of 0 flattens the quad onto z = 0.
        Matrix.scaleM(scaleMatrix, 0, scaleX, scaleY, 0f);

        float[] translateFacePosition = new float[16];
        Matrix.setIdentityM(translateFacePosition, 0);
        Matrix.translateM(translateFacePosition, 0, faceEye.x, faceEye.y, 0.0f);  // Set Position

        Matrix.setIdentityM(mModelMatrix, 0);

        float[] imageTransMatrix = new float[16];
        Matrix.setIdentityM(imageTransMatrix, 0);

        // Model = position × (rotation × scale) × eye offset: each vertex is shifted by the mask
        // eye offset, then scaled, rotated, and moved to the face's eye midpoint.
        Matrix.multiplyMM(imageTransMatrix, 0, translateFacePosition, 0, scaleMatrix, 0);
        Matrix.multiplyMM(mModelMatrix, 0, imageTransMatrix, 0, translateFaceTexture, 0);
    }

    private void makeIdentityMatrix() {
        Matrix.setIdentityM(mModelMatrix, 0);
        Matrix.setIdentityM(mViewMatrix, 0);
        Matrix.setIdentityM(mProjectionMatrix, 0);
        Matrix.setIdentityM(mMVPMatrix, 0);
    }

    /**
     * atan only covers -90..90, so 180 is added when the left eye lies right of the right eye. The
     * result is negated because preview y grows downward while GL y grows up. dy is scaled by
     * height / width like the eye distance. Eyes at the same point give 0/0, which is NaN.
     */
    private float getFaceAngle(PointF leftEye, PointF rightEye) {
        double degrees;
        // Example in 720x1280: left eye (0.4, 0.5) and right eye (0.6, 0.55) give atan(0.05 ×
        // 1.778 / 0.2) ≈ 24°, which is returned as −24°.
        degrees = radianToDegree(Math.atan((rightEye.y - leftEye.y) * mHeight / mWidth / (rightEye.x - leftEye.x)));

        if(leftEye.x > rightEye.x) {
            degrees = degrees + 180;
        }
        degrees = -degrees;
        return (float) degrees;
    }

    private double radianToDegree(double radians) {
        return (180 * radians / Math.PI);
    }

}
