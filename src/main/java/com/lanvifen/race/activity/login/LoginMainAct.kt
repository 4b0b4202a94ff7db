/*
 * Checks the phone number and password, posts them with the password MD5-hashed, and on a parsed
 * reply saves the sign-in and opens MainActivity as the only task. The login button runs login,
 * and request id 102 routes the reply to onReqSuccess. The phone and password stay in fields so
 * the success handler saves the same account that was sent. onRestart also goes straight to the
 * main screen when the preference already records a sign-in.
 */
package com.lanvifen.race.activity.login

import android.content.Intent
import android.os.Bundle
import com.lanvifen.autotrack.TrackUtils
import com.lanvifen.race.EkwRaceApp
import com.lanvifen.race.R
import com.lanvifen.race.activity.MainActivity
import com.lanvifen.race.base.BaseNoLoginAct
import com.lanvifen.race.datamanager.AppPrefs
import com.lanvifen.race.entity.LoginEntity
import com.lanvifen.race.http.NetErrorUtils
import com.lanvifen.race.http.okhttp.NetWorkUtil
import com.lanvifen.race.utils.BinaryFile
import com.lanvifen.race.utils.CommonUtils
import com.lanvifen.race.utils.DesUtil
import com.lanvifen.race.utils.Md5Utils
import com.lanvifen.race.utils.ViewAnimUtil
import com.lanvifen.utils.JsonUtil
import com.lanvifen.utils.ToastUtil
import com.gyf.immersionbar.ImmersionBar
import kotlinx.android.synthetic.main.act_login_main_layout.*

/**
 * 手机号登录: phone and password (/user/login), with the ways to register and to reset the password.
 * Signed in, it opens the main tabs afresh.
 */
class LoginMainAct : BaseNoLoginAct() {
    // Set by login() and read in onReqSuccess, so the saved account is the one in the request,
    // whatever the form holds when the reply arrives.
    private var phone = ""
    private var password = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_login_main_layout)
        ImmersionBar.with(this).statusBarDarkFont(true).init()
        ViewAnimUtil.addPressScaleEffect(tv_login)
        tv_login.setOnClickListener {
            login()
            TrackUtils.trackViewOnClick(it)
        }
        tv_back.setOnClickListener {
            finish()
            TrackUtils.trackViewOnClick(it)
        }
        tv_register.setOnClickListener {
            startActivity(Intent(this, LoginRegisterAct::class.java))
            TrackUtils.trackViewOnClick(it)
        }
        tv_forget_pwd.setOnClickListener {
            startActivity(Intent(this, LoginForgetPwdVerifyAct::class.java))
            TrackUtils.trackViewOnClick(it)
        }
    }

    /**
     * Registering signs in and ends on LoginSelectGradeAct, which comes back here.
     */
    override fun onRestart() {
        super.onRestart()
        if (AppPrefs.getInstance().isLoggedIn) enterMain()
    }

    private fun login() {
        phone = et_login_phone.textNoSpace
        password = et_login_pwd.text
        // The first failing check wins, in this order: network, empty phone, phone format, empty
        // password; 0 means all passed. The phone must be 1 followed by exactly ten digits, so
        // 10000000000 passes and 1000000000 fails.
        val tip = when {
            !NetWorkUtil.checkNetWork(applicationContext) -> R.string.no_net_hint
            phone.isBlank() -> R.string.account_empty
            !phone.matches(Regex("^1\\d{10}$")) -> R.string.phone_wrong
            password.isBlank() -> R.string.password_empty
            else -> 0
        }
        if (tip != 0) {
            ToastUtil.getInstance().showStringResWithGravity(applicationContext, tip, true)
            return
        }
        // The password goes out as its MD5 hash; 102 is the id that onReqSuccess matches.
        reqPost("https://mapi.app.example/user/login", arrayOf("username", "password"), arrayOf(phone, Md5Utils.md5String(password)),
            102, this, true)
    }

    override fun onReqSuccess(result: String?, where: Int) {
        if (102 == where) {
            // A reply that does not parse shows the toast instead. A parsed one gets the entered
            // phone and the device-id-encrypted password, and is written to the binary store
            // before the app-wide token, uid and logged-in flag are set.
            JsonUtil.fromJson(result, LoginEntity::class.java)?.also { loginInfo ->
                loginInfo.account = phone
                loginInfo.password = DesUtil.encryptWithDeviceId(password)
                BinaryFile.saveObject(applicationContext, loginInfo)
                CommonUtils.reserve(applicationContext, loginInfo.uid)
                EkwRaceApp.getInstance().token = loginInfo.token
                EkwRaceApp.getInstance().uid = loginInfo.uid
                AppPrefs.getInstance().isLoggedIn = true
                // Comes last so MainActivity starts with the token, uid and flag already set.
                enterMain()
            } ?: ToastUtil.getInstance().showCustomToast(activity, "登录失败，请重试~", true)
        }
    }

    override fun onReqFailure(errorCode: Int, result: String?, where: Int) {
        NetErrorUtils.showFailureResult(errorCode, activity, result, true)
    }

    private fun enterMain() {
        // NEW_TASK with CLEAR_TASK removes this screen and the rest of the task, so pressing back
        // on the main tabs does not return to sign-in.
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        EkwRaceApp.getInstance().finishRealLogin()
    }
}
