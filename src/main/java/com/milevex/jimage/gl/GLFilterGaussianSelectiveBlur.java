/*
 * Runs a Gaussian blur over the whole input and passes the result to a selective-focus stage.
 * GLFilterGroup's default draw chains them in the order added, which also makes the focus stage
 * the output.
 */
package com.milevex.jimage.gl;

import android.graphics.PointF;

@SuppressWarnings("unused")
public class GLFilterGaussianSelectiveBlur extends GLFilterGroup {
    private GLFilterGaussianBlur     mBlur;
    private GLFilterSelectiveFocus   mSelectiveFocusFilter;

    public GLFilterGaussianSelectiveBlur() {
        this(1.0f);
    }

    public GLFilterGaussianSelectiveBlur(float size) {
        mBlur = new GLFilterGaussianBlur(size);
        addFilter(mBlur);

        mSelectiveFocusFilter = new GLFilterSelectiveFocus();
        addFilter(mSelectiveFocusFilter);


        setBlurSize(size);
        
        // The default focus circle has radius 0.46875 and is centred at (0.5, 0.5).
        setCircleRadius(0.46875f);
        setCirclePoint(new PointF(0.5f, 0.5f));
    }

    public void setBlurSize(float blurSize) {
        mBlur.setBlurSize(blurSize);
    }

    public void setCircleRadius(float radius)  {
    	mSelectiveFocusFilter.setCircleRadius(radius);
    }
    
    public void setCirclePoint(PointF point) {
    	mSelectiveFocusFilter.setCirclePoint(point);
    }
}
