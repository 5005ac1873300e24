/*
 * An ImageView that turns itself to follow a device angle in degrees, in whole quarter turns. It
 * uses its drawable's intrinsic shape to pick a scale for sideways turns. A new angle counts only
 * when it differs from the current one by more than 60 degrees. It is then rounded to a quarter
 * turn and applied as a negative view rotation. If the view has no size or no drawable yet, the
 * target waits in mInitOrientation and is applied without animation on the next layout.
 */
package com.milevex.macaron.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public class RotateImageView extends ImageView {

    private int mOrientation = 0;
    /**
     * Pending orientation. 0 means none is pending.
     */
    private int mInitOrientation = 0;

    public RotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Applies a target that was deferred because the view could not rotate yet.
        if (mInitOrientation != 0) {
            setOrientation(mInitOrientation, false);
            mInitOrientation = 0;
        }
    }

    public void setOrientation(int orientation) {
        setOrientation(orientation, true);
    }

    public void setOrientation(int orientation, boolean animation) {

        // With current 90, a reading of 170 is 80 away and snaps to 180, while 140 is only 50 away
        // and is ignored.
        int o = distance(orientation, mOrientation);

        if (o > 60) {
            int newOrientation = getRoundedOrientation(orientation);
            boolean success = rotate(-newOrientation, animation);
            if (success)
                mOrientation = newOrientation;
            else
                mInitOrientation = newOrientation;
        }
    }

    private int distance(int alpha, int beta) {
        // Angular gap folded into 0..180, e.g. 0 and 270 give 270, which becomes 90.
        int phi = Math.abs(beta - alpha) % 360;
        int distance = phi > 180 ? 360 - phi : phi;
        return Math.abs(distance);
    }

    private int getRoundedOrientation(int orientation) {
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

        // An unmeasured view reports a size of 0, so this returns false and setOrientation stores
        // the target for onLayout.
        if (vWidth <= 0 || vHeight <= 0)
            return false;

        Drawable drawable = getDrawable();
        if (drawable == null)
            return false;

        // Drawables without an intrinsic size report -1 for both dimensions. These compare equal,
        // so the scale stays 1.
        int bmWidth = drawable.getIntrinsicWidth();
        int bmHeight = drawable.getIntrinsicHeight();

        float scale = 1f;
        // A sideways turn scales by the view's aspect ratio. For a 1000x500 view with landscape
        // content, the scale is 500/1000 = 0.5.
        if (newOrientation % 180 != 0) {
            if (bmHeight > bmWidth) {
                scale = (float)vWidth / (float)vHeight;
            }
            else if (bmHeight < bmWidth) {
                scale = (float)vHeight / (float)vWidth;
            }
        }

        if (animation) {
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

        // Jumping to the visually identical angle keeps the animated sweep at 90 degrees, e.g. 90
        // to 0 instead of -270 to 0.
        if (getRotation() == -270 && newOrientation == 0) {
            setRotation(90);
        } else if (getRotation() == 0 && newOrientation == -270) {
            setRotation(-360);
        }

        // The animation runs for 200 ms about the centre pivot set above.
        animate()
                .rotation(newOrientation)
                .scaleX(scale)
                .scaleY(scale)
                .setDuration(200);

        return false;
    }
}
