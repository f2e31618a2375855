/*
 * Runs one photo capture and returns the saved file's path to the caller. A result intent carries
 * the path, the position and the latest accelerometer and orientation readings. If the defcamera
 * extra is set, the system capture app is launched and the file is collected in onActivityResult.
 * Otherwise the activity shows its own camera preview, and a tap on the screen runs autofocus and
 * then takes the picture. The location and sensor callbacks keep updating the shared fields
 * mLatitude, mLongitude, mAltitude, acceleration and orientation, and each capture path copies
 * them at the moment it builds the result. onCreate must create the location and sensor managers
 * before runLocation registers listeners, and onDestroy unregisters both through stopLocation.
 */
package com.co.aldefen.camera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.co.aldefen.common.LocationService;
import com.co.aldefen.common.Util;
import com.co.aldefen.sococa.R;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Implements both listener interfaces so that the activity itself receives the GPS and sensor
 * updates registered in runLocation.
 */
public class CameraActivity extends Activity implements LocationListener,
        SensorEventListener {
    private static final int MENU_ITEM0 = 0;

    /**
     * Name used when no file name extra was supplied; onActivityResult compares pictFileName with
     * this value to decide whether to rename the result to a timestamped name.
     */
    private static String TEMPFILENAME = "tmp_file.jpg";

    /**
     * Static, so it is shared by every instance of the activity; onCreate overwrites it from the
     * extras each time one is created.
     */
    private static String pictFileName = "";
    private static final int REQUEST_PREF = 3;
    private static final int REQUEST_CAMERA_GALAXYS = 4;
    private static final int REQUEST_IMAGE_CONTENT = 5;
    /**
     * Sent when the capture app gets no output file; its result then carries a content URI, which
     * onActivityResult resolves to a file path.
     */
    private static final int REQUEST_CAMERA_XPEIRA = 6;
    /**
     * Sent when an output file is passed through EXTRA_OUTPUT; onActivityResult then reads the
     * image from that file.
     */
    private static final int REQUEST_CAMERA_EXE = 7;
    private static final int REQUEST_ITEMTAB = 2;
    private static final int REQUEST_CAMERA_DEFAULT = 1;

    /**
     * Keys for the extras that onCreate reads from the starting intent; callers must put values
     * under these exact names.
     */
    public static String CAMERA_LATITUDE = "latitude";
    public static String CAMERA_LONGITUDE = "longitude";
    public static String CAMERA_ALTITUDE = "altitude";
    public static String CAMERA_DEFCAMERA = "defcamera";
    public static String CAMERA_TEMPDIR = "tempdir";
    public static String CAMERA_FILENAME = "filename0";
    public static String CAMERA_USELOCATIONINFO = "uselocationinfo";
    /**
     * This is a key in the default SharedPreferences, not an intent extra. startExeCamera launches
     * the capture app only while this flag reads false, and it writes true before launching.
     */
    public static String CAMERA_EXECFLAG = "cameraexecflag";
    public static String CAMERA_DELFLAG = "pict_delflag";
    private LocationManager locationManager;
    public boolean ret = false;

    /**
     * Opened in surfaceCreated and set back to null in surfaceDestroyed; outside that window it is
     * null, which onTouchEvent checks before using it.
     */
    private Camera camera;
    private SurfaceHolder surfaceHolder;
    private CameraView cameraView;

    /**
     * 加速計の値
     */
    private float[] acceleration = new float[3];
    /**
     * First accelerometer the device reports, or null if there is none; in that case no listener
     * is registered and acceleration stays all zeros.
     */
    private Sensor accelerometerSensor;

    /**
     * 方位角
     */
    private float[] orientation = new float[3];
    /**
     * First TYPE_ORIENTATION sensor, or null if there is none, in which case orientation stays all
     * zeros.
     */
    private Sensor orientationSensor;

    /**
     * Set in initSensor during onCreate, so stopLocation can use it in onDestroy.
     */
    private SensorManager sensorManager;

    /**
     * 緯度
     */
    private float mLatitude;

    /**
     * 経度
     */
    private float mLongitude;

    /**
     * 高度
     */
    private float mAltitude;

    /**
     * Fallback position, substituted in startExeCamera and runLocation when latitude, longitude
     * and altitude are all exactly zero, as happens when the starting intent carried no position.
     */
    private float defaultLatitude = 35.68138f;
    private float defaultLongitude = 139.76608f;
    private float defaultAltitude = 0;

    /**
     * ファイル保存フォルダ
     */
    public String dirName = "";
    /**
     * If this is non-null, the capture app writes into this folder and onActivityResult copies the
     * file into dirName. It is null when extras exist but lack the key, and "" when there are no
     * extras.
     */
    private String tempDirName = "";

    public String gpsInfoText = "";

    int locationChangeCount = 0;
    /**
     * Set true on the first location update; each result sends its negation as mapviewflg, so
     * mapviewflg is true when no GPS fix arrived during this activity.
     */
    boolean locationChangeFlg = false;

    /**
     * trueの場合、写真撮影後も画像の取り込みを継続する
     */
    public boolean isContinue = false;

    /**
     * 撮影処理を開始したらtrue
     */
    private boolean isSaving = false;

    private TextView cameraText = null;

    /**
     * Chooses the capture path: true means the external capture app, false means this activity's
     * own SurfaceView preview.
     */
    private boolean defcamera = false;
    private boolean useLocationInfo = false;

    /**
     * When there are no extras it keeps true; when extras exist but lack the key,
     * Bundle.getBoolean yields false.
     */
    private boolean pictDelflag = true;

    /**
     * プレビュー上にGPS表示を描画するコールバック
     */
    private final Camera.PreviewCallback gpsPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Draws fixed red text of size 20 at the top-left on each preview frame; the text does
            // not include the current coordinates.
            Paint paint = new Paint();
            paint.setTextSize(20f);
            // lockCanvas must be paired with the unlockCanvasAndPost below, which posts the drawn
            // frame to the surface.
            Canvas canvas = cameraView.getHolder().lockCanvas();
            paint.setColor(Color.RED);
            canvas.drawText("GPS : wwwwww", 0f, 20f, paint);
            cameraView.getHolder().unlockCanvasAndPost(canvas);
        }
    };

    /** 加速度を取得します。 */
    public float[] getAcceleration() {
        // Returns the live array rather than a copy, so later sensor events change the values a
        // caller holds; the capture code reads the elements right away for this reason.
        return acceleration;
    }

    /** 方位角を取得します。 */
    public float[] getOrientation() {
        return orientation;
    }

    /** 緯度を取得します。 */
    public float getLatitude() {
        return mLatitude;
    }

    /** 経度を取得します。 */
    public float getLongitude() {
        return mLongitude;
    }

    /** 高度を取得します。 */
    public float getAltitude() {
        return mAltitude;
    }

    private void startExeCamera() {

        LocationService.getRunstate();

        // Applies the fallback position only when all three values are exactly zero; a real fix at
        // latitude 0 with nonzero longitude is kept.
        if (mLatitude == 0 && mLongitude == 0 && mAltitude == 0) {
            mLatitude = defaultLatitude;
            mLongitude = defaultLongitude;
            mAltitude = defaultAltitude;

        }

        // With no name supplied, the capture app writes to TEMPFILENAME, and onActivityResult
        // later renames the result to a timestamped name.
        if (pictFileName == null || pictFileName.length() == 0) {
            pictFileName = TEMPFILENAME;
        }

        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());

        // Guards against a second launch: the capture app starts only while the stored flag is
        // false, and the flag persists in preferences across activity instances.
        boolean isCameraExec = pref.getBoolean(CAMERA_EXECFLAG, false);
        if (isCameraExec == false) {
            int requestCode = REQUEST_CAMERA_XPEIRA;
            Intent intent = new Intent();
            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            // SO-01Bでは出力先を指定せず、結果のURIから画像を取得する
            if (!Build.MODEL.equals("SO-01B")) {
                // Example: tempDirName "/sdcard/tmp" and an empty pictFileName give
                // "/sdcard/tmp/tmp_file.jpg". The dirName branch is taken only when tempDirName is
                // null, that is, when the extras lack CAMERA_TEMPDIR.
                File outputFile = null;
                if (tempDirName != null) {
                    outputFile = new File(tempDirName + "/" + pictFileName);
                } else {
                    outputFile = new File(dirName + "/" + pictFileName);
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outputFile));
                // The request code tells onActivityResult where to find the image: in the output
                // file for REQUEST_CAMERA_EXE, or through the returned URI for
                // REQUEST_CAMERA_XPEIRA.
                requestCode = REQUEST_CAMERA_EXE;
            }
            SharedPreferences.Editor edit = pref.edit();
            edit.putBoolean(CAMERA_EXECFLAG, true);
            // commit writes the flag synchronously, so it is stored before the capture app starts.
            edit.commit();

            startActivityForResult(intent, requestCode);
            // The toast only tells the user that GPS is being searched; the position is taken from
            // whatever updates arrive before the result returns.
            if (useLocationInfo == true) {
                Toast toast = Toast.makeText(this, "GPS電波を探査中・・・", Toast.LENGTH_LONG);
                toast.show();
            }

        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Must run before any setContentView call, otherwise the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // When there are no extras, the strings default to "", the floats to 0 and the booleans to
        // false, except pictDelflag. Bundle.getFloat also returns 0 for a missing key, which
        // triggers the fallback position.
        Bundle extras = getIntent().getExtras();
        dirName = extras != null ? extras.getString(MediaStore.EXTRA_OUTPUT) : "";
        tempDirName = extras != null ? extras.getString(CAMERA_TEMPDIR) : "";
        pictFileName = extras != null ? extras.getString(CAMERA_FILENAME) : "";
        mLatitude = extras != null ? extras.getFloat(CAMERA_LATITUDE) : 0f;
        mLongitude = extras != null ? extras.getFloat(CAMERA_LONGITUDE) : 0f;
        mAltitude = extras != null ? extras.getFloat(CAMERA_ALTITUDE) : 0f;
        defcamera = extras != null ? extras.getBoolean(CAMERA_DEFCAMERA) : false;
        useLocationInfo = extras != null ? extras.getBoolean(CAMERA_USELOCATIONINFO) : false;
        pictDelflag = extras != null ? extras.getBoolean(CAMERA_DELFLAG) : true;

        // Both managers must exist before runLocation registers listeners and before stopLocation
        // in onDestroy uses them.
        initLocationManager();
        initSensor();

        // Location and sensor listeners are registered only here, so without useLocationInfo the
        // result reports the starting or fallback position and zero sensor values.
        if (useLocationInfo == true) {
            runLocation();
        }

        // In defcamera mode no content view is set; the activity only waits in onActivityResult
        // for the capture app's result.
        if (defcamera) {
            startExeCamera();
        } else {
            try {
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                // initCamera needs this layout set first, because it looks up cameraView,
                // cameraTextView and imageCameraButton with findViewById.
                setContentView(R.layout.camera_layout);

                Toast toast = Toast.makeText(this,
                        "画面をタップすると撮影を行います", Toast.LENGTH_LONG);
                toast.show();
                initCamera();
            } catch (Exception e) {
            }
        }
    }

    /**
     * カメラの初期化処理を行う。
     */
    private void initCamera() {

        try {
            // Only registers the surface callback here; the camera itself is opened later, in
            // surfaceCreated.
            cameraView = (CameraView) findViewById(R.id.cameraView);
            this.surfaceHolder = cameraView.getHolder();
            this.surfaceHolder.addCallback(this.surfaceCallback);
            // Push-buffer surfaces are required for camera preview on older platform versions.
            this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

            cameraText = (TextView) findViewById(R.id.cameraTextView);

            // Shows "not acquired" in red until onLocationChanged replaces it with green
            // coordinates.
            if (cameraText != null && useLocationInfo) {
                cameraText.setTextColor(Color.RED);
                cameraText.setText("GPS : 未取得");
            } else {
                cameraText.setText("");
            }

            ImageButton imgButton = (ImageButton) findViewById(R.id.imageCameraButton);
            // The button is hidden, so capture is started by tapping the screen; its click
            // listener still calls takePict if the button is ever shown.
            imgButton.setVisibility(View.INVISIBLE);

            imgButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    takePict();
                }
            });

        } catch (Exception e) {
            Log.e("initCamera", e.getMessage());
        }
    }

    @Override
    /**
     * タッチイベントをフック
     */
    public boolean onTouchEvent(MotionEvent event) {
        // Capture chain: a tap runs autofocus, then takePict runs autofocus again with
        // takePictureAutoFocusCallback, then takePicture hands the JPEG to cameraPictureCallback.
        // The success flag is ignored, so the picture is taken even if focusing failed.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // 既に自動フォーカスが終わっている場合、再度実行しても意味はないためfalseの場合のみ実行
            if (!isSaving && camera != null) {
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        isSaving = true;
                        takePict();
                    }
                });
            }
        }

        // Returns true to consume every touch event, not only ACTION_DOWN.
        return true;
    }

    /**
     * 現在のカメラアクティビティの画面の向きを取得します
     *
     * @return 現在のカメラアクティビティの画面の向き(ORIENTATION_LANDSCAPE:横向き/ORIENTATION_PORTRAIT:縦向き)
     */
    private int getCameraActivityOrientation() {
        // Reads the resource configuration, which reflects the activity's current layout
        // orientation rather than the raw rotation of the display.
        return this.getResources().getConfiguration().orientation;
    }

    /**
     * 現在のカメラアクティビティ画面の向きを取得します
     *
     * @return 現在のカメラアクティビティの画面の向き(ORIENTATION_LANDSCAPE:横向き/ORIENTATION_PORTRAIT:縦向き)
     */
    private int getDisplayRotationOrientation() {
        int orientation;
        // getRotation exists from API 8; older versions use the deprecated getOrientation. Both
        // map 90° and 270° to landscape, so a device turned 270° reports ORIENTATION_LANDSCAPE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            int rotation = ((WindowManager) getSystemService(WINDOW_SERVICE))
                    .getDefaultDisplay().getRotation();
            if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                orientation = Configuration.ORIENTATION_LANDSCAPE;
            } else {
                orientation = Configuration.ORIENTATION_PORTRAIT;
            }
        } else {
            int rot = ((WindowManager) getSystemService(WINDOW_SERVICE))
                    .getDefaultDisplay().getOrientation();
            if (rot == Surface.ROTATION_90 || rot == Surface.ROTATION_270) {
                orientation = Configuration.ORIENTATION_LANDSCAPE;
            } else {
                orientation = Configuration.ORIENTATION_PORTRAIT;
            }
        }
        return orientation;
    }

    private void takePict() {
        try {
            // Any exception, for example from a camera that is still null, is swallowed, so the
            // tap simply does nothing.
            camera.autoFocus(takePictureAutoFocusCallback);
        } catch (Exception e) {
        }
    }

    /**
     * カメラのプレビューで使用するSurfaceHolder.Callbackリスナ
     */
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        public void surfaceCreated(SurfaceHolder holder) {
            try {
                // SurfaceHolderが生成されたらカメラを開く
                camera = Camera.open();
                // カメラの表示用にSurfaceHolderを設定
                camera.setPreviewDisplay(holder);
            } catch (Exception e) {
                Log.e("CameraView", "surfaceCreated:" + e.getMessage());
            }
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                int height) {
            try {
                Camera.Parameters params = camera.getParameters();

                boolean isPortrait = true;
                // 縦向きかどうか判定
                int orientation = getCameraActivityOrientation();
                // surfaceChanged relies on surfaceCreated having opened the camera; otherwise the
                // first call throws and is only logged.
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // 縦向きの場合プレビュー上の縦横を入れ替える
                    isPortrait = true;
                } else {
                    isPortrait = false;
                }

                // Before API 8 only the "orientation" parameter string can rotate the preview;
                // from API 8 on, setDisplayOrientation(90) rotates it for portrait.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                    if (isPortrait == true) {
                        params.set("orientation", "portrait");
                    } else {
                        params.set("orientation", "landscape");
                    }
                } else {
                    if (isPortrait == true) {
                        camera.setDisplayOrientation(90);
                    } else {
                        camera.setDisplayOrientation(0);
                    }
                }

                // Camera preview sizes are listed in landscape terms, so in portrait the surface
                // bounds are swapped; for example, a 480x800 surface becomes the bound 800 wide by
                // 480 high.
                int previewWidth = width;
                int previewHeight = height;
                if (isPortrait) {
                    previewWidth = height;
                    previewHeight = width;
                }

                // カメラのプレビューサイズからベストサイズを探します
                List<Camera.Size> supportedPreviewSizes = params
                        .getSupportedPreviewSizes();

                // The running best starts from the first listed size, and a size that fits the
                // bounds replaces it only if it is taller. Example: for the list 320x240, 640x480,
                // 1280x720 and a bound of 800x480, the result is 640x480, because 1280x720 does
                // not fit.
                int tmpHeight = supportedPreviewSizes.get(0).height;
                int tmpWidth = supportedPreviewSizes.get(0).width;
                for (Camera.Size size : supportedPreviewSizes) {
                    if (size.width <= previewWidth && size.height <= previewHeight) {
                        if (tmpHeight < size.height) {
                            tmpHeight = size.height;
                            tmpWidth = size.width;
                        }
                    }
                }

                previewWidth = tmpWidth;
                previewHeight = tmpHeight;

                Log.d("!!!!!!!!!!!!!",
                        "height:" + String.valueOf(height) + "width:" + String.valueOf(width));
                Log.d("!!!!!!!!!!!!!",
                        "previewHeight:" + String.valueOf(previewHeight)
                        + "previewWidth:" + String.valueOf(previewWidth));

                // This swaps back into the view's frame before scaling. The chosen size is set on
                // the camera below and also sets the view's layout size.
                float tmpHeightF = 0;
                float tmpWidthF = 0;
                // In portrait the chosen size is swapped back into the view's orientation, so a
                // 640x480 preview becomes 480 wide by 640 high.
                if (isPortrait) {
                    tmpHeightF = previewWidth;
                    tmpWidthF = previewHeight;
                } else {
                    tmpHeightF = previewHeight;
                    tmpWidthF = previewWidth;
                }

                float factH = 0f;
                float factW = 0f;
                float fact = 0f;

                // Uses the smaller of the two ratios so that the scaled view fits inside the
                // surface and keeps the preview's aspect ratio. Example: surface 480x800, view
                // 480x640: factH = 800/640 = 1.25 and factW = 480/480 = 1.0, so fact = 1.0 and the
                // layout becomes 480x640.
                factH = height / tmpHeightF;
                factW = width / tmpWidthF;
                if (factH < factW) {
                    fact = factH;
                } else {
                    fact = factW;
                }

                ViewGroup.LayoutParams layoutParams = cameraView.getLayoutParams();
                layoutParams.height = (int) (tmpHeightF * fact);
                layoutParams.width = (int) (tmpWidthF * fact);
                cameraView.setLayoutParams(layoutParams);

                // The preview size is set in the camera's landscape order, previewWidth by
                // previewHeight, not in the view's swapped order.
                params.setPreviewSize(previewWidth, previewHeight);
                camera.setParameters(params);
                // Preview starts only after the parameters are applied, because changing the
                // preview size while a preview runs can fail.
                camera.startPreview();
            } catch (Exception e) {
                Log.e("CameraView", "surfaceChanged:" + e.getMessage());
            }
        }

        // Surfaceが削除されたときに行う処理
        public void surfaceDestroyed(SurfaceHolder holder) {
            try {
                // The preview callback is cleared and the preview stopped before release; camera
                // is then set to null so that taps no longer reach it.
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                camera = null;
            } catch (Exception e) {
                Log.e("CameraView", "surfaceDestroyed:" + e.getMessage());
            }
        }
    };

    // プレビュー表示時のフォーカスに応じた写真の撮影
    private Camera.AutoFocusCallback takePictureAutoFocusCallback = new Camera.AutoFocusCallback() {

        public void onAutoFocus(boolean success, Camera camera) {
            try {
                // Takes the picture whether or not focusing succeeded, and passes only the JPEG
                // callback, with no shutter or raw callbacks.
                camera.takePicture(null, null, cameraPictureCallback);
            } catch (Exception e) {

            }
        }
    };

    Camera.PictureCallback cameraPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            try {
                // 撮影した画像を保存するファイルを作成
                int quality = 80;
                // These values are copied at the moment the picture arrives, so the result
                // reflects the most recent location and sensor updates.
                float tmpLatitude = getLatitude();
                float tmpLongitude = getLongitude();
                float tmpAltitude = getAltitude();
                float[] tmpAcceleration = getAcceleration();
                float[] tmpOrientation = getOrientation();

                File dirFolder = new File(dirName);

                if (!dirFolder.exists()) {
                    // mkdir creates only the last folder level; if a parent folder is missing, the
                    // directory is not created and the write below fails into the catch.
                    dirFolder.mkdir();
                }
                String fileName = "";
                if (pictFileName == null || pictFileName.length() == 0) {
                    fileName = dirName + "/" + getFileName();
                } else {
                    fileName = dirName + "/" + pictFileName;
                }
                // Landscape shots are written as the raw JPEG bytes. Portrait shots are decoded,
                // rotated through Util with the argument 1, and re-encoded at quality 80.
                if (getDisplayRotationOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                    Util.byte2file(data, fileName);
                } else {
                    Bitmap bufBmp = Util.byte2bmp(data, 1);
                    Bitmap resultBmp = Util.bmpRotate2file(
                            bufBmp,
                            1,
                            quality);
                    Util.bmp2file(resultBmp, fileName, quality);
                }

                Intent intent = new Intent();

                // The caller reads these extra names: the file path, the position, three
                // acceleration values, three orientation values and mapviewflg.
                intent.putExtra("filename", fileName);
                intent.putExtra("latitude", tmpLatitude);
                intent.putExtra("longitude", tmpLongitude);
                intent.putExtra("altitude", tmpAltitude);
                intent.putExtra("acceleration1", tmpAcceleration[0]);
                intent.putExtra("acceleration2", tmpAcceleration[1]);
                intent.putExtra("acceleration3", tmpAcceleration[2]);
                intent.putExtra("orientation1", tmpOrientation[0]);
                intent.putExtra("orientation2", tmpOrientation[1]);
                intent.putExtra("orientation3", tmpOrientation[2]);
                intent.putExtra("mapviewflg", locationChangeFlg == true ? false : true);

                // The result must be set before finish so that the caller receives it.
                setResult(RESULT_OK, intent);

                camera.startPreview();
                finish();
            } catch (Exception e) {
                Log.e("", "" + e.toString());
            }

            // Runs after the try block whether it succeeded or failed.
            if (isContinue) {
                camera.startPreview();
            }
        }

        // The file name is the local time to the second, as 14 digits plus ".jpg", so two shots
        // within one second get the same name.
        private String getFileName() {
            Calendar calendar = Calendar.getInstance();

            Date date = calendar.getTime();
            // DateFormatで表示形式を指定する
            DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");

            return df.format(date) + ".jpg";
        }
    };

    /**
     * 写真の撮影処理
     */
    public void takePicture() {
        // A second capture path, run from TakePictureTask. It writes the JPEG with quality 80 and
        // no rotation, and always uses a timestamped name in dirName, ignoring pictFileName.
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                int quality = 80;
                CameraActivity cameraActivity = CameraActivity.this;
                try {
                    float tmpLatitude = cameraActivity.getLatitude();
                    float tmpLongitude = cameraActivity.getLongitude();
                    float tmpAltitude = cameraActivity.getAltitude();
                    float[] tmpAcceleration = cameraActivity.getAcceleration();
                    float[] tmpOrientation = cameraActivity.getOrientation();

                    // 撮影した画像を保存するファイルを作成
                    String filename = getFileName(cameraActivity.dirName);

                    // 作成したファイルに画像データを書き込む
                    Util.byte2file(data, filename, quality);

                    Intent intent = new Intent();

                    intent.putExtra("filename", filename);
                    intent.putExtra("latitude", tmpLatitude);
                    intent.putExtra("longitude", tmpLongitude);
                    intent.putExtra("altitude", tmpAltitude);
                    intent.putExtra("acceleration1", tmpAcceleration[0]);
                    intent.putExtra("acceleration2", tmpAcceleration[1]);
                    intent.putExtra("acceleration3", tmpAcceleration[2]);
                    intent.putExtra("orientation1", tmpOrientation[0]);
                    intent.putExtra("orientation2", tmpOrientation[1]);
                    intent.putExtra("orientation3", tmpOrientation[2]);
                    intent.putExtra("mapviewflg", locationChangeFlg == true ? false : true);

                    cameraActivity.setResult(RESULT_OK, intent);

                    camera.startPreview();
                    cameraActivity.finish();
                } catch (Exception e) {
                    Log.e("", "" + e.toString());
                }

                if (isContinue) {
                    camera.startPreview();
                }
            }

            private String getFileName(String folderName) {
                File dirFolder = new File(folderName);

                if (!dirFolder.exists()) {
                    dirFolder.mkdir();
                }

                Calendar calendar = Calendar.getInstance();

                Date date = calendar.getTime();
                // DateFormatで表示形式を指定する
                DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");

                String filename = folderName + "/" + df.format(date) + ".jpg";

                return filename;
            }
        });
    }

    private void initLocationManager() {
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    }

    private void initSensor() {
        // センサーマネージャを取得します
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        // センサー一覧を取得します
        List<Sensor> sensors;

        // 加速度センサのデータを取得する準備をします
        sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        // Takes the first matching sensor; if the list is empty, the field stays null and
        // runLocation skips registering it.
        if (sensors.size() > 0) {
            accelerometerSensor = sensors.get(0);
        }

        // 地磁気センサのデータを取得する準備をします
        sensors = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
        if (sensors.size() > 0) {
            orientationSensor = sensors.get(0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        // Runs whether or not runLocation registered anything; both managers are set in onCreate,
        // so they are non-null here.
        stopLocation();
        super.onDestroy();
    }

    private void stopLocation() {
        // 位置情報の取得を停止
        locationManager.removeUpdates(this);
        // センサーマネージャーの停止
        sensorManager.unregisterListener(this);
    }

    private void runLocation() {
        try {

            Location location = null;

            if (location != null) {
                setLocationValue(location);
            } else {
                LocationService.getRunstate();
            }

            // Applies the same all-zero fallback as startExeCamera, so a position is present in
            // the result before any GPS fix arrives.
            if (mLatitude == 0 && mLongitude == 0 && mAltitude == 0) {
                mLatitude = defaultLatitude;
                mLongitude = defaultLongitude;
                mAltitude = defaultAltitude;
            }

            Criteria criteria = new Criteria();
            criteria.setPowerRequirement(Criteria.POWER_HIGH);
            criteria.setAccuracy(Criteria.ACCURACY_FINE);

            locationManager.getBestProvider(criteria,
                    true);

            // 位置情報の更新を設定
            int time = 1000; // 1秒ごと
            int distance = 1; // 1m移動ごと
            // Requests GPS fixes no more often than about once a second, and only for moves of at
            // least 1 m.
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, time, distance, this);
        } catch (Exception e) {
            Log.e("CameraEx", "onResume:" + e.getMessage());
        }
        // Sensor registration is outside the try block, so it still happens if the GPS request
        // throws.
        if (accelerometerSensor != null) {
            // センサーの加速度更新イベントを開始します
            sensorManager.registerListener(this, accelerometerSensor,
                    SensorManager.SENSOR_DELAY_FASTEST);
        }
        if (orientationSensor != null) {
            // センサーの方位角更新イベントを開始します
            sensorManager.registerListener(this, orientationSensor,
                    SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Returns true without adding items, so the options menu is allowed but empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every item, including MENU_ITEM0, is consumed without any action.
        switch (item.getItemId()) {

        case MENU_ITEM0:
        default:
            return true;
        }
    }

    @Override
    public void onLocationChanged(Location location) {

        // Overwrites the shared position, so any capture that happens after this reads the new
        // fix.
        setLocationValue(location);

        gpsInfoText = "GPS : 取得済 緯度" + String.valueOf(mLatitude)
                + " 経度:" + String.valueOf(mLongitude)
                + " 高さ:" + String.valueOf(mAltitude);

        locationChangeFlg = true;

        // The toast is shown only in defcamera mode, where there is no cameraText; in preview mode
        // the text view shows the status instead.
        if (locationChangeCount == 0) {
            if (defcamera) {
                Toast toast = Toast.makeText(this, gpsInfoText, Toast.LENGTH_SHORT);
                toast.show();
            }
        }

        if (cameraText != null) {
            cameraText.setTextColor(Color.GREEN);
            cameraText.setText(gpsInfoText);
        }

    }

    /**
     * 位置情報を設定
     *
     * @param location
     */
    public void setLocationValue(Location location) {
        // Narrowing from double to float keeps about 7 significant digits, so a longitude such as
        // 139.766083 is stored as roughly 139.76608.
        mLatitude = (float) location.getLatitude();
        mLongitude = (float) location.getLongitude();
        mAltitude = (float) location.getAltitude();
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // センサの数値を小数点第一位までに制限します
        for (int idx = 0; idx < 3; idx++) {
            int w = (int) (event.values[idx] * 10);
            event.values[idx] = (float) w / 10f;
        }

        // One listener serves both sensors, so the event's sensor is compared by identity to
        // choose the target array.
        if (event.sensor == accelerometerSensor) {
            // 加速度センサの値を取得します
            acceleration[0] = event.values[0];
            acceleration[1] = event.values[1];
            acceleration[2] = event.values[2];
        }
        if (event.sensor == orientationSensor) {
            // 地磁気センサの値を取得します
            orientation[0] = event.values[0];
            orientation[1] = event.values[1];
            orientation[2] = event.values[2];
        }
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        boolean isCreateFile = true;

        // Both names are computed before the switch; datedFileName uses the time at which the
        // result arrives, not the time of the shot.
        String dstFileName = dirName + "/" + pictFileName;
        String datedFileName = dirName + "/" + Util.getDateTime("yyyyMMddHHmmss") + ".jpg";

        switch (reqCode) {
        // The returned content URI is resolved to a file path through the DATA column, and that
        // file is copied to dstFileName.
        case REQUEST_CAMERA_XPEIRA:
            // Any result code other than RESULT_CANCELED with returned data is accepted.
            if (resultCode != RESULT_CANCELED && data != null) {
                float tmpLatitude = getLatitude();
                float tmpLongitude = getLongitude();
                float tmpAltitude = getAltitude();
                float[] tmpAcceleration = getAcceleration();
                float[] tmpOrientation = getOrientation();
                ContentResolver cr = getContentResolver();
                String[] columns = {
                    MediaStore.Images.ImageColumns.DATA
                };
                Cursor c = cr.query(data.getData(), columns, null, null, null);
                c.moveToFirst();
                String sourceFileName = new File(c.getString(0)).getPath();
                c.close();

                try {
                    Util.copyFile(sourceFileName, dstFileName, true);
                } catch (Exception e) {
                    isCreateFile = false;
                }

                Intent intent = new Intent();

                // When the temporary name was used, the reported path is the dated name, because
                // the rename after the switch moves the file there.
                if (!pictFileName.equals(TEMPFILENAME)) {
                    intent.putExtra("filename", dstFileName);
                } else {
                    intent.putExtra("filename", datedFileName);
                }
                intent.putExtra("latitude", tmpLatitude);
                intent.putExtra("longitude", tmpLongitude);
                intent.putExtra("altitude", tmpAltitude);
                intent.putExtra("acceleration1", tmpAcceleration[0]);
                intent.putExtra("acceleration2", tmpAcceleration[1]);
                intent.putExtra("acceleration3", tmpAcceleration[2]);
                intent.putExtra("orientation1", tmpOrientation[0]);
                intent.putExtra("orientation2", tmpOrientation[1]);
                intent.putExtra("orientation3", tmpOrientation[2]);
                intent.putExtra("mapviewflg", locationChangeFlg == true ? false : true);

                // A failed copy still returns the intent, but with RESULT_CANCELED.
                if (isCreateFile) {
                    setResult(RESULT_OK, intent);
                } else {
                    setResult(RESULT_CANCELED, intent);
                }
            }
            break;

        case REQUEST_CAMERA_EXE:
            if (resultCode == RESULT_OK) {
                float tmpLatitude = getLatitude();
                float tmpLongitude = getLongitude();
                float tmpAltitude = getAltitude();
                float[] tmpAcceleration = getAcceleration();
                float[] tmpOrientation = getOrientation();

                // A null tempDirName means the capture app wrote straight into dirName, so there
                // is nothing to copy.
                if (tempDirName == null) {
                    isCreateFile = true;

                } else {
                    try {
                        Util.copyFile(tempDirName + "/"
                    + pictFileName, dstFileName, true);
                    } catch (IOException e) {
                        isCreateFile = false;
                    }

                }
                Intent intent = new Intent();

                if (!pictFileName.equals(TEMPFILENAME)) {
                    intent.putExtra("filename", dstFileName);
                } else {
                    intent.putExtra("filename", datedFileName);
                }

                intent.putExtra("latitude", tmpLatitude);
                intent.putExtra("longitude", tmpLongitude);
                intent.putExtra("altitude", tmpAltitude);
                intent.putExtra("acceleration1", tmpAcceleration[0]);
                intent.putExtra("acceleration2", tmpAcceleration[1]);
                intent.putExtra("acceleration3", tmpAcceleration[2]);
                intent.putExtra("orientation1", tmpOrientation[0]);
                intent.putExtra("orientation2", tmpOrientation[1]);
                intent.putExtra("orientation3", tmpOrientation[2]);
                intent.putExtra("mapviewflg", locationChangeFlg == true ? false : true);

                if (isCreateFile) {
                    setResult(RESULT_OK, intent);
                } else {
                    setResult(RESULT_CANCELED, intent);
                }
            }
            break;
        }

        // Runs after the switch for any request code and any result code, so the rename is
        // attempted even after a cancelled capture.
        if (pictFileName.equals(TEMPFILENAME)) {
            Util.remaneFile(dstFileName, datedFileName);
        }

        String tmpFileName = dstFileName;
        if (pictFileName.equals(TEMPFILENAME)) {
            tmpFileName = datedFileName;
        }

        // The EXIF orientation stays 0 if the tag is absent or the file cannot be read.
        int orientation = 0;
        try {
            ExifInterface exif = new ExifInterface(tmpFileName);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
        } catch (IOException e) {
            Log.e("ItemActivity", "Exif情報取得エラー");
            e.printStackTrace();
        }

        int rotateState = Util.orientation2RotateType(orientation);

        try {
            // Rotates the file in place at quality 80. On failure the method returns before
            // finish, so the activity stays open.
            Util.bmpRotate2file(tmpFileName, rotateState, 80);
        } catch (Exception e) {
            Log.d("ERR", datedFileName + ":" + e.getMessage());
            return;
        }

        this.finish();

    }

    public boolean existsFile(String fileName) {
        File file = new File(fileName);

        // Returns false for a missing path; the check is made on the path string alone, without
        // opening the file.
        return file.exists();
    }

    /**
     * Shows a "saving" dialog while doInBackground calls takePicture on a worker thread.
     * takePicture only starts the capture and the JPEG arrives later in its callback, so the
     * dialog closes before the file is written.
     */
    public class TakePictureTask extends AsyncTask<String, Integer, String> {
        private ProgressDialog progressDialog;
        private Camera camera = null;

        public TakePictureTask(Context context, Camera camera) {
            this.camera = camera;
            // The dialog is built from the given context and shown in onPreExecute, which runs on
            // the UI thread.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("保存中…");
        }

        @Override
        public void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            takePicture();
            return "";
        }

        @Override
        protected void onPostExecute(String str) {
            progressDialog.dismiss();
        }
    }

}
