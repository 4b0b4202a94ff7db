/*
 * Lets a user set a new password after a reset code has been verified, using the phone, passuid
 * and code extras from the launching intent. The user enters the password twice, and the submit
 * button is enabled only while both fields are non-empty. On submit the input is checked locally,
 * then posted with the MD5 of the password as request 107. On success a toast is shown, the app's
 * login flow is finished and LoginOnlyStuAct is started.
 */
package com.lanvifen.race.activity.login;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lanvifen.autotrack.TrackUtils;
import com.lanvifen.race.EkwRaceApp;
import com.lanvifen.race.R;
import com.lanvifen.race.activity.thirdpartylogin.LoginOnlyStuAct;
import com.lanvifen.race.base.BaseNoLoginAct;
import com.lanvifen.race.base.NetWorkAct;
import com.lanvifen.race.http.NetErrorUtils;
import com.lanvifen.race.utils.TouchUtils;
import com.lanvifen.race.utils.ViewAnimUtil;
import com.lanvifen.race.utils.Md5Utils;
import com.lanvifen.utils.CodeGenUtil;
import com.lanvifen.utils.StringUtils;
import com.lanvifen.utils.ToastUtil;
import com.lanvifen.view.ComposeEditTextView;
import com.gyf.immersionbar.ImmersionBar;

public class LoginForgetPswChangeAct extends BaseNoLoginAct implements View.OnClickListener, NetWorkAct.ReqCallback,
        ComposeEditTextView.ChangeListener {
    private ComposeEditTextView pswInput;
    private ComposeEditTextView repswInput;
    private TextView submitBtn;
    /**
     * Filled only from intent extras and sent unchanged in the setpsw request; each stays null
     * when the intent lacks that extra.
     */
    private String passUid;
    private String phone;
    private String code;
    /**
     * Last known non-empty state of each input, recomputed by changer; both must be true for the
     * submit button to be enabled.
     */
    private boolean pswValid;
    private boolean repswValid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_login_forget_change_psw_layout);
        // Reads only the intent extras; no request is sent here.
        initNetwork();
        // findViews must run before bindListeners, which dereferences submitBtn and both inputs.
        findViews();
        bindListeners();
        // Only applies the title bar style; no dialog is created.
        initProgressDialog();
    }

    private void initNetwork() {
        Intent intent = getIntent();
        if (intent != null) {
            phone = intent.getStringExtra("phone");
            passUid = intent.getStringExtra("passuid");
            code = intent.getStringExtra("code");
        }
    }

    private void initProgressDialog() {
        applyTitleBarStyle();
    }

    private void applyTitleBarStyle() {
        setTitleTextRes(true, R.string.lib_forget_pwd);
        setTitleIcon(true, R.drawable.back_selector);
        setTitleBarColor(Color.rgb(255, 255, 255));
        // titleBar(R.id.top_bar) makes ImmersionBar offset the bar below the status bar, and the
        // dark status bar text suits the white background.
        ImmersionBar.with(this).titleBar(R.id.top_bar).statusBarDarkFont(true, 0.5f).statusBarColor(R.color.white).init();
    }

    private void bindListeners() {
        submitBtn.setOnClickListener(this);
        findViewById(R.id.tv_main_titlebar_left_tag).setOnClickListener(this);
        ViewAnimUtil.addPressScaleEffect(submitBtn);
        // The button starts disabled and is re-enabled only from changer once both fields hold
        // text.
        submitBtn.setEnabled(false);//默认设置不可用
        pswInput.setChangeListern(this);
        repswInput.setChangeListern(this);
    }

    private void findViews() {
        pswInput = findViewById(R.id.cetv_forget_psw);
        repswInput = findViewById(R.id.cetv_forget_repsw);
        submitBtn = findViewById(R.id.btn_commit);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.tv_main_titlebar_left_tag) {
            finish();
        } else if (viewId == R.id.btn_commit) {
            submitNewPassword();
        }
        // Tracking runs for every click, including the back tag.
        TrackUtils.trackViewOnClick(view);
    }

    private void submitNewPassword() {
        String psw = pswInput.getText();
        String repsw = repswInput.getText();
        // The checks run in order: empty first field, empty second field, each length, equality,
        // then character set. The first one that fails shows its own toast and stops the submit.
        if (StringUtils.isEmpty(psw)) {
            ToastUtil.getInstance().showStringResWithGravity(getApplicationContext(), R.string.lib_psw_forget_empty, true);
            return;
        }
        if (StringUtils.isEmpty(repsw)) {
            ToastUtil.getInstance().showStringResWithGravity(getApplicationContext(), R.string.lib_psw_forget_re_empty, true);
            return;
        }
        // The bounds 6 to 20 are inclusive, so "abc12" (5 chars) is rejected and "abc123" (6
        // chars) passes.
        if (psw.length() < 6 || psw.length() > 20) {
            ToastUtil.getInstance().showStringResWithGravity(getApplicationContext(), R.string.lib_psw_failure, true);
            return;
        }
        if (repsw.length() < 6 || repsw.length() > 20) {
            ToastUtil.getInstance().showStringResWithGravity(getApplicationContext(), R.string.lib_psw_failure, true);
            return;
        }
        if (!psw.equals(repsw)) {
            ToastUtil.getInstance().showStringResWithGravity(getApplicationContext(), R.string.lib_psw_not_same, true);
            return;
        }
        // Only repsw is tested, but by this point it equals psw.
        if (!CodeGenUtil.isAlphanumeric(repsw)) {
            ToastUtil.getInstance().showStringResWithGravity(getApplicationContext(), R.string.lib_psw_combination_letters_number, true);
            return;
        }
        // Only the MD5 hash of the password is sent; id 107 is how onReqSuccess recognises this
        // reply.
        reqPost("https://api.service.example/user/setpsw", new String[]{"code", "newpsw", "uid", "phone"}, new String[]{code, Md5Utils.md5String(psw), passUid, phone}, 107, this, true);
    }

    @Override
    public void onReqSuccess(String result, int requestID) {
        // Only request 107 is handled; replies with any other id are ignored.
        if (requestID == 107) {
            ToastUtil.getInstance().showModifyPasswordToast(getApplicationContext());
            // finishRealLogin runs before the student login screen is started; this activity does
            // not call finish itself here.
            EkwRaceApp.getInstance().finishRealLogin();
            startActivity(new Intent(activity, LoginOnlyStuAct.class));
        }
    }

    @Override
    public void onReqFailure(int requestID, String errorMsg, int statusCode) {
        NetErrorUtils.showFailureResult(requestID, activity, errorMsg, true);
    }

    @Override
    public void changer(View view) {
        // Only the flag of the field that changed is recomputed; the other flag keeps its last
        // value.
        switch (view.getId()) {
            case R.id.cetv_forget_psw:
                pswValid = !StringUtils.isEmpty(((ComposeEditTextView) view).getText());
                break;
            case R.id.cetv_forget_repsw:
                repswValid = !StringUtils.isEmpty(((ComposeEditTextView) view).getText());
                break;
        }
        if (pswValid && repswValid) {
            submitBtn.setEnabled(true);
        } else {
            submitBtn.setEnabled(false);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On each ACTION_DOWN outside both inputs the keyboard is hidden, and the event is still
        // passed to super so normal touch handling continues.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (!TouchUtils.isTouchInView(ev.getRawX(), ev.getRawY(), pswInput, repswInput)) {
                // 点击的不是 EditText，则把 EditText 的焦点清除。
                TouchUtils.hideKeyboard(submitBtn);
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
