/*
 * Receives a VIEW intent whose URI query carries an authorization result and code, then finishes
 * the login or bind flow. The "code" parameter decides the outcome: only "10001" posts authCode
 * with the static bindType under tag 143, and any other value shows a toast and finishes. bindType
 * then decides how the reply is read. For login it stores the access token and either opens phone
 * verification or saves the session. For bind it saves user info and broadcasts an update.
 * onNewIntent reruns the same steps for a reused instance, and onPause finishes the activity.
 */
package com.lanvifen.race.activity.thirdpartylogin;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lanvifen.race.EkwRaceApp;
import com.lanvifen.race.R;
import com.lanvifen.race.activity.MainActivity;
import com.lanvifen.race.activity.userhome.AccountManageAct;
import com.lanvifen.race.base.NetWorkAct;
import com.lanvifen.race.config.AppConfig;
import com.lanvifen.race.datamanager.AppPrefs;
import com.lanvifen.race.entity.LoginEntity;
import com.lanvifen.race.entity.UserInfoEntity;
import com.lanvifen.race.http.NetErrorUtils;
import com.lanvifen.race.utils.BinaryFile;
import com.lanvifen.race.utils.CommonUtils;
import com.lanvifen.race.utils.LogUtils2;
import com.lanvifen.utils.JsonUtil;
import com.lanvifen.utils.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * -------------------------------------------------
 * 类型	: Java<br>
 * 包名	: com.lanvifen.race.activity.thirdpartylogin<br>
 * 名称	: ThirdLaunchActivity<br>
 * 描述	: 作为独立跳转界面，专门接收uri.<br>
 */
