/*
 * Shows the about screen, whose label joins the app name and the version name. onCreate calls the
 * empty initData, then initListener to wire the back button to finish, then initView, which sets
 * up the title bar and the status bar before filling the label.
 */
package com.lanvifen.race.activity.userhome

import android.graphics.Color
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.lanvifen.autotrack.TrackUtils
import com.lanvifen.race.R
import com.lanvifen.race.base.NetWorkAct
import com.lanvifen.race.utils.TouchUtils
import com.gyf.immersionbar.ImmersionBar

class UserAboutMeAct : NetWorkAct() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_about_me)
        initData()
        initListener()
        initView()
    }

    private fun initTitleBar() {
        setTitleTextRes(true, R.string.user_about_me)
        setTitleIcon(true, R.drawable.back_selector)
        setTitleBarColor(Color.rgb(255, 255, 255))
        ImmersionBar.with(this).titleBar(R.id.top_bar).statusBarDarkFont(true, 0.5f).statusBarColor(R.color.white).navigationBarColor(R.color.black).init()
    }

    private fun initListener() {
        // Finishes first, then reports the click to tracking.
        findViewById<ImageView>(R.id.title_iv_left).setOnClickListener {
            finish()
            TrackUtils.trackViewOnClick(it)
        }
    }

    private fun initView() {
        initTitleBar()
        // The two strings are joined with no separator, so an app name "Demo" and version "1.2"
        // give "Demo1.2".
        findViewById<TextView>(R.id.tv_about_me_logo).text = "${resources.getString(R.string.app_name)}${TouchUtils.getVersionName(this)}"
    }

    private fun initData() {}
}
