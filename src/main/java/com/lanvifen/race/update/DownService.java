/*
 * Runs as a started service that downloads an update package from the "url" extra and hands it to
 * the system installer. onCreate must run first: it creates the notification channel, the
 * main-thread DownloadHandler and the progress notification with id 100 that every later step
 * updates. Download callbacks post percentage codes to the handler, which rewrites that
 * notification on the main thread. On completion the file is passed to the installer, the service
 * stops and the notification is cancelled; failures post -1 and stop the service.
 */
package com.lanvifen.race.update;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.lanvifen.race.EkwRaceApp;
import com.lanvifen.race.R;
import com.lanvifen.race.activity.MainActivity;
import com.lanvifen.race.activity.thirdpartylogin.StuLoginMainAct;
import com.lanvifen.race.config.AppPaths;
import com.lanvifen.race.datamanager.AppPrefs;
import com.lanvifen.race.provider.ApkProvider;
import com.lanvifen.race.provider.ProviderUtil;
import com.lanvifen.race.utils.LogUtils2;
import com.lanvifen.utils.CodeGenUtil;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * description: 下载并安装新版本的服务
 */

public class DownService extends Service {

    /**
     * Held through a WeakReference so this static field does not keep an activity that has
     * finished from being garbage collected.
     */
    private static WeakReference<Activity> currentActivityRef;

    public static void setCurrentActivity(Activity activity) {
        currentActivityRef = new WeakReference<>(activity);
    }

    /**
     * The full class name, used as the log tag for the download and install logs.
     */
    private final String TAG = getClass().getName();

    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;

    /**
     * Shared by the channel created in onCreate and by the builder, so on API 26+ the notification
     * is posted on this channel; CHANNEL_NAME is the label shown to the user.
     */
    private final String CHANNEL_ID = "lanvifen_race_update";
    private final String CHANNEL_NAME = "版本更新";

    /**
     * Opens MainActivity or the login screen, chosen once in onCreate from the login state at that
     * moment.
     */
    PendingIntent contentIntent;

    /**
     * Created in onCreate on the main thread, so callbacks from any thread reach the notification
     * through the main looper.
     */
    DownloadHandler handler;
    /**
     * 更新下载url
     */
    private String downloadUrl;

    /**
     * Built in startDownload by plain string concatenation of AppPaths.packageDir and the file
     * name, and given to the downloader as the target path.
     */
    private String apkPath;

    /**
     * apk文件
     */
    private File apkFile = null;

    long lastNotifyTime = 0L;


    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; returning null means clients cannot bind to it.
        return null;
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onCreate() {
        // 新建handler
        handler = new DownloadHandler(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; on older versions NotificationCompat
        // ignores the builder's channel id.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);

            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);

            channel.setBypassDnd(true);

            channel.setDescription("应用内更新下载安装包进度显示");
            // Lights, vibration and sound are all turned off so that frequent progress updates
            // stay silent.
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setVibrationPattern(new long[]{0});

            channel.setSound(null, null);

            // Creating a channel whose id already exists does not add a second one, so running
            // this on every onCreate is harmless.
            notificationManager.createNotificationChannel(channel);
        }

        Intent intent = new Intent();
        // The login state is read only here; if it changes during the download, tapping still
        // opens the screen chosen now.
        if (AppPrefs.getInstance().isLoggedIn())
            intent.setClass(this, MainActivity.class);
        else
            intent.setClass(this, StuLoginMainAct.class);

        contentIntent = PendingIntent.getActivity(this, 1, intent, 0);

