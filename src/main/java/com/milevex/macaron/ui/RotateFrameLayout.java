/*
 * Rotates the whole frame to follow a device orientation angle given in degrees, in quarter-turn
 * steps, and scales it when it is turned sideways. setOrientation ignores readings within 60
 * degrees of the current orientation. Otherwise it snaps the reading to 0, 90, 180 or 270 and
 * rotates the view by the negative of that angle. A rotation can't happen until the view has a
 * size and setDrawableSize has set a positive content size. Until then the target is kept in
 * mInitOrientation, and the next onLayout applies it without animation.
 */
package com.milevex.macaron.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class RotateFrameLayout extends FrameLayout {
    /**
     * Content size set by setDrawableSize. Its aspect ratio decides which way the sideways scale
     * goes.
     */
    private int mDrawableWidth;
    private int mDrawableHeight;

    private int mOrientation = 0;
    /**
     * Orientation waiting for the first successful rotation. A value of 0 also means nothing is
     * pending.
     */
    private int mInitOrientation = 0;

    public RotateFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawableSize(int width, int height) {
        mDrawableWidth = width;
        mDrawableHeight = height;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The deferred target is applied without animation, because the view has only just
        // received its size.
        if (mInitOrientation != 0) {
            setOrientation(mInitOrientation, false);
            mInitOrientation = 0;
        }
    }

    public void setOrientation(int orientation) {
        setOrientation(orientation, true);
    }

    public void setOrientation(int orientation, boolean animation) {

        // For example, from current 0 a reading of 50 gives distance 50 and a reading of 300 gives
        // 60, and both are ignored. A reading of 290 gives 70 and snaps to 270.
        int o = distance(orientation, mOrientation);

        if (o > 60) {
            int newOrientation = getRoundedOrientation(orientation);
            // The view turns opposite to the reported angle, e.g. 90 becomes a view rotation of
            // -90.
            boolean success = rotate(-newOrientation, animation);
            if (success)
                mOrientation = newOrientation;
            else
                mInitOrientation = newOrientation;
        }
    }

    private int distance(int alpha, int beta) {
        // Gives the shorter way around the circle, from 0 to 180. For example, 350 and 10 give
        // 340, which becomes 20.
        int phi = Math.abs(beta - alpha) % 360;
        int distance = phi > 180 ? 360 - phi : phi;
        return Math.abs(distance);
    }

    private int getRoundedOrientation(int orientation) {
        // Each quarter is centred on its result. Angles of 315 and above, below 45, or negative
        // all map to 0.
        if (orientation >= 45 && orientation < 135) {
            return 90;
        } else if (orientation >= 135 && orientation < 225) {
            return 180;
        } else if (orientation >= 225 && orientation < 315) {
            return 270;
        } else {
            return 0;
        }
    }

    private boolean rotate(int newOrientation, boolean animation) {

        int vWidth = getWidth();
        int vHeight = getHeight();

        // Before the first layout, width and height are 0, so the rotation is deferred.
        if (vWidth <= 0 || vHeight <= 0)
            return false;

        int bmWidth = mDrawableWidth;
        int bmHeight = mDrawableHeight;

        if (bmWidth <= 0 || bmHeight <= 0)
            return false;

        float scale = 1f;
        // Only the 90 and 270 turns swap axes. For a 1080x1920 view with portrait content, the
        // scale is 1080/1920 = 0.5625. Square content keeps a scale of 1.
        if (newOrientation % 180 != 0) {
            if (bmHeight > bmWidth) {
                scale = (float)vWidth / (float)vHeight;
            }
            else if (bmHeight < bmWidth) {
                scale = (float)vHeight / (float)vWidth;
            }
        }

        if (animation) {
            // The pivot is the view's centre, so the view turns in place.
            rotateAnimation(vWidth / 2, vHeight / 2, newOrientation, scale);
        } else {
            setRotation(newOrientation);
            setScaleX(scale);
            setScaleY(scale);
        }

        return true;
    }

    private boolean rotateAnimation(int pivotX, int pivitY, int newOrientation, float scale) {

        Log.d("RotateImageView", "rotate from("+getRotation()+") to("+newOrientation+")");

        setPivotX(pivotX);
        setPivotY(pivitY);

        // -270 and 90 look the same, as do 0 and -360. Jumping to the equivalent angle first makes
        // the animation sweep 90 degrees instead of 270.
        if (getRotation() == -270 && newOrientation == 0) {
            setRotation(90);
        } else if (getRotation() == 0 && newOrientation == -270) {
            setRotation(-360);
        }

        // ViewPropertyAnimator starts on its own on the next frame, so no start call is needed
        // here.
        animate()
                .rotation(newOrientation)
                .scaleX(scale)
                .scaleY(scale)
                .setDuration(200);

        return false;
    }
}
