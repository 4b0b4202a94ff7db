/*
 * Shows the signed-in user's profile (portrait, name, school, grade and, when present, the bound
 * student's account details) and lets the user copy it all as text. `fillUserInfo` reads the
 * cached user once in `onCreate`, writes each value into its `ComposeItemView` and then builds
 * `copyText` back from those views. `onClick` either closes the screen or puts `copyText` on the
 * clipboard. Because `fillUserInfo` looks views up with `findViewById`, it must run after
 * `setContentView`.
 */
package com.lanvifen.race.activity.userhome

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.lanvifen.autotrack.TrackUtils
import com.lanvifen.race.EkwRaceApp
import com.lanvifen.race.ImageLoader2
import com.lanvifen.race.R
import com.lanvifen.race.base.NetWorkAct
import com.lanvifen.utils.ToastUtil
import com.lanvifen.view.ComposeItemView
import com.gyf.immersionbar.ImmersionBar

/**
 * 个人信息
 */
class UserInformationAct : NetWorkAct(), View.OnClickListener{
    /**
     * Plain-text summary filled by `fillUserInfo`; it stays empty when no user info is cached, so
     * the copy button then puts an empty string on the clipboard.
     */
    private var copyText: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_information)
        initNetwork()
        fillUserInfo()
        initProgressDialog()
    }

    private fun initNetwork(){
        setTitleTextRes(true, R.string.user_account_information)
        setTitleIcon(true, R.drawable.back_selector)
        setTitleBarColor(Color.rgb(255,255,255))
        // Fits the title bar under the status bar with dark status icons, so the white bar's icons
        // stay readable.
        ImmersionBar.with(this).titleBar(R.id.top_bar).statusBarDarkFont(true, 0.5f).statusBarColor(R.color.white).navigationBarColor(R.color.black).init()
    }

    private fun initProgressDialog(){
        findViewById<ImageView>(R.id.title_iv_left).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_copy).setOnClickListener(this)
    }

    private fun fillUserInfo(){
        // A null result skips all filling, leaving the layout's default texts, the student rows
        // visible and `copyText` empty.
        val userInfoEntity = EkwRaceApp.getInstance().userInfoManager.getUserInfo()
        if(userInfoEntity != null){
            ImageLoader2.with(this).load(userInfoEntity.portraitUrl)
                .placeholder(R.mipmap.center_normal_head)
                .error(R.mipmap.center_normal_head)
                .circleCrop()
                .into(findViewById<ImageView>(R.id.iv_portrait))
            val raceUsername = findViewById<ComposeItemView>(R.id.race_username)
            raceUsername.setDesText(userInfoEntity.realName)
            val raceSchool = findViewById<ComposeItemView>(R.id.race_school)
            raceSchool.setDesText(userInfoEntity.region.schoolName)
            val raceGrade = findViewById<ComposeItemView>(R.id.race_grade)
            // Period and grade names are joined with no separator; for example "P" and "3" give
            // "P3".
            raceGrade.setDesText(userInfoEntity.grade.periodName
                + userInfoEntity.grade.gradeName)
            val bindInfoEntity = userInfoEntity.bind_info
            // Student rows are filled only when bind info exists; otherwise the block below hides
            // them with GONE so they take no space.
            if(bindInfoEntity != null){
                findViewById<ComposeItemView>(R.id.student_account).setDesText(bindInfoEntity.userName)
                findViewById<ComposeItemView>(R.id.student_name).setDesText(bindInfoEntity.niceName)
                // Province, city and county names are joined directly with no separators.
                findViewById<ComposeItemView>(R.id.student_region).setDesText(bindInfoEntity.provinceName+bindInfoEntity.cityName+bindInfoEntity.countyName)
                findViewById<ComposeItemView>(R.id.student_school).setDesText(bindInfoEntity.schoolName)
                findViewById<ComposeItemView>(R.id.student_grade).setDesText(bindInfoEntity.gradeName)
                findViewById<ComposeItemView>(R.id.student_class).setDesText(bindInfoEntity.className)
            }
            if(bindInfoEntity == null){
                findViewById<ComposeItemView>(R.id.student_account).visibility = View.GONE
                findViewById<ComposeItemView>(R.id.student_name).visibility = View.GONE
                findViewById<ComposeItemView>(R.id.student_region).visibility = View.GONE
                findViewById<ComposeItemView>(R.id.student_school).visibility = View.GONE
                findViewById<ComposeItemView>(R.id.student_grade).visibility = View.GONE
                findViewById<ComposeItemView>(R.id.student_class).visibility = View.GONE
            }

            // Lines are read back from the views' `desText` rather than from the entity, so the
            // copied text matches what `setDesText` stored; an empty portrait URL is replaced by a
            // "not set" label.
            val builder = StringBuilder()
            builder.append("头像：")
            builder.append(if(userInfoEntity.portraitUrl.isNotEmpty()){userInfoEntity.portraitUrl}else{"未设置"})
            builder.append("\n姓名：" + raceUsername.desText + "\n")
            builder.append("学校：" + raceSchool.desText + "\n")
            builder.append("年级：" + raceGrade.desText + "\n")
            if(bindInfoEntity != null){
                builder.append("蓝鲸号：" + findViewById<ComposeItemView>(R.id.student_account).desText+"\n")
                builder.append("蓝鲸学生姓名：" + findViewById<ComposeItemView>(R.id.student_name).desText+"\n")
                builder.append("蓝鲸学生地区：" + findViewById<ComposeItemView>(R.id.student_region).desText+"\n")
                builder.append("蓝鲸学生学校：" + findViewById<ComposeItemView>(R.id.student_school).desText+"\n")
                builder.append("蓝鲸学生年级：" + findViewById<ComposeItemView>(R.id.student_grade).desText+"\n")
                builder.append("蓝鲸学生班级：" + findViewById<ComposeItemView>(R.id.student_class).desText + "\n")
            }
            // Trimming drops the newline left after the last appended line.
            copyText = builder.toString().trim()
        }
    }

    override fun onClick(view: View) {
        when(view.id){
            R.id.title_iv_left->{
                finish()
            }
            R.id.tv_copy->{
                val clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clipData = ClipData.newPlainText("Label", copyText)
                clipboardManager.setPrimaryClip(clipData)
                ToastUtil.getInstance().showText(this, "复制成功")
            }
        }
        // Runs after either branch, including after `finish()`, so every click on a registered
        // view is tracked.
        TrackUtils.trackViewOnClick(view)
    }
}
