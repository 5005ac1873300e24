package com.android.camera;

/**
 * The camera device side of the camera code. The photo module opens android.hardware.Camera
 * itself and reports failures through a CameraOpenErrorCallback.
 */
public class CameraManager {
    public interface CameraOpenErrorCallback {
        /** The device policy disabled the camera. */
        public void onCameraDisabled(int cameraId);

        /** The camera could not be opened. */
        public void onDeviceOpenFailure(int cameraId);

        /** The camera could not be reconnected. */
        public void onReconnectionFailure(CameraManager mgr);
    }
}
