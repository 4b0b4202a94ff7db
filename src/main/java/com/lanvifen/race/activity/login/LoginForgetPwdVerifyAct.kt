/*
 * Runs the forgot-password screen, where the user enters a phone number, requests a verification
 * code, types a new password and submits. onCreate sets up the press effect, the status bar, the
 * click handlers, the code view's request listener and keyboard scrolling. The code view calls
 * back getCode, and the modify button calls resetPassword. Each request carries a number (105 for
 * the code, 107 for the reset), and onReqSuccess and onReqFailure compare `where` against it to
 * choose their reaction.
 */
package com.lanvifen.race.activity.login

import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.lanvifen.autotrack.TrackUtils
import com.lanvifen.race.EkwRaceApp
import com.lanvifen.race.R
import com.lanvifen.race.activity.thirdpartylogin.LoginOnlyStuAct
import com.lanvifen.race.base.BaseNoLoginAct
import com.lanvifen.race.http.NetErrorUtils
import com.lanvifen.race.http.okhttp.NetWorkUtil
import com.lanvifen.race.utils.KeyboardMonitor
import com.lanvifen.race.utils.Md5Utils
import com.lanvifen.race.utils.TouchUtils
import com.lanvifen.race.utils.ViewAnimUtil
import com.lanvifen.race.utils.ZhugeTracker
import com.lanvifen.utils.ToastUtil
import com.lanvifen.view.ComposeEditCodeView
import com.lanvifen.view.ComposeEditTextView
import com.gyf.immersionbar.ImmersionBar
import java.util.regex.Pattern

class LoginForgetPwdVerifyAct : BaseNoLoginAct(), ComposeEditCodeView.OnCodeRequestListener {
    /*cmpPhone（手机号码）*/
    private var phone = ""

    private var code = ""
    private var password = ""

    /**6-20位，请至少由数字或字母组合*/
    private val passwordPattern = Pattern.compile("^(?![0-9]+\$)(?![a-zA-Z]+\$)[0-9A-Za-z]{6,20}\$")

