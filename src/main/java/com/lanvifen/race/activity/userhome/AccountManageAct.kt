/*
 * Shows the account management screen, which offers either a change-password row or a
 * student-binding row depending on the "from_ekw_stu" preference, and fills the binding row from
 * the current user info. onCreate reads the launch extra, wires the clicks and applies the bind
 * state, then sets up the title bar and registers a broadcast receiver. When the
 * "broadcast_accountmanage_update_info" broadcast arrives, the receiver runs the same refresh
 * again and sets AppConfig.isAccountInfoUpdated. The binding row's click handler reads
 * AppConfig.isStudentBound, which the refresh writes, so the refresh has to run before that row
 * can be tapped.
 */
package com.lanvifen.race.activity.userhome

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.lanvifen.autotrack.TrackUtils
import com.lanvifen.race.EkwRaceApp
import com.lanvifen.race.R
import com.lanvifen.race.activity.thirdpartylogin.ThirdLaunchActivity
import com.lanvifen.race.base.NetWorkAct
import com.lanvifen.race.config.AppConfig
import com.lanvifen.race.datamanager.AppPrefs
import com.lanvifen.race.utils.AppUtils
import com.lanvifen.race.utils.LogUtils2
import com.lanvifen.race.utils.ZhugeTracker
import com.lanvifen.utils.ToastUtil
import com.lanvifen.view.ComposeItemView
import com.gyf.immersionbar.ImmersionBar

