/*
 * Runs a face-liveness capture screen in one of two modes set by the collectState extra: "1" for a
 * profile face, "2" for a face taken during a race. A captured face is saved as an image and sent
 * through OssUploader as id 155. On that result, mode 1 posts a save request (id 158) that updates
 * the cached user's face status, and mode 2 posts a compare request (id 157) whose coastTime goes
 * back to the caller. Both requests go through postForm, which routes answers to handleResponse or
 * handleNetError by id. Mode 2 ignores the back key and finishes itself after ossUpload.
 */
package com.lanvifen.race.activity.facecollect;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.baidu.idl.face.platform.FaceStatusEnum;
import com.baidu.idl.face.platform.ui.FaceLivenessActivity;
import com.baidu.idl.face.platform.ui.R;
import com.lanvifen.race.EkwRaceApp;
import com.lanvifen.race.config.RaceConfig;
import com.lanvifen.race.customview.dialog.CustomProgressDialog;
import com.lanvifen.race.entity.RaceCollectFaceEntity;
import com.lanvifen.race.entity.UserInfoEntity;
import com.lanvifen.race.http.NetErrorUtils;
import com.lanvifen.race.http.okhttp.NetWorkRequest;
import com.lanvifen.race.http.okhttp.NetWorkUtil;
import com.lanvifen.race.http.okhttp.OkHttpUtils;
import com.lanvifen.race.http.okhttp.callback.StringCallback;
import com.lanvifen.race.provider.XmlParseUtil;
import com.lanvifen.race.utils.CommonUtils;
import com.lanvifen.race.utils.FileUtil2;
import com.lanvifen.race.utils.ZhugeTracker;
import com.lanvifen.race.utils.OssUploader;
import com.gyf.immersionbar.ImmersionBar;

import base.common.net.codec.ResponseCodec;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 百度人脸识别封装
 *    type  1为资料卡采集人脸，2 为比赛中采集人脸
 */
public class FaceLivenessExpActivity extends FaceLivenessActivity implements NetWorkRequest.OSSUploadCallback {

    /**
     * collectState is the mode from the intent, "1" or "2". faceState, if onFailure sets it before
     * a failure is reported, is kept rather than derived from the failure reason. coastTime comes
     * from the compare response and avatarUrl from the upload result.
     */
    private String collectState = "1",//1:be refer to data card ; 2 : to compete sings
            faceState, coastTime, compareId, avatarUrl = "";
    /**
     * avatarUploaded records whether the mode 1 upload produced a URL and decides which face
     * status the save response writes; avatarValid records whether the mode 2 upload produced a
     * URL and decides whether the compare response ends as success.
     */
    private boolean avatarUploaded, avatarValid;
    /**
     * Request code from the intent extra, -1 if absent; it is passed to setResult as the result
     * code.
     */
    private int requestCode;
    private CustomProgressDialog loadingDialog;
    private RaceCollectFaceEntity faceEntity;
    private String stageId = "";
    /**
     * Capture time in ms, used for the local file name and, divided into seconds, for the remote
     * object name.
     */
    private Long startTimeMillis;

    @Override
    public void onBackPressed() {
        // In mode 2 back is swallowed, so the screen closes only through the delayed finish in
        // ossUpload or faceCollectFailure.
        if (!"2".equals(collectState)) {
            setResult(requestCode);
            super.onBackPressed();
        }
    }

    @Override
    protected void faceCollectSuccess(String errorCode, HashMap<String, String> imageMap) {
        uploadFace(imageMap);
    }

    @Override
    protected void faceCollectFailure(String code, String reason) {
        super.faceCollectFailure(code, reason);
        // Code 1 marks a profile capture failure: unless the cached user is already at status 3, a
        // save with an empty url and status 3 is posted. The reason failure_req comes from a
        // failed save request, and skipping the save for it stops a failed save from posting
        // another save.
        if ("1".equals(code)) {
            avatarUploaded = false; //活体检测失败，也会回传给服务器，存个标识
            if (!"3".equals(EkwRaceApp.getInstance().getUserInfoManager().getUserInfo().faceStatus) && !"failure_req".equals(reason)) {
                saveFaceInfo(new String[]{"url", "status"}, new String[]{"", "3"});
            }
        } else if ("2".equals(code)) {
            // Code 2 returns to the caller two seconds later with no URL; isForbidden is true only
            // for failure_collect.
            new WeakHandler(this).postDelayed(new Runnable() {

                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.putExtra("faceOssUrl", "");
                    if (TextUtils.isEmpty(faceState)) {//考虑到上面有可能提前设置了值，所以这里判断一下
                        if ("failure_oss".equals(reason)) {
                            faceState = "state_oss";
                        } else if ("failure_collect".equals(reason)) {
                            faceState = "state_collect";
                        }
                    }
                    intent.putExtra("faceState", faceState);
                    if ("failure_collect".equals(reason)) {
                        intent.putExtra("isForbidden", true);//已被禁止
                    } else {
                        intent.putExtra("isForbidden", false);
                    }
                    setResult(requestCode, intent);
                    FaceLivenessExpActivity.this.finish();
                }
            }, (long) 2000);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setState and the tracking call, both of which read collectState from the
        // extras.
        initIntentData();
        setState(collectState);
        ZhugeTracker.getInstance().trackWithProperties(this, "Log_FaceCollect_Page", new String[]{"type"}, new String[]{collectState});
        loadingDialog = new CustomProgressDialog(this);
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage("上传中");
        ImmersionBar mImmersionBar = ImmersionBar.with(this);
        mImmersionBar.titleBar(R.id.viewTitle);
        mImmersionBar.statusBarDarkFont(true, 0.5f);
        mImmersionBar.statusBarColor(2131099697);
        mImmersionBar.init();
    }

