/*
 * Streams a response body to disk on OkHttp's thread in 2048-byte chunks and returns the written
 * File as the parsed result, which OkHttpUtils then delivers.
 */
package com.lanvifen.race.http.okhttp.callback;

import com.lanvifen.race.http.okhttp.OkHttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;

/**
 * Saves the body to destFileDir/destFileName and reports inProgress with the fraction done (0-1)
 * and the total length.
 */
public abstract class FileCallBack extends Callback<File> {
    protected String destFileDir;
    protected String destFileName;

    public FileCallBack(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    @Override
    public File parseNetworkResponse(Response response, final int id) throws IOException {
        // Missing directories are created here; if creating them fails, the error shows up as an
        // exception when the FileOutputStream opens.
        File dir = new File(destFileDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, destFileName);
        // contentLength is -1 when the length is unknown; progress then stays 0 instead of being
        // divided by it.
        final long total = response.body().contentLength();
        byte[] buf = new byte[2048];
        long sum = 0;
        int len;
        try (InputStream is = response.body().byteStream(); FileOutputStream fos = new FileOutputStream(file)) {
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
                sum += len;
                // Example: with a total of 10000 and 4096 bytes read so far, progress is 0.4096.
                final float progress = total > 0 ? sum * 1.0f / total : 0f;
                // Each chunk posts its own Runnable to the main thread, capturing that chunk's
                // progress value.
                OkHttpUtils.getInstance().getDelivery().post(() -> inProgress(progress, total, id));
            }
            fos.flush();
        }
        return file;
    }
}
