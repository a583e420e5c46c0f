/*
 * Capture callback for the camera activity. When a capture completes, it removes the preview
 * surface and the image-reader surface from that activity's still request builder.
 */
package app.book.db;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

import com.selvolia.accompanyingassistant.CameraActivity2;

public class PreviewCaptureCallback extends CameraCaptureSession.CaptureCallback{

    public final CameraActivity2 activity;

    @Override
    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result){
        // Clearing both targets means later requests built from this builder no longer write to
        // either surface unless those targets are added back.
        activity.stillRequestBuilder.removeTarget(activity.previewSurface);
        activity.stillRequestBuilder.removeTarget(activity.imageReader.getSurface());
    }

    public PreviewCaptureCallback(CameraActivity2 srcActivity){
        super();
        activity = srcActivity;
    }
}
