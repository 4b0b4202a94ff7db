/*
 * Resets the password for a phone number passed in by the launching intent, then signs in with the
 * new password. The user asks for an SMS code (request 105), and its reply supplies the uid.
 * Submitting the code and password posts a password change (107) carrying the MD5 of the password.
 * Only the success of that change triggers a login request (102) with the same password and the
 * intent's access token. Every reply arrives in onReqSuccess or onReqFailure and is told apart by
 * these callback numbers, while the submit button stays disabled until both fields hold text.
 */
package com.lanvifen.race.activity.thirdpartylogin;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvifen.autotrack.TrackUtils;
import com.lanvifen.race.EkwRaceApp;
import com.lanvifen.race.R;
import com.lanvifen.race.activity.MainActivity;
import com.lanvifen.race.base.BaseNoLoginAct;
import com.lanvifen.race.base.NetWorkAct;
import com.lanvifen.race.config.AppConfig;
import com.lanvifen.race.datamanager.AppPrefs;
import com.lanvifen.race.entity.LoginEntity;
import com.lanvifen.race.http.NetErrorUtils;
import com.lanvifen.race.utils.BinaryFile;
import com.lanvifen.race.utils.CommonUtils;
import com.lanvifen.race.utils.DesUtil;
import com.lanvifen.race.utils.Md5Utils;
import com.lanvifen.race.utils.AppUtils;
import com.lanvifen.race.utils.ViewAnimUtil;
import com.lanvifen.utils.CodeGenUtil;
import com.lanvifen.utils.JsonUtil;
import com.lanvifen.utils.StringUtils;
import com.lanvifen.utils.ToastUtil;
import com.lanvifen.view.ComposeEditCodeView;
import com.lanvifen.view.ComposeEditTextView;
import com.gyf.immersionbar.ImmersionBar;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginBindForgetPswAct extends BaseNoLoginAct implements View.OnClickListener, NetWorkAct.NetCallback, ComposeEditCodeView.OnCodeRequestListener, ComposeEditTextView.ChangeListener {

    private ComposeEditTextView passwordInput;
    private ComposeEditCodeView codeInput;
    private EditText phoneEdit;
    /**
     * Account id sent with the password change; seeded from AppConfig.uid in initData and replaced
     * by the uid in the code reply.
     */
    private String uid;
    private String accessToken;
    private String phone;
    /**
     * Plain password kept from submit so the follow-up login can hash it and the saved login
     * record can store it encrypted; it is assigned before validation, so it may hold a rejected
     * value until the next submit.
     */
    private String newPassword;
    /**
     * Both start false and are updated only by changer, so the button enables only after each
     * field has reported a change while holding text.
     */
    private boolean codeValid, passwordValid;
    private TextView submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_bind_forget_psw);
        // Intent extras are read first because setListeners shows the phone number, and views are
        // looked up before setListeners attaches anything to them.
        initNetwork();
        initProgressDialog();
        setListeners();
        initData();
    }

    private void initNetwork() {
        Intent intent = getIntent();
        phone = intent.getStringExtra("phone");
        accessToken = intent.getStringExtra("accessToken");
    }

    /**
     * 初始化控件
     */
    private void initProgressDialog() {
        codeInput = findViewById(R.id.cecv_code);
        passwordInput = findViewById(R.id.cetv_forget_psw);
        phoneEdit = findViewById(R.id.et_phone);
        submitButton = findViewById(R.id.btn_login);
    }

    private void setListeners() {
        phoneEdit.setText(AppUtils.formatPhoneNumber(phone));
        // Registers this activity as the code view's listener, whose getCode sends the code
        // request; the phone field is handed over with it.
        codeInput.setCodeRequestListener(this, phoneEdit);
        submitButton.setOnClickListener(this);
        findViewById(R.id.tv_close).setOnClickListener(this);
        ViewAnimUtil.addPressScaleEffect(submitButton);
        // Disabled here and re-enabled only by changer once both fields are non-empty.
        submitButton.setEnabled(false);
        codeInput.setChangeListern(this);
        passwordInput.setChangeListern(this);
    }

    private void initData() {
        initTitleBar();
        uid = AppConfig.uid;
    }

    private void initTitleBar() {
        setTitleTextRes(true, R.string.lib_forget_pwd);
        setTitleIcon(true, R.drawable.back_selector);
        setTitleBarColor(Color.rgb(255, 255, 255));
        ImmersionBar.with(this).titleBar(R.id.top_bar).statusBarDarkFont(true, 0.5f).statusBarColor(R.color.white).init();
    }

    @Override
    public void getCode(String phone) {
        // Requests an SMS code of type findpassword; callback 105 routes the reply to onReqSuccess
        // or onReqFailure.
        reqPostParams("https://mapi.sample-host.example/public/getcode", new String[]{"phone", "type"},
                new String[]{phone, "findpassword"}, 105, this, true);
    }

    @Override
    public void changer(View view) {
        switch (view.getId()) {
            case R.id.cecv_code:
                codeValid = !StringUtils.isEmpty(((ComposeEditCodeView) view).getText());
                break;
            case R.id.cetv_forget_psw:
                passwordValid = !StringUtils.isEmpty(((ComposeEditTextView) view).getText());
                break;
        }
        // Example: typing a code while the password is still empty leaves passwordValid false and
        // the button disabled; clearing either field later disables it again.
        if (codeValid && passwordValid) {
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_close:
                finish();
                break;
            case R.id.btn_login:
                submitNewPassword();
                break;
            default:
                break;
        }
        // Every click is tracked after it is handled, the close button included.
        TrackUtils.trackViewOnClick(v);
    }

    @Override
    public void onReqSuccess(String result, int callback) {
        switch (callback) {
            case 105:
                ToastUtil.getInstance().showCustomToast(getApplicationContext(), "验证码发送成功", true);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // The code reply's uid overrides the value taken from AppConfig and is written
                    // back there; optString yields an empty string when the key is absent.
                    uid = jsonObject.optString("uid");
                    AppConfig.uid = uid;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 102:
                // Login reply: the parsed record gets the phone as account and the new password
                // encrypted by DesUtil before it is saved, then uid and token are applied and the
                // main screen opened.
                LoginEntity loginInfo = JsonUtil.fromJson(result, LoginEntity.class);
                loginInfo.account = phone;
                loginInfo.password = DesUtil.encryptWithDeviceId(newPassword);
                BinaryFile.saveObject(getApplicationContext(), loginInfo);
                EkwRaceApp.getInstance().setUid(loginInfo.uid);
                EkwRaceApp.getInstance().setToken(loginInfo.token);
                AppPrefs.getInstance().setLoggedIn(true);
                CommonUtils.reserve(getApplicationContext(), loginInfo.uid);
                startActivity(new Intent(activity, MainActivity.class));
                break;
            case 107:
                // The password change succeeded, so a login with the new password is sent next;
                // its reply comes back as 102.
                loginWithNewPassword();
                ToastUtil.getInstance().showModifyPasswordToast(getApplicationContext());
                EkwRaceApp.getInstance().finishRealLogin();
                break;
            default:
                break;
        }
    }

    @Override
    public void onReqFailure(int errCode, String errMsg, int callback) {
        NetErrorUtils.showFailureResult(errCode, activity, errMsg, true);
        // Only a failed code request resets the code view; other failures just show the error.
        if (callback == 105) {
            codeInput.resetCapture();
        }
    }

    //设置新密码
    private void submitNewPassword() {
        String code = codeInput.getText();
        String pwd = passwordInput.getText();
        this.newPassword = pwd;
        // Checks run in order and only the first failing one shows a message; no request is sent
        // unless all pass. Example: code "1234567" has 7 characters and is rejected, and a
        // 5-character or 21-character password is rejected.
        if (StringUtils.isEmpty(code)) {
            ToastUtil.getInstance().showStringResWithGravity(getApplicationContext(), R.string.lib_code_non_empty, true);
        } else if (code.length() > 6) {
            ToastUtil.getInstance().showStringResWithGravity(getApplicationContext(), R.string.lib_code_non_right, true);
        } else if (StringUtils.isEmpty(pwd)) {
            ToastUtil.getInstance().showStringResWithGravity(getApplicationContext(), R.string.lib_psw_forget_empty, true);
        } else if (pwd.length() < 6 || pwd.length() > 20) {
            ToastUtil.getInstance().showStringResWithGravity(getApplicationContext(), R.string.lib_psw_failure, true);
        } else if (!CodeGenUtil.isAlphanumeric(pwd)) {
            ToastUtil.getInstance().showStringResWithGravity(getApplicationContext(), R.string.lib_psw_failure, true);
        } else {
            // The server receives the MD5 of the password rather than the plain text, along with
            // the uid and phone.
            reqPost("https://mapi.sample-host.example/user/setpsw", new String[]{"code", "newpsw", "uid", "phone"}
                    , new String[]{code, Md5Utils.md5String(pwd), uid, phone}, 107, this, true);
        }
    }

    //使用新密码方式登录
    private void loginWithNewPassword() {
        // Login reuses the same MD5 hash with type bindstudent and the access token from the
        // intent.
        reqPost("https://mapi.sample-host.example/user/login", new String[]{"username", "password", "type", "accessToken"}
                , new String[]{phone, Md5Utils.md5String(newPassword), "bindstudent", accessToken}, 102, this, false);
    }

}
