/*
 * Shows the account handed over by StuDrainageMidAct and lets the user confirm it, switch account
 * or cancel. onCreate runs four steps in order: it styles the system bars, reads the userName,
 * userLogo, uId and token extras into fields, fills the name and avatar views, and then wires the
 * buttons. The fields must be set before showUserInfo runs and before the confirm click, which
 * passes ekUid and ekToken to StuAuthHelper.saveStuAccount. Confirming stores the student account,
 * sets the AppConfig login flags, opens MainActivity and calls finishRealLogin. Switch and cancel
 * both return to StuLoginMainAct with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.lanvifen.race.activity.thirdpartylogin

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.lanvifen.autotrack.TrackUtils
import com.lanvifen.race.EkwRaceApp
import com.lanvifen.race.ImageLoader2
import com.lanvifen.race.R
import com.lanvifen.race.activity.MainActivity
import com.lanvifen.race.base.BaseNoLoginAct
import com.lanvifen.race.config.AppConfig
import com.lanvifen.race.datamanager.AppPrefs
import com.lanvifen.race.entity.UserInfoEntity
import com.lanvifen.race.utils.BinaryFile
import com.lanvifen.race.utils.ClickThrottleUtils
import com.lanvifen.race.utils.StuAuthHelper
import com.lanvifen.race.utils.ViewAnimUtil
import com.lanvifen.race.utils.ZhugeTracker
import com.lanvifen.utils.ToastUtil
import com.gyf.immersionbar.ImmersionBar

/**
 * @describe 交叉授权页面
 */


class OAuthConfirmAct : BaseNoLoginAct() {
    /**
     * These four fields are filled only from intent extras in initProgressDialog; the empty-string
     * defaults remain if the intent is null.
     */
    private var userName = ""
    private var userLogo = ""
    private var ekUid = ""
    private var ekToken = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_oauth_confirm)
        initNetwork()
        initProgressDialog()
        showUserInfo()
        bindClickListeners()
    }


    /**
     * Only styles the system bars: topBar is padded below the status bar, dark status-bar icons
     * are requested, the status bar is white and the navigation bar is black.
     */
    private fun initNetwork() {
        ImmersionBar.with(this)
            .titleBar(R.id.topBar)
            .statusBarDarkFont(true, 0.5f)
            .statusBarColor(R.color.white)
            .navigationBarColor(R.color.black)
            .init()
    }

    private fun initProgressDialog() {
        val intent = intent
        if (intent != null) {
            // Each extra is asserted non-null with !!, so opening this screen without userName,
            // userLogo, uId or token throws here during onCreate; StuDrainageMidAct supplies all
            // four.
            userName = intent.getStringExtra("userName")!!
            userLogo = intent.getStringExtra("userLogo")!!
            ekUid = intent.getStringExtra("uId")!!
            ekToken = intent.getStringExtra("token")!!
        }
    }

    private fun showUserInfo() {
        findViewById<TextView>(R.id.tvName).text = userName
        ImageLoader2.with(this@OAuthConfirmAct)
            .load(userLogo)
            .placeholder(R.mipmap.center_normal_head)
            .into(findViewById<ImageView>(R.id.ivIcon))
    }

    private fun bindClickListeners() {
        // The app is marked logged out as soon as the buttons are wired, before any tap; the
        // confirm handler below changes the AppConfig flags, not this AppPrefs flag.
        AppPrefs.getInstance().isLoggedIn = false
        ViewAnimUtil.addPressScaleEffect(findViewById<TextView>(R.id.btnOAth))
        ViewAnimUtil.addPressScaleEffect(findViewById<TextView>(R.id.tvSwitch))

        findViewById<TextView>(R.id.btnOAth).setOnClickListener {
            // 快速点击拦截
            if (!ClickThrottleUtils.isFastClick()) {
                // 步骤1：保存学生端登录标志
                AppPrefs.getInstance().putBoolean("from_ekw_stu", true)
                // 步骤2：读取用户数据
                val userInfo = BinaryFile.readObject(this@OAuthConfirmAct, UserInfoEntity::class.java)
                // The stored UserInfoEntity is read only to identify the user to the analytics
                // tracker.
                ZhugeTracker.getInstance().identifyUser(this@OAuthConfirmAct, userInfo)
                ToastUtil.getInstance().showCustomToast(
                    applicationContext,
                    "登录成功",
                    true,
                )
                // ekUid and ekToken come from the checkauthorize response, which StuDrainageMidAct
                // forwards as extras.
                StuAuthHelper.saveStuAccount(applicationContext, ekUid, ekToken)
                AppPrefs.getInstance().putBoolean("from_ekw_stu", true)
                AppConfig.isLogin = true
                AppConfig.isLogout = false
                startActivity(
                    Intent(
                        this@OAuthConfirmAct,
                        MainActivity::class.java
                    )
                )
                EkwRaceApp.getInstance().finishRealLogin()
                // ZhugeTrackEntity到访页面事件
                ZhugeTracker.getInstance()
                    .track(this@OAuthConfirmAct, "【确认授权】-内部授权_确认页")
            }
            // Click tracking runs on every tap, including taps that the throttle rejects.
            TrackUtils.trackViewOnClick(it)
        }
        // Switch and cancel differ only in that switch also reports an analytics event. Both start
        // StuLoginMainAct, where CLEAR_TOP drops any activities above an existing instance, and
        // then close this screen.
        findViewById<TextView>(R.id.tvSwitch).setOnClickListener {
            // ZhugeTrackEntity到访页面事件
            ZhugeTracker.getInstance()
                .track(this@OAuthConfirmAct, "【切换账号】-内部授权_确认页")
            val intent = Intent(this@OAuthConfirmAct, StuLoginMainAct::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP // 清除目标页之上的Activity
            startActivity(intent)
            finish()  // 关闭当前页面
            TrackUtils.trackViewOnClick(it)
        }
        findViewById<TextView>(R.id.tvCancel).setOnClickListener {
            val intent = Intent(this@OAuthConfirmAct, StuLoginMainAct::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP // 清除目标页之上的Activity
            startActivity(intent)
            finish()  // 关闭当前页面
            TrackUtils.trackViewOnClick(it)
        }
    }
}
