/*
 * Runs a full-screen back-camera screen where a tap takes one still JPEG. The user can then save
 * the picture into a chosen book, or send it for text recognition and save the recognized text.
 * The TextureView listener drives setup: once a surface and camera permission exist, it sizes the
 * outputs, sets the preview transform and opens the camera. The device state callback then builds
 * the JPEG reader, preview surface, preview request and capture session. Shared fields such as
 * imageData, isCapturing, cameraReady and captureSession carry the shot between steps, and
 * resetPreview returns them to the pre-shot state. Recognition and saving chain through handler
 * messages and request codes 1000 and 2000, and end in files under savePath and records passed to
 * BookDao.saveBody.
 */
package com.selvolia.accompanyingassistant;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ExifInterface;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.book.db.AppHelper;
import app.book.db.BookDao;
import app.book.db.CameraImageListener;
import app.book.db.CameraSessionCallback;
import app.book.db.PreviewCaptureCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class CameraActivity2 extends BaseActivity implements View.OnClickListener {

    /**
     * Chooses the on-screen guide in onCreate. PPT shows the frame image and a landscape hint,
     * BOOK hides the frame and shows a portrait hint, and a null value (no extra given) hides both
     * the frame and the tip.
     */
    public enum LayerType { BOOK, PPT }

    /**
     * Maps the display rotation from getRotation() to the JPEG_ORIENTATION set on each still
     * capture in onTouchEvent. For example, a phone held in its natural position (ROTATION_0) asks
     * for 90 degrees, and ROTATION_90 asks for 0.
     */
    public static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    static { // 手机旋转角度与照片数据方向的转换设置
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    public LayerType layerType;
    public String savePath; // 保存文件夹
    public AutoFitTextureView textureView; // TextureView控件，它完成了SurfaceTexture的管理
    public Button closeButton;  // 关闭按钮
    public RelativeLayout photoLayout; // 充当拍照按钮作用的整个屏幕的RelativeLayout
    public RelativeLayout confirmLayout; // 二次确定扫描和保存的内容的界面布局
    public RelativeLayout cameraTip;
    public ImageView pptImage;
    public Button cancelButton;
    public Button scanAllButton;
    public Button saveButton;
    public Surface previewSurface;
    /**
     * Stays null until the first tap on the current camera; closeCamera sets it back to null.
     */
    public CaptureRequest.Builder stillRequestBuilder = null;
    public CameraDevice cameraDevice;  // 摄像头设备, Camera 大管家
    public CameraCaptureSession captureSession; // 摄像头拍摄会话，用来协调拍照和预览
    public CaptureRequest.Builder previewRequestBuilder; // 预览请求的构造器
    public CaptureRequest previewRequest; // 预览请求

    public Size previewSize;  // 预览时摄像头图像的尺寸（根据控件尺寸在可用的尺寸中获得的最佳尺寸）
    public Size captureSize;  // 拍摄到的图像尺寸（根据控件尺寸在可用的尺寸中获得的最优尺寸）
    public ImageReader imageReader;  // 接收拍摄到的图片数据
    public String cameraId; // 摄像头设备序列号
    /**
     * Holds the shot while the confirm layout is shown; scan_all and the image save write these
     * bytes unchanged to a file, and resetPreview nulls them. If it is null when scan_all runs,
     * the write throws, the catch drops the file and the preview restarts.
     */
    public byte imageData[]; // 暂存拍摄的数据
    public boolean isBusy;   // 防抖动作
    /**
     * Set by the tap that starts a still capture and blocks further taps until resetPreview or a
     * failed capture call clears it.
     */
    public boolean isCapturing = false; // 点击后的拍摄
    public boolean ocrPending; // 为true时识别失败将以另一方式再识别一次
    public String ocrText; // 文字型结果文本
    public String ocrFilename; // 识别图片名
    public ProgressDialog progressDialog; // 进度交互窗口
    /**
     * Also guards setup: the texture callback opens the camera only while this is false, and it
     * turns true as soon as opening starts, before onOpened runs. The destroy, disconnect and
     * error paths clear it so a later texture can reopen the camera.
     */
    public boolean cameraReady = false; // true表示相机已经初始化好，开始了预览
    /**
     * Saved so onRequestPermissionsResult can repeat setup with the size reported when the texture
     * first became available.
     */
    public int surfaceWidth, surfaceHeight; // 便于二次初始化的宽度信息

    public TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            if (!cameraReady) { // 相机开始预览的条件是，第一次surfaceTexture可用且未初始化
                surfaceWidth = width;
                surfaceHeight = height;
                // Without the permission, a dialog is shown and setup stops with cameraReady still
                // false; the grant result resumes it later with the saved width and height.
                if(!requestPermission("相机使用权限，用于拍照","android.permission.CAMERA",1)) return;
                cameraReady = true;
                // The order matters: setUpCameraOutputs fills cameraId, previewSize and
                // captureSize, configureTransform returns early while previewSize is null, and
                // onOpened reads both sizes.
                setUpCameraOutputs(width, height);
                configureTransform(width, height);
                openCamera();
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            // Only the transform is redone on a resize; preview and capture sizes stay as they
            // were chosen at open.
            configureTransform(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Closing the camera and clearing cameraReady lets a new texture reopen it. Returning
            // true lets TextureView release the SurfaceTexture; the preview Surface made from it is
            // released here.
            releaseCamera(CameraActivity2.this);
            cameraReady = false;
            if (previewSurface != null) previewSurface.release();
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }

    };

    /**
     * No handler is passed to openCamera, so these callbacks run on the looper of the thread that
     * opened the camera.
     */
    public final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(CameraDevice camera) { // 摄像头被打开时激发该方法
            cameraDevice = camera;
            // The reader is sized to captureSize, takes JPEG frames and holds at most one image at
            // a time; its listener is given this activity.
            imageReader = ImageReader.newInstance(captureSize.getWidth(), captureSize.getHeight(), ImageFormat.JPEG, 1);
            imageReader.setOnImageAvailableListener(new CameraImageListener(CameraActivity2.this), null);

            SurfaceTexture texture = textureView.getSurfaceTexture();
            // Sizing the texture buffer to previewSize before the Surface is made keeps camera
            // frames at the chosen resolution; configureTransform then fits them to the view.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight()); // 设置预览默认的buffer大小
            previewSurface = new Surface(texture);
            // 创建相机捕获会话，第一个参数是捕获数据的输出Surface列表，第二个参数是CameraCaptureSession的状态回调接口，当它创建好后会回调onConfigured方法，第三个参数用来确定Callback在哪个线程执行，为null的话就在当前线程执行
            try {
                // Must come after previewSurface is created, because the preview request targets
                // it. If it throws, no session is created.
                createPreviewRequest();

                // The session is configured with both outputs, so later requests may target the
                // preview surface, the reader, or both.
                cameraDevice.createCaptureSession( // 重新因为cameradevice不同而出现预览时，需要创建新的session
                    Arrays.asList(previewSurface, imageReader.getSurface()),
                    new CameraSessionCallback(CameraActivity2.this), null);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            Log.i("RHCamera2","CameraDevice Disconnected");
            // Disconnect and error both release everything and clear cameraReady; the camera is
            // opened again only when a texture becomes available or a permission grant arrives,
            // the two places that call openCamera.
            releaseCamera(CameraActivity2.this);
            cameraReady = false;
        }
        @Override
        public void onError(CameraDevice camera, int error) {
            Log.e("RHCamera2","CameraDevice Error");
            releaseCamera(CameraActivity2.this);
            cameraReady = false;
        }

    };

    /**
     * Attached to the repeating preview request in startPreview; both callbacks are empty, so
     * preview frames trigger nothing here.
     */
    public CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        }
    };

    /**
     * what 0 clears isBusy; what 1 swaps the shooting layout for the confirm layout with the
     * Cancel, Scan and Save buttons.
     */
    public Handler tipHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: // 解除防抖状态
                    isBusy = false;
                    break;

                case 1: // 文字输出流程：拍照后隐藏照片图标和提示词，显示扫描按钮
                    photoLayout.setVisibility(View.GONE);
                    cameraTip.setVisibility(View.GONE);
                    confirmLayout.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    /**
     * Handles two message kinds. what 0 carries an earlier step's outcome in arg1: 0 with an
     * errmsg, or 1 with a filename to recognise. what 1 carries the recognition outcome, matching
     * the code 1 passed to recognizeText.
     */
    public Handler ocrHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Every reply first dismisses the dialog from showProgress, so showProgress
                    // must have run before any message arrives here.
                    progressDialog.dismiss();
                    switch (msg.arg1) {
                        case 0: // 失败
                            Toast errorToast = Toast.makeText(getApplicationContext(), msg.getData().getString("errmsg"), Toast.LENGTH_LONG);
                            errorToast.setGravity(Gravity.CENTER, 0, 0);
                            errorToast.show();
                            break;
                        case 1: // 成功，开始文字识别
                            showProgress("文字识别", "识别中...");
                            String filename = msg.getData().getString("filename");
                            // Same start sequence as scan_all: allow one retry, remember the file
                            // for that retry, then request recognition with true as the last
                            // argument.
                            ocrPending = true;
                            ocrFilename = filename;
                            AppHelper.initOcrToken(getApplicationContext(), null, 0);
                            AppHelper.recognizeText(getApplicationContext(), ocrHandler, 1, filename,true);
                            break;
                    }
                    break;
                case 1: // 文字识别的结果
                    progressDialog.dismiss();
                    switch (msg.arg1) {
                        case 0: // 识别失败
                            // On the first failure, recognition is retried once on the same file
                            // with false as the last argument. ocrPending is cleared first, so a
                            // second failure reaches the toast. The retry opens no new progress
                            // dialog.
                            if(ocrPending) {
                                ocrPending = false;
                                AppHelper.initOcrToken(getApplicationContext(), null, 0);
                                AppHelper.recognizeText(getApplicationContext(), ocrHandler, 1, ocrFilename, false);
                            }
                            else {
                                Toast failToast = Toast.makeText(getApplicationContext(), "文字识别失败，可能网络不可用。", Toast.LENGTH_LONG);
                                failToast.setGravity(Gravity.CENTER, 0, 0);
                                failToast.show();
                            }
                            break;
                        case 1: // 识别成功
                            Bundle data = msg.getData();
                            // The text is kept in ocrText and passed to OCR2SaveActivity under
                            // OCRtext; its reply comes back in onActivityResult with request code
                            // 1000.
                            ocrText = data.getString("string");
                            // 通过意图启动OCR2SaveActivity, 其中通过putExtra传递识别的结果
                            Intent intent =
                                    new Intent(CameraActivity2.this, OCR2SaveActivity.class);
                            intent.putExtra("OCRtext", ocrText);
                            startActivityForResult(intent, 1000); // 启动这个Activity
                            break;
                    }
                    break;
            }
        }
    };

    /**
     * Starts this screen for a result. The extra keys must match the ones read in onCreate;
     * LayerType is an enum and so travels as a Serializable. path is the base folder for temp.jpg,
     * the book image folders and default.txt.
     */
    public static void launch(Activity activity, int request, LayerType layerType, String path) {
        Intent intent = new Intent(activity, CameraActivity2.class);
        intent.putExtra("MongolianLayerType", layerType);
        intent.putExtra("SavePath", path);
        activity.startActivityForResult(intent, request);
    }

    /**
     * Static wrappers that forward to the instance methods, for callers that hold only a reference
     * to the activity.
     */
    public static void releaseCamera(CameraActivity2 cam) {
        cam.closeCamera();
    }

    public static void configureTransformFor(CameraActivity2 cam, int width, int height) {
        cam.configureTransform(width, height);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera2);

        //--获取传递的数据，首先获得意图对象，在用getXXXExtra获得相应数据
        layerType = (LayerType) getIntent().getSerializableExtra("MongolianLayerType");
        savePath = getIntent().getStringExtra("SavePath");

        textureView = (AutoFitTextureView) this.findViewById(R.id.textureView); // 通过Id找到textureview
        textureView.setSurfaceTextureListener(textureListener); // 设置SurfaceTexture的监听

        closeButton = (Button) findViewById(R.id.cancle_button);
        photoLayout = (RelativeLayout) findViewById(R.id.ll_photo_layout);
        confirmLayout = (RelativeLayout) findViewById(R.id.ll_confirm_layout);
        cancelButton = (Button) findViewById(R.id.cancel);
        saveButton = (Button) findViewById(R.id.save);
        scanAllButton = (Button) findViewById(R.id.scan_all);
        cameraTip = (RelativeLayout) findViewById(R.id.camera_tip);
        pptImage = (ImageView) findViewById(R.id.ppt_img);

        if(layerType == null) { // 非图层打开时，隐藏ppt样式和提示
            pptImage.setVisibility(View.GONE);
            cameraTip.setVisibility(View.GONE);
        }
        else {
            if (layerType == LayerType.PPT) { //--打开PPT图层时显示ppt样式，并修改提示文字
                pptImage.setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.camera_tip_text)).setText("请横拍，并让方框在投影的中间。");
            }
            if (layerType == LayerType.BOOK) { //--打开正文图层时隐藏ppt样式，并修改提示文字
                pptImage.setVisibility(View.GONE);
                ((TextView) findViewById(R.id.camera_tip_text)).setText("请竖拍，尽可能让要拍摄的页面占满屏幕,资料的文字行与本文字平行。点击屏幕即可拍照。");
            }
        }
        // 设置点击事件响应
        closeButton.setOnClickListener(this);
        // All four buttons share onClick, which switches on the view id.
        cancelButton.setOnClickListener(this);
        scanAllButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            // 只在刚开始时处理屏幕点击事件，且相机会话已经建立
            if(isCapturing || captureSession == null) return super.onTouchEvent(event);
            // Set before any camera call, so a second ACTION_DOWN arriving before this capture is
            // handled is ignored.
            isCapturing = true;
            try {
                // Created once per opened camera and reused for every capture on it.
                if (stillRequestBuilder == null) // 创建一个stillRequestBuilder
                    stillRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);

                int rotation = getWindowManager().getDefaultDisplay().getRotation(); // 获得手机旋转信息

                stillRequestBuilder.addTarget(previewSurface); // 显示到textureView上
                stillRequestBuilder.addTarget(imageReader.getSurface()); // 显示到ImageReader上
                // The rotation is read at the moment of the tap, e.g. ROTATION_0 gives a
                // JPEG_ORIENTATION of 90.
                stillRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, ORIENTATIONS.get(rotation)); // 设置拍出的照片旋转角度
                // The repeating preview stays stopped after this capture until resetPreview
                // restarts it through startPreview.
                captureSession.stopRepeating(); // 中断预览
                PreviewCaptureCallback callback = new PreviewCaptureCallback(this);
                captureSession.capture(stillRequestBuilder.build(), callback, null); // 拍摄
            } catch (CameraAccessException e) {
                e.printStackTrace();
                isCapturing = false; // 拍摄失败，允许再次点击
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancle_button: // 关闭按钮
                finish();
                break;
            case R.id.save:
                // 通过意图启动SelectBookNameActivity
                Intent intent =
                        new Intent(CameraActivity2.this, SelectBookNameActivity.class);
                // SaveType 2 marks an image save. SelectBookNameActivity's reply arrives in
                // onActivityResult with request 2000, where SaveType is read back from the
                // returned data.
                intent.putExtra("SaveType", 2); // 保存图片到书
                startActivityForResult(intent, 2000); // 启动这个Activity
                break;

            case R.id.cancel:
                resetPreview();
                break;

            case R.id.scan_all: // 开始全文扫描
                // 通过拍摄得到的图片数据，创建图片文件，并写入到文件
                final String filename = savePath + "/temp.jpg";
                File pictureFile = new File(filename);
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(pictureFile);
                    fos.write(imageData);
                } catch (Exception e) {
                    pictureFile = null; // 写入失败
                }
                finally {
                    if(fos != null) {
                        try { fos.close();
                            // Rotation correction runs only after a successful close, so it reads
                            // a complete file.
                            correctOrientation(filename);
                        } catch (IOException e) {
                            pictureFile = null;
                        }
                    } else {
                        pictureFile = null; // 文件未能创建
                    }
                }
                // A null file means the stream never opened, writing or closing it failed. The photo
                // is dropped and the preview restarted.
                if(pictureFile == null) {
                    resetPreview();
                    break;
                }
                // 开始文字识别
                showProgress("文字识别", "识别中...");
                ocrPending = true;
                ocrFilename = filename;
                AppHelper.initOcrToken(getApplicationContext(), null, 0);
                AppHelper.recognizeText(getApplicationContext(), ocrHandler, 1, filename,true);
                break;
        }
    }

    /*
    * 恢复拍摄前的样子
    * */
    public final void resetPreview() {
        // Undoes tipHandler's what 1: shows the shooting layout and tip, hides the confirm
        // buttons, drops the held shot and allows the next tap.
        photoLayout.setVisibility(View.VISIBLE);
        cameraTip.setVisibility(View.VISIBLE);
        confirmLayout.setVisibility(View.GONE);
        imageData = null;
        isCapturing = false;
        if(cameraReady) { // 如果相机已在运行，则再次send预览
            // startPreview dereferences captureSession and previewRequestBuilder, so it is skipped
            // while cameraReady is false.
            startPreview();
        }
    }

    /**
     * Returns true when the permission is already held or the platform is older than Android 6.0.
     * Otherwise it shows an explanation dialog whose button calls requestPermissions with
     * MYCAMERAPERMISSION as the request code. It then returns false at once, and the caller
     * continues from onRequestPermissionsResult.
     */
    public boolean requestPermission(String tip, String permission, final int MYCAMERAPERMISSION) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getApplicationContext().checkSelfPermission(permission)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                final String tmp_permit = permission;
                final int tmp_code = MYCAMERAPERMISSION;
                AlertDialog.Builder dialog1 =
                        new AlertDialog.Builder(this).setTitle("权限设置").setMessage("　　应用需要获得" +
                                tip + "，否则不能正常运行！\n　　开发者承诺这些权限仅用于实现应用功能，若有违反将承担其法律责任！");
                dialog1.setPositiveButton("去把权限设置为允许",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                requestPermissions(new String[]{
                                        tmp_permit}, tmp_code);
                            }
                        });
                final AlertDialog alertDialog2 = dialog1.show();
                // getButton only returns the button once the dialog is shown, which is why the
                // styling follows show().
                Button b = alertDialog2.getButton(DialogInterface.BUTTON_POSITIVE);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) b.getLayoutParams();
                params.height=LinearLayout.LayoutParams.WRAP_CONTENT;
                params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                params.gravity= Gravity.CENTER;
                params.setMargins(40,20,40,20);//4个参数 按顺序分别是左上右下
                b.setLayoutParams(params);
                b.setBackground(getResources().getDrawable(R.drawable.ui_btn_blue_bg));
                b.setTextColor(getResources().getColor(R.color.ui_white));
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Checks the camera permission again and returns silently without it. cameraId must already be
     * set by setUpCameraOutputs, and the results arrive in stateCallback.
     */
    @SuppressLint("MissingPermission")
    public final void openCamera() {
        CameraManager cameraManager = (CameraManager)
                getSystemService(Context.CAMERA_SERVICE);       // 相机管理类
        try {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            cameraManager.openCamera(cameraId,stateCallback,null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the preview buffer onto the view. bufferRect swaps previewSize's width and height to
     * describe an upright buffer. ROTATION_0 leaves the identity matrix, and ROTATION_180 only
     * turns the image by 180 degrees about the centre.
     */
    public final void configureTransform(int viewWidth, int viewHeight) {
        if (null == textureView || null == previewSize) {
            return;
        }
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight); // 预览控件的尺寸
        RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth()); // 预览显示图像的Buffer大小
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY()); // 将原点与控件矩形中心对齐
            // In landscape, the view rect is first mapped onto the buffer rect centred in the
            // view, then scaled up so the buffer covers the view.
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL); // 设置矩阵，其目的是将viewRect各控点映射到bufferRect控点
            float scale = Math.max(
                    (float) viewHeight / previewSize.getHeight(),
                    (float) viewWidth / previewSize.getWidth()); // 计算方大尺寸
            matrix.postScale(scale, scale, centerX, centerY);   // 进行放大映射，以便放大到预览控件大小
            // 90*(rotation-2) is -90 for ROTATION_90 (value 1) and 90 for ROTATION_270 (value 3).
            // Example: a 1920x1080 view with a 1920x1080 preview in ROTATION_90 gives scale
            // max(1080/1080, 1920/1920)=1 and a -90 degree turn about (960, 540).
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);   // 进行旋转矫正
        } else if (Surface.ROTATION_180 == rotation) {
            matrix.postRotate(180, centerX, centerY);
        }
        textureView.setTransform(matrix);
    }

    public final void closeCamera() {
        // Closes in the order session, device, reader. Each is nulled, so repeated calls do
        // nothing. The still builder targets this camera's surfaces, so a reopened camera makes a
        // new one.
        stillRequestBuilder = null;
        if (null != captureSession) {
            captureSession.close();
            captureSession = null;
        }
        if (null != cameraDevice) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (null != imageReader) {
            imageReader.close();
            imageReader = null;
        }
    }

    @Override
    public void onDestroy() {
        // Closes only when setup got as far as opening; the texture-destroyed callback may already
        // have closed the camera and cleared the flag.
        if(cameraReady) {
            closeCamera();  // 关闭相机
            cameraReady = false;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: // 查询相机使用权
                // Request code 1 matches the one passed from onSurfaceTextureAvailable. On a
                // grant, the same three setup steps run again with the saved surfaceWidth and
                // surfaceHeight; on a denial, the dialog's button finishes the activity.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    cameraReady = true;
                    setUpCameraOutputs(surfaceWidth, surfaceHeight);
                    configureTransform(surfaceWidth, surfaceHeight);
                    openCamera();
                } else {
                    AlertDialog.Builder dialog1 =
                            new AlertDialog.Builder(this).setTitle("权限设置").setMessage("相关权限未被允许，应用异常退出！");
                    dialog1.setPositiveButton("关闭", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CameraActivity2.this.finish();
                        }
                    });
                    AlertDialog alertDialog3 = dialog1.show();
                    Button b = alertDialog3.getButton(DialogInterface.BUTTON_POSITIVE);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) b.getLayoutParams();
                    params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                    params.gravity = Gravity.CENTER;
                    params.setMargins(40, 20, 40, 20);//4个参数 按顺序分别是左上右下
                    b.setLayoutParams(params);
                    b.setBackground(getResources().getDrawable(R.drawable.ui_btn_blue_bg));
                    b.setTextColor(getResources().getColor(R.color.ui_white));
                }
                break;
            default:;
        }
    }

    public final void showProgress(String titlePrefix, String titleSuffix) {
        // Each call replaces progressDialog with a new dialog that the user may cancel; ocrHandler
        // dismisses the current one on each reply.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(titlePrefix);
        progressDialog.setMessage(titleSuffix);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    /*==================== 保存功能 =========================*/
    @Override
    public void onActivityResult(int selectBookActivity, int resultCode, Intent data) {
        super.onActivityResult(selectBookActivity, resultCode, data);

        // Request 1000 is the reply from OCR2SaveActivity and 2000 the reply from
        // SelectBookNameActivity. The text flow passes through both, the image flow only through
        // 2000.
        switch (selectBookActivity) {
            case 1000: // 文字型返回结果
                // Reset comes before any book selection, so the screen is back in the shooting
                // state whatever resultCode is.
                resetPreview();
                if (resultCode == 1) { // 收到OCR2save 正常结束的返回结果
                    ocrText = data.getStringExtra("OCRtext"); // 得到OCR2sSave 返回的OCR结果
                    // 通过意图启动 SelectBookNameActivity
                    Intent intent = new Intent(this, SelectBookNameActivity.class);
                    intent.putExtra("SaveType", 1); // 保存文字到书
                    startActivityForResult(intent, 2000); // 启动这个Activity
                    // 直接打开下一层的选书页面
                }
                break;

            case 2000: // 选书返回的结果
                if (resultCode == 0) { // 选书页面返回的正常返回（左上角的返回按钮）。
                    resetPreview();
                    break;
                }
                // 响应从SelectBookNameActivity返回的结果

                int saveType = data.getIntExtra("SaveType", 0);
                String bookName = data.getStringExtra("BookName"); // 选定的书名
                int bookId = data.getIntExtra("BookID", 0); // 选定的书名ID

                if (saveType == 2) { // 通过扫描所有的结果，开始保存图片。
                    String filepath = savePath + "/" + bookName;
                    File folder = new File(filepath);
                    if (!folder.exists()) //判断文件夹存不存在,不存在则创建文件夹
                        folder.mkdirs(); //创建文件夹

                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    // Images go to savePath/bookName/IMG_ followed by the yyyyMMdd_HHmmss time and
                    // .jpg.
                    filepath = folder.getAbsolutePath() + File.separator + "IMG_" + timeStamp + ".jpg";
                    File picFile = new File(filepath);
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(picFile);
                        fos.write(imageData);

                    } catch (Exception e) { e.printStackTrace();
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                                correctOrientation(filepath);
                                // Picture records use fileType 2 with beginPos and endPos -1,
                                // since the whole file is the entry; text records from
                                // saveTextToBook use fileType 1 with a byte range.
                                BookDao.BookBody bookBody = new BookDao().new BookBody();
                                bookBody.fileName = filepath;
                                bookBody.fileType = 2;
                                bookBody.beginPos = -1;
                                bookBody.endPos = -1;
                                bookBody.bookId = bookId;
                                // 将结果保存到数据库中
                                new BookDao().saveBody(this.getApplicationContext(),bookBody);
                                cameraTip.setVisibility(View.VISIBLE); // 显示初始化应有的样式
                                photoLayout.setVisibility(View.VISIBLE);
                                confirmLayout.setVisibility(View.GONE); // 隐藏扫描保存按钮
                            } catch (IOException e) {
                                setResult(1);
                                e.printStackTrace();
                            }
                        }
                    }
                } // 保存所有的图片完毕
                if(saveType == 1) { // 保存OCR出的结果
                    // Passing null makes saveTextToBook use this activity's context and restore
                    // the shooting layout itself.
                    saveTextToBook(null,bookName,bookId);
                }
                // 返回一个toast提示成功
                Toast textToast = Toast.makeText(getApplicationContext(), "保存到“" + bookName + "”中完成。",
                        Toast.LENGTH_LONG);
                textToast.setGravity(Gravity.CENTER, 0, 0);
                textToast.show();
                resetPreview();
                break;
        }
    }

    /**
     * Chooses the smallest size that covers the camera2_frame view
     *
     * @param choices      The list of available sizes
     * @param textureWidth The width of the {@link TextureView}
     * @return The optimal Size or arbitrary one if none were big enough
     */
    public final Size chooseOptimalSize(Size[] choices, int textureWidth, int textureHeight) {

        // Collect the supported resolutions that are at least as big as the camera2_frame view
        int viewWidth = findViewById(R.id.camera2_frame).getWidth();
        // Bounds come from the camera2_frame view's current width and height. Listed sizes are
        // landscape, so in a portrait view the view's height is checked against each option's
        // width.
        int viewHeight = findViewById(R.id.camera2_frame).getHeight();
        List<Size> bigEnough = new ArrayList<>();
        for (Size option : choices) {
            int wid = option.getWidth();
            // Example, portrait view 1080x1920: an option needs width >= 1920 and height >= 1080,
            // so of 1280x720, 1920x1080 and 3840x2160, only the last two qualify.
            if (viewWidth > viewHeight) {
                if (wid >= viewWidth && option.getHeight() >= viewHeight)
                    bigEnough.add(option);
            } else {
                if (wid >= viewHeight && option.getHeight() >= viewWidth)
                    bigEnough.add(option);
            }
        }

        // Pick the smallest of those, assuming we found any
        if (bigEnough.size() > 0) {
            // The smallest area wins: 1920x1080 (2073600 pixels) beats 3840x2160 (8294400).
            Size mSize = Collections.min(bigEnough, new Comparator<Size>() {
                @Override
                public int compare(Size lhs, Size rhs) {
                    return Long.signum(lhs.getWidth() * lhs.getHeight() -
                            rhs.getWidth() * rhs.getHeight());
                }
            });
            return mSize;
        } else {
            // With no qualifying size, the first listed choice is used whatever its size.
            return choices[0];
        }
    }

    /**
     * Bakes the EXIF orientation into the pixels. It decodes the file, and when the tag says 90,
     * 180 or 270 degrees it rotates the bitmap clockwise by that angle and rewrites the file in
     * place as a JPEG at quality 100. A missing tag, NORMAL, flips and any other value leave the
     * file untouched. It uses no instance state.
     */
    static public void correctOrientation(String filename) {
        // 抽取bitmap中的原始照片，如果orientaion方向与竖屏不一致的话，进行纠正
        Bitmap bitmap = BitmapFactory.decodeFile(filename);
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(filename); // bitmap只有宽高信息，不知道与方向信息
        } catch (IOException e) {
            e.printStackTrace();
        }
        int rotateAngle = 0;
        if (exif != null) {
            int mOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (mOrientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotateAngle = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotateAngle = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotateAngle = 270;
                    break;
                default:
                    break;
            }
        }
        if (rotateAngle != 0) { // 该显示方向需要变化
            Matrix m = new Matrix();
            m.postRotate(rotateAngle); // 顺时针旋转了rotateAngle度
            // The true argument turns on filtering; for 90 and 270 the new bitmap's width and
            // height are swapped.
            Bitmap bitmapR = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), m, true);
            // 删除原文件，重新建一个文件，并将矫正后的位图写到其中
            File oldFile = new File(filename);
            if(oldFile.exists())
                oldFile.delete(); // 删除老照片
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(oldFile); // 将旋转后的图片写入到原文件中
                bitmapR.compress(Bitmap.CompressFormat.JPEG, 100, fos); // 100表示最高品质
                fos.flush();
                fos.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Appends ocrText to savePath/bookName/default.txt after replacing the half-width quote, angle
     * brackets, comma, semicolon, period, apostrophe and slash with full-width forms. It then
     * records the appended byte range and returns that record, or null when the stream could not
     * be opened or closed.
     */
    public BookDao.BookBody saveTextToBook(Context applicationContext, String bookName, int bookId) {
        // 建立文件夹
        String folder = savePath + "/" + bookName;
        File file = new File(folder);
        if (!file.exists())
            file.mkdirs();
        // 所有文字都追加到同一文件default.txt中
        folder = file.getAbsolutePath() + File.separator + "default.txt";
        File fileText = new File(folder);
        // 获得“文字保存到全文中”的首位置
        int beg_size = fileText.isFile() ? (int) fileText.length() : 0;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(fileText, true); // 追加写入文件
            // 将半角的特殊符号替换为全角符号
            ocrText = ocrText.replace("\"", "＂");
            ocrText = ocrText.replace("<", "＜");
            ocrText = ocrText.replace(">", "＞");
            ocrText = ocrText.replace(",", "，");
            ocrText = ocrText.replace(";", "；");
            ocrText = ocrText.replace(".", "．");
            ocrText = ocrText.replace("'", "＇");
            ocrText = ocrText.replace("/", "／");
            // getBytes uses the platform default charset, UTF-8 on Android, so each full-width
            // character takes three bytes and the positions are byte offsets, not character
            // counts.
            fos.write(ocrText.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                    // 将结果保存到数据库中
                    BookDao.BookBody bookBody = new BookDao().new BookBody();
                    bookBody.fileName = folder;
                    bookBody.fileType = 1;
                    bookBody.beginPos = beg_size;
                    // The end is inclusive: a 100-byte file that gains 30 bytes gives beginPos 100
                    // and endPos 129.
                    bookBody.endPos = (int) fileText.length() - 1; // 文件结尾
                    bookBody.bookId = bookId;
                    // A non-null context only saves the record; with null, this activity's context
                    // is used and the shooting layout is restored as well.
                    if(applicationContext != null) {
                        new BookDao().saveBody(applicationContext, bookBody);
                    } else {
                        new BookDao().saveBody(this.getApplicationContext(), bookBody);
                        cameraTip.setVisibility(View.VISIBLE); // 显示初始化应有的样式
                        photoLayout.setVisibility(View.VISIBLE);
                        confirmLayout.setVisibility(View.GONE); // 隐藏扫描保存按钮
                    }
                    return(bookBody);
                } catch (IOException e) {
                    setResult(1);
                    e.printStackTrace();
                }
            }
        }
        return(null);
    }

    /*
    * 根据控件大小等信息进行设备初始化
    * */
    public final void setUpCameraOutputs(int width, int height) {
        //--此处开始初始化相机
        CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE); // 相机管理类
        CameraCharacteristics characteristics; // 相机特征类

        try {
            // Takes the first camera in getCameraIdList order that is not front-facing, sets its
            // sizes and id, and stops the loop. If every camera faces front, cameraId, previewSize
            // and captureSize keep their earlier values.
            String[] camIds = cameraManager.getCameraIdList();
            // 只查找非前置摄像头
            for(String camId : camIds) {
                characteristics = cameraManager.getCameraCharacteristics(camId);
                if(characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT)
                    continue;
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                // JPEG sizes are chosen for stills and SurfaceTexture sizes for the preview, both
                // against the same view bounds.
                captureSize = chooseOptimalSize(map.getOutputSizes(ImageFormat.JPEG), width, height);
                previewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class), width, height); // 寻找与控件最接近的分辨率
                int orientation = getResources().getConfiguration().orientation;
                // Sizes are landscape, so portrait swaps them before setting the aspect ratio; a
                // 1920x1080 preview gives a 1080:1920 view in portrait.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) { // 自适应textureView设置
                    textureView.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
                } else {
                    textureView.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());
                }
                cameraId = camId;
                break;
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    public final void createPreviewRequest() throws CameraAccessException {
        try {
            // The repeating preview targets only the preview surface, so JPEG frames reach the
            // reader only from the still captures made in onTouchEvent.
            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            throw e; // onOpened then makes no session, so no preview runs on a missing request
        }
        previewRequestBuilder.addTarget(previewSurface);
        // Only logs the template's default autofocus region, if one exists; the request is not
        // changed.
        MeteringRectangle[] test = previewRequestBuilder.get(CaptureRequest.CONTROL_AF_REGIONS);
        if(test != null && test.length>0)
            Log.d("RHCamera2", "PreviewRequestBuilder: AF_REGIONS="+
                    test[0].getRect().toString());
        // Full automatic control with an idle trigger, so this request starts no autofocus scan by
        // itself.
        previewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
    }

    public final void startPreview() {
        // The request is rebuilt from the builder on each call, and the tag set on the builder is
        // carried by every request built from it. resetPreview, the only caller, calls this only
        // while cameraReady is true.
        previewRequestBuilder.setTag("预览");
        previewRequest = previewRequestBuilder.build();
        try {
            //开始预览
            captureSession.setRepeatingRequest(previewRequest, captureCallback, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

}
