/*
 * The class streams one HTTP GET body into a file through the shared OkHttp client, synchronously
 * on whatever thread runs it, and turns the running byte count into progress calls. The volatile
 * downloading flag lets other threads poll isDownloading. It is set before onStart and cleared
 * just before onComplete or onFailure is called.
 */
package com.lanvifen.race.update;

import com.lanvifen.race.http.okhttp.OkHttpUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the package to filePath on the executor's thread and reports there: onProgress at each
 * new whole percent, then onComplete, or onFailure with the percent reached.
 */
class UpdateDownloadRequest implements Runnable {
    private final String url;
    private final String filePath;
    private final UpdateCallback callback;
    private volatile boolean downloading;

    UpdateDownloadRequest(String url, String filePath, UpdateCallback callback) {
        this.url = url;
        this.filePath = filePath;
        this.callback = callback;
    }

    boolean isDownloading() {
        return downloading;
    }

    @Override
    public void run() {
        downloading = true;
        callback.onStart();
        // percent is declared outside the try so onFailure can report how far the download got. It
        // starts at 0, so the first progress call comes at 1%.
        int percent = 0;
        try (Response response = OkHttpUtils.getInstance().getOkHttpClient()
                .newCall(new Request.Builder().url(url).build()).execute()) {
            // A non-2xx reply becomes an IOException, so it reaches onFailure through the same
            // catch as network and file errors.
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " " + response.message());
            }
            long total = response.body().contentLength();
            long current = 0;
            byte[] buffer = new byte[8192];
            int len;
            try (InputStream in = response.body().byteStream(); FileOutputStream out = new FileOutputStream(filePath)) {
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    current += len;
                    // With a total of 2,000,000 bytes and 30,000 read, 30,000*100/2,000,000 gives
                    // 1. The product is a long, so large files don't overflow it. An unknown
                    // length (-1) or an empty body keeps now at 0, so onProgress is never called.
                    int now = total > 0 ? (int) (current * 100 / total) : 0;
                    if (now > percent) {
                        percent = now;
                        callback.onProgress(percent, (int) current, String.valueOf(total));
                    }
                }
            }
            downloading = false;
            callback.onComplete(100, filePath);
        } catch (IOException e) {
            downloading = false;
            callback.onFailure(percent, e.toString());
        }
    }
}
