/*
 * Lets the user change their password with three fields: old, new and repeated new. Each field
 * reports edits through `changer`, which updates a per-field "filled" flag and enables submit only
 * when all three are non-empty. `submitNewPsw` checks lengths, that the two new entries match,
 * that the password is alphanumeric and that it differs from the old one. It then checks the
 * network and posts MD5 hashes of the old and new passwords under request tag 109. `onReqSuccess`
 * toasts and closes on that tag, while failures go to `NetErrorUtils`; touches outside the fields
 * hide the keyboard.
 */
package com.lanvifen.race.activity.userhome

import android.graphics.Color
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.lanvifen.autotrack.TrackUtils
import com.lanvifen.race.R
import com.lanvifen.race.base.NetWorkAct
import com.lanvifen.race.http.NetErrorUtils
import com.lanvifen.race.http.okhttp.NetWorkUtil
import com.lanvifen.race.utils.Md5Utils
import com.lanvifen.race.utils.TouchUtils
import com.lanvifen.race.utils.ViewAnimUtil
import com.lanvifen.utils.CodeGenUtil
import com.lanvifen.utils.StringUtils
import com.lanvifen.utils.ToastUtil
import com.lanvifen.view.ComposeEditTextView
import com.gyf.immersionbar.ImmersionBar

/**
 * 修改密码
 */
