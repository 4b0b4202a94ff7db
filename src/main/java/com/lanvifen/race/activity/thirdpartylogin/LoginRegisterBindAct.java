/*
 * Lets a user arriving from a third-party authorization set or enter a password for a phone
 * number, then register or log in and bind the account. onCreate reads the launching intent's
 * extras into fields, finds the views, wires listeners and sets the texts and title from the
 * "type" extra. Submitting checks the password and posts a register request (tag 108) or a login
 * request (tag 102). onReqSuccess sends both to handleLoginResponse, which saves the session. It
 * then opens MainActivity, or requests user info (tag 103) and returns to AccountManageAct.
 */
package com.lanvifen.race.activity.thirdpartylogin;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lanvifen.autotrack.TrackUtils;
import com.lanvifen.race.EkwRaceApp;
import com.lanvifen.race.R;
import com.lanvifen.race.activity.MainActivity;
import com.lanvifen.race.activity.userhome.AccountManageAct;
import com.lanvifen.race.base.BaseNoLoginAct;
import com.lanvifen.race.base.NetWorkAct;
import com.lanvifen.race.config.AppConfig;
import com.lanvifen.race.datamanager.AppPrefs;
import com.lanvifen.race.entity.LoginEntity;
import com.lanvifen.race.entity.UserInfoEntity;
import com.lanvifen.race.http.NetErrorUtils;
import com.lanvifen.race.http.okhttp.NetWorkUtil;
import com.lanvifen.race.utils.AppUtils;
import com.lanvifen.race.utils.BinaryFile;
import com.lanvifen.race.utils.CommonUtils;
import com.lanvifen.race.utils.DesUtil;
import com.lanvifen.race.utils.Md5Utils;
import com.lanvifen.race.utils.TouchUtils;
import com.lanvifen.race.utils.ViewAnimUtil;
import com.lanvifen.utils.CodeGenUtil;
import com.lanvifen.utils.JsonUtil;
import com.lanvifen.utils.StringUtils;
import com.lanvifen.utils.ToastUtil;
import com.lanvifen.view.ComposeEditCodeView;
import com.lanvifen.view.ComposeEditTextView;
import com.gyf.immersionbar.ImmersionBar;

/**
 * -------------------------------------------------
 *
 * 类型	: Java<br>
 * 包名	: com.lanvifen.race.activity.thirdpartylogin<br>
 * 名称	: LoginRegisterBindAct<br>
 * 描述	: 注册 绑定页<br>
 *
 * -------------------------------------------------
 */
