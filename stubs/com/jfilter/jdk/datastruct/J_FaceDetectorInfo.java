// Stand-in for J_FaceDetectorInfo of the jfilter face-detection SDK, which no registry serves:
// the faces found in one preview frame, as the face-mask filter and the mask menus read them.
// The detector stand-in (com.jfilter.engine) fills it.
package com.jfilter.jdk.datastruct;

import android.graphics.Point;

public class J_FaceDetectorInfo {
    private static final int MAX_FACES = 10;

    public int numDetectedFaces;
    /** The size of the preview frame the eye points are given in, in pixels. */
    public int previewWidth;
    public int previewHeight;
    /** Eye centres of face i, in preview pixels (y down); room for MAX_FACES faces. */
    public Point[] eyeLeft = newPoints();
    public Point[] eyeRight = newPoints();

    private static Point[] newPoints() {
        Point[] points = new Point[MAX_FACES];
        for (int i = 0; i < MAX_FACES; i++) {
            points[i] = new Point();
        }
        return points;
    }

    public void copyFrom(J_FaceDetectorInfo other) {
        numDetectedFaces = Math.min(other.numDetectedFaces, MAX_FACES);
        previewWidth = other.previewWidth;
        previewHeight = other.previewHeight;
        for (int i = 0; i < numDetectedFaces; i++) {
            eyeLeft[i].set(other.eyeLeft[i].x, other.eyeLeft[i].y);
            eyeRight[i].set(other.eyeRight[i].x, other.eyeRight[i].y);
        }
    }
}
