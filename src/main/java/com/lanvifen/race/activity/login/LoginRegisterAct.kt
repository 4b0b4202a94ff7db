/*
 * Runs the registration screen, which collects a phone number, a verification code, a password and
 * an agreement checkbox and sends them in one request. onCreate wires the register and back
 * buttons, the code view's request listener, keyboard scrolling and the terms link. The code view
 * calls getCode, and the register button calls submitRegister. Requests are tagged 106 (code) and
 * 108 (register), and the result callbacks branch on these tags. After a successful registration
 * the returned login data is cached and copied into the app object, and the screen moves on to
 * LoginSelectGradeAct.
 */
package com.lanvifen.race.activity.login

import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.lanvifen.autotrack.TrackUtils
import com.lanvifen.race.EkwRaceApp
import com.lanvifen.race.R
import com.lanvifen.race.activity.CommonWebAct
import com.lanvifen.race.base.BaseNoLoginAct
import com.lanvifen.race.config.AppPaths
import com.lanvifen.race.datamanager.AppPrefs
import com.lanvifen.race.entity.LoginEntity
import com.lanvifen.race.http.NetErrorUtils
import com.lanvifen.race.http.okhttp.NetWorkUtil
import com.lanvifen.race.utils.BinaryFile
import com.lanvifen.race.utils.CommonUtils
import com.lanvifen.race.utils.DesUtil
import com.lanvifen.race.utils.KeyboardMonitor
import com.lanvifen.race.utils.Md5Utils
import com.lanvifen.race.utils.TouchUtils
import com.lanvifen.race.utils.ViewAnimUtil
import com.lanvifen.race.utils.ZhugeTracker
import com.lanvifen.utils.JsonUtil
import com.lanvifen.utils.ToastUtil
import com.lanvifen.view.ComposeEditCodeView
import com.lanvifen.view.ComposeEditTextView
import com.gyf.immersionbar.ImmersionBar
import java.util.regex.Pattern

class LoginRegisterAct : BaseNoLoginAct(), ComposeEditCodeView.OnCodeRequestListener {
    /**手机号*/
    private var phone = ""

    /**验证码*/
    private var code = ""

    /**密码*/
    private var password = ""

    /**6-20位，请至少由数字或字母组合*/
    private val passwordPattern = Pattern.compile("^(?![0-9]+\$)(?![a-zA-Z]+\$)[0-9A-Za-z]{6,20}\$")

    /**手机号格式*/
    private val phonePattern = Pattern.compile("^((13[0-9])|(14[0,1,4-9])|(15[0-3,5-9])|(16[2,5,6,7])|(17[0-8])|(18[0-9])|(19[0-3,5-9]))\\d{8}\$")

