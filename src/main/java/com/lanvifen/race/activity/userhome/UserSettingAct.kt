/*
 * Shows the user settings screen: it sets up the list items, shows the app version and a
 * cache-size label, and sends each click to navigation, a web page, a confirmation dialog or an
 * update check. The cache label is also read back as state, because the clear-cache click looks
 * for the "无缓存" text to decide whether anything is left to clear. Clearing is refused while a
 * running service with the update download class name is found. The update check posts a request
 * tagged 130, and the NetCallback methods route its result to AutoUpdateUtils or NetErrorUtils.
 */
package com.lanvifen.race.activity.userhome

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.lanvifen.autotrack.TrackUtils
import com.lanvifen.race.ImageLoader2
import com.lanvifen.race.R
import com.lanvifen.race.activity.CommonWebAct
import com.lanvifen.race.base.NetWorkAct
import com.lanvifen.race.config.AppPaths
import com.lanvifen.race.customview.dialog.CommonDialog
import com.lanvifen.race.http.NetErrorUtils
import com.lanvifen.race.update.AutoUpdateUtils
import com.lanvifen.race.utils.CommonUtils
import com.lanvifen.race.utils.FileUtil2
import com.lanvifen.race.utils.LogUtils2
import com.lanvifen.race.utils.TouchUtils
import com.lanvifen.race.utils.ViewAnimUtil
import com.lanvifen.race.utils.ZhugeTracker
import com.lanvifen.utils.ToastUtil
import com.lanvifen.view.ComposeItemView
import com.gyf.immersionbar.ImmersionBar

import java.io.File

/**
 * 设置界面
 */
class UserSettingAct : NetWorkAct(), View.OnClickListener, NetWorkAct.NetCallback {
    /**
     * Held in a field so that both button lambdas can dismiss the same instance that was shown; it
     * is replaced with a new dialog on every showClearCacheDialog call.
     */
    private var clearCacheDialog: CommonDialog? = null
    /**
     * 获取缓存总大小
     */
    private var cacheSize:Long=0
    /**
     * Assigned in initData during onCreate; the clear-cache confirm lambda posts to it later, so
     * it must not be read before onCreate has run.
     */
    private lateinit var mHandler: Handler
    private val TAG = "UserSettingAct"