public class LoginRegisterBindAct extends BaseNoLoginAct implements
        View.OnClickListener, NetWorkAct.ReqCallback, ComposeEditCodeView.OnCodeRequestListener, ComposeEditTextView.ChangeListener {
    /**
     * Only these two values of the "type" extra change the texts and title or let submitPassword
     * send a request; any other value leaves the defaults and a valid password sends nothing.
     */
    private final String loginBindType = "loginbind";
    private final String registerBindType = "registerbind";
    private boolean canSubmit;
    private String phone = "";
    // 电话
    private TextView phoneTextView;
    // 绑定提示文字
    private TextView hintTextView;
    // 密码输入框
    private ComposeEditTextView passwordInput;
    /**
     * initContent overwrites this default before setupTitleBar reads it, so the title must be set
     * up after the type checks.
     */
    private int titleRes = R.string.lib_title_register_bind;
    // 确认按钮
    private TextView confirmButton;
    // 密码
    private String password;
    // 忘记密码
    private TextView forgetPswView;
    // 设置密码提示
    private TextView hintView;
    // 页面调用类型
    private String type = "";
    // 验证码
    private String code = "";
    // 三方token
    private String accessToken = "";
    // 绑定功能
    private String curFunction = "";

    /**
     * The order matters: the extras must be read before initContent formats the phone, and the
     * views must be found before bindListeners attaches to them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_register_bind);
        initNetwork();
        initProgressDialog();
        bindListeners();
        initContent();
    }

    /**
     * A missing extra yields null and replaces the empty-string defaults; the function extra is
     * read under the key "curFuntion", so the sender must use that exact spelling.
     */
    private void initNetwork() {
        //接收跳转带过来的参数
        Intent intent = getIntent();
        type = intent.getStringExtra("type");
        code = intent.getStringExtra("code");
        accessToken = intent.getStringExtra("accessToken");
        phone = intent.getStringExtra("phone");
        curFunction = intent.getStringExtra("curFuntion");
    }

    /**
     * Only looks up the views the later steps use.
     */
    private void initProgressDialog() {
        passwordInput = findViewById(R.id.cetv_bind_psw);
        confirmButton = findViewById(R.id.tv_btn_ok);
        forgetPswView = findViewById(R.id.tv_forget_psw);
        hintTextView = findViewById(R.id.tv_hint_text);
        phoneTextView = findViewById(R.id.tv_phone);
        hintView = findViewById(R.id.tv_hint);
    }

    private void bindListeners() {
        passwordInput.setChangeListern(this);
        confirmButton.setOnClickListener(this);
        forgetPswView.setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        ViewAnimUtil.addPressScaleEffect(confirmButton);

        // The button starts disabled; changer enables it once the password field holds text.
        confirmButton.setEnabled(false);
    }

    private void initContent() {
        phoneTextView.setText(AppUtils.formatPhoneNumber(phone));
        confirmButton.setText("确定");
        forgetPswView.setVisibility(View.GONE);
        // In register-bind mode the password rule hint is shown; in login-bind mode the button
        // reads "完成" and the forget-password link appears only when curFunction is "100".
        if (registerBindType.equals(type)) {
            titleRes = R.string.lib_title_phone_psw;
            hintTextView.setText(R.string.str_phone_account_set_psw);
            hintView.setVisibility(View.VISIBLE);
        } else if (loginBindType.equals(type)) {
            titleRes = R.string.lib_title_account_bind;
            hintTextView.setText(R.string.str_phone_account_bind_already);
            confirmButton.setText("完成");
            if (curFunction.equals("100")) {
                forgetPswView.setVisibility(View.VISIBLE);
            }
        }
        setupTitleBar();
    }

    private void setupTitleBar() {
        setTitleTextRes(true, titleRes);
        setTitleIcon(true, R.drawable.back_selector);
        setTitleBarColor(Color.rgb(255, 255, 255));
        // Gives the status bar a white background and dark icons, and fits the top_bar view below
        // it.
        ImmersionBar.with(this).titleBar(R.id.top_bar).statusBarDarkFont(true, 0.5f).statusBarColor(R.color.white).init();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_forget_psw:
                Intent intent = new Intent(activity, LoginBindForgetPswAct.class);
                intent.putExtra("phone", phone);
                intent.putExtra("accessToken", accessToken);
                startActivity(intent);
                break;
            case R.id.tv_btn_ok:
                submitPassword();
                break;
        }
        // Runs for every clicked view after the switch, including back, which has already called
        // finish.
        TrackUtils.trackViewOnClick(view);
    }

    /**
     * Called by the code input view with the phone to send a code to; the third-party token goes
     * with it and the reply comes back under tag 106.
     */
    @Override
    public void getCode(String phone) {
        String url = "https://mapi.app.example/public/getcode";
        String[] reqStr = new String[]{
                "phone", "type", "accessToken"
        };
        String[] reqValue = new String[]{
                phone, "register", accessToken
        };
        reqPostParams(url, reqStr, reqValue, 106, this, true);
    }

    @Override
    public void changer(View view) {
        if (view.getId() == R.id.cetv_bind_psw) {
            // canSubmit is recomputed only for the password field; a change from any other view
            // reuses the last value.
            canSubmit = !StringUtils.isEmpty(((ComposeEditTextView) view).getText());
        }
        if (canSubmit) {
            confirmButton.setEnabled(true);
        } else {
            confirmButton.setEnabled(false);
        }
    }

    private void submitPassword() {
        // Kept in the field so saveLoginInfo later encrypts the same text that was hashed for the
        // request.
        String input = passwordInput.getTextNoSpace();
        password = input;

        // The checks run in order (network, empty, length, character set), and the first one that
        // fails shows its toast and stops the submit.
        if (!NetWorkUtil.checkNetWork(getApplicationContext())) {
            ToastUtil.getInstance().showStringResWithGravity(getApplicationContext(), R.string.no_net_hint, true);
            return;
        }

        if (StringUtils.isEmpty(password)) {
            ToastUtil.getInstance().showStringResWithGravity(getApplicationContext(), R.string.password_empty, true);
            return;
        }

        // 长度校验
        if (input.length() < 6 || input.length() > 20) {
            // The length must be 6 to 20 inclusive: "abc12" (5 characters) is rejected here, while
            // "abc123" (6) goes on to the character check.
            ToastUtil.getInstance().showStringResWithGravity(getApplicationContext(), R.string.lib_psw_failure, true);
            return;
        }

        //判断密码是否由数字字母构成
        if (!CodeGenUtil.isAlphanumeric(input)) {
            // Rejected when CodeGenUtil.isAlphanumeric returns false for the input.
            ToastUtil.getInstance().showStringResWithGravity(getApplicationContext(), R.string.lib_psw_combination_letters_number, true);
            return;
        }

        // Both requests send only the MD5 of the password, with type "bindstudent" and the
        // third-party token; register also sends the code, and login sends the phone under
        // "username".
        if (registerBindType.equals(type)) {
            String[] reqStr = new String[]{
                    "phone", "password", "code", "type", "accessToken"
            };
            String[] reqValue = new String[]{
                    phone, Md5Utils.md5String(input), code, "bindstudent", accessToken
            };

            // Tag 108 routes the reply to the register case in onReqSuccess, as tag 102 does for
            // login below.
            reqPost("https://mapi.app.example/user/register", reqStr, reqValue, 108, this, true);
        } else if (loginBindType.equals(type)) {
            String[] reqStr = new String[]{
                    "username", "password", "type", "accessToken"
            };
            String[] reqValue = new String[]{
                    phone, Md5Utils.md5String(input), "bindstudent", accessToken
            };
            reqPost("https://mapi.app.example/user/login", reqStr, reqValue, 102, this, true);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The keyboard is hidden only on a press outside the password field; the event always goes
        // on to super, so taps still reach the views.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (!TouchUtils.isTouchInView(event.getRawX(), event.getRawY(), passwordInput)) {
                TouchUtils.hideKeyboard(confirmButton);
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onReqSuccess(String result, int flag) {
        switch (flag) {
            case 102:
                //绑定正常登录
                handleLoginResponse(result, 102);
                break;
            case 108:
                //绑定注册登录
                handleLoginResponse(result, 108);
                break;
            case 103:
                //更新用户信息
                UserInfoEntity userInfo = JsonUtil.fromJson(result, UserInfoEntity.class);
                // The user info is saved only if it parses, but the toast, the changed-account
                // flag and the navigation happen either way.
                if (userInfo != null) {
                    EkwRaceApp.getInstance().getUserInfoManager().saveUserInfo(userInfo);
                }
                ToastUtil.getInstance().showCustomToast(activity, "绑定成功", true);
                AppConfig.accountInfoChanged = true;
                Intent intent3 = new Intent(this, AccountManageAct.class);
                // CLEAR_TOP closes the activities above an AccountManageAct already in the task.
                intent3.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent3);
                break;
        }
    }

    @Override
    public void onReqFailure(int errorStatus, String failureReport, int flag) {
        // For the register and login requests, status 702 ends here with no message; every other
        // failure is shown by NetErrorUtils.
        if (flag == 108 || flag == 102) {
            if (errorStatus == 702) {
                return;
            }
        }
        NetErrorUtils.showFailureResult(errorStatus, activity, failureReport, true);
    }

    private void handleLoginResponse(String result, int flag) {
        LoginEntity entity = JsonUtil.fromJson(result, LoginEntity.class);
        // When parsing fails, only a server-failure toast is shown and the page stays open for
        // another try.
        if (entity != null) {
            saveLoginInfo(entity);
            // For function "100" the user is marked logged in and this page closes; otherwise the
            // existing session fetches user info under tag 103.
            if (curFunction.equals("100")) {
                AppPrefs.getInstance().setLoggedIn(true);
                CommonUtils.reserve(getApplicationContext(), entity.uid);
                startActivity(new Intent(this, MainActivity.class));
                finish();
            } else {
                requestUserInfo(entity.uid);
            }

        } else {
            ToastUtil.getInstance().showStringRes(activity, R.string.server_failure);
        }
    }

    private void saveLoginInfo(LoginEntity entity) {
        // The saved entity stores the phone as the account and the password encrypted with the
        // device id, not the hash that was sent.
        entity.account = phone;
        entity.password = DesUtil.encryptWithDeviceId(password);
        BinaryFile.saveObject(getApplicationContext(), entity);
        // The app-wide token and uid are set here, before requestUserInfo or MainActivity runs.
        EkwRaceApp.getInstance().setToken(entity.token);
        EkwRaceApp.getInstance().setUid(entity.uid);
    }

    private void requestUserInfo(String uid) {
        String url_getinfo = "https://mapi.app.example/user/getinfo";
        String[] reqStr = new String[]{"uid"};
        String[] reqValue = new String[]{uid};
        // The reply arrives in onReqSuccess under tag 103.
        reqPostParams(url_getinfo, reqStr, reqValue, 103, this, true);
    }

}
