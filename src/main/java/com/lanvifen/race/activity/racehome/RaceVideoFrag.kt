/*
 * Runs one race question, either by playing its video (type "1") or as a record turn (type "2").
 * initListener parses the argument JSON into videoEntity and the text fields, so parseArguments,
 * initData and initView must have run before it. A record turn plays the intro audio, loads the
 * video and asks for the microphone. After a short delay it starts the activity's recorder with
 * the video muted, against a countdown that ends in the uploading state. Failure broadcasts, the
 * timed countdown reaching zero, record-mode player errors and pausing all go through
 * stopPlayback; onResume restarts a start that pausing cut off.
 */
package com.lanvifen.race.activity.racehome

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.lanvifen.ekwplugins.jsbridge.EkwJsBridge
import com.lanvifen.race.R
import com.lanvifen.race.base.BaseLanvifenWebViewAct
import com.lanvifen.race.base.RaceBaseFragment
import com.lanvifen.race.config.AppPaths
import com.lanvifen.race.customview.PlayerProgressBar
import com.lanvifen.race.customview.dialog.SwitchDialog
import com.lanvifen.race.entity.RaceVideoEntity
import com.lanvifen.race.entity.Record
import com.lanvifen.race.player.CustomVVP
import com.lanvifen.race.player.PlayerCallbackImp
import com.lanvifen.race.utils.CommonUtils
import com.lanvifen.race.utils.LocalFileUtils
import com.lanvifen.race.utils.LogUtils2
import com.lanvifen.race.utils.RecordUtils
import com.lanvifen.race.utils.TouchUtils
import com.lanvifen.race.utils.SoundPoolUtil
import com.lanvifen.race.utils.TimeUtils
import com.lanvifen.utils.CodeGenUtil
import com.lanvifen.utils.JsonBuilder
import com.lanvifen.utils.ToastUtil
import com.yanzhenjie.permission.Action
import com.yanzhenjie.permission.AndPermission

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class RaceVideoFrag : RaceBaseFragment() {

    companion object

    private lateinit var mPlayerCallback: PlayerCallbackImp
    /**
     * Counts down the answer window after recording starts; stopPlayback cancels and nulls it, so
     * its onFinish does not run.
     */
    private var recordTimer: CountDownTimer? = null
    /**
     * Created in onResume only while null and released in onDestroy; startRecording skips the cue
     * sound while it is still null.
     */
    private var soundPlayer: SoundPoolUtil? = null
    private lateinit var mAnim: Animation
    /**
     * Registered in initView; onDestroy unregisters and clears it.
     */
    private var uploadFailureReceiver: BroadcastReceiver? = null
    /**
     * The video length reported by the player, used as milliseconds; it sets both the progress bar
     * countdown and recordTimer, so the answer window equals the video length.
     */
    private var totalPlayTime: Int = 0

    private lateinit var mVideoType: String//该视频的类型
    private var videoId: String = ""//视频ID号
    private lateinit var mDubbingData: String//视频的json字符串
    private var currentCount: String = "";//当前是第几道题
    private var totalCount: String = "";//一共有几道题
    private var totalTime: Long = 0//倒计时剩余的总时间
    private var title = ""//标题
    private var description = ""//内容简介
    private var videoUrl = ""//视频url
    /**
     * Holds either a cached file path or the remote URL, whichever playLocalVideo or
     * playFallbackVideo picked last.
     */
    private var localVideoPath = ""//视频的本地播放路径
    private var raceId = ""//比赛ID号
    private var mediaPlayer: MediaPlayer? = null
    /**
     * The delayed start launched by startRecording; stopPlayback cancels it, and onPause checks
     * whether it was still running.
     */
    private var recordStartJob: Job? = null
    /**
     * Set by onPause when it cut off a pending start, and cleared by onResume before starting
     * again.
     */
    private var recordStartPaused = false

    /**
     * Holds an empty default until initListener parses the arguments; record mode and retries read
     * its record and text.
     */
    private var videoEntity: RaceVideoEntity = RaceVideoEntity()
    /**
     * Set in initView by casting the host activity, so any method that uses it before initView
     * throws.
     */
    private lateinit var mRaceChallengeAct: RaceChallengeAct

    override fun getLayoutId(): Int = R.layout.fragment_race_video

    /**
     * A null bundle leaves the race ID and data empty; a missing type falls back to "1", the plain
     * video mode.
     */
    override fun parseArguments(bundle: Bundle?) {
        super.parseArguments(bundle)
        raceId = bundle?.getString("raceId") ?: ""
        mDubbingData = bundle?.getString("data") ?: ""
        mVideoType = bundle?.getString("type") ?: "1"
    }

    override fun initData() {
        super.initData()
        // This one Animation instance is shared by the intro audio icon and the upload icon.
        mAnim = AnimationUtils.loadAnimation(hostActivity, R.anim.icon_rorate)
    }

    override fun initView() {
        super.initView()
        mRaceChallengeAct = (hostActivity as RaceChallengeAct)
        // The back button only exits when hideTopBar returns a non-null object.
        view!!.findViewById<ImageView>(R.id.iv_title_back).setOnClickListener {
            hideTopBar()?.also { mgr -> mgr.exit() }
        }

        // Missing extras default to "error_upload", which matches neither named code in
        // showErrorDialog, so such a broadcast opens the re-record dialog.
        uploadFailureReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                val error_code = intent.getStringExtra("error_code") ?: "error_upload"
                val error_msg = intent.getStringExtra("error_msg") ?: "error_upload"
                showErrorDialog(error_code, error_msg)
            }
        }
        // Only local broadcasts from within this app's process, with the matching action, reach
        // it.
        uploadFailureReceiver?.let {
            LocalBroadcastManager.getInstance(hostActivity)
                .registerReceiver(it, IntentFilter("broadcast_record_or_upload_failure"))
        }
    }

    override fun initListener() {
        super.initListener()
        // The player callbacks read videoId only when they fire, so wiring them before parsing
        // works; parsing must come before the mode switch below, which reads the parsed fields.
        initPlayer()
        videoEntity = parseVideoEntity(mDubbingData)

        // In timed mode the entity's timestamp is divided by 1000 before the countdown starts, so
        // 90000 becomes 90; each positive tick updates the title with the remaining time.
        if (mRaceChallengeAct.isOnlineCandidatePanNan()) {
            startCountdown(videoEntity.timestamp.toLong() / 1000) { leftTime ->
                if (leftTime > 0) {
                    if (totalTime != leftTime) {
                        hostActivity.runOnUiThread {
                            view?.findViewById<TextView>(R.id.tv_title)?.text = "剩余${TimeUtils.formatMinutesCeil(leftTime)}钟"
                        }
                    }
                    return@startCountdown
                } else {
                    // At zero or below, the turn stops, along with any pending start or running
                    // record countdown.
                    stopPlayback()
                }
            }
        }

        // Any type other than "1" or "2" shows neither mode.
        when (mVideoType) {
            "1" -> playLocalVideo()
            "2" -> showRecordMode()
        }
    }

    private fun initPlayer() {
        val screenWidth = TouchUtils.screenWidth
        val playerVideo = view!!.findViewById<CustomVVP>(R.id.player_video)
        val videoParams = playerVideo!!.layoutParams as RelativeLayout.LayoutParams
        // Keeps the player at 16:9 for the screen width; for example, 1080 px wide gives 1080 * 9
        // / 16 = 607 px high after integer division.
        videoParams.height = screenWidth * 9 / 16
        playerVideo.layoutParams = videoParams
        playerVideo.setControllerState(false, false, false, false, false)
        playerVideo.setImgBackVisible(false)
        playerVideo.setImgBack2Hide(true)

        mPlayerCallback = object : PlayerCallbackImp(hostActivity, playerVideo) {
            override fun onCompleted() {
                super.onCompleted()
                // Only type "1" reports videoEnd and removes the fragment on completion; in type
                // "2" the record countdown decides the end instead.
                if ("1" == mVideoType) {
                    hideTopBar()?.apply {
                        // The payload is built by string concatenation with an unquoted key, so
                        // videoId "42" gives {id:42}.
                        onSendMsg("videoEnd", "{id:" + videoId + "}")
                        onRemoveFragment()
                    }
                }
            }

            override fun onError() {
                super.onError()
                // An error in record mode first stops the countdown and any pending start; both
                // modes then report videoError and remove the fragment.
                if ("2" == mVideoType) {
                    stopPlayback()
                }
                hideTopBar()?.apply {
                    onSendMsg("videoError", "{id:" + videoId + "}")
                    onRemoveFragment()
                }
            }
        }
        playerVideo.setPlayerCallback(mPlayerCallback)
    }


    //原视频
    private fun playLocalVideo() {
        // Runs on the UI thread because it touches views and the player.
        hostActivity.runOnUiThread {
            if (videoUrl.isNotBlank()) {
                // Prefers a cached copy in AppPaths.soundDir named by the URL tail, and otherwise
                // streams the URL itself.
                val file = File(AppPaths.soundDir, CodeGenUtil.extractUrlTail(videoUrl))
                localVideoPath = if (file.isFile && file.exists()) {
                    file.absolutePath
                } else {
                    videoUrl
                }
                // With no player view the video cannot start, so it shows the same toast as for a
                // blank URL.
                if (view?.findViewById<CustomVVP>(R.id.player_video) != null) {
                    view!!.findViewById<RelativeLayout>(R.id.rl_record).visibility = View.GONE
                    view!!.findViewById<TextView>(R.id.tv_desc_record).visibility = View.GONE
                    view!!.findViewById<TextView>(R.id.tv_desc_record_en).visibility = View.GONE
                    view!!.findViewById<RelativeLayout>(R.id.rl_exam_play_audio).visibility = View.GONE
                    view!!.findViewById<TextView>(R.id.tv_title).text = title
                    view!!.findViewById<TextView>(R.id.tv_desc).text = description
                    view!!.findViewById<TextView>(R.id.tv_num_current).text = currentCount
                    view!!.findViewById<TextView>(R.id.tv_num_total).text = "/$totalCount"
                    view!!.findViewById<CustomVVP>(R.id.player_video).setVideoPath(localVideoPath)
                    view!!.findViewById<CustomVVP>(R.id.player_video).playStart()
                } else {
                    ToastUtil.getInstance().showCustomToast(hostActivity, "媒体资源不存在，请返回重新下载", false)
                }
            } else {
                ToastUtil.getInstance().showCustomToast(hostActivity, "媒体资源不存在，请返回重新下载", false)
            }
        }
    }

    //显示录音模式
    private fun showRecordMode() {
        // Shows the record panel and the intro text, then starts the intro audio that leads on to
        // recording.
        hostActivity.runOnUiThread {
            view!!.findViewById<RelativeLayout>(R.id.rl_record).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.tv_desc_record).visibility = View.GONE
            view!!.findViewById<TextView>(R.id.tv_desc_record_en).visibility = View.VISIBLE
            // In timed mode the title view shows the remaining time set by the countdown, so it is
            // left alone.
            if (!mRaceChallengeAct.isOnlineCandidatePanNan()) {
                view!!.findViewById<TextView>(R.id.tv_title).text = title
            }
            view!!.findViewById<TextView>(R.id.tv_desc).text = description
            view!!.findViewById<TextView>(R.id.tv_desc_record_en).text = videoEntity.text.intro_text
            view!!.findViewById<TextView>(R.id.tv_num_current).text = currentCount
            view!!.findViewById<TextView>(R.id.tv_num_total).text = "/$totalCount"
            playIntroAudio(videoEntity)
        }
    }

    /**
     * Sets a rotating loading icon, then prepares the intro audio asynchronously, and
     * IntroPreparedListener starts it. Completion, an error or any exception here all continue
     * into playFallbackVideo, so recording is still reached.
     */
    private fun playIntroAudio(answerData: RaceVideoEntity) {
        try {
            view!!.findViewById<RelativeLayout>(R.id.rl_exam_play_audio).visibility = View.VISIBLE
            view!!.findViewById<ImageView>(R.id.exam_play_audio_iv).setImageResource(R.mipmap.exam_play_loading)
            view!!.findViewById<ImageView>(R.id.exam_play_audio_iv).animation = mAnim
            mAnim.start()
            mediaPlayer = MediaPlayer() //创建媒体播放器对象
            mediaPlayer!!.reset()
            var audioUrl = answerData.text.intro_audio
            // If a file with the URL's short name exists under the bridge's audio directory, it is
            // played instead of the URL.
            val f = File(EkwJsBridge.getAudioPath(), LocalFileUtils.getShortFileName(audioUrl))
            if (f.isFile && f.exists()) {//有本地数据就直接播本地的
                audioUrl = f.absolutePath
            }
            mediaPlayer!!.setDataSource(audioUrl)
            // API 21 and later take AudioAttributes with the legacy music stream; older releases
            // set the stream type directly.
            if (Build.VERSION.SDK_INT >= 21) {
                val builder = AudioAttributes.Builder()
                builder.setLegacyStreamType(AudioManager.STREAM_MUSIC)
                mediaPlayer!!.setAudioAttributes(builder.build())
            } else mediaPlayer!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
            mediaPlayer!!.prepareAsync() //准备资源
            mediaPlayer!!.setOnPreparedListener(IntroPreparedListener(mediaPlayer!!, this@RaceVideoFrag, answerData))

            // On completion the bar is pinned to 100, the player is released, and the video and
            // recording phase begins.
            mediaPlayer!!.setOnCompletionListener {
                view?.findViewById<ImageView>(R.id.exam_play_audio_iv)?.clearAnimation()
                view?.findViewById<ImageView>(R.id.exam_play_audio_iv)?.setImageResource(R.mipmap.exam_playing_c)
                view?.findViewById<ProgressBar>(R.id.exam_play_audio_pb)?.progress = 100
                releaseMediaPlayer()
                playFallbackVideo()
            }

            // On error the player is released and the user is told to start recording, then the
            // same fallback runs.
            mediaPlayer!!.setOnErrorListener { _, _, _ ->
                view?.findViewById<ImageView>(R.id.exam_play_audio_iv)?.clearAnimation()
                view?.findViewById<ImageView>(R.id.exam_play_audio_iv)?.setImageResource(R.mipmap.exam_playing_c)
                releaseMediaPlayer()
                ToastUtil.getInstance().showCustomToast(hostActivity, "答题指导语播放失败，请开始录音吧~", true)
                playFallbackVideo()
                false
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ToastUtil.getInstance().showCustomToast(hostActivity, "答题指导语播放失败，请开始录音吧~", true)
            playFallbackVideo()
        }
    }


    //设置原声视频并请求录音权限，指导语音频播放结束或失败后调用
    private fun playFallbackVideo() {
        // A blank video URL ends the chain here: no video is set and no recording starts.
        if (videoUrl.isNotBlank()) {
            localVideoPath = RecordUtils.buildAudioUrl(videoUrl)
            view?.findViewById<CustomVVP>(R.id.player_video)?.let {
                it.setVideoPath(localVideoPath)//设置视频的路径
                // Read after the path is set; this length becomes the answer window used by
                // startRecording.
                totalPlayTime = it.getTotalPlayTime(localVideoPath)
                startRecordWithPermission(videoEntity.record);
            }
        }
    }

    /**
     * Public so that the error dialog can retry. requestRecordPermission reports one of three
     * outcomes: if access is already granted, recording starts at once; agreement triggers the
     * runtime RECORD_AUDIO request; rejection finishes the activity.
     */
    fun startRecordWithPermission(entity: Record) {
        val callback: BaseLanvifenWebViewAct.PermissionCallback = object : BaseLanvifenWebViewAct.PermissionCallback {
            override fun onGranted() {
                startRecording(entity)
            }

            override fun onAgree() {
                AndPermission.with(mRaceChallengeAct).runtime().permission("android.permission.RECORD_AUDIO")
                    .onDenied(object : Action<List<String>> {
                        // If the runtime request is denied, the activity finishes and the record
                        // permission rationale is shown.
                        override fun onAction(data: List<String>) {
                            mRaceChallengeAct.finish()
                            ToastUtil.getInstance().showStringResCancelling(
                                mRaceChallengeAct,
                                R.string.race_common_message_storage_permission_rationale_record
                            )

                        }
                    })
                    .onGranted(object : Action<List<String>> {
                        override fun onAction(data: List<String>) {
                            startRecording(entity)
                        }
                    })
                    .start()
            }

            override fun onReject() {
                ToastUtil.getInstance().showStringResCancelling(mRaceChallengeAct, R.string.is_open_permission_str)
                mRaceChallengeAct.finish()
            }
        }
        requestRecordPermission(callback, mRaceChallengeAct)
    }

    /**
     * Loads the cue sound, then waits 600 ms on the main thread before starting; during that wait
     * stopPlayback or onPause can cancel the start. A blank record text starts nothing.
     */
    private fun startRecording(entity: Record) {
        try {
            //说话前加个提示音
            soundPlayer?.load(hostActivity, R.raw.ding)
            recordStartJob = GlobalScope.launch(Dispatchers.Main) {
                delay(600);
                if (entity.text.isNotBlank()) {
                    // The name is the record directory followed by raceId and videoId with no
                    // separator; for example, race "7" and video "42" give recordDir + "742".
                    val outputFile: String = AppPaths.recordDir + raceId + videoId
                    val splitTexts = CommonUtils.parseStringArray(entity.text)
                    mRaceChallengeAct.startEngineRecord(entity.engine_type, entity.text, splitTexts, outputFile)
                    // Only type "2" starts the muted video, the progress bar and recordTimer, all
                    // timed over totalPlayTime.
                    if ("2" == mVideoType) {
                        view?.findViewById<TextView>(R.id.ks_record_time_tv)?.text =
                            "剩余时间：${TimeUtils.formatMinuteSecond(totalPlayTime.toLong())}"
                        view?.findViewById<CustomVVP>(R.id.player_video)?.playStart()
                        view?.findViewById<CustomVVP>(R.id.player_video)?.setSilence(true)
                        view?.findViewById<PlayerProgressBar>(R.id.ks_record)?.startCountDownWithListener(
                            totalPlayTime,
                            IdleProgressListener
                        )

                        // Ticks every hundredth of the window; for example, a 30000 ms window
                        // ticks every 300 ms, and each tick rewrites the remaining-time text.
                        recordTimer = object :
                            CountDownTimer(
                                totalPlayTime.toLong(), totalPlayTime.toLong() / 100
                            ) {
                            override fun onTick(millisUntilFinished: Long) {
                                LogUtils2.logError("TTTAG", "RaceVideoFrag  $millisUntilFinished")
                                view?.findViewById<TextView>(R.id.ks_record_time_tv)?.text =
                                    "剩余时间：" + TimeUtils.formatMinuteSecond(millisUntilFinished)
                            }

                            // When the window runs out, the activity's resumeRecord is called and
                            // the upload panel shows the uploading state.
                            override fun onFinish() {
                                mRaceChallengeAct.resumeRecord()
                                updateUploadState("oss_uploading")
                            }
                        }.start()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 解析视频的json字符串
     */
    private fun parseVideoEntity(dataJson: String): RaceVideoEntity {
        // Starts from an empty entity; if toObject throws, that default is returned and the fields
        // keep their earlier values.
        var answerData = RaceVideoEntity()
        try {
            answerData = JsonBuilder.toObject(dataJson, RaceVideoEntity::class.java)
            title = answerData.title
            description = answerData.text.title
            videoUrl = answerData.url
            videoId = answerData.id
            currentCount = answerData.text.process.cur
            totalCount = answerData.text.process.total
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return answerData
    }

    /**
     * Switches the upload panel between three looks: failure with a retry button, uploading with
     * the shared spinning animation, and hidden for any other state. Retry returns the panel to
     * uploading and asks the activity to upload the answer audio again. If the view is missing,
     * the !! calls throw and the catch swallows the exception.
     */
    private fun updateUploadState(state: String) {
        try {
            if (state == "oss_upload_failure") {
                view?.findViewById<ImageView>(R.id.iv_record_uploading)?.clearAnimation()
                view!!.findViewById<ImageView>(R.id.iv_record_uploading).setImageResource(R.mipmap.oss_upload_error)
                view!!.findViewById<RelativeLayout>(R.id.rl_oss_upload).visibility = View.VISIBLE
                view!!.findViewById<RelativeLayout>(R.id.rl_record).visibility = View.GONE
                view!!.findViewById<TextView>(R.id.tv_uploading).text = "重试"
                view!!.findViewById<TextView>(R.id.tv_uploading).setTextColor(Color.parseColor("#05c3f9"))
                view!!.findViewById<TextView>(R.id.tv_uploading).setOnClickListener {
                    updateUploadState("oss_uploading")
                    mRaceChallengeAct.uploadAnswerAudio()
                }
            } else if (state == "oss_uploading") {
                view!!.findViewById<RelativeLayout>(R.id.rl_oss_upload).visibility = View.VISIBLE
                view!!.findViewById<RelativeLayout>(R.id.rl_record).visibility = View.GONE
                view!!.findViewById<ImageView>(R.id.iv_record_uploading).setImageResource(R.mipmap.oss_uploading)
                view!!.findViewById<ImageView>(R.id.iv_record_uploading).animation = mAnim
                view!!.findViewById<TextView>(R.id.tv_uploading).text = "正在上传"
                view!!.findViewById<TextView>(R.id.tv_uploading).setTextColor(Color.parseColor("#666666"))
            } else {
                view?.findViewById<ImageView>(R.id.iv_record_uploading)?.clearAnimation()
                view!!.findViewById<RelativeLayout>(R.id.rl_oss_upload).visibility = View.GONE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * 停止播放
     */
    private fun stopPlayback() {
        // Cancels the pending start first, so no recording begins after the stop, and then the
        // timer, so its onFinish cannot start an upload. It then pauses the video, starts the
        // activity's load timer and stops the progress bar on the UI thread.
        recordStartJob?.cancel()
        recordStartJob = null
        recordTimer?.also { it.cancel() }
        recordTimer = null
        view?.findViewById<CustomVVP>(R.id.player_video)?.also { it.playPause() }//暂停播放视频
        mRaceChallengeAct.startLoadTimer()
        hostActivity.runOnUiThread {
            view?.findViewById<PlayerProgressBar>(R.id.ks_record)?.stopCountDown()
        }
    }

    /**
     * 停止播放音频
     */
    private fun releaseMediaPlayer() {
        // Stops the player only if it is playing, then resets and releases it; any exception is
        // printed, and the field is nulled in every case, so a second call does nothing.
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer!!.isPlaying) mediaPlayer!!.stop()
                mediaPlayer!!.reset()
                mediaPlayer!!.release()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        mediaPlayer = null
    }


    /**
     * Always stops the turn first. "oss_upload" shows the upload failure panel and a dialog that
     * only closes, "login_fail" offers a logout, and any other code offers to record again.
     */
    private fun showErrorDialog(errorCode: String, errorMsg: String) {
        stopPlayback()
        var dialog: SwitchDialog? = null
        when (errorCode) {
            "oss_upload" -> {
                updateUploadState("oss_upload_failure")
                dialog = SwitchDialog(
                    hostActivity,
                    errorMsg,
                    "好",
                    DismissDialogCallback { dialog }
                )
                dialog.show()
            }
            "login_fail" -> {
                dialog = SwitchDialog(hostActivity, "检测到账号已掉线，请重新登录。登录成功后，请重新进入答题页继续作答", "重新登录", object : SwitchDialog.ButtonListener {
                    override fun onAction() {
                        CommonUtils.logout(this@RaceVideoFrag.hostActivity, true)
                    }
                })
                dialog.show()
            }
            else -> {
                dialog = SwitchDialog(hostActivity, errorMsg, "重新录音", object : SwitchDialog.ButtonListener {
                    override fun onAction() {
                        // Reads dialog late in the same way; the retry restarts the permission
                        // check and then recording.
                        dialog?.dismiss()
                        startRecordWithPermission(videoEntity.record)
                    }
                })
                dialog.show()
            }
        }
    }

    /**
     * Creates the sound pool only once, and only while the fragment is attached.
     */
    override fun onResume() {
        super.onResume()
        if (isAdded) {
            if (soundPlayer == null) {
                soundPlayer = SoundPoolUtil()
            }
        }
        // A recording start that the pause cancelled before it ran begins again.
        if (recordStartPaused) {
            recordStartPaused = false
            startRecording(videoEntity.record)
        }
    }

    override fun onPause() {
        super.onPause()
        // Read before stopPlayback cancels the job, because cancelling makes isActive false.
        recordStartPaused = recordStartJob?.isActive == true
        stopPlayback()
    }

    override fun onDestroy() {
        super.onDestroy()
        soundPlayer?.also { it.release() }//释放播放铃声的资源
        // Releases the intro player in case the fragment is destroyed during the intro audio.
        releaseMediaPlayer()
        if (uploadFailureReceiver != null) {
            // Unregisters on the same host activity the receiver was registered on in initView.
            LocalBroadcastManager.getInstance(hostActivity).unregisterReceiver(uploadFailureReceiver!!)
            uploadFailureReceiver = null
        }
    }
}
