/*
 * Uploads a local file to an object-storage address that comes from a key endpoint, reporting
 * start, order, success and failure through an OSSUploadCallback. upload checks the file, then
 * fetchOssKey either reuses an encrypted key cached in AppPrefs (saveHistory set, cached expiry
 * still ahead, same stage) or calls requestOssKey. requestOssKey posts signed parameters, caches
 * the returned key with its expiry, decrypts it into form fields and passes the upload address and
 * fields to an OrderCallback. uploadFile posts the file as multipart with those fields, retrying
 * while the network is up. The asynchronous handlers read requestId, fileKey, shk, stage and
 * retryCount from fields, so a second upload on the same instance overwrites them.
 */
package com.lanvifen.race.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lanvifen.race.EkwRaceApp;
import com.lanvifen.race.http.okhttp.NetWorkRequest;
import com.lanvifen.race.http.okhttp.NetWorkUtil;
import com.lanvifen.race.http.okhttp.OkHttpUtils;
import com.lanvifen.race.http.okhttp.callback.StringCallback;
import com.lanvifen.race.http.okhttp.request.RequestCall;
import com.lanvifen.race.http.okhttp.utils.AES;
import com.lanvifen.race.datamanager.AppPrefs;
import com.lanvifen.utils.CodeGenUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONObject;

public class OssUploader {
    private Context context;
    private Map<String, String> headers;
    private RequestCall keyCall;
    private RequestCall uploadCall;
    private int requestId;
    private int retryCount;//上传失败重试次数
    /**
     * Cleared by cancel; every report in the async handlers checks it for null first.
     */
    private NetWorkRequest.OSSUploadCallback callback;
    /**
     * Token built in fetchOssKey; the key response handler saves it and takes its first 16
     * characters as the AES key for decrypting the returned osskey.
     */
    private String shk = "";
    /**
     * Written into the decrypted form fields as "key", replacing whatever the server sent there.
     */
    private String fileKey;
    /**
     * Compared with the cached "oss_stage" to decide whether a cached key may be reused.
     */
    private String stage;

    public OssUploader(Context context, NetWorkRequest.OSSUploadCallback callback) {
        this.context = context;
        this.callback = callback;
        retryCount = 0;
    }

    /**
     * An empty fileName throws, while a path that doesn't exist is reported through onFailure with
     * no network call.
     */
    public void upload(String fileName, int requestId, String osskey, String type, String stage, String fileKey, boolean saveHistory) {
        if (TextUtils.isEmpty(fileName)) {
            throw new IllegalArgumentException("check your Params file key or file path!");
        }
        if (!LocalFileUtils.fileExists(fileName)) {
            if (callback != null) {
                callback.onFailure("https://api.example/public/getosskey", "文件不存在", requestId);
            }
            return;
        }
        // Stored before the key request because its response handler reads these fields later.
        this.fileKey = fileKey;
        this.requestId = requestId;
        Log.d("portrait", "-剪裁返回--------2--------------->");
        fetchOssKey("1800", fileName, osskey, type, stage, saveHistory);
    }

