package com.lanvifen.race.http.okhttp.entity;

import okhttp3.Call;

/**
 * A started download that stopDownload can find by its save path and cancel.
 */
public class DownloadInfoEntity {
    private String downloadUrl;
    private Call call;
    private String fileSavePath;

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public Call getCall() {
        return call;
    }

    public void setCall(Call call) {
        this.call = call;
    }

    public String getFileSavePath() {
        return fileSavePath;
    }

    public void setFileSavePath(String fileSavePath) {
        this.fileSavePath = fileSavePath;
    }
}
