/*
 * Offers two ways in. The authorise button first checks with AppUtils.isAppVersionAtLeast that the
 * student app is at least 340. It then sets ThirdLaunchActivity's bind type to an authorised login
 * and opens a custom-scheme URL. The account button opens StuLoginMainAct. A non-empty "flush"
 * extra opens that URL in CommonWebAct at once, on top of this screen.
 */
package com.lanvifen.race.activity.thirdpartylogin

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.lanvifen.autotrack.TrackUtils
import com.lanvifen.race.R
import com.lanvifen.race.activity.CommonWebAct
import com.lanvifen.race.base.BaseNoLoginAct
import com.lanvifen.race.utils.AppUtils
import com.lanvifen.race.utils.ViewAnimUtil
import com.lanvifen.utils.ToastUtil
import com.gyf.immersionbar.ImmersionBar
import kotlinx.android.synthetic.main.activity_login_only_stu.*

/**
 * 授权登录页: signing in is authorised in the student app, which answers through the
 * ThirdLaunchActivity deep link; or the student signs in with account and password.
 */
class LoginOnlyStuAct : BaseNoLoginAct(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_only_stu)
        ImmersionBar.with(this).titleBar(R.id.top_bar).statusBarDarkFont(true, 0.5f).statusBarColor(R.color.white).init()
        ViewAnimUtil.addPressScaleEffect(tv_auth_login)
        tv_auth_login.setOnClickListener(this)
        tv_account_login.setOnClickListener(this)
        // The splash ad's target, handed on by FlushActivity.
        intent.getStringExtra("flush")?.takeIf { it.isNotEmpty() }?.let {
            startActivity(Intent(this, CommonWebAct::class.java).putExtra("url", it))
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_auth_login -> if (AppUtils.isAppVersionAtLeast(this, "com.lanvifen.students", 340)) {
                // Set before the URL opens, so the type is already in place when the deep-link
                // answer arrives.
                ThirdLaunchActivity.setBindType(ThirdLaunchActivity.TYPE_AUTHORIZE_LOGIN)
                AppUtils.openUrl(this, "ekwingstudent://auth?startType=normal&scheme=ekwingrace&event=auth")
            } else {
                // A student app below that version gets this toast, and the bind type is left as
                // it was.
                ToastUtil.getInstance().showStringResWithGravity(applicationContext, R.string.str_warn_stu_latest_app, true)
            }
            R.id.tv_account_login -> startActivity(Intent(this, StuLoginMainAct::class.java))
        }
        TrackUtils.trackViewOnClick(v)
    }
}
