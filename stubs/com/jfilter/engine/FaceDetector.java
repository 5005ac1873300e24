// Stand-in for FaceDetector of the jfilter face-detection SDK, which no registry serves: only its
// callback, which PreviewCallbackProcessor calls with the faces of each frame it examines.
package com.jfilter.engine;

import com.jfilter.jdk.datastruct.J_FaceDetectorInfo;

public class FaceDetector {
    public interface Callback {
        void onFaceDetected(J_FaceDetectorInfo info);
    }
}
