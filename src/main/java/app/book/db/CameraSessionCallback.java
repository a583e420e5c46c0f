/*
 * Acts as the Camera2 session callback for CameraActivity2. When configuration succeeds it hands
 * the session to the activity and starts the preview; when configuration fails it does nothing.
 */
package app.book.db;

import android.hardware.camera2.CameraCaptureSession;

import com.selvolia.accompanyingassistant.CameraActivity2;

public class CameraSessionCallback extends CameraCaptureSession.StateCallback {
    public final CameraActivity2 activity;
    public CameraSessionCallback(CameraActivity2 activity) {
        this.activity=activity;
    }

    @Override
    public void onConfigured(CameraCaptureSession session) {
        // captureSession is assigned first so it is already set when startPreview runs.
        activity.captureSession=session;
        activity.startPreview();
    }

    @Override
    public void onConfigureFailed(CameraCaptureSession session) {
    }
}
