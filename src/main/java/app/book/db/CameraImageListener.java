/*
 * Receives frames from a camera image reader, copies the first plane's bytes into the owning
 * activity's imageData field, and posts message 1 to its tipHandler so that the activity's handler
 * can pick the data up.
 */
package app.book.db;

import android.media.Image;
import android.media.ImageReader;
import android.os.Message;
import android.util.Log;

import com.selvolia.accompanyingassistant.CameraActivity2;

import java.nio.ByteBuffer;

public class CameraImageListener implements ImageReader.OnImageAvailableListener {
    public final CameraActivity2 activity;
    @Override
    public void onImageAvailable(ImageReader imageReader){
        Log.i("RHCamera2", "Image Available!");
        // acquireLatestImage skips older queued frames, and it returns null when no frame is
        // ready.
        Image image = imageReader.acquireLatestImage();
        if (image == null) return; // 没有新的图像可取
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer  buffer = planes[0].getBuffer();
        // The array is sized from remaining(), so it holds exactly the bytes left in plane 0. The
        // image is closed only after those bytes have been copied out.
        activity.imageData = new byte[buffer.remaining()];
        buffer.get(activity.imageData);
        Message m = new Message();
        m.what = 1;
        activity.tipHandler.sendMessage(m);
        image.close();
    }
    public CameraImageListener(CameraActivity2 srcActivity){
        activity = srcActivity;
    }
}