    /**
     * Scans every running service (Int.MAX_VALUE sets no cap) and returns true on the first exact
     * match of the download service class name, otherwise false.
     */
    private fun initNetwork(): Boolean {
        var hasServer = false
        val manager =
            mContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if ("com.lanvifen.race.update.DownService" == service.service.className) {
                hasServer = true
                break
            }
        }
        return hasServer
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // setContentView has to come before initProgressDialog and initData, because both look up
        // views from this layout.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_setting)
        initProgressDialog()
        initData()
    }
    private fun initProgressDialog() {
        // This local shadows the inherited mContext inside this method only.
        val mContext: Context = this

        // Only these four items get the description text color; the other items keep the layout's
        // default.
        findViewById<ComposeItemView>(R.id.item_account_manage_UserSetting).setTextDesColors(ContextCompat.getColor(mContext, R.color.custom_text_color_6))
        findViewById<ComposeItemView>(R.id.item_update).setTextDesColors(ContextCompat.getColor(mContext, R.color.custom_text_color_6))
        findViewById<ComposeItemView>(R.id.item_clear_data).setTextDesColors(ContextCompat.getColor(mContext, R.color.custom_text_color_6))
        findViewById<ComposeItemView>(R.id.item_about_me).setTextDesColors(ContextCompat.getColor(mContext, R.color.custom_text_color_6))


        // Every clickable item and the back icon share this activity as listener, so onClick's
        // when on the view id decides what happens.
        findViewById<ComposeItemView>(R.id.item_account_manage_UserSetting).setOnClickListener(this)
        findViewById<ComposeItemView>(R.id.item_update).setOnClickListener(this)
        findViewById<ComposeItemView>(R.id.item_about_me).setOnClickListener(this)
        findViewById<ComposeItemView>(R.id.item_privacy_policy).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_exit).setOnClickListener(this)
        findViewById<ComposeItemView>(R.id.item_clear_data).setOnClickListener(this)
        findViewById<ComposeItemView>(R.id.item_user_protocol).setOnClickListener(this)
        findViewById<View>(R.id.iv_titlebar_back).setOnClickListener(this)
        ViewAnimUtil.addPressScaleEffect(findViewById<TextView>(R.id.tv_exit))
        findViewById<ComposeItemView>(R.id.item_user_collection).setOnClickListener(this)
        findViewById<ComposeItemView>(R.id.item_user_information).setOnClickListener(this)
        findViewById<ComposeItemView>(R.id.item_child_privacy).setOnClickListener(this)
        findViewById<ComposeItemView>(R.id.item_third_information).setOnClickListener(this)
        findViewById<ComposeItemView>(R.id.item_logout).setOnClickListener(this)

    }

    private fun initData() {
        // A no-argument Handler binds to the looper of the current thread, which is the main
        // thread in onCreate, so the delayed toast it posts runs on the UI thread.
        mHandler = Handler()
        val versionName = TouchUtils.getVersionName(applicationContext)
        val devVersion = findViewById<ComposeItemView>(R.id.item_update)
        devVersion.setDesText(versionName)
        initTitleBar()
        updateCacheSize()
    }
    /**
     * 获取和更新缓存大小
     */
    private fun updateCacheSize() {
        try {
            // Adds the byte sizes of the package, sound, record, db, webview and xwalk
            // directories; imageDir is not part of this sum even though clearing empties it.
            cacheSize = (FileUtil2.getFileSize(File(AppPaths.packageDir))
                    + FileUtil2.getFileSize(File(AppPaths.soundDir))
                    + FileUtil2.getFileSize(File(AppPaths.recordDir))
                    + FileUtil2.getFileSize(File(AppPaths.dbDir))
                    + FileUtil2.getFileSize(File(AppPaths.webviewDir))
                    + FileUtil2.getFileSize(File(AppPaths.xwalkDir)))
            LogUtils2.logError(TAG, "缓存大小$cacheSize")
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils2.logError(TAG, "无法获取缓存大小")
        }
        // Only a formatted result of exactly "0.0B" becomes "无缓存"; onClearCacheClick compares
        // against that same text, so both strings must change together.
        var cacheSizeString = FileUtil2.formatFileSize(cacheSize.toDouble())
        if (cacheSizeString == "0.0B") {
            cacheSizeString = "无缓存"
        }
        LogUtils2.logError(TAG, "缓存大小(单位)$cacheSizeString")
        val mClearDataComposeItemView = findViewById<ComposeItemView>(R.id.item_clear_data)
        mClearDataComposeItemView.setDesText(cacheSizeString)
    }
    private fun initTitleBar() {
        setTitleTextRes(true, R.string.user_setting)
        setTitleIcon(true, R.drawable.back_selector)
        setTitleBarColor(Color.rgb(255, 255, 255))
        ImmersionBar.with(this).titleBar(R.id.top_bar).statusBarDarkFont(true, 0.5f).statusBarColor(R.color.white).navigationBarColor(R.color.black).init()
    }
    override fun onClick(v: View) {
        // Ids that match no branch are ignored; the tracking call below still runs for every id,
        // including the back icon, because finish() does not return early.
        when (v.id) {
            R.id.item_clear_data -> onClearCacheClick()
            R.id.item_about_me -> gotoAboutUs()
            R.id.item_update -> checkUpdate()
            R.id.tv_exit -> showLogoutDialog()
            R.id.item_account_manage_UserSetting -> {
                gotoAccountManage()
            }
            // The "?back=1" query is appended only for the children's privacy and privacy policy
            // pages; the other URLs open as they are.
            R.id.item_child_privacy -> openWebPage(AppPaths.childrenPrivacyUrl + "?back=1")
            R.id.item_third_information -> openWebPage(AppPaths.sdkMessageUrl)
            R.id.item_user_information -> gotoUserInformation()
            R.id.item_user_collection -> openWebPage(AppPaths.personalMessageUrl)
            R.id.item_privacy_policy -> openWebPage(AppPaths.privacyUrl + "?back=1")
            R.id.item_user_protocol -> openWebPage(AppPaths.termsUrl)
            R.id.item_logout -> showCancelAccountDialog()
            R.id.iv_titlebar_back -> finish()
            else -> { }
        }
        TrackUtils.trackViewOnClick(v)
    }

    /**
     * 跳转到账号管理界面
     */
    private fun gotoAccountManage() {
        ZhugeTracker.getInstance().track(this, "【账号管理】-设置")
        startActivity(Intent(this@UserSettingAct, AccountManageAct::class.java))
    }
    private fun gotoUserInformation(){
        // Sends the same event name as gotoAccountManage.
        ZhugeTracker.getInstance().track(this, "【账号管理】-设置")
        startActivity(Intent(this@UserSettingAct, UserInformationAct::class.java))
    }
    /**
     * 清除缓存
     */
    private fun onClearCacheClick() {
        ZhugeTracker.getInstance().track(this, "【清除缓存】-设置")
        // The download-service check comes first: while it is running the toast is shown and the
        // label is not even read.
        val hasServer = initNetwork()
        if (hasServer) {
            ToastUtil.getInstance().showCustomToast(
                applicationContext, "版本更新中，无法清除缓存", true
            )
        } else {
            val mClearDataComposeItemView = findViewById<ComposeItemView>(R.id.item_clear_data)
            val text = mClearDataComposeItemView.getDesText()
            // For example, right after onCreate finds zero bytes, or after a confirmed clear, the
            // label reads "无缓存" and only the nothing-to-clear toast appears.
            if ("无缓存" == text) {
                ToastUtil.getInstance().showCustomToast(applicationContext, "已无缓存可清!", true)
            } else {
                showClearCacheDialog()
            }
        }
    }
    private fun showClearCacheDialog() {
        // Arguments go title, message, confirm text, cancel text, confirm action, and the trailing
        // lambda is the cancel action.
        clearCacheDialog = CommonDialog(
            mContext,
            "提示",
            "删除的数据将不可恢复",
            "确定",
            "取消",
            {
                clearCacheDialog!!.dismiss()
                FileUtil2.clearDirectoryContents(AppPaths.packageDir)
                FileUtil2.clearDirectoryContents(AppPaths.soundDir)
                FileUtil2.deleteFileOrDirectory(AppPaths.recordDir)
                FileUtil2.clearDirectoryContents(AppPaths.imageDir)
                FileUtil2.clearDirectoryContents(AppPaths.dbDir)
                FileUtil2.deleteFileOrDirectory(AppPaths.webviewDir)
                FileUtil2.deleteFileOrDirectory(AppPaths.xwalkDir)
                // 清除图片缓存: the disk cache on its own thread, the memory cache on the main thread
                Thread {
                    // The thread is started and not joined, so the label update and toast below
                    // can happen before the disk cache is empty.
                    ImageLoader2.with(mContext).clearDiskCache()
                }.start()
                ImageLoader2.with(mContext).clearMemory()
                val mClearDataComposeItemView =
                    findViewById<ComposeItemView>(R.id.item_clear_data)
                // Sets the label directly instead of calling updateCacheSize, so the next click
                // sees "无缓存" and does not offer to clear again.
                mClearDataComposeItemView.setDesText("无缓存")
                // The success toast is delayed by 1000 ms through mHandler.
                mHandler.postDelayed({
                    ToastUtil.getInstance().showCustomToast(mContext, "缓存清除成功!", true)
                }, 1000)
            }
        ) {
            clearCacheDialog!!.dismiss()
        }
        clearCacheDialog!!.show()
    }
    /**
     * 关于我们
     */
    private fun gotoAboutUs() {
        ZhugeTracker.getInstance().track(this, "【关于我们/翼赛】-设置")
        startActivity(Intent(this@UserSettingAct, UserAboutMeAct::class.java))
    }
    /**
     * 版本检测是否有新版本
     */
    private fun checkUpdate() {
        ZhugeTracker.getInstance().track(this, "【检查更新】-设置")
        requestCheckUpdate()
    }

    /**
     * 请求服务器更新版本
     */
    private fun requestCheckUpdate() {
        // The channel is sent with app_type "race"; the request code 130 passed below is the value
        // onReqSuccess matches.
        val channel = TouchUtils.getChannel(this)
        reqPostParams(
            "https://mapi.contest-app.example/comm/checkupdate",
            arrayOf("channel", "app_type"),
            arrayOf(channel, "race"),
            130,
            this,
            true
        )
    }
    private fun openWebPage(url: String) {
        // Every page opened this way gets need_record set to false.
        val intent = Intent(this, CommonWebAct::class.java)
        intent.putExtra("url", url)
        intent.putExtra("need_record", false)
        startActivity(intent)
    }
    private fun showCancelAccountDialog() {
        // The first button has no action (null); only the second opens the customer service page,
        // which also gets needRefresh set to false.
        val dialog = CommonDialog(
            this,
            "提醒",
            "请联系客服协助处理注销您的账号",
            "取消申请",
            "联系客服",
            null,
            {
                // 跳转客服页
                val intent = Intent(this, CommonWebAct::class.java)
                intent.putExtra("url", "https://mapi.contest-app.example/page/app/competition/service/question")
                intent.putExtra("need_record", false)
                intent.putExtra("needRefresh", false)
                startActivity(intent)
            }
        )
        dialog.show()
    }
    /**
     * 显示退出登录确认弹窗
     */
    private fun showLogoutDialog() {
        ZhugeTracker.getInstance().track(this, "【退出登录】-设置")
        // Only a confirm action is passed; confirming calls CommonUtils.logout with this activity
        // and true.
        CommonDialog(this,
                "提醒","确定退出当前账号吗？","确定","取消",{
                CommonUtils.logout(this,true)
        }).show()
    }
    override fun onReqSuccess(result: String, where: Int) {
        // Only request code 130 is handled; the raw response is handed to a new AutoUpdateUtils,
        // which is not kept, and any other code is ignored.
        when (where) {
            130 -> {
                AutoUpdateUtils(this,result,null);
            }
            else -> { }
        }
    }

    override fun onReqFailure(errorCode: Int, result: String, where: Int) {
        // Failures from any request code are shown the same way, since where is not checked.
        NetErrorUtils.showFailureResult(errorCode, this, result, true)
    }
}