class UserModifyPswAct : NetWorkAct(), View.OnClickListener, NetWorkAct.NetCallback,
    ComposeEditTextView.ChangeListener {

    /**
     * These flags cache whether each field is non-empty; `changer` updates one at a time and
     * combines all three to enable the submit button.
     */
    private var oldPswFilled = false
    private var newPswFilled = false
    private var repeatPswFilled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_modify_psw_layout)
        initNetwork()
        initProgressDialog()
    }

    private fun initNetwork() {
        val tv_submit = findViewById<TextView>(R.id.tv_submit)
        val cetv_old_psw = findViewById<ComposeEditTextView>(R.id.cetv_old_psw)
        cetv_old_psw.setChangeListern(this)
        val cetv_new_psw = findViewById<ComposeEditTextView>(R.id.cetv_new_psw)
        cetv_new_psw.setChangeListern(this)
        val cetv_new_repsw = findViewById<ComposeEditTextView>(R.id.cetv_new_repsw)
        cetv_new_repsw.setChangeListern(this)
        findViewById<View>(R.id.title_iv_left).setOnClickListener(this)
        tv_submit.setOnClickListener(this)
        // Submit starts disabled and is enabled only once `changer` has seen all three fields
        // filled.
        tv_submit.setEnabled(false)
        ViewAnimUtil.addPressScaleEffect(findViewById<TextView>(R.id.tv_submit))
    }

    private fun initProgressDialog() {
        initTitleBar()
    }

    private fun initTitleBar() {
        setTitleTextRes(true, R.string.lib_modify_pwd)
        setTitleIcon(true, R.drawable.back_selector)
        setTitleBarColor(Color.rgb(255, 255, 255))
        ImmersionBar.with(this).titleBar(R.id.top_bar).statusBarDarkFont(
            true,
            0.5f
        ).statusBarColor(R.color.white).navigationBarColor(R.color.black).init()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.title_iv_left -> finish()
            R.id.tv_submit -> {
                submitNewPsw()
            }
            else -> {
            }
        }
        TrackUtils.trackViewOnClick(v)
    }

    private fun submitNewPsw() {
        val psw_old = findViewById<ComposeEditTextView>(R.id.cetv_old_psw).text
        val new_psw = findViewById<ComposeEditTextView>(R.id.cetv_new_psw).text
        val again_psw = findViewById<ComposeEditTextView>(R.id.cetv_new_repsw).text
        // This guard repeats the check behind the button's enabled state; any empty field shows
        // the empty-password message in the else branch.
        if ("" != new_psw && "" != again_psw && "" != psw_old) { // 密码不为空
            // Bounds are inclusive: 5 characters is rejected, 6 and 20 pass, 21 is rejected.
            // Checks return at the first failure, so only one toast shows.
            if (psw_old.length < 6 || psw_old.length > 20) {//旧密码的合法性
                ToastUtil.getInstance()
                    .showStringResWithGravity(activity, R.string.lib_psw_failure, true)
                return
            }
            if (new_psw.length < 6 || new_psw.length > 20) {//新密码的合法性
                ToastUtil.getInstance()
                    .showStringResWithGravity(activity, R.string.lib_psw_failure, true)
                return
            }
            if (again_psw.length < 6 || again_psw.length > 20) {//再次输入密码的合法性
                ToastUtil.getInstance()
                    .showStringResWithGravity(activity, R.string.lib_psw_failure, true)
                return
            }
            // The lengths are already known to be valid here, so a mismatch is the only reason for
            // this message.
            if (new_psw != again_psw) { // 初次输入新密码和再次输入新密码不一致
                ToastUtil.getInstance()
                    .showStringResWithGravity(activity, R.string.lib_psw_not_same, true)
                return
            }
            // Only the repeated entry is checked, but it equals the new password at this point, so
            // this covers the new password too.
            if (!CodeGenUtil.isAlphanumeric(again_psw)) {
                ToastUtil.getInstance()
                    .showStringResWithGravity(
                        activity,
                        R.string.lib_psw_combination_letters_number,
                        true
                    )
                return
            }
            if (psw_old == new_psw) { // 旧密码和新密码不能相同
                ToastUtil.getInstance()
                    .showStringResWithGravity(activity, R.string.lib_old_new_same, true)
                return
            }
            // With no network the request is never sent and only a toast appears; the fields keep
            // their contents.
            if (NetWorkUtil.checkNetWork(applicationContext)) { // 初步判断网络是否正常可用，不可用直接提示
                // Both passwords go out as MD5 hashes, never as entered. Tag 109 is the value
                // `onReqSuccess` checks to recognise this request.
                reqPostParams(
                    "https://mapi.example/user/resetpsw",
                    arrayOf("oldPsw", "newPsw"),
                    arrayOf(Md5Utils.md5String(psw_old), Md5Utils.md5String(new_psw)),
                    109,
                    this,
                    true
                )
            } else {
                ToastUtil.getInstance().showStringResWithGravity(
                    applicationContext,
                    R.string.no_net_hint,
                    true
                )
            }
        } else {
            ToastUtil.getInstance().showStringResWithGravity(
                activity,
                R.string.lib_psw_empty,
                true
            )
        }
    }

    /**
     * Called by each of the three edit views on change; the view's id picks which flag to refresh,
     * and the button state is recomputed from all three.
     */
    override fun changer(v: View) {
        when (v.id) {
            R.id.cetv_old_psw -> oldPswFilled = !StringUtils.isEmpty((v as ComposeEditTextView).text)
            R.id.cetv_new_psw -> newPswFilled = !StringUtils.isEmpty((v as ComposeEditTextView).text)
            R.id.cetv_new_repsw -> repeatPswFilled = !StringUtils.isEmpty((v as ComposeEditTextView).text)
            else -> {
            }
        }
        val tv_submit = findViewById<TextView>(R.id.tv_submit)
        tv_submit.setEnabled(oldPswFilled && newPswFilled && repeatPswFilled)
    }

    override fun onReqSuccess(result: String, where: Int) {
        // Only tag 109 triggers the success toast and closing the screen; other tags are ignored.
        if (where == 109) {
            ToastUtil.getInstance().showCustomToast(activity, "密码修改成功~", true)
            finish()
        }
    }

    /**
     * Failures are passed to `NetErrorUtils` whatever their tag, so it chooses the message shown.
     */
    override fun onReqFailure(errorCode: Int, result: String, where: Int) {
        NetErrorUtils.showFailureResult(errorCode, activity, result, true)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // A press that lands outside all three password fields hides the soft keyboard. The event
        // still goes to `super`, so the tapped view, such as submit, receives it as usual.
        if (event.action == MotionEvent.ACTION_DOWN) {
            if (!TouchUtils.isTouchInView(
                    event.rawX,
                    event.rawY,
                    findViewById(R.id.cetv_new_psw),
                    findViewById(R.id.cetv_new_repsw),
                    findViewById(R.id.cetv_old_psw)
                    )
            ) {
                TouchUtils.hideKeyboard(findViewById(R.id.tv_submit))
            }
        }
        return super.dispatchTouchEvent(event)
    }
}