    @Override
    protected void onDestroy() {
        // Removes the directory that bestImage writes captured images into.
        FileUtil2.deleteFileOrDirectory(RaceConfig.IMAGE_DIR);
        super.onDestroy();
    }

    @Override
    public void onStart(int id) {

    }

    @Override
    public void onFailure(String path, String eTag, int id) {
        loadingDialog.dismiss();
        avatarUploaded = false;
        // Maps messages in the failure text to a faceState for the caller; any other text leaves
        // faceState unchanged, as does the empty text passed from onSuccess.
        if (eTag.contains("登录失效")) {
            faceState = "login_fail";
        } else if (eTag.contains("文件不存在")) {
            faceState = "state_onPicFile";
        } else if (eTag.contains("ossKey")) {
            faceState = "state_getkey";
        }
        if ("1".equals(collectState)) {
            faceCollectFailure("1", "failure_oss");
        } else if (faceEntity == null) {
            ossUpload("oss_upload_failure", "");
        } else {
            avatarValid = false;
            postForm(RaceConfig.FACE_COMPARE_URL, new String[]{"url", "compareId", "modelId", "raceId", "stageId"}, new String[]{avatarUrl, compareId, faceEntity.getMid(), faceEntity.getRid(), faceEntity.getSid()}, 157);
        }
    }

