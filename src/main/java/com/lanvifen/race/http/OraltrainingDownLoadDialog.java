/*
 * Manages one reusable PopupWindow that reports download and media-compose progress over an
 * activity. The show methods inflate it once and display it centered after a 300 ms delay. The
 * icon methods then switch between a circular progress bar and a success or failure image with
 * matching text. The class also starts batch downloads through NetWorkRequest, asking for
 * confirmation with a CommonDialog when the device is not on Wi-Fi, and forwards stop and cancel
 * requests. The popup, its child views and the anchor view are shared state: icon and progress
 * methods change nothing visible until a show method has built the views, and
 * releaseOraltrainingDLWindow clears them.
 */
package com.lanvifen.race.http;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanvifen.race.R;
import com.lanvifen.race.config.AppPaths;
import com.lanvifen.race.player.CircleProgressBarTutor;
import com.lanvifen.race.customview.dialog.CommonDialog;
import com.lanvifen.race.http.okhttp.NetWorkRequest;
import com.lanvifen.race.http.okhttp.NetWorkUtil;
import com.lanvifen.race.utils.LogUtils2;
import com.lanvifen.race.utils.TouchUtils;
import com.lanvifen.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class OraltrainingDownLoadDialog {

    private Activity mCtx;
    /**
     * Anchor for showAtLocation, taken from the activity's decor view; the show and reset methods
     * skip displaying while it is null.
     */
    private View mParentView;
    /**
     * Created by the first show call and reused until releaseOraltrainingDLWindow sets it back to
     * null.
     */
    public PopupWindow mPopWindow;
    private TextView mDialogMsgTv;
    private CircleProgressBarTutor mProgressBar;
    private ImageView mFailedOrSuccessIv;
    public final String TAG = "OraltrainingDownLoadDialog";
    /**
     * Selects the video, audio or generic wording of the status texts; while it is null the
     * generic texts are used.
     */
    private FileType mCurFileType;
    public static int ORALTRAINING_DOWNLOAD_ONLOADING = 1;
    public static int ORALTRAINING_DOWNLOAD_ONSUCCESS = 2;
    public static int ORALTRAINING_DOWNLOAD_ONFAIL = 3;
    /**
     * Held in a field so the button listeners can dismiss the dialog they belong to; each
     * showNetDialog call replaces it.
     */
    private CommonDialog showNewDialog;
    /**
     * Values for the nowCompose argument of showOraltrainingCompose.
     */
    public static final int COMPOSE_PROGRESS=0;
    public static final int COMPOSE_SUCCESS=1;
    public static final int COMPOSE_FAILURE=2;

    private enum FileType {AUDIO, VIDEO}

    public boolean downDialogIsShowing() {
        return mPopWindow != null && mPopWindow.isShowing();
    }

    public OraltrainingDownLoadDialog(Activity context) {
        mCtx = context;
        if (mParentView == null)
            mParentView = context.getWindow().getDecorView();
    }

    public void showOraltrainingDLWindow(final Activity context) {
        try {
            // Views are inflated only on the first call; later calls reuse the same popup and only
            // redisplay it, so leftover state from an earlier download is cleared only by the icon
            // methods.
            if (context != null && mPopWindow == null) {
                View view = LayoutInflater.from(context).inflate(R.layout.dialog_tutor_homepage, null);
                // The popup spans the full screen width and 80% of the screen height, e.g. a 1080
                // by 1920 screen gives a 1080 by 1536 popup.
                mPopWindow = new PopupWindow(view, TouchUtils.screenWidth, (int) (TouchUtils.screenHeight * 0.8));
                mProgressBar = (CircleProgressBarTutor) view.findViewById(R.id.tutor_circle_progress);
                mDialogMsgTv = (TextView) view.findViewById(R.id.tutor_progress_msg);
                mFailedOrSuccessIv = (ImageView) view.findViewById(R.id.error_or_success_iv);
                mPopWindow.setBackgroundDrawable(new BitmapDrawable());
                mPopWindow.setFocusable(false);
                mPopWindow.setTouchable(true);
                mPopWindow.setOutsideTouchable(false);
                mProgressBar.setProgress(0);
                mProgressBar.setMaxProgress(100);
            }
            // 延时显示弹窗
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    // new Handler() binds to the calling thread's Looper, so this method has to be
                    // called from a thread that has one, normally the UI thread. 300 ms later the
                    // popup is shown only if the activity is not finishing and both the popup and
                    // the anchor still exist.
                    if (context != null && !context.isFinishing()) {
                        if (mParentView != null && mPopWindow != null)
                            mPopWindow.showAtLocation(mParentView, Gravity.CENTER, 17, 0);
                    }
                }
            }, 300);
            // The loading text and icon are set right away on the UI thread, so they are in place
            // before the delayed show makes the popup visible.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showOraltrainingDLProgressIcon();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils2.logError(TAG, "e——>showOraltrainingDLWindow: " + e.toString());
        }
    }
    public void showOraltrainingDLWindowCompose(final Activity context,String composeText) {
        try {
            // Same lazy construction as showOraltrainingDLWindow, but the view is inflated with
            // View.inflate.
            if (context != null && mPopWindow == null) {
                View view = View.inflate(context, R.layout.dialog_tutor_homepage, null);
                mPopWindow = new PopupWindow(view, TouchUtils.screenWidth, (int) (TouchUtils.screenHeight * 0.8));
                mProgressBar = (CircleProgressBarTutor) view.findViewById(R.id.tutor_circle_progress);
                mDialogMsgTv = (TextView) view.findViewById(R.id.tutor_progress_msg);
                mFailedOrSuccessIv = (ImageView) view.findViewById(R.id.error_or_success_iv);
                mPopWindow.setBackgroundDrawable(new BitmapDrawable());
                mPopWindow.setFocusable(false);
                mPopWindow.setTouchable(true);
                mPopWindow.setOutsideTouchable(false);
                mProgressBar.setProgress(0);
                mProgressBar.setMaxProgress(100);
            }
            // 延时显示弹窗
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (context != null && !context.isFinishing()) {
                        if (mPopWindow != null && mParentView != null)
                            mPopWindow.showAtLocation(mParentView, Gravity.CENTER, 17, 0);
                    }
                }
            }, 300);
            // Instead of the loading state, the compose-in-progress state is set, directly on the
            // calling thread rather than through runOnUiThread.
            showOraltrainingCompose(COMPOSE_PROGRESS,composeText);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 关闭弹窗
    public void oraltrainingDLWindowDismiss(Context ctx) {
        try {
            // Dismissal is only posted while the popup is showing, and the instance is kept so a
            // later show call can display it again. The cast requires ctx to be an Activity; any
            // other Context throws ClassCastException, which the outer catch prints.
            if (ctx != null && mPopWindow != null && mPopWindow.isShowing()) {
                ((Activity)ctx).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mPopWindow.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 释放对象
    public void releaseOraltrainingDLWindow() {
        // Dismisses and drops the popup so the next show call inflates fresh views; clearing
        // mParentView also means the show and reset methods skip displaying until mParentView is
        // set again.
        if (mPopWindow != null) {
            mPopWindow.dismiss();
            mPopWindow = null;
        }
        if (mProgressBar != null) mProgressBar = null;
        if (mParentView != null) mParentView = null;
    }

    // 重新设置显示位置
    public void resetOraltrainingDLWindowLocation() {
        // Calls showAtLocation again on the existing popup with the same center gravity and
        // offsets the show methods use.
        if (mPopWindow != null && mParentView != null) {
            mPopWindow.showAtLocation(mParentView, Gravity.CENTER, 17, 0);
        }
    }

    // 停止下载
    public void cancelDownload(NetWorkRequest netReq) {
        if (netReq != null) {
            // Stops every download on the request object and then releases the popup, so the next
            // show call rebuilds it; a null request does neither.
            netReq.cancelDownloadAll();
            releaseOraltrainingDLWindow();
        }
    }

    public void showOraltrainingDLProgressIcon() {
        // The three icon methods share this text choice. Before a show method has inflated the
        // views, both the text and the visibility changes are skipped by their null checks.
        if (mCurFileType != null && FileType.VIDEO.equals(mCurFileType)) {
            setPopWindowText("视频加载中");
        } else if (mCurFileType != null && FileType.AUDIO.equals(mCurFileType)) {
            setPopWindowText("音频加载中");
        } else {
            setPopWindowText("加载中");
        }
        if (mProgressBar != null && mFailedOrSuccessIv != null) {
            // Shows the progress bar and hides the result image, the reverse of the finish and
            // failed states.
            mProgressBar.setVisibility(View.VISIBLE);
            mFailedOrSuccessIv.setVisibility(View.GONE);
        }
    }

    public void showOraltrainingDLFinishIcon() {
        if (mCurFileType != null && FileType.VIDEO.equals(mCurFileType)) {
            setPopWindowText("视频加载成功");
        } else if (mCurFileType != null && FileType.AUDIO.equals(mCurFileType)) {
            setPopWindowText("音频加载成功");
        } else {
            setPopWindowText("加载完成");
        }
        if (mProgressBar != null && mFailedOrSuccessIv != null) {
            mProgressBar.setVisibility(View.GONE);
            mFailedOrSuccessIv.setVisibility(View.VISIBLE);
            mFailedOrSuccessIv.setBackgroundResource(R.mipmap.load_success);
            // The bar is reset to 0 while hidden so the next download starts from zero.
            mProgressBar.setProgress(0);
        }
    }

    public void showOraltrainingDLFailedIcon() {
        if (mCurFileType != null && FileType.VIDEO.equals(mCurFileType)) {
            setPopWindowText("视频加载失败");
        } else if (mCurFileType != null && FileType.AUDIO.equals(mCurFileType)) {
            setPopWindowText("音频加载失败");
        } else {
            setPopWindowText("加载失败");
        }
        if (mProgressBar != null && mFailedOrSuccessIv != null) {
            // Unlike the finish state, the failure state leaves the hidden bar at its last value.
            mProgressBar.setVisibility(View.GONE);
            mFailedOrSuccessIv.setVisibility(View.VISIBLE);
            mFailedOrSuccessIv.setBackgroundResource(R.mipmap.load_failed);
        }
    }

    private void setPopWindowText(String text) {
        if (mDialogMsgTv != null) mDialogMsgTv.setText(text);
    }
    //合成设置文字
    public void showOraltrainingCompose(int nowCompose,String composeText){
        // The in-progress text is written first and is overwritten below for the success and
        // failure states.
        setPopWindowText("正在合成"+composeText+"……");
        if (mProgressBar != null && mFailedOrSuccessIv != null) {
            // Compose states never show the progress bar, whatever nowCompose is.
            mProgressBar.setVisibility(View.GONE);
            if(nowCompose==COMPOSE_PROGRESS){
                mFailedOrSuccessIv.setVisibility(View.GONE);
            }else if(nowCompose==COMPOSE_SUCCESS){
                mFailedOrSuccessIv.setVisibility(View.VISIBLE);
                mFailedOrSuccessIv.setBackgroundResource(R.mipmap.load_success);
                setPopWindowText("合成"+composeText+"成功！");
            }else {
                // Every nowCompose value other than COMPOSE_PROGRESS and COMPOSE_SUCCESS,
                // COMPOSE_FAILURE included, takes this failure branch.
                mFailedOrSuccessIv.setVisibility(View.VISIBLE);
                mFailedOrSuccessIv.setBackgroundResource(R.mipmap.load_failed);
                setPopWindowText("合成"+composeText+"失败！");
            }
            mProgressBar.setProgress(0);
        }
    }
    public void setPopProgress(final float percent) {
        // The update is posted to the activity's UI thread so this can be called from any thread.
        // The float is truncated into the 0 to 100 range set when the popup is built, e.g. 42.9
        // becomes 42.
        mCtx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressBar != null) {
                    LogUtils2.logError("download","setPopProgress==========3==========>" +percent);
                    mProgressBar.setProgress((int) percent);
                }
            }
        });
    }

    /**
     *
     * @param mlist  网络请求文件路径数组
     * @param netReq 网络请求util实例
     * @param notifyWhenAllDone 是否全部下载完成才回调
     * @param netFileCb  网络请求回调
     */
    public void downBatchForDubbing(ArrayList<String> mlist, NetWorkRequest netReq, boolean notifyWhenAllDone, NetWorkRequest.NetWorkFileCallBack netFileCb) {
        Log.e("playVideoAndRecord","========10006======");
        // Without a request object or a callback nothing happens, not even the network check or a
        // message.
        if (netReq == null || netFileCb == null) return;
        // With no network the user gets a hint toast and no download starts, so netFileCb is never
        // called.
        if (!NetWorkUtil.checkNetWork(mCtx)) {
            ToastUtil.getInstance().showStringRes(mCtx, R.string.no_net_hint);
            return;
        }
        // On Wi-Fi the batch starts immediately with true as the second argument; on other
        // networks the user must confirm first, and the confirmed call passes false there instead.
        if (NetWorkUtil.isWifi(mCtx)) {
            LogUtils2.logInfo("cancle","------downBatch------wifi------------>");
            netReq.downBatchFile(mlist, true, NetWorkRequest.METHOD_BATCH_DUBBING, AppPaths.soundDir, notifyWhenAllDone, netFileCb);
        } else {
            // The batch path always passes isVideo = true, so the dialog also uses METHOD_BATCH_DUBBING.
            showNetDialog(false, true, mlist, null, netReq, notifyWhenAllDone, netFileCb);
        }
    }

    public void stopDownload(NetWorkRequest netReq, final String mfilePath) {
        // Forwards to the request object; a null request is ignored.
        if (netReq != null) netReq.stopDownload(mfilePath);
    }

    public void endAllSoundFiles(List<String> susList,NetWorkRequest netReq) {
        if (netReq != null) {
            // Stops the listed downloads in the sound directory, the same directory every download
            // started here writes to.
            netReq.stopAllDownload(susList, AppPaths.soundDir);
        }
    }

    /**
     * 下载网络提示框
     *
     * @param isSingle   是否是单条数据
     * @param isVideo    是否是视频
     * @param urlList    多条数据
     * @param singlePath 单条数据路径
     * @param netWorkReq 下载所用util
     * @param onSuccess  是否完成才回调
     * @param netCb      网络请求回调
     */
    private void showNetDialog(final boolean isSingle, final boolean isVideo, final ArrayList<String> urlList,
                               final String singlePath, final NetWorkRequest netWorkReq, final boolean onSuccess,
                               final NetWorkRequest.NetWorkFileCallBack netCb) {
        // No dialog is created for a missing or finishing activity, so the download does not start
        // and netCb gets no call.
        if (mCtx == null || mCtx.isFinishing()) return;
        showNewDialog =
                new CommonDialog(mCtx, "2g、3g、4g网络提醒", "当前处于非WIFI网络环境下，加载可能产生流量，是否继续？", "直接开始", "暂不加载", new CommonDialog.DialogClickListener() {
                    @Override
                    public void onDialogClick() {
                        // Confirm button: a single path goes through downFile, and a list goes
                        // through downBatchFile with METHOD_BATCH_DUBBING or METHOD_BATCH_SOUND,
                        // all into AppPaths.soundDir. The dialog is dismissed only after the
                        // download call returns.
                        if (isSingle) {
                            // 单文件下载
                            netWorkReq.downFile(singlePath, AppPaths.soundDir, true, netCb);
                        } else {
                            // 多文件下载
                            if (isVideo) {
                                netWorkReq.downBatchFile(urlList, false, NetWorkRequest.METHOD_BATCH_DUBBING, AppPaths.soundDir, onSuccess, netCb);
                            } else {
                                netWorkReq.downBatchFile(urlList, false, NetWorkRequest.METHOD_BATCH_SOUND, AppPaths.soundDir, onSuccess, netCb);
                            }
                        }
                        showNewDialog.dismiss();
                    }
                }, new CommonDialog.DialogClickListener() {
                    @Override
                    public void onDialogClick() {
                        // The cancel button only closes the dialog, starting nothing and leaving
                        // netCb uncalled.
                        showNewDialog.dismiss();
                    }
                });
        showNewDialog.show();
    }


}
