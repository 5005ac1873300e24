/*
 * Holds a radius given either in pixels or as a fraction of the image width, and converts it to
 * pixels for a frame size in updateRadius. getRadius returns the last converted value, which is 0
 * before the first update with a positive frame area.
 */
package com.milevex.jimage.gl;

public class RadiusInPixels {

    public enum RadiusUnit {
        Pixel,
        FractionOfImageWidth
    }
    private RadiusUnit mUnit;
    private float mValue;
    private float mRadiusInPixels;
    
    public RadiusInPixels() {
        this(RadiusUnit.FractionOfImageWidth);
    }
    
    public RadiusInPixels(RadiusUnit unit) {
        mUnit = unit;
    }
    
    public void setValue(float value) {
        mValue = value;
    }
    
    public float getRadius() {
        return mRadiusInPixels;
    }

    public float updateRadius(int frameWidth, int frameHeight) {
        // A frame with zero area keeps the previous radius. Only the width is used in the
        // conversion, e.g. 0.05 with a width of 720 gives 36 pixels.
        if(frameWidth*frameHeight>0) {
            switch(mUnit){
            case Pixel:
                mRadiusInPixels = mValue;
                break;
            case FractionOfImageWidth:
                    mRadiusInPixels = frameWidth*mValue;
                break;
            }
        }
        
        return mRadiusInPixels;
    }

}