    /**监听屏幕键盘显示，隐藏*/
    private lateinit var mMonitor: KeyboardMonitor
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_login_register_layout)
        initNetwork()
        initProgressDialog()
    }

    private fun initNetwork() {
        ViewAnimUtil.addPressScaleEffect(findViewById(R.id.tv_register))
        ImmersionBar.with(this).statusBarDarkFont(true).init()
    }

    private fun initProgressDialog() {
        findViewById<TextView>(R.id.tv_register).setOnClickListener {
            submitRegister()
            TrackUtils.trackViewOnClick(it)
        }
        findViewById<ImageView>(R.id.tv_back).setOnClickListener {
            finish()
            TrackUtils.trackViewOnClick(it)
        }
        val cmpCode = findViewById<ComposeEditCodeView>(R.id.et_register_code)
        val cmpPhone = findViewById<ComposeEditTextView>(R.id.et_register_phone)
        cmpCode.setCodeRequestListener(this, cmpPhone.editText)
        /**键盘事件监听*/
        mMonitor = KeyboardMonitor(this)
        // mMonitor is assigned before the listener is set, because the callback reads it. While
        // the keyboard is shown, the container scrolls so the register button stays above it; when
        // the keyboard hides, scrollTo(0, 0) restores the container.
        mMonitor.setKeyboardListener(object : KeyboardMonitor.KeyboardListener {
            override fun onKeyboardStateChanged(visible: Boolean) {
                if (visible) {
                    mMonitor.scrollViewAboveKeyboard(
                            this@LoginRegisterAct,
                            findViewById<TextView>(R.id.tv_register),
                            findViewById<ConstraintLayout>(R.id.ct_register_container)
                    )
                } else {
                    findViewById<ConstraintLayout>(R.id.ct_register_container).scrollTo(0, 0)
                }
            }
        })

        // The terms link opens CommonWebAct with AppPaths.termsUrl as "url" and "need_record" set
        // to false.
        findViewById<TextView>(R.id.tvUserProtocol).setOnClickListener {
            startActivity(Intent(this, CommonWebAct::class.java).also { act ->
                act.putExtra("url", AppPaths.termsUrl)
                act.putExtra("need_record", false)
            })
            TrackUtils.trackViewOnClick(it)
        }

    }

    private fun submitRegister() {
        // The click is logged before any check, so it is recorded even when validation stops the
        // submit. Checks then run in order, each stopping with its own toast: network, blank
        // phone, phone pattern, blank code, code length, blank password, password pattern, then
        // the agreement checkbox.
        ZhugeTracker.getInstance().track(this, "【确认注册】点击 - 注册页APP")
        if (!NetWorkUtil.checkNetWork(applicationContext)) {
            ToastUtil.getInstance().showStringResWithGravity(
                    applicationContext,
                    R.string.no_net_hint,
                    true
            )
            return
        }
        phone = findViewById<ComposeEditTextView>(R.id.et_register_phone).textNoSpace
        if (phone.isBlank()) {
            ToastUtil.getInstance().showStringResWithGravity(
                    applicationContext,
                    R.string.account_empty,
                    true
            )
            return
        }
        if (!phonePattern.matcher(phone).matches()) {
            ToastUtil.getInstance().showStringResWithGravity(
                    applicationContext,
                    R.string.phone_wrong,
                    true
            )
            return
        }
        // The code and the password are not trimmed here, so a surrounding space makes a six-digit
        // code fail the length check or a password fail the pattern.
        code = findViewById<ComposeEditCodeView>(R.id.et_register_code).text
        if (code.isBlank()) {
            ToastUtil.getInstance().showStringResWithGravity(
                    applicationContext,
                    R.string.lib_code_non_empty,
                    true
            )
            return
        }
        // The code must be exactly 6 characters long; for example, "12345" or "1234567" shows the
        // length-wrong toast.
        if (code.length != 6) {
            ToastUtil.getInstance().showStringResWithGravity(
                    applicationContext,
                    R.string.lib_code_length_wrong,
                    true
            )
            return
        }
        password = findViewById<ComposeEditTextView>(R.id.et_register_pwd).text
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
        if (!findViewById<CheckBox>(R.id.ckRegisterAgree).isChecked) {
            ToastUtil.getInstance().showStringResWithGravity(
                    applicationContext,
                    R.string.protocol_tip,
                    true
            )
            return

        }
        // The password is sent as Md5Utils.md5String of the typed text, and 108 tags this request
        // for the result callbacks.
        reqPost(
                "https://mapi.efceping.cn/user/register",
                arrayOf("code", "password", "phone"),
                arrayOf(code, Md5Utils.md5String(password), phone),
                108,
                this,
                true
        )
    }

    /**
     * Sends the phone the code view passes in exactly as given, with no blank or pattern check,
     * and tags the request 106.
     */
    override fun getCode(phone: String) {
        reqPostParams(
                "https://mapi.efceping.cn/public/getcode",
                arrayOf("phone", "type"),
                arrayOf(phone, "register"),
                106,
                this,
                true
        )
    }

    override fun onReqSuccess(result: String?, where: Int) {
        if (108 == where) {
            ZhugeTracker.getInstance().trackWithProperties(this, "【确认注册】状态 - 注册页APP", arrayOf("是否成功注册"), arrayOf("成功"))
            // If the body parses into a LoginEntity, account is set to the typed phone and
            // password to DesUtil.encryptWithDeviceId of the plain password, and then BinaryFile
            // saves the entity. After that the uid goes to CommonUtils.reserve, the uid and token
            // are copied to the app object, the logged-in flag is set and the grade screen
            // replaces this one. If parsing returns null, only a retry toast is shown.
            val entity = JsonUtil.fromJson(result, LoginEntity::class.java)
            entity?.also { loginInfo ->
                loginInfo.account = phone
                loginInfo.password = DesUtil.encryptWithDeviceId(password)
                /**文件缓存登录信息*/
                BinaryFile.saveObject(applicationContext, loginInfo)
                CommonUtils.reserve(applicationContext, loginInfo.uid)
                EkwRaceApp.getInstance().uid = loginInfo.uid
                EkwRaceApp.getInstance().token = loginInfo.token
                AppPrefs.getInstance().isLoggedIn = true
                startActivity(Intent(this, LoginSelectGradeAct::class.java))
                finish()
            } ?: ToastUtil.getInstance().showCustomToast(
                    activity,
                    "登录失败，请重试~",
                    true
            )
        }
    }

    override fun onReqFailure(errorCode: Int, result: String?, where: Int) {
        // Every failure first shows its error through NetErrorUtils. A failed registration also
        // logs a failure event, and a failed code request calls resetCapture on the code view.
        NetErrorUtils.showFailureResult(errorCode, activity, result, true)
        if (108 == where) {
            ZhugeTracker.getInstance().trackWithProperties(this, "【确认注册】状态 - 注册页APP", arrayOf("是否成功注册"), arrayOf("失败"))
        }
        if (106 == where) {
            findViewById<ComposeEditCodeView>(R.id.et_register_code).resetCapture()
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        ev?.let {
            // Hides the keyboard on move events, not on finger-down, when the touch falls outside
            // all three inputs; the event is always passed on to super.
            if (android.view.MotionEvent.ACTION_MOVE == it.action
                    && !TouchUtils.isTouchInView(it.rawX, it.rawY, findViewById(R.id.et_register_phone), findViewById(R.id.et_register_code),
                            findViewById(R.id.et_register_pwd))
            ) {
                TouchUtils.hideKeyboard(findViewById(R.id.tv_register))
            }
        }
        return super.dispatchTouchEvent(ev)
    }
}
