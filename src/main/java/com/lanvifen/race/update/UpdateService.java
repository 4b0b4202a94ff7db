/*
 * Downloads an update package from the "url" extra to a fixed path on external storage and then
 * launches the installer with a file URI. onCreate sets apkPath before onStartCommand hands it to
 * UpdateDownloader. Every download callback calls showNotification, which rebuilds notification id
 * 0 from scratch each time. A missing extra or a download error shows the failure text, deletes
 * whatever is at apkPath and stops the service.
 */
package com.lanvifen.race.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.lanvifen.race.R;
import com.lanvifen.race.activity.MainActivity;

import java.io.File;

/**
 * description: 下载新版本安装包的服务
 */

public class UpdateService extends Service {
    /**
     * 更新下载url
     */
    private String downloadUrl = "";

    private String apkPath;

    private NotificationManager notificationManager;
    private Notification notification;

    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // A fixed name regardless of URL; createInstallIntent and deleteApkFile read this same
        // path.
        apkPath = Environment.getExternalStorageDirectory() + "/lanvifen/race/lanvifen_main.apk";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent and an intent without extras both take the failure branch.
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras != null) {
            downloadUrl = extras.getString("url");
            showNotification(getString(R.string.update_download_start), getString(R.string.update_download_start), 0);
            // 开始下载
            startDownload();
        } else {
            showNotification(getString(R.string.update_download_failed), getString(R.string.update_download_failed_msg), 0);
            deleteApkFile();
            stopSelf();
        }
        // Returns the base Service default rather than choosing a restart mode here.
        return super.onStartCommand(intent, flags, startId);
    }

    private void startDownload() {
        UpdateDownloader.getInstance().download(downloadUrl, apkPath, new UpdateCallback() {
            @Override
            public void onFailure(int percent, String error) {
                showNotification(getString(R.string.update_download_failed), getString(R.string.update_download_failed_msg), 0);
                deleteApkFile();
                stopSelf();
            }

            @Override
            public void onProgress(int total, int currentLen, String totalLen) {
                // The first callback argument, named total, is used as the percentage.
                showNotification(getString(R.string.update_download_processing), getString(R.string.update_download_processing), total);
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(int total, String filepath) {
                showNotification(getString(R.string.update_download_finish), getString(R.string.update_download_finish), 100);
                // The service is asked to stop before the installer starts; the install intent is
                // still built from apkPath.
                stopSelf();
                startActivity(createInstallIntent());
            }
        });
    }


    /**
     * 运行通知
     *
     * @param contentText 内容
     */
    public void showNotification(String title, String contentText, int progress) {
        buildNotification(title, contentText, progress);
    }

    /**
     * 构造下载的通知，
     *
     * @param contentText 内容
     */
    private void buildNotification(String title, String contentText, int progress) {
        // A new builder on every call, so no text or progress from an earlier call carries over.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.bg_message_race);
        builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                R.drawable.bg_message_race));
        builder.setContentTitle(getString(R.string.app_name));
        // Only values strictly between 0 and 100 draw a bar, without text; 0 at the start or 100
        // at completion clear the bar and show contentText, while e.g. 37 shows a 37/100 bar.
        if (progress > 0 && progress < 100) {
            builder.setProgress(100, progress, false);

        } else {
            builder.setProgress(0, 0, false);
            builder.setContentText(contentText);
        }

        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());
        builder.setTicker(title);

        Intent intent = new Intent();

        intent.setClass(this, MainActivity.class);

        builder.setContentIntent(PendingIntent.getActivity(this, 1, intent, 0));

        notification = builder.build();
        // Id 0 is the same on every call, so each call replaces the previous notification.
        notificationManager.notify(0, notification);

    }

    /**
     * 执行安装应用程序
     *
     * @return intent
     */
    private Intent createInstallIntent() {
        File file = new File(apkPath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.parse("file://" + file.toString()),
                "application/vnd.android.package-archive");
        return intent;
    }

    /**
     * Returns false when nothing is at apkPath or it is not a regular file; otherwise returns the
     * result of File.delete.
     */
    private boolean deleteApkFile() {
        File file = new File(apkPath);
        if (file.exists() && file.isFile()) {
            return file.delete();
        }
        return false;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