    @Override
    public void onSuccess(String objectName, String eTag, int id) {
        loadingDialog.dismiss();
        // Only the face upload id 155 is handled; any exception, e.g. from parsing the upload
        // response, becomes onFailure with an empty message.
        if (id == 155) {
            try {
                // The URL is parsed from the eTag text; an empty result counts as a failed upload
                // in mode 1.
                avatarUrl = XmlParseUtil.parseAvatar(eTag);
                if ("1".equals(collectState)) {//资料卡采集
                    if (TextUtils.isEmpty(avatarUrl)) {
                        avatarUploaded = false;
                        faceCollectFailure("1", "failure_oss");
                    } else {
                        avatarUploaded = true;
                        saveFaceInfo(new String[]{"url", "status"}, new String[]{avatarUrl, "2"});
                    }
                } else if ("2".equals(collectState)) {//比赛采集
                    avatarValid = !TextUtils.isEmpty(avatarUrl);
                    if (faceEntity == null) {
                        ossUpload("oss_upload_failure", "");
                    } else {
                        postForm(RaceConfig.FACE_COMPARE_URL, new String[]{"url", "compareId", "modelId", "raceId", "stageId"}, new String[]{avatarUrl, compareId, faceEntity.getMid(), faceEntity.getRid(), faceEntity.getSid()}, 157);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                onFailure(objectName, "", id);
            }
        }
    }

    @Override
    public void onLoading(float progress, int id) {

    }

    @Override
    public void onLivenessCompletion(FaceStatusEnum status, String message, HashMap<String, String> base64ImageMap) {
        super.onLivenessCompletion(status, message, base64ImageMap);
    }

    @Override
    protected void ossUpload(String state, final String url) {
        super.ossUpload(state, url);
        if ("2".equals(collectState)) {
            //1：be refer to data card ; 2 : to compete singsing
            new WeakHandler(this).postDelayed(new Runnable() {

                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.putExtra("faceOssUrl", url == null ? "" : url);
                    intent.putExtra("coastTime", coastTime);
                    intent.putExtra("isForbidden", false);
                    setResult(requestCode, intent);
                    FaceLivenessExpActivity.this.finish();
                }
            }, (long) 2000);
        }
    }

    @Override
    public void onOssOrder(String res, int requestCode) {
    }

    /**
     * Overwrites the field defaults; getStringExtra returns null for an absent key, so a missing
     * collectState or stageId replaces "1" or "" with null.
     */
    private void initIntentData() {
        Intent intent = getIntent();
        if (intent != null) {
            collectState = intent.getStringExtra("collectState");
            requestCode = intent.getIntExtra("requestCode", -1);
            faceEntity = (RaceCollectFaceEntity) intent.getSerializableExtra("faceEntity");
            compareId = intent.getStringExtra("compareId");
            stageId = intent.getStringExtra("stageId");
        }
    }

    private void saveFaceInfo(String[] key, String[] pas) {
        postForm(RaceConfig.FACE_SAVE_URL, key, pas, 158);
    }

    private void uploadFace(HashMap<String, String> imageMap) {
        // A missing or empty stage id is sent as -1.
        if (stageId == null || stageId.isEmpty()) {
            stageId = "-1";
        }
        startTimeMillis = System.currentTimeMillis();
        File file = bestImage(RaceConfig.IMAGE_DIR, startTimeMillis + ".jpg", imageMap);
        // The object name uses seconds; e.g. uid 42 with startTimeMillis 5000123 gives
        // raceapp/uface/v1/42_5000.jpg. Mode 2 with a face entity puts the file under race and
        // stage ids and adds type and model id, with 0 for an empty model id.
        String fileName = "raceapp/uface/v1/" + EkwRaceApp.getInstance().getUid() + "_" + startTimeMillis / 1000 + ".jpg";
        if ("2".equals(collectState)) {//比赛采集
            if (faceEntity != null) {
                fileName = "raceapp/rface/v1/" + faceEntity.getRid() + "/" + faceEntity.getSid() + "/" + EkwRaceApp.getInstance().getUid() + "_" + faceEntity.getType()
                        + "_" + (TextUtils.isEmpty(faceEntity.getMid()) ? 0 : faceEntity.getMid()) + "_" + startTimeMillis / 1000 + ".jpg";
            }
        }
        // Id 155 is the id onSuccess checks; the dialog stays up until onSuccess or onFailure
        // dismisses it.
        new OssUploader(this, this).upload(file.getAbsolutePath(), 155, fileName, "2".equals(collectState) ? "ans_face" : "user_face", stageId, fileName, false);
        loadingDialog.show();
    }

    private void handleResponse(String body, int requestCode) {
        switch (requestCode) {
            // Compare result: success only when the body has coastTime and the upload gave a URL;
            // missing coastTime or unparseable JSON ends as failure. The break inside each branch
            // skips the failure call after it.
            case 157:
                try {
                    JSONObject jsonObject = new JSONObject(body);
                    if (jsonObject.has("coastTime")) {
                        coastTime = jsonObject.getString("coastTime");
                        if (avatarValid) {
                            ossUpload("oss_upload_success", avatarUrl);
                            break;
                        } else {
                            ossUpload("oss_upload_failure", "");
                            break;
                        }
                    }
                    ossUpload("oss_upload_failure", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                    ossUpload("oss_upload_failure", "");
                }

                break;
            // Save result: any decoded response counts as saved; the status written depends on
            // avatarUploaded, and only status 2 goes on to ossUpload.
            case 158:
                ZhugeTracker.getInstance().trackWithProperties(this, "Log_FaceCollect_Req_EndSave", new String[]{"status"}, new String[]{"Success"});
                UserInfoEntity userInfo = EkwRaceApp.getInstance().getUserInfoManager().getUserInfo();
                if (avatarUploaded) {
                    userInfo.faceStatus = "2";
                    EkwRaceApp.getInstance().getUserInfoManager().saveUserInfo(userInfo);
                    ossUpload("oss_upload_success", "");
                } else {
                    userInfo.faceStatus = "3";
                    EkwRaceApp.getInstance().getUserInfoManager().saveUserInfo(userInfo);
                }
                break;
        }
    }

    private void handleNetError(String msg, int requestCode) {
        switch (requestCode) {
            case 157:
                ossUpload("oss_upload_failure", "");
                break;
            case 158:
                Toast.makeText(this, "人脸录入结果标记失败", Toast.LENGTH_SHORT).show();
                // Passing failure_req makes faceCollectFailure skip posting another save.
                faceCollectFailure("1", "failure_req");
                ZhugeTracker.getInstance().trackWithProperties(this, "Log_FaceCollect_Req_EndSave", new String[]{"status", "errMsg"}, new String[]{"Failure", msg});
                break;
            default:
                NetErrorUtils.showFailureResult(0, this, msg, true);
                break;
        }
    }

    private void postForm(final String url, String[] keyArray, String[] paramArray, final int requestCode) {
        // With no network the error path runs at once without sending, keeping the same per-id
        // handling.
        if (!NetWorkUtil.checkNetWork(getApplicationContext())) {
            handleNetError("No Internet Connect", requestCode);
            return;
        }
        Map<String, String> headers = CommonUtils.buildSignHeaders(this);
        OkHttpUtils.post().headers(headers).url(url).id(requestCode).params(CommonUtils.buildRequestParams(url, keyArray, paramArray)).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                handleNetError(e.toString(), requestCode);
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    // The body is decoded before use; a decode failure passes its reason to
                    // handleNetError, and a JSON error passes the response text.
                    response = ResponseCodec.decode(response);
                    handleResponse(response, requestCode);
                } catch (ResponseCodec.DecodeException re) {
                    handleNetError(re.reason, requestCode);
                } catch (JSONException e) {
                    handleNetError(response, requestCode);
                }
            }
        });
    }
}