    /**
     * Stores the token and stage in fields before any request, because requestOssKey's response
     * handler persists both next to the key it receives.
     */
    private void fetchOssKey(String timestamp, String fileName, String osskey, String type, String stage, boolean saveHistory) {
        String shk = CodeGenUtil.buildToken(timestamp);
        this.stage = stage;
        this.shk = shk;
        // Parallel arrays: keys[i] names vals[i] in the signed request.
        String[] keys = new String[]{"SHK", "type", "key", "up_service"};
        String[] vals = new String[]{shk, type, osskey, "cos"};
        // Without saveHistory the cache is ignored and a fresh key is always requested; onOssOrder
        // fires right after uploadFile returns.
        if (saveHistory == false) {
            requestOssKey(keys, vals, new OrderCallback() {
                @Override
                public void onOrderReceived(String url, JSONObject xml) {
                    uploadFile(url, xml, fileName);
                    if (callback != null) {
                        callback.onOssOrder(url, requestId);
                    }
                }
            });
        } else {
            // Despite the names, OssKey_lastTime holds the current time and currentTime holds the
            // cached expiry in ms; a negative expiry ends the call with no callback.
            long OssKey_lastTime = System.currentTimeMillis();
            long currentTime = AppPrefs.getInstance().getLong(
                    "oss_work_time", 0);
            String old_Stage = AppPrefs.getInstance().getString(
                    "oss_stage", "");
            if (currentTime < 0) {
                return;
            }

            // The cache is used only when now is strictly before the stored expiry and the stage
            // matches; the default expiry 0 never passes, so a first run always requests.
            if (
                    (OssKey_lastTime < currentTime) &&
                            (old_Stage.equals(this.stage))
                    ) {
                LogUtils2.logError("OssUpload", "正在走OSSKEY本地缓存");

                // The cached key is decrypted the way requestOssKey does it, with the first 16
                // characters of the token saved alongside it; if either checked value is empty the
                // method returns without any callback.
                String ossKey = AppPrefs.getInstance().getString("ossKey", "");
                String shk1 = AppPrefs.getInstance().getString("shk", "");
                if (TextUtils.isEmpty(ossKey)
                        || TextUtils.isEmpty(shk)) {
                    return;
                }
                String decodXml = "";
                try {
                    decodXml = AES.Decrypt(ossKey, CodeGenUtil.first16Chars(shk1));
                    JSONObject xml = new JSONObject(decodXml);
                    // The decrypted JSON becomes the upload form: "key" is replaced by fileKey and
                    // "ossAddr" is taken out to serve as the base URL instead of being sent as a
                    // field.
                    xml.put("key", fileKey);
                    String url = xml.optString("ossAddr");
                    xml.remove("ossAddr");
                    uploadFile(url, xml, fileName);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onFailure("https://api.example/public/getosskey", e.toString(), requestId);
                    }
                }
            } else {
                // A fresh request needs a non-empty token and stage; otherwise the failure is
                // reported with an empty URL.
                if (!TextUtils.isEmpty(shk)
                        && !TextUtils.isEmpty(this.stage)) {
                    requestOssKey(keys, vals, new OrderCallback() {
                        @Override
                        public void onOrderReceived(String url, JSONObject xml) {
                            uploadFile(url, xml, fileName);
                            if (callback != null) {
                                callback.onOssOrder(url, requestId);
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onFailure("", "Upload to oss failed!", requestId);
                    }
                }
            }

        }

    }

    /**
     * Each attempt, including retries, rebuilds the signed headers and a new uploadCall, so cancel
     * always targets the latest attempt.
     */
    private void uploadFile(String url, JSONObject xml, String fileName) {
        HashMap<String, String> hashMap = new HashMap<>();
        Iterator<String> keys = xml.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // toString turns values of any JSON type into plain text form parameters.
            hashMap.put(key, xml.opt(key).toString());

        }
        String urlPath = url + "/";


        headers = CommonUtils.buildSignHeaders(context);
        uploadCall = OkHttpUtils.post().headers(headers).addFile("file", fileName, new File(fileName)).
                url(urlPath).params(hashMap).build();

        uploadCall.execute(new StringCallback() {
            // Fires for every attempt, so a retried upload reports onStart more than once.
            @Override
            public void onBefore(Request request, int pid) {
                Log.d("portrait", "-剪裁返回---------------14-------->");
                super.onBefore(request, pid);
                if (callback != null) {
                    callback.onStart(requestId);
                }
            }

            @Override
            public void onAfter(int pid) {
                Log.d("portrait", "-剪裁返回--------15--------------->");
                super.onAfter(pid);
            }

            @Override
            public void inProgress(float progress, long total, int pid) {
                Log.d("portrait", "-剪裁返回-----------------16------>");
                super.inProgress(progress, total, requestId);
            }

            @Override
            public void onError(Call call, Exception e, int i) {
                LogUtils2.logDebug("portrait", "-剪裁返回--------------17--------->");
                // Retries only while connected; the counter goes up after the new attempt is
                // queued. Tracing failures with counts 0, 1 and 2 gives three retries, and the
                // fourth failure (count 3) is reported; offline failures are reported at once.
                if (NetWorkUtil.isInternetConnected(context) && retryCount < 3) {
                    LogUtils2.logDebug("portrait", "-剪裁返回--------------18-oss-onError-retry--------->");
                    uploadFile(url, xml, fileName);
                    retryCount++;
                } else {
                    LogUtils2.logDebug("portrait", "-剪裁返回--------------19-oss-onError---------->");
                    if (callback != null) {
                        callback.onFailure(url, e.toString(), requestId);
                    }

                    retryCount = 0;//失败后重置
                }

            }


            @Override
            public void onResponse(String response, int id) {
                handleResponse(response, id);
            }

            // The response body is passed to onSuccess unparsed, so any non-error HTTP reply
            // counts as success here.
            public void handleResponse(String response, int id) {
                Log.d("portrait", "-剪裁返回---------------13-------->" + response);

                if (callback != null) {
                    callback.onSuccess(url, response, requestId);
                }

            }
        });
    }

    /**
     * Throws when keys is null or empty or when orderCallback is null; values is not checked here.
     */
    private void requestOssKey(final String[] keys, final String[] values, final OrderCallback orderCallback) {
        if (keys == null ||
                keys.length <= 0) {
            throw new IllegalArgumentException("OSS check your Params key or value length!");
        }
        if (orderCallback == null) {
            throw new IllegalArgumentException("OSS callback can not be null!");
        }
        Log.d("portrait", "-剪裁返回--------6--------------->");
        Map<String, String> params = CommonUtils.buildRequestParams("https://api.example/public/getosskey", keys, values);
        headers = CommonUtils.buildSignHeaders(context);
        keyCall = OkHttpUtils.post().headers(headers).url("https://api.example/public/getosskey").
                params(params).build();
        keyCall.execute(new StringCallback() {

            // Also reports onStart, so a fresh-key upload sees onStart for the key request and
            // again for each upload attempt.
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
                LogUtils2.logDebug("portrait", "-剪裁返回--------6-onBefore--------------->");
                if (callback != null) {
                    callback.onStart(requestId);
                }
            }

            @Override
            public void onError(Call call, Exception e, int i) {
                LogUtils2.logDebug("portrait", "-剪裁返回--------6-onError--------------->");
                ZhugeTracker.getInstance().trackWithProperties(EkwRaceApp.getInstance(), "Log_Upload_OssKey",
                        new String[]{"status", "err"}, new String[]{"Failure", e.toString()});
                if (callback != null) {
                    callback.onFailure("https://api.example/public/getosskey",
                            e.toString(), requestId);
                }
            }

            @Override
            public void onResponse(String response, int id) {
                handleResponse(response, id);
            }

            // Expects a JSON body holding a "data" object; anything else falls to the outer catch,
            // which reports the raw response.
            public void handleResponse(String response, int id) {
                LogUtils2.logDebug("portrait", "-剪裁返回--------6-onResponse--------------->");
                ZhugeTracker.getInstance().trackWithProperties(EkwRaceApp.getInstance(), "Log_Upload_OssKey",
                        new String[]{"status", "response"}, new String[]{"Success", response});
                String decodXml = "";
                try {
                    JSONObject xml = new JSONObject(response);
                    JSONObject data = xml.getJSONObject("data");
                    // An intent of "10000" is reported as "login_fail" and stops here, but only
                    // when a callback is set; with no callback processing goes on.
                    if (data.has("intent") && "10000".equals(data.getString("intent")) && callback != null) {
                        callback.onFailure("https://api.example/public/getosskey", "login_fail", requestId);
                        return;
                    }

                    // expires is in seconds: with now = 10,000 ms and expires "1800", the stored
                    // expiry is 10,000 + 1,800,000 = 1,810,000 ms. A non-numeric value makes
                    // parseLong throw into the outer catch.
                    long currentTime = System.currentTimeMillis();
                    String expires = data.getString("expires");
                    String ossKey = data.getString("osskey");
                    LogUtils2.logError("OssUpLoad", "timestamp " + currentTime + "   expires  " + expires);
                    if (currentTime <= 0 ||
                            TextUtils.isEmpty(expires) ||
                            TextUtils.isEmpty(ossKey)) {
                        LogUtils2.logError("portrait", "返回的数据错误，有数据为空");
                        if (callback != null) {
                            callback.onFailure("https://api.example/public/getosskey", response, requestId);
                        }
                        return;
                    }
                    currentTime += Long.parseLong(expires) * 1000;
                    // All four values are cached together before decryption, so fetchOssKey's
                    // cache path can reuse them on a later upload with the same stage.
                    AppPrefs.getInstance().putLong("oss_work_time", currentTime);
                    AppPrefs.getInstance().putString("ossKey", ossKey);
                    AppPrefs.getInstance().putString("shk", shk);
                    AppPrefs.getInstance().putString("oss_stage", stage);

                    decodXml = AES.Decrypt(ossKey, CodeGenUtil.first16Chars(shk));
                    xml = new JSONObject(decodXml);
                    xml.put("key", fileKey);
                    String url = xml.optString("ossAddr");
                    xml.remove("ossAddr");
                    LogUtils2.logDebug("portrait", "-剪裁返回--------6-onResponse-get-osskey--------------->");
                    // Exceptions thrown while starting the upload are reported with the decrypted
                    // text instead of the raw response.
                    try {
                        orderCallback.onOrderReceived(url, xml);
                        LogUtils2.logDebug("portrait", "-剪裁返回--------6-onResponse-orderReceived--------------->");
                    } catch (Exception e) {
                        if (callback != null) {
                            callback.onFailure("https://api.example/public/getosskey",
                                    decodXml, requestId);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        LogUtils2.logDebug("portrait", "-剪裁返回--------6-onResponse-failure-exception--------------->");
                        callback.onFailure("https://api.example/public/getosskey", response, requestId);
                    }
                }
            }
        });
    }

    /**
     * 取消上传请求
     */
    public void cancel() {
        // Nulling the callback silences any response that arrives after cancel, since each handler
        // checks it before reporting.
        if (keyCall != null) {
            keyCall.cancel();
            keyCall = null;
        }
        if (uploadCall != null) {
            uploadCall.cancel();
            uploadCall = null;
        }
        callback = null;
    }

    /**
     * Receives the upload base URL and the form fields; its only implementations are the anonymous
     * ones in fetchOssKey.
     */
    private interface OrderCallback {
        void onOrderReceived(String url, JSONObject xml);
    }
}
