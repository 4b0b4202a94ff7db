/*
 * Base activity that sends HTTP requests through a NetWorkRequest created in onCreate. Each
 * caller's ReqCallback is wrapped in an inner callback that drives one shared progress dialog and
 * turns raw responses into success or failure calls. A request's id is added to a set of
 * outstanding ids when it starts and removed when it finishes or fails, and the dialog is
 * dismissed only once that set is empty, so overlapping requests share one dialog. The req methods
 * differ only in which NetWorkRequest method they call and whether the response body goes through
 * the JSON parser first.
 */
package com.lanvifen.race.base;

import android.os.Bundle;

import com.lanvifen.plugins.utils.EkwCommonJsonParser;
import com.lanvifen.race.R;
import com.lanvifen.race.customview.dialog.CustomProgressDialog;
import com.lanvifen.race.http.okhttp.NetWorkRequest;
import com.lanvifen.race.http.okhttp.NetWorkUtil;
import com.lanvifen.race.utils.CommonUtils;
import com.lanvifen.race.utils.LogUtils2;
import com.lanvifen.race.datamanager.AppPrefs;
import com.lanvifen.utils.ToastUtil;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;

public abstract class NetWorkAct extends BaseActivity {
    /**
     * Ids of requests currently holding the progress dialog; being a set, starting the same id
     * twice and finishing it once leaves no entry behind.
     */
    private Set<Integer> loadingIds;
    protected CustomProgressDialog progressDialog;
    public NetWorkRequest mNetWorkReq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs right after the base onCreate, so the dialog and request object exist before
        // subclass onCreate code that calls super first can issue a request.
        initNetwork();
    }

    private void initNetwork() {
        initProgressDialog();
        mNetWorkReq = new NetWorkRequest(this);
    }

    /**
     * 初始化进度条
     */
    private void initProgressDialog() {
        try {
            // The set is created in the same try as the dialog; if dialog creation throws, the set
            // already exists but progressDialog stays null, and every dialog call below is skipped
            // by its null check.
            loadingIds = new HashSet<>();
            progressDialog = new CustomProgressDialog(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setProgressCancelable(boolean flag) {
        if (progressDialog != null) {
            progressDialog.setCancelable(flag);
        }
    }

    public void setProgressDialogMessage(String msg) {
        if (progressDialog != null) {
            progressDialog.setMessage(msg);
        }
    }

    /**
     * 隐藏进度条对话框
     */
    public void dismissProgressDialog(int mRequestId) {
        try {
            // Removal comes before the size check, so with ids 1 and 2 loading, finishing 1 leaves
            // the dialog up and finishing 2 then dismisses it.
            loadingIds.remove(mRequestId);
            if (progressDialog != null && loadingIds.size() == 0) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示进度条对话框
     */
    public void showProgressDialog(int mRequestId) {
        try {
            // The id is recorded even when the dialog is missing or the activity is finishing, so
            // a later dismiss for the same id still balances it.
            loadingIds.add(mRequestId);
            if (progressDialog != null) {
                // The message is picked from the latest request id and overwrites whatever an
                // earlier overlapping request or setProgressDialogMessage set.
                switch (mRequestId) {
                    case 105:
                    case 106:
                        progressDialog.setMessage("发送中...");
                        break;
                    case 144:
                        progressDialog.setMessage("上传中...");
                        break;
                    default:
                        progressDialog.setMessage("载入中..");
                        break;
                }
                // Showing a dialog on a finishing activity is skipped; the id stays in the set
                // until it is dismissed or onDestroy clears it.
                if (!isFinishing()) {
                    progressDialog.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Outstanding ids are dropped and a visible dialog is dismissed before the base teardown
        // runs.
        loadingIds.clear();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    public void reqGet(String mUrl, String[] keys, String[] values, int mRequestId, ReqCallback mCallback, boolean inProgress) {
        // A null callback makes the call a no-op: no request is sent and no dialog is shown. Every
        // req method below starts with the same check.
        if (mCallback == null)
            return;
        // true makes the wrapper pass the response through EkwCommonJsonParser before delivering
        // it; inProgress decides whether the shared dialog is used.
        NetResultCallback callback = new NetResultCallback(mCallback, true, inProgress);
        // The url and the key and value arrays are combined by CommonUtils.buildRequestParams; the
        // request id travels with the request so the wrapper's start, finish and failure calls all
        // refer to the same id.
        mNetWorkReq.reqGet(mUrl, CommonUtils.buildRequestParams(mUrl, keys, values), mRequestId, callback);
    }

    public void reqPost(String mUrl, String[] keys, String[] values, int mRequestId, ReqCallback mCallback, boolean inProgress) {
        if (mCallback == null)
            return;
        NetResultCallback callback = new NetResultCallback(mCallback, true, inProgress);
        mNetWorkReq.reqPost(mUrl, CommonUtils.buildRequestParams(mUrl, keys, values), mRequestId, callback);
    }

    /**
     * 获取字符串形式的结果，不做json解析
     */
    public void reqPostUnTreatedResult(String mUrl, String[] keys, String[] values, int mRequestId, ReqCallback mCallback, boolean inProgress) {
        if (mCallback == null)
            return;
        // Passing false is the only difference from reqPost: the raw response string reaches
        // onReqSuccess unparsed, and server status errors are not turned into onReqFailure.
        NetResultCallback callback = new NetResultCallback(mCallback, false, inProgress);
        mNetWorkReq.reqPost(mUrl, CommonUtils.buildRequestParams(mUrl, keys, values), mRequestId, callback);
    }


    /**
     * 获取字符串形式的结果，不做json解析(params式)
     */
    public void reqPostParamsUnTreatedResult(String mUrl, String[] keys, String[] values, int mRequestId, ReqCallback mCallback, boolean inProgress) {
        if (mCallback == null)
            return;
        // Same raw-string handling as reqPostUnTreatedResult, but sent through reqPostParams.
        NetResultCallback callback = new NetResultCallback(mCallback, false, inProgress);
        mNetWorkReq.reqPostParams(mUrl, CommonUtils.buildRequestParams(mUrl, keys, values), mRequestId, callback);
    }

    /**
     * params get请求
     */
    public void reqGetParams(String mUrl, String[] keys, String[] values, int mRequestId, ReqCallback mCallback, boolean inProgress) {
        if (mCallback == null)
            return;
        NetResultCallback callback = new NetResultCallback(mCallback, true, inProgress);
        mNetWorkReq.reqGetParams(mUrl, CommonUtils.buildRequestParams(mUrl, keys, values), mRequestId, callback);
    }


    public void reqPostParams(String mUrl, String[] keys, String[] values, int mRequestId, ReqCallback mCallback, boolean inProgress) {
        if (mCallback == null)
            return;
        NetResultCallback callback = new NetResultCallback(mCallback, true, inProgress);
        mNetWorkReq.reqPostParams(mUrl, CommonUtils.buildRequestParams(mUrl, keys, values), mRequestId, callback);
    }

    /**
     * Adapter from NetWorkRequest's callback to a ReqCallback; one instance is made per request
     * and holds that request's parse and progress choices.
     */
    private class NetResultCallback implements NetWorkRequest.NetWorkCallBack {
        private ReqCallback callback;
        private boolean parseJson;
        private boolean showProgress;
        private long startTime;
        private String pendingMessage = "";

        public NetResultCallback(ReqCallback callback, boolean parseJsonString, boolean progress) {
            this.showProgress = progress;
            this.parseJson = parseJsonString;
            this.callback = callback;
        }

        @Override
        public void onStart(int mRequestId) {
            // The subclass hook runs before the dialog appears, for every request, whether or not
            // a dialog is shown.
            onRequestStart(mRequestId);
            startTime = System.currentTimeMillis();
            if (showProgress) {
                showProgressDialog(mRequestId);
            }
        }

        @Override
        public void onReqFinish(int mRequestId) {
            // Only requests that showed the dialog remove their id, which keeps the outstanding
            // set limited to ids that were added.
            if (showProgress) {
                dismissProgressDialog(mRequestId);
            }
        }

        @Override
        public void onSuccess(String url, String response, int mRequestId) {
            LogUtils2.logError("NetWorkAct", "返回:url--->" + url + "------result------>" + response);
            // The network is reported as working before any parsing, so a response that later
            // fails JSON parsing still counts as a successful connection.
            NetWorkUtil.handleNetworkResult(getApplicationContext(), true);
            if (!parseJson)
                this.callback.onReqSuccess(response, mRequestId);
            else {
                try {
                    // parseData returns the data part of the response; a status error arrives as
                    // StatusOneException carrying intent and reason.
                    String data = EkwCommonJsonParser.parseData(response);
                    this.callback.onReqSuccess(data, mRequestId);
                } catch (EkwCommonJsonParser.StatusOneException e) {
                    int intent = e.intent;
                    String reason = e.reason;
                    // Intent 10000 never reaches the caller's onReqFailure. A logged-in user gets
                    // the reason as a toast and is logged out; otherwise the response is dropped
                    // without any callback.
                    if (intent == 10000) {
                        if (activity != null&&AppPrefs.getInstance().isLoggedIn()) {
                            ToastUtil.getInstance().showCustomToast(activity, reason, true);
                            CommonUtils.logout(activity, true);
                        }
                    } else {
                        // Any other intent becomes the error code, so intent 3 with reason r is
                        // delivered as onReqFailure(3, r, id).
                        this.callback.onReqFailure(intent, reason, mRequestId);
                    }
                } catch (JSONException e) {
                    // A body that is not valid JSON is reported with code 10 and the
                    // result_failure string resource instead of the raw body.
                    String resultFailureStr = activity
                            .getResources()
                            .getString(R.string.result_failure);
                    this.callback.onReqFailure(10, resultFailureStr, mRequestId);
                }
            }
        }

        @Override
        public void onFailure(String url, String result, int requestId) {
            String errorMsg;
            // Messages are checked in order: no connectivity first, then any of four server
            // phrases found anywhere in the failure text, otherwise a generic retry message. For
            // example, a connected device whose result contains Service Unavailable gets the
            // server-unstable message.
            if (!NetWorkUtil.isInternetConnected(getApplicationContext())) {
                errorMsg = "当前网络环境较差请重新加载";
            } else if (result.contains("Bad Gateway") || result.contains("Internal Server Error") || result.contains("NoHttpResponseException") || result.contains("Service Unavailable")) {
                errorMsg = "服务器连接不稳定，请稍后再试";
            } else {
                errorMsg = "当前网络环境较差，请重新加载～";
            }
            NetWorkUtil.handleNetworkResult(getApplicationContext(), false);
            // The dialog is released here as well as in onReqFinish; removing an id that is
            // already gone leaves the set unchanged.
            if (showProgress) {
                dismissProgressDialog(requestId);
            }
            // Every transport failure reaches the caller with code 10, the same code used for
            // unparsable bodies.
            callback.onReqFailure(10, errorMsg, requestId);
        }
    }

    public interface NetCallback extends ReqCallback {
    }

    /**
     * Both outcomes arrive through this pair; result holds parsed data, raw text or a user-facing
     * message, depending on the path taken.
     */
    public interface ReqCallback {
        void onReqSuccess(String result, int mRequestId);

        void onReqFailure(int error, String result, int mRequestId);
    }

    /**
     * Empty hook for subclasses, called from the wrapper's onStart before the dialog is shown.
     */
    protected void onRequestStart(int mRequestId) {
    }
}