class AccountManageAct : NetWorkAct(), View.OnClickListener {
    /**
     * Assigned in registerUpdateReceiver during onCreate and unregistered in onDestroy, so
     * onDestroy depends on onCreate having reached the registration step.
     */
    private lateinit var localReceiver: BroadcastReceiver
    /**
     * Stays true when the "bingSuccess" extra is absent or the intent is null.
     */
    private var bindSuccess = true
    /**
     * Mirrors which row refreshBindState made visible: true for the password row, false for the
     * binding row.
     */
    private var isModifyPwdShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_manage)
        readIntentExtras()
        initViews()
        // Runs after initViews has set up the rows and before any click can arrive, because
        // onStudentBindClick branches on the AppConfig.isStudentBound value written here.
        refreshBindState()
        initTitleBar()
        registerUpdateReceiver()
    }

    private fun readIntentExtras() {
        val intent = intent
        if (intent != null)
            bindSuccess = intent.getBooleanExtra("bingSuccess", true)
    }

    private fun initViews() {
        findViewById<ComposeItemView>(R.id.cv_item_modify_pwd).setTextDesColors(ContextCompat.getColor(this, R.color.custom_text_color_6))
        findViewById<ComposeItemView>(R.id.cv_item_modify_pwd).setOnClickListener(this)
        findViewById<ComposeItemView>(R.id.cv_item_stu_bind).setTextDesColors(ContextCompat.getColor(this, R.color.custom_text_color_6))
        findViewById<ComposeItemView>(R.id.cv_item_stu_bind).setOnClickListener(this)
        findViewById<ImageView>(R.id.title_iv_left).setOnClickListener(this)
    }

    private fun refreshBindState() {

        // A null user info falls through to the unbound branch below.
        val userInfo = EkwRaceApp.getInstance().userInfoManager.getUserInfo()
        LogUtils2.logError(simpleName, "From Student  " + AppPrefs.getInstance().getBoolean("from_ekw_stu", false))
        // A missing preference counts as false, so a user without the flag sees the
        // change-password row and the binding row is hidden; only a stored true swaps them.
        when {
            !AppPrefs.getInstance().getBoolean("from_ekw_stu", false)                                                                                                                                                                           -> {
                findViewById<LinearLayout>(R.id.ll_modify_pwd).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ll_item_stu_bind).visibility = View.GONE
                isModifyPwdShown = true
            }
            else                                                                                                                                                                                         -> {
                findViewById<LinearLayout>(R.id.ll_modify_pwd).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ll_item_stu_bind).visibility = View.VISIBLE
                isModifyPwdShown = false
            }
        }
        // Only the exact empty string counts as unbound; a bind_info whose niceName is null still
        // passes this test and takes the bound branch.
        if (userInfo?.bind_info != null && "" != userInfo.bind_info?.niceName) {

            // This global flag is shared with onStudentBindClick and decides which screen the
            // binding row opens.
            AppConfig.isStudentBound = true
            findViewById<ComposeItemView>(R.id.cv_item_stu_bind).setDesText(userInfo.bind_info?.niceName)
        } else {

            AppConfig.isStudentBound = false
            // Text shown on the binding row when no bound name is available.
            findViewById<ComposeItemView>(R.id.cv_item_stu_bind).setDesText("未绑定")
        }
    }

    /**
     * Declared inner so onReceive can call this activity's refreshBindState directly.
     */
    inner class LocalReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent!!.action == "broadcast_accountmanage_update_info") {
                refreshBindState()
                // Set only after the visible rows have been refreshed for the new user info.
                AppConfig.isAccountInfoUpdated = true
            }
        }
    }

    private fun registerUpdateReceiver() {
        localReceiver = LocalReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction("broadcast_accountmanage_update_info")
        // The permission argument limits delivery to senders that hold that permission; the null
        // scheduler runs onReceive on the main thread.
        registerReceiver(localReceiver, intentFilter, "com.lanvifen.race.permissions.LANVIFEN_RACE_BROADCAST", null)
    }

    private fun initTitleBar() {
        setTitleTextRes(true, R.string.user_setting_account_manage)
        setTitleIcon(true, R.drawable.back_selector)
        setTitleBarColor(Color.rgb(255, 255, 255))
        ImmersionBar.with(this).titleBar(R.id.top_bar).statusBarDarkFont(true, 0.5f).statusBarColor(R.color.white).navigationBarColor(R.color.black).init()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.cv_item_modify_pwd -> {
                onModifyPwdClick()
            }
            R.id.cv_item_stu_bind -> {
                onStudentBindClick()
            }
            R.id.title_iv_left -> {
                finish()
            }
        }
        // Reached for every click, including the back button after finish has been called.
        TrackUtils.trackViewOnClick(v)
    }

    private fun onModifyPwdClick() {

        ZhugeTracker.getInstance().track(this, "【修改密码】-账号管理")
        startActivity(Intent(this, UserModifyPswAct::class.java))
    }

    private fun onStudentBindClick() {
        // Bound users go to the binding details screen; unbound users are sent to the external app
        // for authorization.
        if (AppConfig.isStudentBound) {

            ZhugeTracker.getInstance().trackWithProperties(this, "【乐学伴绑定】-账号管理", arrayOf("跳转页面"), arrayOf("我的乐学伴"))
            startActivity(Intent(this, UserStudentBindDetailsAct::class.java))
        } else {

            ZhugeTracker.getInstance().trackWithProperties(this, "【乐学伴绑定】-账号管理", arrayOf("跳转页面"), arrayOf("乐学伴绑定页"))
            // The external app is opened only when the installed package reaches version 340;
            // otherwise a toast asks the user to update it and nothing else changes.
            if (AppUtils.isAppVersionAtLeast(activity, "com.lanvifen.students", 340)) {

                AppUtils.openUrl(this@AccountManageAct, "ekwingstudent://auth?startType=normal&scheme=ekwingrace&event=auth")
                // The bind type is recorded only after the URL has been opened.
                ThirdLaunchActivity.setBindType("2")
            } else
                ToastUtil.getInstance().showStringResWithGravity(applicationContext, R.string.str_warn_stu_latest_app, true)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the registration made in registerUpdateReceiver, so the receiver no longer calls
        // refreshBindState on a destroyed activity.
        unregisterReceiver(localReceiver)
    }
}
