/*
 * Eye-shield settings screen: one switch row turns an eye-protection overlay on or off, and two
 * rows open web pages in CommonWebAct. initData copies AppPrefs.isEyeShieldEnabled into a field,
 * and initView uses it to draw the switch image. Each toggle flips the field, writes the
 * preference, redraws the switch and calls EyeProtectionUtils.toggleEyeProtection. On API 23 and
 * later, a toggle without overlay permission opens a dialog that points to system settings and
 * leaves the state unchanged.
 */
package com.lanvifen.race.activity.userhome

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import com.lanvifen.autotrack.TrackUtils
import com.lanvifen.race.R
import com.lanvifen.race.activity.CommonWebAct
import com.lanvifen.race.base.BaseActivity
import com.lanvifen.race.config.AppPaths
import com.lanvifen.race.customview.dialog.CommonDialog
import com.lanvifen.race.datamanager.AppPrefs
import com.lanvifen.race.utils.EyeProtectionUtils
import com.lanvifen.race.utils.ZhugeTracker
import com.lanvifen.view.ComposeItemView
import com.gyf.immersionbar.ImmersionBar

class EyeShieldAct : BaseActivity(), View.OnClickListener {

    /**
     * In-memory copy of the stored preference, kept equal to it by every toggle.
     */
    private var eyeShieldEnabled: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_eye_shield)
        // Must come before initView, which picks the switch image from eyeShieldEnabled.
        initData()
        initView()
    }

    private fun initData() {
        val prefs = AppPrefs.getInstance()
        eyeShieldEnabled = prefs.isEyeShieldEnabled
    }

    private fun initView() {
        findViewById<ComposeItemView>(R.id.itemEyeShield).setArrayDrawable(if (eyeShieldEnabled) R.mipmap.switch_eye_shield_on else R.mipmap.switch_eye_shield_off)

        findViewById<ComposeItemView>(R.id.itemEyeShield).setOnClickListener(this)
        findViewById<ComposeItemView>(R.id.itemDescription).setOnClickListener(this)
        findViewById<ComposeItemView>(R.id.itemTips).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)

        ImmersionBar.with(this).titleBar(R.id.viewTitle).statusBarColor(R.color.title_eye_shield).init()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.itemDescription -> {
                // 跳转到护眼模式说明页面（h5）

                ZhugeTracker.getInstance().track(this, "【护眼模式说明】-护眼模式页")
                // The two web rows build the same intent and differ only in the URL; both pass
                // false for "need_record" and "needRefresh".
                val intent = Intent(this, CommonWebAct::class.java)
                intent.putExtra("url", AppPaths.eyeProtectIntroUrl)
                intent.putExtra("need_record", false)
                intent.putExtra("needRefresh", false)
                startActivity(intent)
            }
            R.id.itemTips -> {
                // 跳转到护眼模式说明页面（查看护眼小贴士）

                ZhugeTracker.getInstance().track(this, "【日常护眼小贴士】-护眼模式页")
                val intent = Intent(this, CommonWebAct::class.java)
                intent.putExtra("url", AppPaths.eyeProtectAdviceUrl)
                intent.putExtra("need_record", false)
                intent.putExtra("needRefresh", false)
                startActivity(intent)
            }
            R.id.itemEyeShield -> {
                // 切换护眼模式
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    if (!Settings.canDrawOverlays(this)) {
                        // Arguments are title, message, confirm text and cancel text; only the
                        // confirm listener is given, so cancel just closes the dialog.
                        CommonDialog(this, "需要权限", "使用护眼模式功能需要开启乐答的悬浮窗权限", "去设置", "取消", object : CommonDialog.DialogClickListener {
                            override fun onDialogClick() {

                                // Devices whose manufacturer string is exactly "Meizu" get this
                                // app's details settings page; all other devices get the overlay
                                // permission screen.
                                if ("Meizu" == Build.MANUFACTURER) {
                                    val packageURI = Uri.parse("package:" + this@EyeShieldAct.packageName)
                                    val intent1 = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI)
                                    this@EyeShieldAct.startActivity(intent1)
                                } else {
                                    val intent1 = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                                    intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    // Started with request code 1 and FLAG_ACTIVITY_NEW_TASK.
                                    startActivityForResult(intent1, 1)
                                }
                            }
                        }, null).show()
                        // Tracked here because the return below skips the tracking call at the end
                        // of onClick.
                        TrackUtils.trackViewOnClick(v)
                        return

                    }
                }
                // The flag is flipped before the branch, so the branch sees the new state; for
                // example, false becomes true, the "on" image is drawn, true is stored and
                // protection is switched on.
                eyeShieldEnabled = !eyeShieldEnabled
                when {
                    eyeShieldEnabled                          -> {

                        findViewById<ComposeItemView>(R.id.itemEyeShield).setArrayDrawable(R.mipmap.switch_eye_shield_on)
                        AppPrefs.getInstance().isEyeShieldEnabled = true
                        EyeProtectionUtils.toggleEyeProtection(this, true)

                        ZhugeTracker.getInstance().track(this, "【开启】-护眼模式页")
                    }
                    else                                      -> {

                        findViewById<ComposeItemView>(R.id.itemEyeShield).setArrayDrawable(R.mipmap.switch_eye_shield_off)
                        AppPrefs.getInstance().isEyeShieldEnabled = false
                        EyeProtectionUtils.toggleEyeProtection(this, false)

                        ZhugeTracker.getInstance().track(this, "【关闭】-护眼模式页")
                    }
                }
            }
            R.id.ivBack          -> finish()
        }
        // Tracks every click that did not return early, including back.
        TrackUtils.trackViewOnClick(v)
    }
}
