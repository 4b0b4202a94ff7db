/* Stand-in for the Baidu face SDK's FaceLivenessActivity (camera liveness check; SDK not served,
 * native). Instead of the camera it "captures" a generated face picture a moment after the screen
 * shows, and reports it as the SDK does: onLivenessCompletion, then faceCollectSuccess with the
 * base64 JPEG images, or faceCollectFailure(state, "failure_collect") when the check failed. */
package com.baidu.idl.face.platform.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.baidu.idl.face.platform.FaceStatusEnum;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public class FaceLivenessActivity extends Activity {
    private static final long CAPTURE_DELAY_MS = 1500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView tipsView;
    private String state;
    private boolean captured;

    /** Runs posted work only while its activity is still alive. */
    public static class WeakHandler {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final WeakReference<Activity> activity;

        public WeakHandler(Activity activity) {
            this.activity = new WeakReference<>(activity);
        }

        public boolean postDelayed(final Runnable runnable, long delayMillis) {
            return handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Activity target = activity.get();
                    if (target != null && !target.isFinishing()) {
                        runnable.run();
                    }
                }
            }, delayMillis);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tipsView = new TextView(this);
        tipsView.setGravity(Gravity.CENTER);
        tipsView.setText("请把脸移入框内");
        // Only a centred tip text fills the screen here. The SDK's liveness screen shows a live
        // camera preview instead.
        setContentView(tipsView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!captured) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!captured && !isFinishing()) {
                        captured = true;
                        HashMap<String, String> images = new HashMap<>();
                        images.put("bestImage0", captureFace());
                        onLivenessCompletion(FaceStatusEnum.OK, "活体检测成功", images);
                    }
                }
            }, CAPTURE_DELAY_MS);
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /** The collect mode the caller works in; it is passed back as the code of a failure. */
    public void setState(String state) {
        this.state = state;
    }

    public void onLivenessCompletion(FaceStatusEnum status, String message, HashMap<String, String> base64ImageMap) {
        Log.d("FaceLivenessActivity", "liveness " + status + " " + message);
        if (status == FaceStatusEnum.OK && base64ImageMap != null && !base64ImageMap.isEmpty()) {
            tipsView.setText(message);
            faceCollectSuccess(status.name(), base64ImageMap);
        } else {
            faceCollectFailure(state, "failure_collect");
        }
    }

    protected void faceCollectSuccess(String errorCode, HashMap<String, String> imageMap) {
    }

    protected void faceCollectFailure(String code, String reason) {
        tipsView.setText("人脸采集失败");
    }

    protected void ossUpload(String state, String url) {
        tipsView.setText("oss_upload_success".equals(state) ? "人脸上传成功" : "人脸上传失败");
    }

    /** Writes the first image of imageMap (base64 JPEG) to dir/fileName; the file is returned even when nothing could be written. */
    public File bestImage(String dir, String fileName, HashMap<String, String> imageMap) {
        File file = new File(dir, fileName);
        if (imageMap == null || imageMap.isEmpty()) {
            return file;
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(Base64.decode(imageMap.values().iterator().next(), Base64.NO_WRAP));
        } catch (IOException | IllegalArgumentException e) {
            Log.e("FaceLivenessActivity", "bestImage", e);
        }
        return file;
    }

    private static String captureFace() {
        Bitmap face = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(face);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(240, 200, 170));
        canvas.drawOval(40, 50, 200, 270, paint);
        paint.setColor(Color.DKGRAY);
        canvas.drawCircle(90, 140, 10, paint);
        canvas.drawCircle(150, 140, 10, paint);
        canvas.drawRect(95, 215, 145, 222, paint);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        face.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
    }
}
