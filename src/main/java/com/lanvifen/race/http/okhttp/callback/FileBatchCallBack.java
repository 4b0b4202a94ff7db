package com.lanvifen.race.http.okhttp.callback;

/**
 * A FileCallBack executed again for each file of a batch; setBatchFile names the next target.
 */
public abstract class FileBatchCallBack extends FileCallBack {

    public FileBatchCallBack() {
        super(null, null);
    }

    public FileBatchCallBack(String destFileDir, String destFileName) {
        super(destFileDir, destFileName);
    }

    public void setBatchFile(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }
}
