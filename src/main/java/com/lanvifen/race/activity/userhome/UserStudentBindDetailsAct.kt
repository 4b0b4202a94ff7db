/*
 * Shows the bound student's details from the stored user info and lets a user with a phone number
 * remove that binding. Tapping unbind opens a confirmation dialog, and confirming opens a second
 * dialog. There a code is requested for the phone through getCode as request 106, and once six
 * characters are typed it is posted as request 141. When 141 succeeds, onReqSuccess clears
 * bind_info from the stored user info, updates the AppConfig flags, sends a broadcast, deletes the
 * stored LoginStuEntity file and closes the screen.
 */
package com.lanvifen.race.activity.userhome

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.lanvifen.autotrack.TrackUtils
import com.lanvifen.race.EkwRaceApp
import com.lanvifen.race.R
import com.lanvifen.race.base.NetWorkAct
import com.lanvifen.race.config.AppConfig
import com.lanvifen.race.entity.LoginStuEntity
import com.lanvifen.race.entity.UserInfoEntity
import com.lanvifen.race.http.NetErrorUtils
import com.lanvifen.race.utils.AppUtils
import com.lanvifen.race.utils.BinaryFile
import com.lanvifen.race.utils.ViewAnimUtil
import com.lanvifen.utils.ToastUtil
import com.lanvifen.view.ComposeEditCodeView
import com.gyf.immersionbar.ImmersionBar
import kotlinx.android.synthetic.main.activity_user_student_bind.*

/**
 * @description 学生信息页
 */