public class ThirdLaunchActivity extends NetWorkAct implements NetWorkAct.ReqCallback {
    public static final String TYPE_AUTHORIZE_LOGIN = "1";
    public static final String TYPE_AUTHORIZE_BIND = "2";
    // 错误码
    private String code;
    private String authCode;
    /**
     * Being static, a value set through setBindType stays for every later instance until it is set
     * again; the default "1" means login.
     */
    private static String bindType = "1";
    //0  1   2
    private String authType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_third_launch);
        initNetwork();
    }

    /**
     * setIntent is needed so that initNetwork's getIntent sees the new URI, not the one that first
     * created the activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        initNetwork();
    }

    /**
     * Any exception during parsing or the request is printed and swallowed; the activity then
     * stays until onPause finishes it.
     */
    private void initNetwork() {
        try {
            Intent intent = getIntent();
            if (intent != null) {
                parseAuthUri(intent);
                initProgressDialog();
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    private void parseAuthUri(Intent intent) {
        // Fields are not reset, so a reused instance given a non-VIEW intent keeps its previous
        // code and authCode.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri != null) {
                code = uri.getQueryParameter("code");
                authCode = uri.getQueryParameter("authCode");
            }
        }
    }

    private void initProgressDialog() {
        LogUtils2.logDebug("LoginThird", "code================>" + code);
        // For example, code "10001" sends the check request, "10003" shows the cancel toast, and a
        // missing or unknown code shows the failure toast.
        if ("10001".equals(code)) {
            reqPost("https://mapi.app.example/user/checkauthorize", new String[]{"authCode", "app_name", "type"}, new String[]{authCode, "lanvifen", bindType}, 143, this, true);
        } else if ("10002".equals(code)) {
            ToastUtil.getInstance().showCustomToast(activity, "授权失败", true);
            finish();
        } else if ("10003".equals(code)) {
            ToastUtil.getInstance().showCustomToast(activity, "授权已取消", true);
            finish();
        } else {
            ToastUtil.getInstance().showCustomToast(activity, "授权失败", true);
            finish();
        }
    }

    @Override
    public void onReqSuccess(String result, int flag) {
        if (flag == 143) {
            // 1登录;2绑定
            if (bindType.equals(TYPE_AUTHORIZE_LOGIN)) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // getString throws JSONException when a key is missing, so all five fields are
                    // required; the catch shows a failure toast and finishes.
                    String userPhone = jsonObject.getString("userPhone");
                    String accessToken = jsonObject.getString("accessToken");
                    String uid = jsonObject.getString("uid");
                    String token = jsonObject.getString("token");
                    authType = jsonObject.getString("authType");

                    AppPrefs.getInstance().setStudentAccessToken(accessToken);

                    // authType "0" opens phone verification with the token and phone, and "1" or
                    // "2" logs in directly; any other value only stores the access token.
                    if ("0".equals(authType)) {
                        Intent intent = new Intent(this, LoginPhoneCodeAct.class);
                        intent.putExtra("authCode", authCode);
                        intent.putExtra("accessToken", accessToken);
                        intent.putExtra("userPhone", userPhone);
                        startActivity(intent);
                    } else if ("1".equals(authType) || "2".equals(authType)) {
                        loginAndEnter(uid, token);
                    }
                } catch (JSONException ee) {
                    ee.printStackTrace();
                    ToastUtil.getInstance().showCustomToast(activity, "授权失败", true);
                    finish();
                }
            } else if (bindType.equals(TYPE_AUTHORIZE_BIND)) {
                // The activity finishes whether or not the user info parsed; the toast, broadcast
                // and flag happen only on success.
                UserInfoEntity userInfo = JsonUtil.fromJson(result, UserInfoEntity.class);
                if (userInfo != null) {
                    EkwRaceApp.getInstance().getUserInfoManager().saveUserInfo(userInfo);
                    ToastUtil.getInstance().showCustomToast(this, "绑定成功", true);
                    // The broadcast reaches only receivers holding the named permission.
                    sendBroadcast(new Intent("broadcast_accountmanage_update_info"), "com.lanvifen.race.permissions.LANVIFEN_RACE_BROADCAST");
                    AppConfig.accountInfoChanged = true;
                }
                finish();
            }
        }
    }

    // 702 绑定失败时 重置页面
    @Override
    public void onReqFailure(int errorStatus, String failureReport, int flag) {
        // Only a 702 on the bind check returns to AccountManageAct with bingSuccess false and no
        // transition animation; every other failure shows its message and finishes.
        if (flag == 143 && bindType.equals(TYPE_AUTHORIZE_BIND) && errorStatus == 702) {
            Intent intent = new Intent(this, AccountManageAct.class);
            intent.putExtra("bingSuccess", false);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0); // 关闭activity过渡效果
            finish();
            return;
        }
        NetErrorUtils.showFailureResult(errorStatus, activity, failureReport, true);
        finish();
    }

    // 登录
    private void loginAndEnter(String uid, String token) {
        // 保存本地
        LoginEntity entity = new LoginEntity();
        // Writes a login entity holding only uid and token, then sets the app token and uid, the
        // logged-in flags and the third-party flags before opening MainActivity.
        entity.uid = uid;
        entity.token = token;
        BinaryFile.saveObject(getApplicationContext(), entity);
        CommonUtils.reserve(getApplicationContext(), uid);
        EkwRaceApp.getInstance().setToken(entity.token);
        EkwRaceApp.getInstance().setUid(entity.uid);
        AppPrefs.getInstance().setLoggedIn(true);
        AppPrefs.getInstance().putBoolean("from_ekw_stu", true);
        AppConfig.loginFromThirdParty = true;
        AppConfig.needLogin = false;
        startActivity(new Intent(this, MainActivity.class));
        // Called after MainActivity is started, once the login state is in place.
        EkwRaceApp.getInstance().finishRealLogin();
    }

    /**
     * Must be called before this activity receives its URI, because the request and the reply
     * handling both read bindType.
     */
    public static void setBindType(String type) {
        bindType = type;
    }

    /**
     * Finishing on pause means this screen never stays in the back stack once another screen
     * covers it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        finish();
    }

    @Override
    public void finish() {
        super.finish();
    }
}