        // 实例化Notification
        notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);

        // Starts as a determinate bar at 0 of 100, not ongoing and auto-cancelling, so the user
        // can dismiss it while the download runs.
        notificationBuilder
                .setContentTitle("版本升级")
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setContentText("正在下载")
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setTicker("翼赛版本升级")
                .setWhen(System.currentTimeMillis())
                .setProgress(100, 0, false)
                .setOngoing(false)
                .setSmallIcon(R.mipmap.ic_launcher);
        // Id 100 is reused by onStartCommand, DownloadHandler and the cancel on completion, so
        // they all act on this one notification.
        notificationManager.notify(100, notificationBuilder.build());

        super.onCreate();
    }

    /**
     * @param intent 意图
     * @return 1
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as the system passes when it restarts a sticky service, and missing
        // extras are both treated as a failed download.
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // If the "url" key is absent this is null, and startDownload then returns at its
                // blank check.
                downloadUrl = extras.getString("url");

                //开始下载
                startDownload();
            } else {
                notificationBuilder.setContentText("网络错误，下载失败");
                notificationManager.notify(100, notificationBuilder.build());
                stopSelf();
            }

        } else {
            notificationBuilder.setContentText("网络错误，下载失败");
            notificationManager.notify(100, notificationBuilder.build());
            stopSelf();
        }

        // 1 is Service.START_STICKY: the system may recreate the service after killing it and call
        // this again with a null intent, which the branch above treats as failure.
        return 1;
    }

    public void startDownload() {

        // A blank URL returns here without changing the notification or stopping the service.
        if (CodeGenUtil.isBlank(downloadUrl)) {
            return;
        }

        // Always the fixed name from getApkFileName, so every download targets the same path.
        final String fileName = getApkFileName(downloadUrl);

        apkPath = AppPaths.packageDir + fileName;

        /**
         * 判断是否挂载了SD卡
         */
        String storageState = Environment.getExternalStorageState();
        // Needs mounted external storage and a non-blank name; otherwise it logs, posts -1 for the
        // failure text and stops.
        if (storageState.equals(Environment.MEDIA_MOUNTED) && !CodeGenUtil.isBlank(fileName)) {

            UpdateDownloader.getInstance().download(downloadUrl, apkPath,
                    new UpdateCallback() {
                        @Override
                        public void onFailure(int percent, String error) {
                            LogUtils2.logError(TAG, "getFileFromServer——>onFailure");
                            // -1 makes DownloadHandler set the failure text while keeping the last
                            // progress value on the bar.
                            handler.sendEmptyMessage(-1);
                            stopSelf();
                        }

                        @Override
                        public void onProgress(int code, int currentLen, String message) {
                            try {
                                LogUtils2.logDebug(TAG, "————progress:" + code + "   " + message);
                                LogUtils2.logError("progress", "progress——>" + code);

                                Message msg = Message.obtain();
                                // code is used as the percentage: 100 selects the "下载完成" text, -1
                                // the failure text, and any other value, e.g. 42, shows "进度(42%) :
                                // " with a 42/100 bar.
                                msg.what = code;
                                handler.sendMessage(msg);

                            } catch (Exception e) {
                                handler.sendEmptyMessage(-1);
                                LogUtils2.logError(TAG, "getFileFromServer——>下载新版本失败");
                                Toast.makeText(getApplicationContext(), "下载新版本失败", Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onComplete(int total, String filepath) {
                            LogUtils2.logDebug(TAG, "————onFinished:");
                            // Rebuilt with File(parent, child) from packageDir and fileName rather
                            // than taken from apkPath.
                            apkFile = new File(AppPaths.packageDir, fileName);
                            // 安装应用
                            try {
                                // Waits 500 ms on whichever thread delivers the callback; if
                                // interrupted, the install, stopSelf and cancel are all skipped.
                                Thread.sleep(500);
                                installApk(apkFile);
                                LogUtils2.logError(TAG, "——4——installApk");
                                stopSelf();
                                // Removes notification 100 once the installer has been asked to
                                // start.
                                notificationManager.cancel(100);
                                LogUtils2.logError(TAG, "——5——stopSelf");
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }
                    });
        } else {
            LogUtils2.logError(TAG, "getFileFromServer——>无存储空间或apkName为空");
            handler.sendEmptyMessage(-1);
            stopSelf();
        }

    }


    /**
     * 删除Apk文件(暂停下载时调用)
     */
    private boolean deleteApkFile() {
        // Returns false while no download has completed (apkFile still null) or when the path is
        // missing or not a regular file; otherwise returns the result of File.delete.
        if (apkFile == null)
            return false;
        if (apkFile.exists() && apkFile.isFile()) {
            return apkFile.delete();
        }
        return false;
    }

    /**
     * 安装新版本
     *
     * @param file file文件
     */
    protected void installApk(File file) {
        Intent intent = new Intent();
        // 执行动作
        intent.setAction(Intent.ACTION_VIEW);
        // NEW_TASK is required because a Service context has no activity task to start the
        // installer in.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= 24) {//判读版本是否在7.0以上
            // 授予临时读取权限
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri apkUri = ApkProvider.getUriForFile(this, ProviderUtil.getApkProviderName(this), file);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        startActivity(intent);
        // Runs after the installer activity has been requested.
        EkwRaceApp.getInstance().finishAll();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops progress or failure messages still queued, so none of them touch the builder after
        // the service is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Static, with only a weak service reference, so queued messages do not keep a destroyed
     * service alive; the default Handler constructor binds it to the main looper because onCreate
     * creates it.
     */
    static class DownloadHandler extends Handler {
        WeakReference<DownService> serviceRef;

        public DownloadHandler(DownService service) {
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            DownService service = serviceRef.get();

            switch (msg.what) {
                case 100:
                    service.notificationBuilder.setContentText("下载完成")
                            .setProgress(100, msg.what, false);
                    break;
                case -1:
                    service.notificationBuilder.setContentText("网络错误，下载失败");
                    break;
                default:
                    service.notificationBuilder.setContentText("进度(" + msg.what + "%) : ")
                            .setProgress(100, msg.what, false);
                    break;
            }
            // Every message re-posts notification 100 with the builder's updated state.
            service.notificationManager.notify(100, service.notificationBuilder.build());
        }
    }

    /**
     * 获取保存升级安装包的文件名
     *
     * @param urlStr urlStr
     * @return apkFileName
     */
    protected String getApkFileName(String urlStr) {


        // urlStr is ignored; the name never depends on the download URL.
        return "lanvifen_race.apk";
    }
}
