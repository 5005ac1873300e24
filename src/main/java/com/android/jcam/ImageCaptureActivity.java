package com.android.jcam;

import com.android.camera.CameraActivity;

/**
 * The camera for MediaStore.ACTION_IMAGE_CAPTURE: the photo camera, which hands the picture back
 * to the caller and finishes.
 */
public class ImageCaptureActivity extends CameraActivity {
}
