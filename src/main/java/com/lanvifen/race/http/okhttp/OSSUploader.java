package com.lanvifen.race.http.okhttp;

import android.content.Context;

import com.lanvifen.race.utils.OssUploader;

import java.io.File;

/**
 * The older upload entry point: sends one file through OssUploader's order-then-upload flow,
 * under its own file name, without reusing a cached order.
 */
class OSSUploader {
    private final OssUploader uploader;

    OSSUploader(Context context, NetWorkRequest.OSSUploadCallback callback) {
        uploader = new OssUploader(context, callback);
    }

    void upload(String type, String path, int format, int id) {
        String fileName = new File(path).getName();
        uploader.upload(path, id, fileName, type, "", fileName, false);
    }
}
