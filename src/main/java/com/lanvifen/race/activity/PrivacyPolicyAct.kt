/*
 * Shows the privacy consent screen with a start button, an agree checkbox and two links. Starting
 * requires the box to be ticked. Acceptance is persisted and the app is notified before the login
 * screen opens, and this screen then closes. Both links open the shared web activity with a
 * different URL. Every click is reported to the tracker.
 */
package com.lanvifen.race.activity

import android.content.Intent
import android.os.Bundle
import com.lanvifen.autotrack.TrackUtils
import com.lanvifen.race.EkwRaceApp
import com.lanvifen.race.R
import com.lanvifen.race.activity.thirdpartylogin.LoginOnlyStuAct
import com.lanvifen.race.base.BaseNoLoginAct
import com.lanvifen.race.config.AppPaths
import com.lanvifen.race.datamanager.AppPrefs
import com.lanvifen.race.utils.ViewAnimUtil
import com.lanvifen.utils.ToastUtil
import com.gyf.immersionbar.ImmersionBar
import kotlinx.android.synthetic.main.activity_privacy_policy.*

class PrivacyPolicyAct : BaseNoLoginAct() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)

        setTitle()

        ViewAnimUtil.addPressScaleEffect(tvBegin)

        tvBegin.setOnClickListener {
            // The order matters: the flag is saved and afterAgreePrivacy runs before the login
            // screen opens, and finish keeps this screen out of the back stack.
            if (ckAgree.isChecked) {
                val spManager = AppPrefs.getInstance()
                spManager.setPrivacyAccepted(true)
                EkwRaceApp.getInstance().afterAgreePrivacy()
                startActivity(Intent(this, LoginOnlyStuAct::class.java))
                finish()
            } else {
                // An unticked box only shows a hint, but the click is still tracked below.
                ToastUtil.getInstance().showStringResWithGravity(this, R.string.privacy_protocol_tip, true)
            }
            TrackUtils.trackViewOnClick(it)
        }

        tvPrivacy.setOnClickListener {
            //隐私政策
            val intent = Intent(this, CommonWebAct::class.java)
            // The policy and terms links differ only in the URL extra; both pass false under
            // need_record.
            intent.putExtra("url", AppPaths.privacyUrl)
            intent.putExtra("need_record", false)
            startActivity(intent)
            TrackUtils.trackViewOnClick(it)
        }

        tvProtocol.setOnClickListener {
            val intent = Intent(this, CommonWebAct::class.java)
            intent.putExtra("url", AppPaths.termsUrl)
            intent.putExtra("need_record", false)
            startActivity(intent)
            TrackUtils.trackViewOnClick(it)
        }

    }

    // Makes R.id.top_bar the title bar under the status bar, with half-strength dark icons on
    // white.
    fun setTitle() {
        ImmersionBar
                .with(this)
                .titleBar(R.id.top_bar)
                .statusBarDarkFont(true, 0.5f)
                .statusBarColor(R.color.white)
                .init()
    }
}
