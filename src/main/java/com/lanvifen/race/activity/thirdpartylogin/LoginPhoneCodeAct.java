/*
 * Runs a phone-number-plus-SMS-code screen in three modes chosen from the intent's phoneType
 * extra: third-party login (the default), binding a phone, or changing the account phone. Entering
 * a number and a code enables the button. In change mode, the button posts an account update
 * (120). In the other modes it posts a bind pre-check (142), whose reply type either opens
 * LoginRegisterBindAct for login-bind or register-bind, or shows a tip dialog. In third-party
 * mode, the skip text and the back key both call checkJump, which fetches a fresh uid and token
 * (145) and completes login directly.
 */
package com.lanvifen.race.activity.thirdpartylogin;

import android.app.Dialog;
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
import com.lanvifen.race.base.BaseNoLoginAct;
import com.lanvifen.race.base.NetWorkAct;
import com.lanvifen.race.config.AppConfig;
import com.lanvifen.race.datamanager.AppPrefs;
import com.lanvifen.race.entity.LoginEntity;
import com.lanvifen.race.entity.UserInfoEntity;
import com.lanvifen.race.http.NetErrorUtils;
import com.lanvifen.race.utils.AppUtils;
import com.lanvifen.race.utils.BinaryFile;
import com.lanvifen.race.utils.CommonUtils;
import com.lanvifen.race.utils.TouchUtils;
import com.lanvifen.race.utils.ViewAnimUtil;
import com.lanvifen.utils.JsonUtil;
import com.lanvifen.utils.StringUtils;
import com.lanvifen.utils.ToastUtil;
import com.lanvifen.view.ComposeEditCodeView;
import com.lanvifen.view.ComposeEditTextView;
import com.gyf.immersionbar.ImmersionBar;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginPhoneCodeAct extends BaseNoLoginAct implements View.OnClickListener, NetWorkAct.NetCallback, ComposeEditCodeView.OnCodeRequestListener
        , ComposeEditTextView.ChangeListener {
    /**
     * 第三方登录是 100
     */
    public static final String FUN_THIRD_LOGIN = "100";

    /**
     * 绑定手机号为101
     */
    public static final String FUN_PHONE_BIND = "101";

    /**
     * 修改手机号是 102
     */
    public static final String FUN_PHONE_MODIFY = "102";

    private TextView suggestionView;
    private ComposeEditTextView phoneInput;
    private ComposeEditCodeView codeInput;
    private TextView nextButton;
    /**
     * accessToken falls back to the stored student token when the intent lacks one; uid and token
     * are filled only by the skip reply.
     */
    private String accessToken = "", uid, token;

    /**
     * Whenever an intent is present, initNetwork assigns one of the three FUN_ constants;
     * setupUiByFunction, getCode, submitPhoneCode and onBackPressed all branch on it.
     */
    private String funcType;// 第三方登录是 100 绑定手机号是 101 换绑手机号是 102
    private boolean codeValid, phoneValid;// 校验状态
    private String authCode;
    /**
     * Phone and code are stored on submit so the 142 reply can forward them to the next screen.
     */
    private String userPhone = "";
    private String code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_phone_code);
        // Extras must be read before setupUiByFunction switches on funcType.
        initNetwork();
        initProgressDialog();
        setListeners();
        setupUiByFunction();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets initNetwork read the new extras; the mode-specific UI
        // built in onCreate is not rebuilt.
        setIntent(intent);
        initNetwork();
    }

    private void initNetwork() {
        Intent intent = getIntent();
        if (intent != null) {
            authCode = intent.getStringExtra("authCode");
            accessToken = intent.getStringExtra("accessToken");
            userPhone = intent.getStringExtra("userPhone");
            // Example: an intent with no accessToken, or an empty one, uses the student access
            // token held by AppPrefs.
            if (accessToken == null || "".equals(accessToken)) {
                accessToken = AppPrefs.getInstance().getStudentAccessToken();
            }
            // Any phoneType other than modifyPhone or bindPhone, including none at all, leaves the
            // screen in third-party login mode.
            funcType = FUN_THIRD_LOGIN;
            if (intent.getStringExtra("phoneType") != null && "modifyPhone".equals(intent.getStringExtra("phoneType"))) {
                funcType = FUN_PHONE_MODIFY;
            } else if (intent.getStringExtra("phoneType") != null && "bindPhone".equals(intent.getStringExtra("phoneType"))) {
                funcType = FUN_PHONE_BIND;
            }
        }
    }

    private void initProgressDialog() {
        phoneInput = findViewById(R.id.cetv_phone);
        codeInput = findViewById(R.id.cev_code);
        nextButton = findViewById(R.id.btn_login);
        suggestionView = findViewById(R.id.tv_suggestion);
    }

    private void setListeners() {
        nextButton.setOnClickListener(this);
        // Registers this activity as the listener whose getCode sends the code request, linked to
        // the phone input's inner EditText.
        codeInput.setCodeRequestListener(this, this.phoneInput.getEditText());

        findViewById(R.id.tv_close).setOnClickListener(this);
        findViewById(R.id.title_tv_rigth).setOnClickListener(this);
        ViewAnimUtil.addPressScaleEffect(nextButton);

        // Stays disabled until changer sees text in both the phone and code fields.
        nextButton.setEnabled(false);
        phoneInput.setChangeListern(this);
        codeInput.setChangeListern(this);

    }

    /**
     * 根据流程调整UI
     */
    private void setupUiByFunction() {
        switch (funcType) {
            // Third-party mode shows a skip action in the title and pre-fills the phone passed as
            // userPhone unless it is empty.
            case FUN_THIRD_LOGIN:
                suggestionView.setVisibility(View.VISIBLE);
                suggestionView.setText(R.string.str_phone_validate_text);
                setTitleTextRes(true, R.string.lib_title_phone_code);
                nextButton.setText("下一步");
                setTitleRightText(true,"跳过",R.color.custom_text_color_3);
                if (!"".equals(userPhone)) {
                    phoneInput.setText(userPhone);
                }
                break;
            case FUN_PHONE_MODIFY:
                // Change mode shows the current account phone, formatted by AppUtils, so the user
                // sees which number is being replaced.
                String phoneNumber = EkwRaceApp.getInstance().getUserInfoManager().getUserInfo().phone;
                suggestionView.setVisibility(View.VISIBLE);
                suggestionView.setText(getResources().getString(R.string.str_phone_account_modify) + AppUtils.formatPhoneNumber(phoneNumber));
                setTitleIcon(true, R.drawable.back_selector);
                nextButton.setText("确认修改");
                setTitleTextRes(true, R.string.lib_title_phone_modify);
                phoneInput.setHint("请输入更换手机号");
                break;
            case FUN_PHONE_BIND:
                suggestionView.setVisibility(View.GONE);
                setTitleIcon(true, R.drawable.back_selector);
                nextButton.setText("下一步");
                setTitleTextRes(true, R.string.lib_title_phone_bind);
                break;
            default:
                break;
        }
        // Runs for every mode, including an unrecognised one.
        initTitleBar();
    }

    private void initTitleBar() {
        setTitleBarColor(Color.rgb(255, 255, 255));
        ImmersionBar.with(this).titleBar(R.id.top_bar).statusBarDarkFont(true, 0.5f).statusBarColor(R.color.white).init();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_close:
                finish();
                break;
            case R.id.title_tv_rigth:// 跳过
                checkJump();
                break;
            case R.id.btn_login:
                submitPhoneCode();
                break;
            default:
                break;
        }
        //统计点击事件
        TrackUtils.trackViewOnClick(v);
    }

    @Override
    public void getCode(String phone) {
        String[] keys;
        String[] values;
        switch (funcType) {
            // Change mode requests a code of type updateaccount without the access token; bind and
            // third-party modes send type bindstudent with it. Both reply as 106.
            case FUN_PHONE_MODIFY:
                keys = new String[]{"phone", "type"};
                values = new String[]{phone, "updateaccount"};
                break;
            default:
                keys = new String[]{"phone", "type", "accessToken"};
                values = new String[]{phone, "bindstudent", accessToken};
                break;
        }
        reqPost("https://mapi.sample-host.example/public/getcode", keys, values, 106, this, true);
    }

    @Override
    public void changer(View v) {
        switch (v.getId()) {
            case R.id.cev_code:
                codeValid = !StringUtils.isEmpty(((ComposeEditCodeView) v).getText());
                break;
            case R.id.cetv_phone:
                phoneValid = !StringUtils.isEmpty(((ComposeEditTextView) v).getText());
                break;
        }
        // Example: a filled phone with an empty code leaves codeValid false and the button
        // disabled; clearing either field later disables it again.
        if (phoneValid && codeValid) {
            nextButton.setEnabled(true);
        } else {
            nextButton.setEnabled(false);
        }
    }

    /**
     * 提交
     */
    private void submitPhoneCode() {
        // The phone is read through getTextNoSpace and the code as typed; both go into fields
        // before validation so the 142 reply can forward them.
        String phone = this.phoneInput.getTextNoSpace();
        String code = this.codeInput.getText();
        this.code = code;
        userPhone = phone;
        // Checks run in order and only the first failing one shows a message; an empty code or one
        // of 7 or more characters stops the submit.
        if (StringUtils.isEmpty(phone)) {
            ToastUtil.getInstance().showStringResWithGravity(getApplicationContext(), R.string.lib_phone_non_empty, true);
        } else if (!TouchUtils.isValidPhone(phone)) {
            ToastUtil.getInstance().showStringResWithGravity(getApplicationContext(), R.string.lib_phone_non_right_new, true);
        } else if (StringUtils.isEmpty(code)) {
            ToastUtil.getInstance().showStringResWithGravity(getApplicationContext(), R.string.lib_code_non_empty, true);
        } else if (code.length() > 6) {
            ToastUtil.getInstance().showStringResWithGravity(getApplicationContext(), R.string.lib_code_non_right, true);
        } else {
            // Change mode updates the account phone directly, while bind and third-party modes
            // first ask the server how this phone relates to existing accounts.
            if (funcType.equals(FUN_PHONE_MODIFY)) {
                reqPost("https://mapi.sample-host.example/user/updateinfo",
                        new String[]{"phone", "code"},
                        new String[]{phone, code}, 120, this, true);
            } else {
                //用户信息绑定前置接口，与修改手机号不关联
                reqPost("https://mapi.sample-host.example/user/checkbindphone", new String[]{"phone", "code", "accessToken"},
                        new String[]{phone, code, accessToken}, 142, this, true);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // An ACTION_DOWN outside both inputs hides the keyboard, a touch inside them does
            // nothing extra, and every event is still passed on to normal dispatch.
            if (TouchUtils.isTouchInView(ev.getRawX(), ev.getRawY(), phoneInput, codeInput)) {
            } else {
                TouchUtils.hideKeyboard(nextButton);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onReqSuccess(String result, int callback) {
        switch (callback) {
            // Skip reply carrying a new uid and token, which complete login without binding a
            // phone.
            case 145:
                // 跳过获取新的token
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // getString throws when uid or token is missing, so such a reply is only
                    // logged and no login happens.
                    uid = jsonObject.getString("uid");
                    token = jsonObject.getString("token");
                    completeLogin(uid, token);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 142:
                // 用户信息绑定前置接口成功
                try {
                    JSONObject o = new JSONObject(result);
                    // The intent is prepared first but started only for types 201 (login-bind) and
                    // 0 (register-bind); 203 shows the tip dialog and any other type does nothing.
                    String type = o.getString("type");
                    Intent intent = new Intent(this, LoginRegisterBindAct.class);
                    intent.putExtra("code", code);
                    intent.putExtra("phone", userPhone);
                    intent.putExtra("accessToken", accessToken);
                    intent.putExtra("curFuntion", funcType);
                    if ("203".equals(type)) {
                        showTipDialog();
                    } else if ("201".equals(type)) {
                        intent.putExtra("type", "loginbind");
                        startActivity(intent);
                    } else if ("0".equals(type)) {
                        intent.putExtra("type", "registerbind");
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 106:
                // 验证码发送成功
                ToastUtil.getInstance().showCustomToast(getApplicationContext(), "验证码发送成功", true);
                break;
            case 120:
                // 修改手机号成功
                UserInfoEntity userInfoEntity = JsonUtil.fromJson(result, UserInfoEntity.class);
                if (userInfoEntity != null) {
                    EkwRaceApp.getInstance().getUserInfoManager().saveUserInfo(userInfoEntity);
                    // 发送修改成功广播
                    Intent intent = new Intent("broadcast_accountmanage_update_info");
                    // Only receivers holding this permission get the broadcast.
                    sendBroadcast(intent, "com.lanvifen.race.permissions.LANVIFEN_RACE_BROADCAST");
                    AppConfig.accountInfoUpdated = true;
                }
                // The toast and finish happen even when the reply could not be parsed.
                ToastUtil.getInstance().showCustomToast(this, "修改成功", true);
                this.finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onReqFailure(int errCode, String errMsg, int callback) {
        NetErrorUtils.showFailureResult(errCode, activity, errMsg, true);
        // After the error is shown, a failed code request resets the code view and a failed skip
        // request allows another try.
        switch (callback) {
            case 106:
                codeInput.resetCapture();
                break;
            case 145:
                jumpRequested = false;
                break;
            default:
                break;
        }
    }

    /**
     * Guards checkJump so repeated taps or back presses send a single skip request; only a failed
     * reply clears it.
     */
    private boolean jumpRequested;

    //检测刷新新的token
    private void checkJump() {
        // Set right after sending, so a second call before the reply returns is ignored.
        if (!jumpRequested) {
            reqPostParams("https://mapi.sample-host.example/user/checkjump", new String[]{"access_token"}, new String[]{accessToken},
                    145, this, true);
            jumpRequested = true;
        }
    }

    /**
     * 提示对话框，点击后关闭
     */
    private void showTipDialog() {
        Dialog dialog = new Dialog(activity, R.style.CommonDialog);
        View view = getLayoutInflater().inflate(R.layout.dialog_tip_confirm_layout, null);
        dialog.setContentView(view);
        // Touching outside does not close the dialog; its confirm button dismisses it.
        dialog.setCanceledOnTouchOutside(false);
        view.findViewById(R.id.tv_isknow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                //统计点击事件
                TrackUtils.trackViewOnClick(v);
            }
        });
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // In third-party mode, back acts as skip instead of closing the screen; the other modes
        // close normally.
        if (funcType.equals(FUN_THIRD_LOGIN)) {
            checkJump();
        } else {
            super.onBackPressed();
        }
    }

    private void completeLogin(String uid, String token) {
        // Builds a login record holding only uid and token, saves it and marks the app logged in,
        // then opens the main screen and closes this one.
        LoginEntity loginInfo = new LoginEntity();
        loginInfo.uid = uid;
        loginInfo.token = token;
        BinaryFile.saveObject(getApplicationContext(), loginInfo);
        EkwRaceApp.getInstance().setUid(loginInfo.uid);
        CommonUtils.reserve(getApplicationContext(), loginInfo.uid);
        EkwRaceApp.getInstance().setToken(loginInfo.token);
        AppPrefs.getInstance().setLoggedIn(true);
        startActivity(new Intent(activity, MainActivity.class));
        finish();
    }

}