class UserStudentBindDetailsAct : NetWorkAct(), View.OnClickListener, NetWorkAct.ReqCallback,
    ComposeEditCodeView.OnCodeRequestListener {
    // Replaced by a new Dialog on each unbind tap, so it holds only the most recent confirmation
    // dialog.
    private var unbindDialog: Dialog? = null
    // Kept as a field so onReqSuccess can dismiss the code dialog once request 141 succeeds.
    private var codeDialog: Dialog? = null
    // Refreshed from cecv_code on every edit and sent as the "code" parameter of the unbind
    // request.
    private var code: String? = null
    // Read once at creation; if the stored user info has no bind_info, the detail rows are left
    // unfilled.
    private var bindStuInfo: UserInfoEntity.BindStuInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before the two init calls, because they reach views through the
        // synthetic layout properties.
        setContentView(R.layout.activity_user_student_bind)
        initNetwork()
        initProgressDialog()
    }

    // Sends taps on the back arrow and the unbind button to onClick; the unbind button also gets
    // the press-scale effect.
    private fun initNetwork() {
        findViewById<View>(R.id.iv_back).setOnClickListener(this)
        tv_unbind.setOnClickListener(this)
        ViewAnimUtil.addPressScaleEffect(tv_unbind)
    }

    // Sets up the title bar, decides whether unbinding is offered and fills the detail rows from
    // the stored bind info.
    private fun initProgressDialog() {
        initTitleBar()
        val userInfoEntity = EkwRaceApp.getInstance().userInfoManager.getUserInfo()
        // Unbinding needs a code sent to the user's phone, so the button is hidden when no phone
        // is stored.
        if (!TextUtils.isEmpty(userInfoEntity.phone)) {
            tv_unbind.setVisibility(View.VISIBLE)
        } else {
            tv_unbind.setVisibility(View.GONE)
        }
        bindStuInfo = userInfoEntity.bind_info
        if (bindStuInfo != null) {
            item_username.setDesText(bindStuInfo!!.userName)
            item_nicename.setDesText(bindStuInfo!!.niceName)
            // The three region names are joined with no separator into a single row.
            item_countyname.setDesText(bindStuInfo!!.provinceName + bindStuInfo!!.cityName + bindStuInfo!!.countyName)
            item_schoolname.setDesText(bindStuInfo!!.schoolName)
            item_gradename.setDesText(bindStuInfo!!.gradeName)
            item_classname.setDesText(bindStuInfo!!.className)
        }
    }

    private fun initTitleBar() {
        setTitleTextRes(true, R.string.user_account_stu_info)
        setTitleIcon(true, R.drawable.back_selector)
        setTitleBarColor(Color.rgb(255, 255, 255))
        ImmersionBar.with(this).titleBar(R.id.top_bar)
            .statusBarDarkFont(true, 0.5f).statusBarColor(R.color.white).navigationBarColor(R.color.black).init()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.iv_back -> {
                finish()
            }
            R.id.tv_unbind -> {
                showUnbindDialog()
            }
        }
        // Runs after either branch, so every handled tap is tracked, including the back tap that
        // finishes the activity.
        TrackUtils.trackViewOnClick(view)
    }

    private fun showUnbindDialog() {
        unbindDialog = Dialog(activity, R.style.CommonDialog)
        val contentView: View =
            layoutInflater.inflate(R.layout.dialog_unbind_confirm_layout, null)
        unbindDialog?.setContentView(contentView)
        val tv_cancel = unbindDialog?.findViewById<TextView>(R.id.tv_cancel)
        val tv_ok = unbindDialog?.findViewById<TextView>(R.id.tv_ok)
        ViewAnimUtil.addPressScaleEffect(tv_cancel)
        ViewAnimUtil.addPressScaleEffect(tv_ok)
        tv_cancel?.setOnClickListener { view ->
            unbindDialog?.dismiss()
            TrackUtils.trackViewOnClick(view)
        }
        // The code dialog is built and shown before the confirmation dialog is dismissed.
        tv_ok?.setOnClickListener { view ->
            showCodeDialog()
            unbindDialog?.dismiss()
            TrackUtils.trackViewOnClick(view)
        }
        unbindDialog?.show()
    }


    // The where value says which request answered: 106 is the code request, whose success needs no
    // action here, and 141 is the unbind request.
    override fun onReqSuccess(result: String, where: Int) {
        when (where) {
            106 -> {

            }
            141 -> {
                ToastUtil.getInstance()
                    .showCustomToast(applicationContext, "解除绑定成功", true)

                val userInfoEntity = EkwRaceApp.getInstance().userInfoManager.getUserInfo()
                userInfoEntity.bind_info = null
                // The cleared user info is saved before the broadcast, so the stored copy already
                // has no binding when the broadcast goes out.
                EkwRaceApp.getInstance().userInfoManager.saveUserInfo(userInfoEntity)
                codeDialog?.dismiss()
                AppConfig.isStudentBound = false
                // The second argument is a receiver permission, so only receivers holding that
                // permission get this broadcast.
                sendBroadcast(Intent("broadcast_accountmanage_update_info"), "com.lanvifen.race.permissions.LANVIFEN_RACE_BROADCAST")
                AppConfig.userInfoChanged = true
                BinaryFile.removeFile(activity, LoginStuEntity::class.java)
                finish()
            }
        }
    }

    // Failures of both the code request and the unbind request are reported the same way, and the
    // code dialog stays open.
    override fun onReqFailure(errorCode: Int, result: String, where: Int) {
        NetErrorUtils.showFailureResult(errorCode, activity, result, true)
    }

    private fun showCodeDialog() {
        codeDialog = Dialog(activity, R.style.CommonDialog)
        val contentView: View =
            layoutInflater.inflate(R.layout.dialog_unbind_code_validate_layout, null)
        codeDialog?.setContentView(contentView)
        // Tapping outside does not close this dialog; the rl_close view dismisses it.
        codeDialog?.setCanceledOnTouchOutside(false)
        val tv_phone = contentView.findViewById<EditText>(R.id.tv_phone)
        val phone = EkwRaceApp.getInstance().userInfoManager.getUserInfo().phone
        tv_phone.setText(AppUtils.formatPhoneNumber(phone))
        val iv_close = contentView.findViewById<View>(R.id.rl_close)
        iv_close.setOnClickListener { view ->
            codeDialog?.dismiss()
            TrackUtils.trackViewOnClick(view)
        }
        val cecv_code = contentView.findViewById<ComposeEditCodeView>(R.id.cecv_code)
        // Registers this activity as the view's OnCodeRequestListener together with the phone
        // field, which is how getCode is reached.
        cecv_code.setCodeRequestListener(this, tv_phone)
        val et_identify_code: EditText = cecv_code.editText!!
        // Limits the input to six characters, so the length check below fires exactly when the
        // field is full.
        et_identify_code.filters = arrayOf(
            InputFilter.LengthFilter(
                6
            )
        )
        et_identify_code.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable) {
                // The length check uses the edit text, while the value sent is read from
                // cecv_code. Each edit that leaves six characters sends a new request, so deleting
                // and retyping one digit posts again.
                val str: String = et_identify_code.getText().toString()
                code = cecv_code.getText()
                // submit the unbind request as soon as the full code has been entered
                if (str.length == 6) {
                    reqPostParams(
                        "https://api.example//user/unbind",
                        arrayOf("app_id", "code"),
                        arrayOf("1", code),
                        141,
                        this@UserStudentBindDetailsAct,
                        true
                    )
                }
            }
        })
        codeDialog?.show()
        // Called only after the dialog is shown.
        cecv_code.getCapture()
    }

    // Posts the phone number with type "unbindstudent" as request 106; success is ignored and
    // failure goes to onReqFailure.
    override fun getCode(phone: String) {
        reqPostParams(
            "https://api.example/public/getcode",
            arrayOf("phone", "type"),
            arrayOf(phone, "unbindstudent"),
            106,
            this,
            true
        )
    }
}
