/*
 * Plays one course video full screen from intent extras and reports watch progress to the server.
 * Status "1" is posted when playback starts. Status "2" is posted on the player's upload callback,
 * or when the activity stops at 90% or more. Each successful post publishes the most recent action
 * type on the "courseVideo" LiveDataBus channel. The player controller's show and hide events
 * toggle the system bars.
 */
package com.lanvifen.race.activity.course

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.lanvifen.autotrack.TrackUtils
import com.lanvifen.race.R
import com.lanvifen.race.base.NetWorkAct
import com.lanvifen.race.http.NetErrorUtils
import com.lanvifen.race.player.CustomVideoView
import com.lanvifen.race.utils.LiveDataBus
import com.lanvifen.race.utils.LogUtils2
import com.gyf.immersionbar.ImmersionBar
import kotlinx.android.synthetic.main.activity_full_video.*

class FullVideoAct : NetWorkAct(), NetWorkAct.ReqCallback {

    private var mBackPressed: Boolean = false
    private var mVideoPath: String = ""
    private var mVideoTitle: String = ""
    private var mSectionId: String = ""
    // Holds the last action type sent, which onReqSuccess publishes.
    private var mActionType:String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_full_video)

        ImmersionBar.with(this).init()

        initNetwork()

        initProgressDialog()
    }

    private fun initNetwork() {
        intent?.apply {
            // Missing extras fall back to built-in path and title values and section "0".
            mVideoPath =  getStringExtra("video_path") ?: "https://flv2.bn.netease.com/videolib3/1803/19/sAMJP8984/SD/sAMJP8984-mobile.mp4"

            mVideoTitle = getStringExtra("video_title") ?: "TTTTTEST"
            mSectionId = getStringExtra("section_id") ?: "0"
        }
    }

    private fun initProgressDialog() {
        // An empty path skips all player setup, including the start report.
        if (mVideoPath.isEmpty()) return

        // The player's upload callback marks the section as finished with status "2".
        player_video.setUploadStateListener(object : CustomVideoView.UploadStateListener{
            override fun upLoad() {
                updatePlayStatus("2")
                mActionType = "2"
            }

        })

        player_video.setControllerListener(object : CustomVideoView.OnControllerListener{
            override fun hide() {
                hideSystemUi()
            }

            override fun show() {
                showSystemUi()
            }
        })

        player_video.setControllerState(true,false,false,false)

        player_video.setSettingChangePosition(true)

        player_video.setVideoPath(mVideoPath)
        player_video.setTitle(mVideoTitle)
        player_video.startPlay()
        // Playback start is reported right away with status "1".
        updatePlayStatus("1")
        mActionType = "1"

        // The player layout's own back icon is made visible and closes the activity.
        player_video.findViewById<ImageView>(R.id.iv_back).apply {
            visibility = View.VISIBLE
            setOnClickListener {
                finish()
                TrackUtils.trackViewOnClick(it)
            }
        }
    }

    override fun onBackPressed()
    {
        mBackPressed = true
        super.onBackPressed()
    }

    override fun onStop() {
        // The progress is read before releasePlay, while the player still holds position and
        // duration. For example, 45000 of 50000 ms gives 90, which reports completion. Kotlin's
        // Float.toInt turns a NaN from 0/0 into 0.
        reportProgress((player_video.currentPosition.toFloat() / player_video.duration * 100).toInt())
        player_video.releasePlay()
        super.onStop()
    }

    private fun reportProgress(progress : Int) {
        // Reaching 90% counts as finished and sends status "2", so stopping can resend it after an
        // upload callback.
        if (progress >= 90) {
            updatePlayStatus("2")
            mActionType = "2"
        }
    }

    override fun onReqFailure(errorCode: Int, result: String, where: Int) {
        // Failures only log and show the error; the action type is not published.
        LogUtils2.logError("FullVideoAct", "errorCode = $errorCode")
        NetErrorUtils.showFailureResult(errorCode, applicationContext, result, true)
    }

    override fun onReqSuccess(result: String, where: Int) {
        LiveDataBus.getInstance().getLiveData("courseVideo", String::class.java).value = mActionType
    }

    private fun updatePlayStatus(actionType : String){
        // Each status update is a POST of sectionId and actionType, tagged with request code 20020
        // and this activity as callback.
        reqPost("https://mapi.coursehost.example/course/updateplaystatus", arrayOf("sectionId", "actionType"), arrayOf(mSectionId, actionType), 20020, this, false)
    }

    /**
     * 隐藏状态栏
     */
    private fun hideSystemUi() {
        // Hides both the status and navigation bars in immersive mode. The layout flags keep
        // content laid out full screen.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

    /**
     * 显示状态栏
     */
    private fun showSystemUi() {
        // Brings the bars back but keeps the same full-screen layout flags, so the content does
        // not shift.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_VISIBLE
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    }
}
