/*
 * Receives a VIEW deep link carrying raceId, uid, code and token, then decides how the student
 * account enters the app. initNetwork parses the link into fields. initProgressDialog runs from
 * both onCreate and onNewIntent unless the activity is already finishing, and picks a route. It
 * reuses the current login when its bound ekUid equals the link's uid. Otherwise it opens WelAct
 * if the privacy agreement is not accepted, or logs out and then either posts checkauthorize or
 * opens StuLoginMainAct, depending on a version check of another installed package. A
 * checkauthorize reply with code 143 stores the access token and passes the name, logo, uid and
 * token to OAuthConfirmAct.
 */
package com.lanvifen.race.activity.thirdpartylogin

import android.content.Intent
import android.os.Bundle
import com.lanvifen.race.EkwRaceApp
import com.lanvifen.race.R
import com.lanvifen.race.activity.WelAct
import com.lanvifen.race.base.NetWorkAct
import com.lanvifen.race.datamanager.AppPrefs
import com.lanvifen.race.utils.AppUtils
import com.lanvifen.race.utils.CommonUtils
import com.lanvifen.race.utils.LogUtils2
import org.json.JSONObject

/**
 * @describe 授权登录中转页
 */
class StuDrainageMidAct : NetWorkAct(), NetWorkAct.NetCallback {

    /**
     * All four fields stay null when the intent is not a VIEW intent or has no data; a null
     * authCode or uid is then handed to reqPost unchanged.
     */
    private var raceId: String? = null
    private var uid: String? = null
    private var authCode: String? = null
    private var token: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stu_drainage_mid)
        initNetwork()
        // initNetwork calls finish on a parse error, and this check stops routing after that.
        if (!isFinishing) {
            initProgressDialog()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent is needed because initNetwork reads the activity's intent; without it, the
        // fields would be parsed from the first link again.
        setIntent(intent)
        initNetwork()
        if (!isFinishing) {
            initProgressDialog()
        }
    }

    private fun initNetwork() {
        try {
            val intent = intent
            if (intent != null) {
                // Any other action leaves the previously parsed values in place, which matters
                // when onNewIntent runs.
                if (intent.action == "android.intent.action.VIEW") {
                    val url = intent.data
                    // 不记录查询参数，避免授权码和 token 进入日志
                    LogUtils2.logDebug("StuDrainageMidAct", "url   " + url?.buildUpon()?.clearQuery()?.build())
                    if (url != null) {
                        raceId = url.getQueryParameter("raceId")
                        uid = url.getQueryParameter("uid")
                        authCode = url.getQueryParameter("code")
                        token = url.getQueryParameter("token")
                    }
                }
            }
        } catch (e: Exception) {
            // Only the exception class name is logged, which keeps link contents out of the log.
            LogUtils2.logDebug("StuDrainageMidAct", "link parse error " + e.javaClass.simpleName)
            finish()
        }
    }

    private fun initProgressDialog() {
        val userInfoManager = EkwRaceApp.getInstance().userInfoManager
        // This is null whenever the user info manager, the user info or bind_info is missing, and
        // that skips the reuse branch.
        val loginFlag = userInfoManager?.userInfo?.bind_info?.ekUid
        //当前app已有登录态的情况下，若登录态与外部传进来的是同一个账号，则不阻断流程
        val appPrefs = AppPrefs.getInstance()
        // Reuse path example: a bound ekUid "42" and a link uid "42" post checkauthorize with
        // ek_uid added, and the last reqPost argument is false instead of true.
        if (appPrefs.isLoggedIn && loginFlag != null && loginFlag == uid) {
            reqPost(
                "https://api.service.example/user/checkauthorize",
                arrayOf("authCode", "app_name", "type", "ek_uid"),
                arrayOf(authCode, "your_app_name", "1", uid),
                143,
                this@StuDrainageMidAct,
                false
            )
            return
        }
        //未同意隐私协议时拉起欢迎页
        if (!appPrefs.isPrivacyAccepted) {
            val intent1 = Intent(this, WelAct::class.java)
            // NEW_TASK is set on this start and on the StuLoginMainAct start below, and the
            // activity then finishes.
            intent1.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent1)
            finish()
            return
        }
        //若已有登录态则清理登录态，进行内部登录
        if (appPrefs.isLoggedIn) {
            // This clears an existing login, which here belongs to a different account or has no
            // bound ekUid, before the login flow starts.
            CommonUtils.logout(this@StuDrainageMidAct, false)
        }
        //先检查版本大小
        if (AppUtils.isAppVersionAtLeast(
                this@StuDrainageMidAct,
                "com.lanvifen.students",
                350
            )
        ) {
            //去走统一登录获取token过程
            reqPost(
                "https://api.service.example/user/checkauthorize",
                arrayOf("authCode", "app_name", "type"),
                arrayOf(authCode, "your_app_name", "1"),
                143,
                this@StuDrainageMidAct,
                true
            )
        } else {
            //拉起一键认证授权界面
            val intentLogin = Intent(this@StuDrainageMidAct, StuLoginMainAct::class.java)
            // This branch runs when AppUtils.isAppVersionAtLeast reports false for the package and
            // 350.
            intentLogin.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intentLogin)
            finish()
        }
    }

    override fun onReqSuccess(result: String, where: Int) {
        // Only code 143 is handled; getString throws JSONException when any of the five keys is
        // absent, and nothing here catches it.
        when (where) {
            143 -> {
                val jsonObject = JSONObject(result)
                val accessToken = jsonObject.getString("accessToken")
                val uId = jsonObject.getString("uid")
                val token = jsonObject.getString("token")
                val userName = jsonObject.getString("niceName")
                val userLogo = jsonObject.getString("logo")
                val prefs = AppPrefs.getInstance()
                // Only the access token is persisted; uid, token, name and logo travel as extras
                // under the keys that OAuthConfirmAct reads.
                prefs.studentAccessToken = accessToken
                val intent2 = Intent(this, OAuthConfirmAct::class.java)
                intent2.putExtra("userName", userName)
                intent2.putExtra("userLogo", userLogo)
                intent2.putExtra("uId", uId)
                intent2.putExtra("token", token)
                startActivity(intent2)
                finish()
            }
        }
    }

    /**
     * Failures are ignored, which leaves this screen open with nothing further started.
     */
    override fun onReqFailure(errorCode: Int, result: String?, where: Int) {

    }
}