    /*屏幕监听工具*/
    private lateinit var mMonitor: KeyboardMonitor
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_forget_pwd_verify)
        initNetwork()
        initProgressDialog()
    }

    private fun initNetwork() {
        ViewAnimUtil.addPressScaleEffect(findViewById(R.id.tv_modify))
        ImmersionBar.with(this).statusBarDarkFont(true).init()
    }

    private fun initProgressDialog() {
        findViewById<TextView>(R.id.tv_modify).setOnClickListener {
            resetPassword()
            TrackUtils.trackViewOnClick(it)
        }

        val cmpCode = findViewById<ComposeEditCodeView>(R.id.et_forget_code)
        val cmpPhone = findViewById<ComposeEditTextView>(R.id.et_forget_phone)
        cmpCode.setCodeRequestListener(this, cmpPhone.editText)
        findViewById<ImageView>(R.id.tv_back).setOnClickListener {
            finish()
            TrackUtils.trackViewOnClick(it)
        }
        /**键盘事件监听*/
        mMonitor = KeyboardMonitor(this)
        // mMonitor is assigned on the line above, before the listener can fire, because the
        // callback reads it through the lateinit field.
        mMonitor.setKeyboardListener(object : KeyboardMonitor.KeyboardListener {
            override fun onKeyboardStateChanged(visible: Boolean) {
                if (visible) {
                    // While the keyboard is up, the container scrolls so the modify button sits
                    // above it; when the keyboard hides, scrollTo(0, 0) puts the container back.
                    mMonitor.scrollViewAboveKeyboard(
                            this@LoginForgetPwdVerifyAct,
                            findViewById<TextView>(R.id.tv_modify),
                            findViewById<ConstraintLayout>(R.id.ct_forget_container)
                    )
                } else {
                    findViewById<ConstraintLayout>(R.id.ct_forget_container).scrollTo(0, 0)
                }
            }
        })
    }

    private fun resetPassword() {
        // Checks run in this order and stop at the first failure with a toast: network, blank
        // phone, blank code, blank password, then the password pattern. The request is sent only
        // when every check passes.
        if (!NetWorkUtil.checkNetWork(applicationContext)) {
            ToastUtil.getInstance().showStringResWithGravity(
                    applicationContext,
                    R.string.no_net_hint,
                    true
            )
            return
        }
        phone = findViewById<ComposeEditTextView>(R.id.et_forget_phone).textNoSpace
        if (phone.isBlank()) {
            ToastUtil.getInstance().showStringResWithGravity(
                    applicationContext,
                    R.string.account_empty,
                    true
            )
            return
        }
        code = findViewById<ComposeEditCodeView>(R.id.et_forget_code).text.trim()
        if (code.isBlank()) {
            ToastUtil.getInstance().showStringResWithGravity(
                    applicationContext,
                    R.string.lib_code_non_empty,
                    true
            )
            return
        }


        // The code and the password are trimmed before checking, so surrounding spaces are neither
        // rejected nor sent.
        password = findViewById<ComposeEditTextView>(R.id.et_forget_pwd).text.trim()
        if (password.isBlank()) {
            ToastUtil.getInstance().showStringResWithGravity(
                    applicationContext,
                    R.string.password_empty,
                    true
            )
            return
        }
        if (!passwordPattern.matcher(password).matches()) {
            ToastUtil.getInstance().showStringResWithGravity(
                    applicationContext,
                    R.string.password_pattern,
                    true
            )
            return
        }

        // The password is sent as Md5Utils.md5String of the trimmed text, not as typed; 107 tags
        // this request for the result callbacks.
        reqPost(
                "https://mapi.efceping.cn/user/setpsw",
                arrayOf("phone", "code", "newpsw", "uid"),
                arrayOf(phone, code, Md5Utils.md5String(password), ""),
                107,
                this,
                true
        )

    }

    override fun getCode(phone: String) {
        // Reads the phone input's spaceless text again instead of using the phone argument, and
        // stops with a toast if it is blank; 105 tags the code request.
        this.phone = findViewById<ComposeEditTextView>(R.id.et_forget_phone).textNoSpace
        if (this.phone.isBlank()) {
            ToastUtil.getInstance().showStringResWithGravity(
                    applicationContext,
                    R.string.account_empty,
                    true
            )
            return
        }
        reqPostParams(
                "https://mapi.efceping.cn/public/getcode",
                arrayOf("phone", "type"),
                arrayOf(this.phone, "findpassword"),
                105,
                this,
                true
        )
    }

    /**
     * A finger-down outside all three input fields hides the keyboard, and the event is then
     * always passed to super, so normal touch handling still runs.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        ev?.let {
            if (it.action == MotionEvent.ACTION_DOWN && !TouchUtils.isTouchInView(
                            it.rawX,
                            it.rawY,
                            findViewById<ComposeEditTextView>(R.id.et_forget_phone),
                            findViewById<ComposeEditCodeView>(R.id.et_forget_code),
                            findViewById<ComposeEditTextView>(R.id.et_forget_pwd)
                    )
            ) {
                TouchUtils.hideKeyboard(findViewById(R.id.tv_modify))
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onReqSuccess(result: String?, where: Int) {
        super.onReqSuccess(result, where)
        // A successful reset logs a success event, shows the modified-password toast, calls
        // finishRealLogin on the app object and opens LoginOnlyStuAct.
        if (107 == where) {
            /***【确认修改密码】点击 - 忘记密码页APP
            是否成功修改密码*/
            ZhugeTracker.getInstance().trackWithProperties(this, "【确认修改密码】点击 - 忘记密码页APP", arrayOf("是否成功修改密码"), arrayOf("成功"))
            ToastUtil.getInstance().showModifyPasswordToast(applicationContext)
            EkwRaceApp.getInstance().finishRealLogin()
            startActivity(Intent(activity, LoginOnlyStuAct::class.java))
        }
    }

    override fun onReqFailure(errorCode: Int, result: String?, where: Int) {
        super.onReqFailure(errorCode, result, where)
        // Every failure first shows its error through NetErrorUtils. A failed reset also logs a
        // failure event, and a failed code request calls resetCapture on the code view.
        NetErrorUtils.showFailureResult(errorCode, activity, result, true)
        if (107 == where) {
            ZhugeTracker.getInstance().trackWithProperties(this, "【确认修改密码】点击 - 忘记密码页APP", arrayOf("是否成功修改密码"), arrayOf("失败"))
        }
        if (105 == where) {
            findViewById<ComposeEditCodeView>(R.id.et_forget_code).resetCapture()
        }
    }
}
