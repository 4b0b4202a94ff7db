/*
 * Sends signed GET and POST form requests through OkHttpUtils, downloads one file or a list of
 * files one after another, and passes OSS uploads on to OSSUploader. Each request gets a fresh
 * header map from CommonUtils.buildSignHeaders, and its result is relayed through one of the
 * nested callback interfaces. Downloads share mDLInfoList, which records the Call and save path of
 * each tracked download so stopDownload can cancel it and delete the partial file. Starting a new
 * single or batch download clears that list first. Batch downloads chain themselves: each file's
 * completion or error starts the next, and the isCancelAll flag set by cancelDownloadAll ends the
 * chain at the next such event.
 */
package com.lanvifen.race.http.okhttp;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lanvifen.race.http.okhttp.builder.GetBuilder;
import com.lanvifen.race.http.okhttp.builder.PostFormBuilder;
import com.lanvifen.race.http.okhttp.callback.FileBatchCallBack;
import com.lanvifen.race.http.okhttp.callback.FileCallBack;
import com.lanvifen.race.http.okhttp.callback.StringCallback;
import com.lanvifen.race.http.okhttp.entity.DownloadInfoEntity;
import com.lanvifen.race.http.okhttp.request.RequestCall;
import com.lanvifen.race.http.okhttp.utils.FileUtil;
import com.lanvifen.race.http.okhttp.utils.LoggerUtils;
import com.lanvifen.race.utils.CommonUtils;
import com.lanvifen.race.utils.LogUtils2;
import com.lanvifen.utils.CodeGenUtil;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;

public class NetWorkRequest {

    public static final int FILE_ZIP = 0;
    public static final int FILE_IMAGE = 1;
    public static final int FILE_AUDIO = 2;
    public static final int FILE_VIDEO = 3;

    public static final int METHOD_BATCH_IMAGE = 20;
    public static final int METHOD_BATCH_SOUND = 21;
    public static final int METHOD_BATCH_DUBBING = 22;

    /**
     * reqGet and reqPost pass the no-token value and reqGetParams and reqPostParams pass the
     * default value, as the last argument of sendConnection.
     */
    private static final int HTTP_STATE_DEFAULT_PARAMS = 1;
    private static final int HTTP_STATE_NO_TOKEN_PARAMS = 2;

    private Context mContext;
    private boolean isCancelAll = false; //是否取消有整个下载过程，包括批量下载
    private Map<String, String> head; //请求的head头
    /**
     * Entries are added only when a caller asks for tracking (isSave, or the batch hint flag).
     * They are removed by exact save-path match when a file finishes or is stopped, or the whole
     * list is cleared.
     */
    private List<DownloadInfoEntity> mDLInfoList;

    @Retention(RetentionPolicy.SOURCE)
    public @interface UploadFormat {}

    public NetWorkRequest(Context context) {
        // Only the application context is kept; it is reused for every signed-header build and for
        // each OSSUploader.
        this.mContext = context.getApplicationContext();
        if (mDLInfoList == null) {
            mDLInfoList = new ArrayList<>();
        }
    }

    public void ossUpload(String type, String path, int format, int id, final OSSUploadCallback callback) {

        // A new uploader is built for each call, and all progress and results for it go straight
        // to callback.
        final OSSUploader ossUpLoader = new OSSUploader(this.mContext, callback);
        ossUpLoader.upload(type, path, format, id);
    }

    public void downFile(String url, String destFileDir, boolean isSave, final NetWorkFileCallBack callBack) {
        // The saved file is named by whatever CodeGenUtil.extractUrlTail returns for the URL, so
        // two URLs with the same tail write to the same path.
        String fileName = CodeGenUtil.extractUrlTail(url);

        // The save path is built by plain concatenation, so a missing trailing slash is added,
        // e.g. "/sdcard/dl" becomes "/sdcard/dl/" and the target becomes "/sdcard/dl/" plus the
        // file name.
        if (destFileDir.endsWith("/")) {
            // 文件夹 以 / 结尾
        } else {
            destFileDir = destFileDir + "/";
        }

        if (mDLInfoList != null) {
            // Clearing drops every earlier tracked download, so stopDownload can no longer cancel
            // those calls.
            mDLInfoList.clear(); //刷新需要取消的list
        }

        isCancelAll = false; //避免单个下载影响批量下载

        DownloadFileCallBack fileCallBack = new DownloadFileCallBack(url, destFileDir, fileName, callBack);
        head = CommonUtils.buildSignHeaders(this.mContext);
        // execute returns at once, and the download result arrives later in fileCallBack.
        RequestCall call = OkHttpUtils.get().headers(head).url(url).build();

        //异步调用
        call.execute(fileCallBack);

        // The recorded path must equal destFileDir + fileName exactly, because stopDownload and
        // removeDLInfoEntity match entries only by string equality.
        if (isSave) {
            DownloadInfoEntity entity = new DownloadInfoEntity();
            entity.setDownloadUrl(url);
            entity.setCall(call.getCall());
            entity.setFileSavePath(destFileDir + fileName);
            if (mDLInfoList != null) {
                mDLInfoList.add(entity);
            }
        }
    }

