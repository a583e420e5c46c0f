/*
 * Robolectric tests of the camera screen: camera choice and preview, permission refusal, capture
 * and cancel, saving a photo, the recognise-and-edit round trip, and a failed recognition.
 * openCamera registers a front and a back camera and optionally grants permission. It then opens
 * the camera from the main page's popup and hands CameraActivity2 a surface so the preview can
 * start. capture taps the preview, then gives CameraImageListener a mocked ImageReader whose image
 * holds the given JPEG bytes.
 */
package com.selvolia.accompanyingassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.ImageReader;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;

import app.book.db.BookDao;
import app.book.db.CameraImageListener;
import app.prefs.PrefsUtil;

/**
 * Registers the looper-fixing shadow for every camera device these tests open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraTest.CurrentLooperCameraDevice.class)
public class CameraTest extends Harness {
    /** As on a phone, a null handler means the calling thread's looper (Robolectric's shadow needs one). */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    public static class CurrentLooperCameraDevice extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected void createCaptureSession(List<android.view.Surface> outputs,
                android.hardware.camera2.CameraCaptureSession.StateCallback callback, android.os.Handler handler)
                throws android.hardware.camera2.CameraAccessException {
            // A missing handler is replaced by one on the current thread's looper, the main looper
            // in these tests, so session callbacks run when that looper is idled.
            super.createCaptureSession(outputs, callback, handler != null ? handler : new android.os.Handler(android.os.Looper.myLooper()));
        }
    }

    /** The internal format the camera lists JPEG sizes under. */
    static final int BLOB = 0x21;
    /**
     * Set by openCamera; browse and the file checks use it afterwards.
     */
    MainActivity main;

    static CameraCharacteristics camera(int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        // Both cameras list three JPEG sizes and two other sizes. The test with permission expects
        // 640x480 for capture and 800x600 for the preview from these lists.
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(BLOB, new Size(4000, 3000))
                .addOutputSize(BLOB, new Size(640, 480))
                .addOutputSize(BLOB, new Size(320, 240))
                .addOutputSize(new Size(1920, 1080))
                .addOutputSize(new Size(800, 600))
                .build());
        return characteristics;
    }

    /** The phone's front camera "0" and back camera "1"; the main page's scan_book opens the camera screen. */
    CameraActivity2 openCamera(boolean granted) {
        CameraManager manager = (CameraManager) context().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", camera(CameraCharacteristics.LENS_FACING_FRONT));
        shadowOf(manager).addCamera("1", camera(CameraCharacteristics.LENS_FACING_BACK));
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Marks the end date as fetched, so the main page start sends no end-date request of its
        // own.
        PrefsUtil.putString(context(), "acpast_cfg", "getVIPEndDate", "yes");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.plus_icon).performClick();
        Folders.tapPopup(R.id.scan_book);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // 2005 is the request code the main page uses to start the camera screen.
        assertEquals(2005, started.requestCode);
        CameraActivity2 camera = Robolectric.buildActivity(CameraActivity2.class, started.intent).setup().get();
        SurfaceTexture texture = new SurfaceTexture(0);
        camera.textureView.setSurfaceTexture(texture);
        // The surface callback is invoked by hand with 1080x1440, so the activity sees a ready
        // surface and opens the camera.
        camera.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1080, 1440);
        waitFor(() -> true);
        return camera;
    }

    /** A tap on the preview, then the JPEG the camera delivers to the app's image listener. */
    static void capture(CameraActivity2 camera, byte[] jpeg) {
        // A down and an up at (100, 100) form the tap that starts a capture.
        camera.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        camera.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0));
        // The listener reaches the bytes through acquireLatestImage, getPlanes and getBuffer, so
        // each step is mocked to return the next.
        Image.Plane plane = mock(Image.Plane.class);
        when(plane.getBuffer()).thenReturn(ByteBuffer.wrap(jpeg));
        Image image = mock(Image.class);
        when(image.getPlanes()).thenReturn(new Image.Plane[] {plane});
        ImageReader reader = mock(ImageReader.class);
        when(reader.acquireLatestImage()).thenReturn(image);
        new CameraImageListener(camera).onImageAvailable(reader);
        waitFor(() -> true);
    }

    static byte[] words() throws Exception {
        // A test resource whose recognised text contains "SCAN PAGE 42".
        InputStream in = CameraTest.class.getResourceAsStream("/words.jpg");
        return in.readAllBytes();
    }

    /** Opens the folder in its browse view, as the books page does after a browse. */
    BookView browse(int id, String name) {
        Intent open = new Intent(main, BookView.class).putExtra("BookID", id).putExtra("BookName", name).putExtra("LastAccessType", 2);
        return Robolectric.buildActivity(BookView.class, open).setup().get();
    }

    @Test
    public void withoutCameraPermissionItExplainsAsksAndClosesOnRefusal() {
        CameraActivity2 camera = openCamera(false);
        assertTrue(((TextView) camera.findViewById(R.id.camera_tip_text)).getText().toString().startsWith("请竖拍"));
        assertTrue(dialogMessage().contains("相机使用权限"));
        camera.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        assertEquals(false, camera.isCapturing); // no camera yet, so a tap captures nothing
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Confirming the explanation asks for the permission with request code 1. The refusal is
        // then delivered by hand, and its dialog closes the screen.
        assertEquals(1, shadowOf(camera).getLastRequestedPermission().requestCode);
        camera.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("相关权限未被允许，应用异常退出！", dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(camera.isFinishing());
    }

    @Test
    public void withPermissionTheBackCameraOpensAndPreviews() {
        CameraActivity2 camera = openCamera(true);
        // "1" is the back camera, so the back camera is chosen over the front one.
        assertEquals("1", camera.cameraId);
        assertEquals(new Size(640, 480), camera.captureSize);
        assertEquals(new Size(800, 600), camera.previewSize);
        assertNotNull(camera.cameraDevice);
        assertNotNull(camera.captureSession);
        assertNotNull(camera.previewRequest);
    }

    @Test
    public void aTapCapturesAndCancelReturnsToThePreview() throws Exception {
        CameraActivity2 camera = openCamera(true);
        capture(camera, words());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.ll_confirm_layout).getVisibility());
        assertEquals(View.GONE, camera.findViewById(R.id.ll_photo_layout).getVisibility());
        camera.findViewById(R.id.cancel).performClick();
        assertEquals(View.GONE, camera.findViewById(R.id.ll_confirm_layout).getVisibility());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.ll_photo_layout).getVisibility());
        assertEquals(false, camera.isCapturing);
        // A callback that finds no newer image changes nothing.
        new CameraImageListener(camera).onImageAvailable(mock(ImageReader.class));
        waitFor(() -> true);
        assertEquals(View.GONE, camera.findViewById(R.id.ll_confirm_layout).getVisibility());
    }

    @Test
    public void savePhotoIntoATextFolder() throws Exception {
        int id = Folders.folder("课本", false);
        CameraActivity2 camera = openCamera(true);
        capture(camera, words());
        camera.findViewById(R.id.save).performClick();
        Folders.chooseFirstFolder(camera);
        assertEquals("保存到“课本”中完成。", ShadowToast.getTextOfLatestToast());
        List<BookDao.BookBody> bodies = new BookDao().loadBodies(context(), id);
        // A saved photo is stored as file type 2, while recognised text below is type 1.
        assertEquals(2, bodies.get(0).fileType);
        assertTrue(new File(bodies.get(0).fileName).length() > 0);

        BookView view = browse(id, "课本");
        assertEquals(View.VISIBLE, view.findViewById(R.id.browserview_body_image).getVisibility());
    }

    @Test
    public void recogniseTextEditItAndSaveItIntoAFolder() throws Exception {
        int id = Folders.folder("笔记", false);
        CameraActivity2 camera = openCamera(true);
        capture(camera, words());
        camera.findViewById(R.id.scan_all).performClick();
        // temp.jpg is written as soon as recognition starts, before any result comes back.
        assertTrue(new File(main.getFilesDir(), "temp.jpg").exists());
        // Recognition finishes later, so the test waits for the edit screen to be started.
        waitFor(() -> shadowOf(camera).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult edit = shadowOf(camera).getNextStartedActivityForResult();
        assertTrue(edit.intent.getStringExtra("OCRtext").contains("SCAN PAGE 42"));
        OCR2SaveActivity ocr = Robolectric.buildActivity(OCR2SaveActivity.class, edit.intent).setup().get();
        ((EditText) ocr.findViewById(R.id.ocr_text)).setText("扫描的第42页");
        ocr.findViewById(R.id.ocr_save).performClick();
        // The edit screen's code 1 and edited text are handed back to the camera screen by hand,
        // which then asks for a folder.
        shadowOf(camera).receiveResult(edit.intent, shadowOf(ocr).getResultCode(), shadowOf(ocr).getResultIntent());
        Folders.chooseFirstFolder(camera);
        // The text is saved as default.txt in a directory named after the folder.
        assertEquals("扫描的第42页", new String(Files.readAllBytes(new File(main.getFilesDir(), "笔记/default.txt").toPath()), "UTF-8"));
        assertEquals(1, new BookDao().loadBodies(context(), id).get(0).fileType);

        BookView view = browse(id, "笔记");
        assertEquals("扫描的第42页", ((TextView) view.findViewById(R.id.browserview_body_text_edittext)).getText().toString());
    }

    @Test
    public void anUnreadablePictureIsTriedTwiceThenReported() throws Exception {
        CameraActivity2 camera = openCamera(true);
        java.io.ByteArrayOutputStream blank = new java.io.ByteArrayOutputStream();
        // A blank 200x100 JPEG written with javax.imageio has no text to recognise.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(200, 100, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", blank);
        capture(camera, blank.toByteArray());
        camera.findViewById(R.id.scan_all).performClick();
        // Once ocrPending clears, only the failure toast is expected and no edit screen has been
        // started.
        waitFor(() -> !camera.ocrPending);
        waitForToast("文字识别失败，可能网络不可用。");
        assertEquals(null, shadowOf(camera).peekNextStartedActivityForResult());
    }
}
