/*
 * Adapts the file-download callbacks to the progress popup. onFileStart creates the popup on first
 * use and shows it, and onLoading forwards progress to it. onSuccess or onFailure switch the popup
 * to a result icon, then close it one second later from a Timer. Only the success path calls the
 * subclass hook downSuccess, and only when a popup exists.
 */
package com.lanvifen.race.http;

import android.app.Activity;
import android.os.Bundle;

import com.lanvifen.race.http.okhttp.NetWorkRequest;
import com.lanvifen.race.utils.LogUtils2;

import java.util.Timer;
import java.util.TimerTask;

public abstract class NetWorkFileReqVideoUtil implements NetWorkRequest.NetWorkFileCallBack {
    private static final String TAG = "NetWorkFileReqVideoUtil";
    private OraltrainingDownLoadDialog downLoadDialog;
    private String url;
    private Activity mContext;
    private Timer timer;

    public NetWorkFileReqVideoUtil(Activity context, OraltrainingDownLoadDialog downLoadDialog, String url) {
        this.url = url;
        this.downLoadDialog = downLoadDialog;
        this.mContext = context;
    }

    public NetWorkFileReqVideoUtil(Activity context, OraltrainingDownLoadDialog downLoadDialog) {
        this.downLoadDialog = downLoadDialog;
        this.mContext = context;
    }

    @Override
    public void onFileStart() {
        // The popup is built here when the constructor received null, using the stored activity as
        // both context and anchor source.
        if (downLoadDialog == null)
            downLoadDialog = new OraltrainingDownLoadDialog(mContext);
        downLoadDialog.showOraltrainingDLWindow(mContext);
    }

    @Override
    public void onLoading(float progress) {
        if (downLoadDialog != null) downLoadDialog.setPopProgress(progress);
    }

    @Override
    public void onSuccess(String t) {
        LogUtils2.logDebug("downdetails", "onSuccess======1=========");
        if (downLoadDialog != null) {
            downLoadDialog.showOraltrainingDLFinishIcon();
        }
        // Each result callback replaces the timer field; the final local copy lets the task cancel
        // exactly the Timer that scheduled it, which ends that Timer's thread after its single
        // run.
        timer = new Timer();
        final Timer successTimer = timer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                successTimer.cancel();
                LogUtils2.logDebug("downdetails", "onSuccess===2============");
                // This runs on the Timer's background thread, so downSuccess is invoked off the UI
                // thread; only the dismiss itself is posted to the UI thread by the dialog.
                if (downLoadDialog != null) {
                    downLoadDialog.oraltrainingDLWindowDismiss(mContext);
                    downSuccess();
                }

            }
        }, 1000);
    }

    @Override
    public void onFailure(Bundle errbBundle, String msg) {
        LogUtils2.logError("downdetails", "onFailure===msg============" + msg);
        LogUtils2.logError("downdetails", "onFailure===3============");
        if (downLoadDialog != null) downLoadDialog.showOraltrainingDLFailedIcon();
        timer = new Timer();
        final Timer failureTimer = timer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                failureTimer.cancel();
                LogUtils2.logError("downdetails", "onFailure===4============");
                // Failure closes the popup the same way but never calls downSuccess.
                if (downLoadDialog != null) downLoadDialog.oraltrainingDLWindowDismiss(mContext);
            }
        }, 1000);
    }

    public abstract void downSuccess();
}