    /**
     * Removes tracked entries whose save path equals filePath exactly. An empty path or an empty
     * list leaves the list unchanged.
     */
    private void removeDLInfoEntity(String filePath) {

        if (TextUtils.isEmpty(filePath) || mDLInfoList == null) {
            return;
        }
        for (int i = 0; i < mDLInfoList.size(); i++) {
            String sPath = mDLInfoList.get(i).getFileSavePath();
            if (TextUtils.isEmpty(sPath) || !sPath.equals(filePath)) {
                continue;
            }

            mDLInfoList.remove(mDLInfoList.get(i));
        }
    }

    /**
     * Rebuilds each save path as destFileDir plus the URL tail. Unlike the download methods, this
     * does not add a trailing slash, so destFileDir must already end with "/" to match the
     * recorded paths.
     */
    public void stopAllDownload(List<String> list, String destFileDir) {

        if (list == null || list.size() <= 0 || mDLInfoList == null) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            String url = list.get(i);
            String fileName = CodeGenUtil.extractUrlTail(url);
            stopDownload(destFileDir + fileName);
        }
    }

    public void stopDownload(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }

        if (mDLInfoList != null && mDLInfoList.size() > 0) {
            for (int i = 0; i < mDLInfoList.size(); i++) {
                DownloadInfoEntity entity = mDLInfoList.get(i);
                String savePath = entity.getFileSavePath();
                if (TextUtils.isEmpty(savePath) || !savePath.equals(filePath)) {
                    continue;
                }

                Call call = entity.getCall();

                // The call is canceled only if it is not already canceled, so stopping twice does
                // not cancel again.
                if (call != null && !call.isCanceled()) {
                    call.cancel();
                }
                if (call.isCanceled()) {
                    // The file is deleted only after the call reports itself canceled, so partly
                    // written data does not stay at the save path.
                    FileUtil.deleteFile(savePath);
                }

                mDLInfoList.remove(entity);
            }
        }
    }

    /**
     * An empty or null list makes no request and reports onFailure with a null Bundle. isHint
     * decides whether each file's call is tracked so it can be stopped. bNeedRefresh decides
     * whether the first failed file ends the whole batch (true) or is skipped (false).
     */
    public void downBatchFile(ArrayList<String> list, boolean isHint, int method, String destFileDir, boolean bNeedRefresh, final NetWorkFileCallBack callBack) {
        if (destFileDir.endsWith("/")) {
            // 文件夹 以 / 结尾
        } else {
            destFileDir = destFileDir + "/";
        }

        if (list == null || list.isEmpty()) {
            if (callBack != null) {
                callBack.onFailure(null, "Array is empty");
            }
        } else {

            isCancelAll = false; //避免批量下载影响单个下载

            if (mDLInfoList != null) {
                mDLInfoList.clear();//刷新下载信息
            }

            new DownloadBatchCallBack(list, method, destFileDir, isHint, bNeedRefresh, callBack).download(isHint);
        }
    }

    /**
     * This only sets a flag; no running call is canceled. The batch stops when the current file's
     * onResponse or onError runs, and the flag is reset there.
     */
    public void cancelDownloadAll() {
        this.isCancelAll = true;
    }

    /**
     * All four request methods go through sendConnection and differ only in HTTP method and the
     * state constant.
     */
    public void reqGet(final String url, Map<String, String> params, final int TaskId, final NetWorkCallBack callBack) {
        sendConnection(HttpMethod.ekGet, url, params, TaskId, callBack, HTTP_STATE_NO_TOKEN_PARAMS);
    }

    public void reqPost(final String url, Map<String, String> params, final int TaskId, final NetWorkCallBack callBack) {
        sendConnection(HttpMethod.ekPost, url, params, TaskId, callBack, HTTP_STATE_NO_TOKEN_PARAMS);
    }

    public void reqGetParams(final String url, Map<String, String> params, final int TaskId, final NetWorkCallBack callBack) {
        sendConnection(HttpMethod.ekGet, url, params, TaskId, callBack, HTTP_STATE_DEFAULT_PARAMS);
    }

    public void reqPostParams(final String url, Map<String, String> params, final int TaskId, final NetWorkCallBack callBack) {
        sendConnection(HttpMethod.ekPost, url, params, TaskId, callBack, HTTP_STATE_DEFAULT_PARAMS);
    }

    private void sendConnection(final HttpMethod method, final String url, final Map<String, String> params,final int TaskId, final NetWorkCallBack callBack, int httpState) {

        // A null or empty params map throws IllegalArgumentException before any header is built or
        // request is sent.
        if (params != null && params.size() > 0) {
        } else {
            throw new IllegalArgumentException("check your Params key or value length!");
        }


        head = CommonUtils.buildSignHeaders(this.mContext);
        LogUtils2.logError("NetWorkRequest", "head    " + head);
        if (method == HttpMethod.ekPost) {
            // TaskId becomes the request id, and the library hands it back as id to every
            // EkNetWorkStringCallBack method.
            PostFormBuilder builder = ((PostFormBuilder) OkHttpUtils.post().headers(head).url(url).id(TaskId)).params(params);
            RequestCall call = builder.build();
            EkNetWorkStringCallBack eb = new EkNetWorkStringCallBack(url, callBack);
            call.execute(eb);
        } else if (method == HttpMethod.ekGet) {
            GetBuilder builder = ((GetBuilder) OkHttpUtils.get().headers(head).url(url).id(TaskId)).params(params);
            RequestCall call = builder.build();
            EkNetWorkStringCallBack eb = new EkNetWorkStringCallBack(url, callBack);
            call.execute(eb);
        }
    }
    //------------------------------------------------------------------------------------OkHttp网络请求------------------------------------------------------------------------------------

    private class EkNetWorkStringCallBack extends StringCallback {

        NetWorkCallBack mReqCallBack;
        String mUrl = "";

        public EkNetWorkStringCallBack(String url, NetWorkCallBack callBack) {
            this.mUrl = url;
            this.mReqCallBack = callBack;
        }

        @Override
        public void onError(Call call, Exception e, int id) {
            if (mReqCallBack != null) {
                // Errors are passed on as e.toString(), which includes the exception class name
                // that NetWorkUtil.isNetworkError searches for.
                mReqCallBack.onFailure(this.mUrl, e.toString(), id);
            }
        }

        @Override
        public void onResponse(String response, int id) {
            if (mReqCallBack != null) {
                mReqCallBack.onSuccess(this.mUrl, response, id);
            }
        }

        @Override
        public void onBefore(Request request, int id) {
            super.onBefore(request, id);
            if (mReqCallBack != null) {
                mReqCallBack.onStart(id);
            }
        }

        @Override
        public void onAfter(int id) {
            super.onAfter(id);
            if (mReqCallBack != null) {
                mReqCallBack.onReqFinish(id);
            }
        }
    }

    /**
     * The super constructor tells the base class which directory and file name to write to. Every
     * outcome is reported through the NetWorkFileCallBack, which may be null.
     */
    private class DownloadFileCallBack extends FileCallBack {

        private NetWorkFileCallBack mCallBack;
        private String mDestFileDir;
        private String mFileName;
        private String mUrl;

        public DownloadFileCallBack(String url, String destFileDir, String fileName, final NetWorkFileCallBack callBack) {
            //传入要保存的文件目录及文件名
            super(destFileDir, fileName);
            mCallBack = callBack;
            mUrl = url;
            mFileName = fileName;
            mDestFileDir = destFileDir;
        }

        @Override
        public void onBefore(Request request, int id) {
            super.onBefore(request, id);
            if (mCallBack != null) {
                mCallBack.onFileStart();
            }
        }

        @Override
        public void onCancel(Request request, int id) {
            super.onCancel(request, id);
            if (!TextUtils.isEmpty(mFileName)) {
                // On cancel the partly written file is deleted and nothing is reported to
                // mCallBack.
                FileUtil.deleteFile(mDestFileDir + mFileName);
            }
        }

        @Override
        public void onError(Call call, Exception e, int id) {


            // The entry is untracked before the file is deleted, and the error is reported with an
            // empty Bundle.
            removeDLInfoEntity(mDestFileDir + mFileName);
            FileUtil.deleteFile(mDestFileDir + mFileName);
            if (mCallBack != null) {
                Bundle bundle = new Bundle();
                mCallBack.onFailure(bundle, e.toString());
            }
        }

        @Override
        public void onResponse(File response, int id) {
            //成功

            removeDLInfoEntity(mDestFileDir + mFileName);
            if (mCallBack != null) {
                // Only the file name is reported, not the full path or URL.
                mCallBack.onSuccess(response.getName());
            }
        }

        @Override
        public void inProgress(float progress, long total, int id) {
            super.inProgress(progress, total, id);
            LoggerUtils.d("NetWorkRequest", "===inProgress===progress:" + progress + "==total:" + total);
            if (mCallBack != null) {
                if (progress >= 0) {
                    // The library's 0–1 fraction is turned into a percent, e.g. 0.25 becomes 25;
                    // negative values are not reported.
                    mCallBack.onLoading(progress * 100);
                }
            }
        }
    }

    /**
     * 批量下载文件
     */
    private class DownloadBatchCallBack extends FileBatchCallBack {

        private int mTotal;
        private ArrayList<DownLoadData> mArray;
        private NetWorkFileCallBack mCallBack;
        private int mIndex;
        private boolean isCancel;
        private boolean mIsFull;
        private long mStartTime;
        private int downedFilesNum = 0;//统计已经下载好的文件个数
        private File mResp;


        public DownloadBatchCallBack(String url, int method, String destFileDir, String fileName) {
            super(destFileDir, fileName);

            downedFilesNum = 0;

            mArray.add(new DownLoadData(url, destFileDir, destFileDir + CodeGenUtil.extractUrlTail(url), CodeGenUtil.extractUrlTail(url)));
        }

        /**
         * isCancel holds the tracking hint and is reused for every later download() call, and
         * mIsFull holds the stop-on-first-error choice. Each URL becomes a DownLoadData with dir,
         * dir plus tail, and tail.
         */
        public DownloadBatchCallBack(List<String> list, int hint, String destFileDir, boolean bIsHint, boolean bIsSuper, NetWorkFileCallBack callBack) {
            isCancel = bIsHint;
            mIsFull = bIsSuper;
            mTotal = list.size();
            mArray = new ArrayList<>(mTotal);

            downedFilesNum = 0;//统计已经下载好的文件个数

            for (String url : list) {
                mArray.add(new DownLoadData(url, destFileDir, destFileDir + CodeGenUtil.extractUrlTail(url), CodeGenUtil.extractUrlTail(url)));
            }
            mCallBack = callBack;
            mIndex = 0;
            mStartTime = 0;
        }

        public void download(boolean bIsHint) {
            // Reached when the chain has moved past the last file. If at least one file was
            // counted the batch reports success with an empty string, otherwise failure.
            if (mTotal <= mIndex) {//下载列表为空

                if (mDLInfoList != null) {
                    mDLInfoList.clear();//刷新下载信息
                }

                if (mCallBack != null) {//下载完毕之后只要有一个下载好就可以了
                    if (downedFilesNum > 0) {
                        mCallBack.onSuccess("");
                    } else {
                        Bundle bundle = new Bundle();
                        mCallBack.onFailure(bundle, "下载失败~");
                    }
                }
                return;
            }

            // Files that already exist on disk are skipped and counted. For example, with three
            // URLs where the first two files exist, mIndex stops at 2, downedFilesNum is 2, and
            // only the third file is requested.
            for (; mIndex < mTotal; mIndex++) {
                if (!FileUtil.isFileExists(mArray.get(mIndex).filePath)) {
                    break;
                }

                downedFilesNum += 1;//已经下载的+1
            }

            // Every remaining file already existed, so success is reported without any request.
            if (mTotal <= mIndex) {
                // 全部下载完成
                if (mDLInfoList != null) {
                    mDLInfoList.clear();//刷新下载信息
                }

                if (mCallBack != null) {
                    mCallBack.onSuccess("");
                }
            } else {
                // 继续下载 index
                DownLoadData tmp = mArray.get(mIndex);
                mStartTime = System.currentTimeMillis();
                // The same callback object serves every file, so its target directory and name
                // must be switched before the request starts.
                setBatchFile(tmp.fileDir, tmp.fileName);


                head = CommonUtils.buildSignHeaders(mContext);
                LogUtils2.logError("NetWorkRequest", "head    " + head);

                RequestCall call = OkHttpUtils.get().headers(head).url(tmp.url).build();

                call.execute(this);
                // Tracking the call lets stopDownload or stopAllDownload cancel this file.
                if (bIsHint) {
                    DownloadInfoEntity entity = new DownloadInfoEntity();
                    entity.setCall(call.getCall());
                    entity.setDownloadUrl(tmp.url);
                    entity.setFileSavePath(mArray.get(mIndex).filePath);
                    if (mDLInfoList != null) {
                        mDLInfoList.add(entity);
                    }
                }

            }
        }

        @Override
        public void onBefore(Request request, int id) {
            super.onBefore(request, id);
            // Fires only when the first list entry is downloaded. If earlier files were skipped as
            // already present, mIndex is above 0 and onFileStart is never called.
            if (mCallBack != null && mIndex == 0) {
                mCallBack.onFileStart();
            }
        }

        @Override
        public void onCancel(Request request, int id) {
            super.onCancel(request, id);

            // Deletes the file of every tracked entry, not only the current one, and then empties
            // the list.
            if (mDLInfoList != null && mDLInfoList.size() > 0) {
                for (int i = 0; i < mDLInfoList.size(); i++) {
                    FileUtil.deleteFile(mDLInfoList.get(i).getFileSavePath());
                }
            }

            if (mDLInfoList != null) {
                mDLInfoList.clear();
            }
        }

        @Override
        public void inProgress(float progress, long total, int id) {
            super.inProgress(progress, total, id);
            // A negative total means the length is unknown, and no progress is reported.
            if (total < 0) {
                return;
            }

            float currentPercent = progress * total;

            if (mCallBack != null) {
                // Overall progress counts finished files plus this file's share: f = progress /
                // mTotal + mIndex / mTotal. With 4 files, mIndex 1 and progress 0.5, f = 0.125 +
                // 0.25 = 0.375, reported as 37.5. When total is 0 the result is NaN, which fails
                // the f >= 0 test and is not reported.
                float f = currentPercent / (mTotal * total) + (float) mIndex / mTotal;
                if (f > 1.f) {
                    f = 1.f;
                }

                if (f >= 0) {
                    mCallBack.onLoading(f * 100);
                }
            }
        }

        @Override
        public void onError(Call call, Exception e, int id) {

            if (mDLInfoList != null && mDLInfoList.size() > 0) {
                for (int i = 0; i < mDLInfoList.size(); i++) {
                    FileUtil.deleteFile(mDLInfoList.get(i).getFileSavePath());
                }
            }

            if (mDLInfoList != null) {
                mDLInfoList.clear();
            }

            // When the batch stops on the first error, the failure is reported and the chain ends
            // here.
            if (mIsFull) {
                if (mCallBack != null) {
                    Bundle bundle = new Bundle();
                    mCallBack.onFailure(bundle, e.toString());
                }
            } else {

                // A pending cancel-all is used up and ends the chain without reporting anything.
                // Otherwise the failed file is skipped and not counted.
                if (isCancelAll) {
                    isCancelAll = false;
                    return;
                }

                ++mIndex;
                download(isCancel);
            }
        }

        @Override
        public void onResponse(File response, int id) {
            // The finished file is untracked before the cancel check, so a canceled batch still
            // keeps this file.
            removeDLInfoEntity(mArray.get(mIndex).filePath);
            mResp = response;
            Log.d("downfile", "onResponse==============>" + mIndex);
            if (isCancelAll) {
                isCancelAll = false;
                return;
            }
            ++mIndex;
            downedFilesNum += 1;//已经下载的+1
            // Advancing and counting before download() lets the end-of-list branch see the final
            // count and report success.
            download(isCancel);
        }
    }


    //------------------------------------------------------------------------------------通用------------------------------------------------------------------------------------

    public enum HttpMethod {
        ekPost, ekGet
    }

    //------------------------------------------------------------------------------------参数定义------------------------------------------------------------------------------------
    private class DownLoadData {

        public String filePath; //全路径
        public String fileName;
        public String fileDir;  //文件夹路径
        public String url; //下载的地址据

        public DownLoadData(String url, String dir, String path, String name) {
            this.url = url;
            this.fileName = name;
            this.filePath = path;
            this.fileDir = dir;
        }
    }

    /**
     * OSS文件上传回调接口
     */
    public interface OSSUploadCallback {

        void onStart(int TaskId);

        void onOssOrder(String orderId, int TaskId);

        void onLoading(float progress, int TaskId);

        void onSuccess(String url, String orderId, int TaskId);

        void onFailure(String errMsg, String orderId, int TaskId);
    }

    //----------------------------------------------------------------------------------------------------------------

    public interface NetWorkCallBack {

        void onStart(int TaskId);

        void onSuccess(String url, String response, int TaskId);

        void onFailure(String url, String errMsg, int TaskId);

        void onReqFinish(int TaskId);
    }

    /**
     * onLoading receives a percent from 0 to 100. onSuccess receives the file name for single
     * downloads and an empty string for batches. onFailure receives null for an empty batch list
     * and an empty Bundle otherwise.
     */
    public interface NetWorkFileCallBack {

        void onFileStart();

        void onLoading(float progress);

        void onSuccess(String url);

        void onFailure(Bundle bundle, String errMsg);

    }
}
