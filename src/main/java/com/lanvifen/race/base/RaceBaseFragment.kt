/*
 * Serves as the base for fragments that need a per-second answer countdown, a record-audio
 * permission check and a link to their host activity. startCountdown first resets any running
 * countdown. It then schedules a TimerTask on a daemon Timer that reports the remaining seconds
 * and, once time runs out, shows a non-cancellable dialog on the UI thread that finishes the host
 * activity. stopCountdown clears the timer, the task and the elapsed count. It runs from
 * onDestroy, and from onStop when the fragment is being removed. requestRecordPermission either
 * reports the permission as granted or shows an explanation dialog whose buttons report to the
 * listener.
 */
package com.lanvifen.race.base

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import com.lanvifen.race.customview.dialog.CommonDialog
import com.lanvifen.race.customview.dialog.SwitchDialog
import com.lanvifen.race.utils.LogUtils2
import java.util.Timer
import java.util.TimerTask

/**
 *  Fragment共用
 */
abstract class RaceBaseFragment : BaseFragment() {
    /**
     * startCountdown sets the timer, task and elapsedSeconds together, and stopCountdown clears
     * them together.
     */
    private var countdownTimer: Timer? = null
    private var countdownTask: TimerTask? = null
    /**
     * Set in onAttach when the context is an Activity and returned by hideTopBar.
     */
    private var hostCallback: FragmentHostCallback? = null
    private lateinit var permitIntroDialog: CommonDialog

    interface FragmentHostCallback {
        fun onRemoveFragment()
        fun exit()
        fun onSendMsg(event: String, msg: String)
    }

    /**
     * Incremented on the Timer thread on each tick and reset to zero by stopCountdown.
     */
    private var elapsedSeconds: Long = 0

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The Activity is cast straight to FragmentHostCallback, so any host activity is expected
        // to implement it.
        if (context is Activity) {
            hostCallback = context as FragmentHostCallback
        }
    }

    /**
     * @param duration 倒计时总时长 s
     * @param callbacks 倒计时回调
     */
    protected fun startCountdown(duration: Long, callbacks: ((Long) -> Unit)) {
        // Stopping first makes a second call replace the running countdown instead of adding
        // another one, and restarts elapsedSeconds at zero.
        stopCountdown()
        if (countdownTask == null) {
            countdownTask = object : TimerTask() {
                // Runs on the Timer thread, so callbacks must switch threads before touching
                // views. The first tick fires at once, so for a duration of 3 the callbacks
                // receive 2, 1, 0 and then -1, when the dialog appears.
                override fun run() {
                    elapsedSeconds++
                    val remainingTime = duration - elapsedSeconds
                    callbacks(remainingTime)
                    if (remainingTime < 0) {
                        // The dialog is built on the UI thread and shown only if the activity is
                        // not already finishing.
                        hostActivity.runOnUiThread(object : Runnable {
                            override fun run() {
                                var switchDialog: SwitchDialog? = null
                                switchDialog =
                                    SwitchDialog(hostActivity,
                                        "答题时间已过", "知道了", object : SwitchDialog.ButtonListener {
                                            override fun onAction() {
                                                switchDialog?.dismiss()
                                                hostActivity.finish()
                                            }
                                        })
                                switchDialog.setCanceledOnTouchOutside(false)
                                switchDialog.setCancelable(false)
                                if (!hostActivity.isFinishing) {
                                    switchDialog.show()
                                }
                            }
                        })
                        // Cancelling from inside the task stops any further ticks after the
                        // time-out.
                        countdownTimer?.cancel()
                        countdownTimer = null
                    }
                }
            }
        }
        if (countdownTimer == null)
            countdownTimer = Timer(true)
        // A delay of 0 and a period of 1000 ms give one tick per second, starting immediately.
        countdownTimer?.schedule(countdownTask, 0, 1000)
    }

    protected fun stopCountdown() {
        countdownTimer?.cancel()
        countdownTimer = null
        countdownTask = null
        elapsedSeconds = 0
    }

    override fun onStop() {
        super.onStop()
        LogUtils2.logError("TTTAG", "isRemoving=${isRemoving}")
        // A merely stopped fragment keeps its countdown running. Only removal stops it here, and
        // onDestroy stops it otherwise.
        if (isRemoving)
            stopCountdown()
    }

    override fun onDestroy() {
        super.onDestroy()
        stopCountdown()
    }

    fun hideTopBar(): FragmentHostCallback? {
        return hostCallback
    }

    fun requestRecordPermission(permissionIntroListener: BaseLanvifenWebViewAct.PermissionCallback, context: Context) {
        // If the permission is already held, onGranted is called at once and no dialog appears.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            permissionIntroListener.onGranted()
        } else {
            showPermitIntroDialog(permissionIntroListener, context)
        }
    }

    /**
     * 权限说明弹窗
     */
    private fun showPermitIntroDialog(listener: BaseLanvifenWebViewAct.PermissionCallback?, context: Context) {
        // Each call creates a new dialog. The dialog requests no permission itself; it leaves
        // agree and reject handling to the listener and is dismissed after either button.
        permitIntroDialog = CommonDialog(context, "提示", "您需要开启录音权限，保障题目作答流程正常", "同意", "拒绝",
            object : CommonDialog.DialogClickListener {
                override fun onDialogClick() {
                    //同意
                    listener?.onAgree()
                    permitIntroDialog.dismiss()
                }
            }, object : CommonDialog.DialogClickListener {
                //拒绝
                override fun onDialogClick() {
                    listener?.onReject()
                    permitIntroDialog.dismiss()
                }
            })
        // Back-press cancel and outside-touch dismissal are turned off, so the user must pick
        // agree or reject.
        permitIntroDialog.setCancelable(false)
        permitIntroDialog.setCanceledOnTouchOutside(false)
        permitIntroDialog.show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
