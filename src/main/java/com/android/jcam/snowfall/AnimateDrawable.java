/*
 * Drawable wrapper that applies an Animation's matrix at draw time. Each draw asks the animation
 * for its transformation at the current animation clock, so the position depends only on when
 * drawing happens. draw never calls invalidateSelf, so the motion advances only when something
 * redraws the drawable. Alpha, color filter and opacity go straight to the wrapped drawable.
 */
package com.android.jcam.snowfall;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

/**
 * Draws the wrapped drawable moved by the animation's transformation at the current time.
 */
public class AnimateDrawable extends Drawable {
    private final Drawable mProxy;
    private final Animation mAnimation;
    private final Transformation mTransformation = new Transformation();

    public AnimateDrawable(Drawable target, Animation animation) {
        mProxy = target;
        mAnimation = animation;
    }

    @Override
    public void draw(Canvas canvas) {
        // Saving and restoring to this count keeps the animation matrix from reaching whatever is
        // drawn on the canvas afterwards.
        int sc = canvas.save();
        // With a null animation the wrapped drawable is drawn where it is.
        if (mAnimation != null) {
            mAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mTransformation);
            canvas.concat(mTransformation.getMatrix());
        }
        mProxy.draw(canvas);
        canvas.restoreToCount(sc);
    }

    @Override
    public void setAlpha(int alpha) {
        mProxy.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mProxy.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return mProxy.getOpacity();
    }
}
