/*
 * Runs APK downloads on a cached thread pool through one eagerly created singleton, allowing one
 * active request at a time. download checks the last request, recreates the target file and then
 * submits a new UpdateDownloadRequest that reports to the given UpdateCallback.
 */
package com.lanvifen.race.update;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

public class UpdateDownloader {

    private static UpdateDownloader instance = new UpdateDownloader();
    private ThreadPoolExecutor executor;
    private UpdateDownloadRequest currentRequest;

    private UpdateDownloader() {
        this.executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
    }

    public static UpdateDownloader getInstance() {
        return instance;
    }

    public void download(String url, String filePath, UpdateCallback callback) {
        // 已有请求在下载中时不再重复提交
        if (currentRequest != null && currentRequest.isDownloading()) {
            return;
        }
        prepareFile(filePath);
        currentRequest = new UpdateDownloadRequest(url, filePath, callback);
        Future<?> submit = executor.submit(currentRequest);
        new WeakReference<>(submit);
    }

    private void prepareFile(String filePath) {
        // Deletes any old file, creates the parent directories (the path up to the last slash) and
        // then an empty target file; a creation failure is only printed.
        File dirFile = new File(filePath.substring(0, filePath.lastIndexOf("/") + 1));
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
