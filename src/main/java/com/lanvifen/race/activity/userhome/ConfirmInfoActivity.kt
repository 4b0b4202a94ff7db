/*
 * Runs a profile-completion screen where the user confirms name, school, grade and class, then
 * posts them to the server. On creation it fetches the grade list and the class list in the
 * background and fills each label from the stored user info, using a grey placeholder where a
 * value is missing. Picking a grade, a class or a school (through a search screen returning under
 * request code 20) updates the label, and for grade and school also the matching id field. Network
 * replies arrive in onReqSuccess or onReqFailure tagged 117, 165 or 120, and the two show-on-load
 * flags decide whether a finished list fetch opens its chooser. A successful save replaces the
 * stored user info, sets result 133 and closes the screen.
 */
package com.lanvifen.race.activity.userhome

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.lanvifen.autotrack.TrackUtils
import com.lanvifen.pickerview.OptionsPickerView
import com.lanvifen.race.EkwRaceApp
import com.lanvifen.race.R
import com.lanvifen.race.base.NetWorkAct
import com.lanvifen.race.config.AppConfig
import com.lanvifen.race.customview.dialog.ClassChooseDialog
import com.lanvifen.race.datamanager.AppPrefs
import com.lanvifen.race.entity.PeriodEntity
import com.lanvifen.race.entity.SchoolEntity
import com.lanvifen.race.entity.UserInfoEntity
import com.lanvifen.race.entity.YXClass
import com.lanvifen.race.http.NetErrorUtils
import com.lanvifen.race.utils.TouchUtils
import com.lanvifen.race.utils.ViewAnimUtil
import com.lanvifen.race.utils.ZhugeTracker
import com.lanvifen.utils.JsonUtil
import com.lanvifen.utils.StringUtils
import com.lanvifen.utils.ToastUtil
import com.lanvifen.view.ComposeEditTextView
import com.gyf.immersionbar.ImmersionBar
import kotlinx.android.synthetic.main.activity_confirm_info.*

class ConfirmInfoActivity : NetWorkAct(), View.OnClickListener, NetWorkAct.ReqCallback, ComposeEditTextView.ChangeListener {

    // Both lists are fetched first with the show flags off, so the grade picker and class dialog
    // can usually open without waiting, and a failure of either fetch stays quiet.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_confirm_info)
        requestGradeList()
        requestYxClasses()
        initNetwork()
        initProgressDialog()
    }

    // Records whether the reply should open the class dialog, then fetches the class list under
    // tag 165; it is called with true only from showClassDialog when no classes are cached.
    private fun requestYxClasses(show: Boolean = false) {
        mShowClassOnLoad = show
        reqPostParams("https://mapi.example/public/yxclass", arrayOf(), arrayOf(), 165, this, mShowClassOnLoad)
    }

    // Records whether the reply should open the grade picker, then fetches the grade list under
    // tag 117; it is called with true only from showGradePicker when no periods are cached.
    private fun requestGradeList(show: Boolean = false) {
        mShowGradeOnLoad = show
        reqPostParams("https://mapi.example/public/getgradelist", arrayOf(), arrayOf(), 117, this, mShowGradeOnLoad)
    }

    private var mGradePicker: OptionsPickerView<Any>? = null
    private var mShowGradeOnLoad: Boolean = false
    private var mUserInfo: UserInfoEntity? = null
    // True when the stored profile had at least one of grade, school, name or class; it gates the
    // bound-info overwrite at the end of initProgressDialog.
    private var mInfoPartlyFilled: Boolean = false
    private var mShowClassOnLoad: Boolean = false
    // Replaced by a new dialog on every open, so isInitialized is checked before the first
    // dismiss.
    private lateinit var mDialog: ClassChooseDialog

    // A tap on the title reaches onClick but matches no branch, so only the click tracking runs
    // for it.
    private fun initNetwork() {
        ViewAnimUtil.addPressScaleEffect(tv_submit)
        tv_submit.setOnClickListener(this)
        cv_info_grade.setOnClickListener(this)
        cv_info_school.setOnClickListener(this)
        et_info_name.setChangeListern(this)
        cv_info_class.setOnClickListener(this)
        iv_back.setOnClickListener(this)
        tv_title.setOnClickListener(this)
    }

    private fun initProgressDialog() {
        initStatusBar()

        //年级是否为空
        var isGradeEmpty: Boolean
        //学校是否为空
        var isSchoolEmpty: Boolean


        // Ids and name default to empty strings when the stored info or any part of it is missing,
        // which the checks below treat as not set.
        mUserInfo = EkwRaceApp.getInstance().userInfoManager.getUserInfo()
        mUserInfo?.let { info ->
            info.grade?.let {
                mGradeId = it.gradeId ?: ""
                mPeriodId = it.periodId ?: ""
            }
            mSchoolId = info.region?.schoolId ?: ""
            mRealName = info.realName ?: ""
            mYxClassId = info.region?.yxClassId ?: ""
            mYxClassName = info.region?.yxClassName ?: ""
        }

        //判断年级是否为空
        if (StringUtils.isEmpty(mGradeId) || StringUtils.isEmpty(mPeriodId)) {
            // Grade counts as set only when both period id and grade id are present; this
            // placeholder text must match the one validateAndSubmit rejects.
            cv_info_grade.setText("请选择所在年级")
            cv_info_grade.setTextColors(ContextCompat.getColor(this, R.color.custom_text_color_9))
            isGradeEmpty = true
        } else {
            cv_info_grade.setText(mUserInfo?.grade?.periodName + mUserInfo?.grade?.gradeName)           //显示年级
            cv_info_grade.setTextColors(ContextCompat.getColor(this, R.color.custom_text_color_3))
            isGradeEmpty = false
        }
        //判断学校是否为空
        if (StringUtils.isEmpty(mSchoolId)) {
            cv_info_school.setText("请选择所在学校")
            cv_info_school.setTextColors(ContextCompat.getColor(this, R.color.custom_text_color_9))
            isSchoolEmpty = true
        } else {
            cv_info_school.setText(mUserInfo?.region?.schoolName)         //显示学校名
            cv_info_school.setTextColors(ContextCompat.getColor(this, R.color.custom_text_color_3))
            isSchoolEmpty = false
        }
        var isNameEmpty = false             //姓名是否为空

        /*设置最大姓名限制*/
        et_info_name.applyMaxNumberFilter()

        // A name made only of spaces counts as missing, so the field is left empty.
        if (!mRealName.isBlank()) {
            et_info_name.setText(mRealName)           //显示姓名
        } else {
            isNameEmpty = true
        }
        val isClassEmpty: Boolean
        // The class is judged by its name, not by mYxClassId.
        if (StringUtils.isEmpty(mYxClassName)) {
            cv_info_class.setText("请选择您的班级")
            cv_info_class.setTextColors(ContextCompat.getColor(this, R.color.custom_text_color_9))
            isClassEmpty = true
        } else {
            cv_info_class.setText(mUserInfo?.region?.yxClassName)
            cv_info_class.setTextColors(ContextCompat.getColor(this, R.color.custom_text_color_3))
            isClassEmpty = false
        }

        // Example: a stored name with no grade, school or class leaves isNameEmpty false, so the
        // flag is true and any bind_info then overrides the shown name, school and grade; with
        // nothing stored at all, bind_info is ignored.
        mInfoPartlyFilled = !isGradeEmpty || !isSchoolEmpty || !isNameEmpty || !isClassEmpty

        //用绑定的学生信息回填覆盖
        if (mInfoPartlyFilled) {
            // The shown school and grade are replaced together with their ids.
            mUserInfo?.bind_info?.let {
                // The class label and class id are left as they were, and mRealName is not
                // updated, since submitInfo reads the name from the field.
                mSchoolId = it.schoolId ?: ""
                mPeriodId = it.periodId ?: ""
                mGradeId = it.gradeId ?: ""
                et_info_name.setText(it.niceName)           //显示姓名
                cv_info_school.setText(it.schoolName)         //显示学校名
                cv_info_school.setTextColors(ContextCompat.getColor(this, R.color.custom_text_color_3))
                cv_info_grade.setText(it.periodName + it.gradeName)
                cv_info_grade.setTextColors(ContextCompat.getColor(this, R.color.custom_text_color_3))
            }
        }
    }

    // Rebuilds the period cache and the parallel grade-name lists from the server list; a null
    // list leaves the previous cache untouched.
    private fun cachePeriods(list: ArrayList<PeriodEntity>?) {
        if (list != null) {
            mPeriods.clear()
            mGradeNames.clear()
            list.forEach {
                val grade = it.grade
                // Periods without an id are dropped, and so are grades without an id, so index i
                // of mPeriods matches index i of mGradeNames and each period's grade list matches
                // its name list. Example: a period whose grades have ids "" and "a" keeps only the
                // second, at index 0 in both.
                if (!StringUtils.isEmpty(it.periodId)) {
                    val period = PeriodEntity(it.periodId, it.periodName)
                    val grades = ArrayList<String>()
                    val gradeInners = ArrayList<PeriodEntity.GradeEntity>()
                    grade?.let { gradeList ->
                        gradeList.forEach { entity ->
                            if (!StringUtils.isEmpty(entity.gradeId)) {
                                val gradeInner = period.GradeEntity()
                                gradeInner.gradeId = entity.gradeId
                                gradeInner.gradeName = entity.gradeName
                                grades.add(entity.gradeName)
                                gradeInners.add(gradeInner)
                            }
                        }
                    }
                    period.grade = gradeInners
                    mPeriods.add(period)                                  //添加数据: 学期
                    mGradeNames.add(grades)
                }
            }
        }
    }


    // Kept index-aligned with mGradeNames by cachePeriods, which the picker selection relies on.
    private val mPeriods = ArrayList<PeriodEntity>()
    private val mGradeNames = ArrayList<ArrayList<String>>()
    private var mYxClasses: ArrayList<YXClass> = ArrayList()
    // Current ids sent on submit; filled from stored info, then changed by the picker, the school
    // search result and the bound info.
    private var mPeriodId = ""
    private var mGradeId = ""
    private var mSchoolId = ""
    private var mRealName = ""
    private var mYxClassName = ""
    private var mYxClassId = ""

    // Builds a fresh picker from the current caches on each call; the callback resolves both names
    // and ids from the same two indexes.
    private fun initGradePicker() {
        val btnColor = ContextCompat.getColor(this, R.color.custom_text_color_3)
        val cancelColor = ContextCompat.getColor(this, R.color.user_item_line)
        mGradePicker = OptionsPickerView.OptionsPickerBuilder(this, object : OptionsPickerView.OnOptionsSelectListener {

            override fun onOptionsSelect(options1: Int, options2: Int, options3: Int, v: View?) {
                val periodName = mPeriods[options1].periodName
                val gradeName = mGradeNames[options1][options2]
                // Example: period name A with grade name B is shown as "AB".
                val tx = periodName + gradeName
                mPeriodId = mPeriods[options1].periodId
                mGradeId = mPeriods[options1].grade[options2].gradeId
                cv_info_grade.setText(tx)
                cv_info_grade.setTextColors(ContextCompat.getColor(this@ConfirmInfoActivity, R.color.custom_text_color_3))
            }
        }).setCancelColor(cancelColor)
                .setTextColorCenter(Color.BLACK)
                .setContentTextSize(20)
                .setSubmitColor(btnColor)
                .setTitleColor(btnColor)
                .build()
        mGradePicker?.setPicker(mPeriods, mGradeNames)
    }

    private fun initStatusBar() {
        ImmersionBar.with(this)
                .statusBarDarkFont(true)
                .init()
    }

    // Click tracking runs after the branch for every click, including back, which has already
    // called finish.
    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_submit -> validateAndSubmit()
            R.id.iv_back -> {
                ZhugeTracker.getInstance().track(this, "【返回】点击 - 完善信息页APP")
                finish()
            }
            R.id.cv_info_grade -> showGradePicker()
            R.id.cv_info_school -> openSchoolSearch()
            R.id.cv_info_class -> showClassDialog()
        }
        TrackUtils.trackViewOnClick(v)
    }

    private fun showClassDialog() {
        // With no classes cached it refetches with the show flag set and returns; onReqSuccess
        // calls back here only when the new list is not empty, so an empty reply cannot loop.
        if (mYxClasses.size <= 0) {
            requestYxClasses(true)
            return
        }
        // An open dialog from an earlier tap is closed before the field points at a new one.
        if (::mDialog.isInitialized) {
            if (mDialog.isShowing) {
                mDialog.dismiss()
            }
        }

        mDialog = ClassChooseDialog(mContext, mYxClasses, mYxClassId)

        mDialog.setClickListener {
            // The label is refreshed from the "yxClassName" preference, the same store submitInfo
            // reads "yxClassId" from; mYxClassId itself is not changed here.
            cv_info_class.setText(AppPrefs.getInstance().getString("yxClassName", ""))
            cv_info_class.setTextColors(ContextCompat.getColor(mContext, R.color.custom_text_color_3))
        }
        mDialog.show()
    }

    // Name and class name come from the visible texts, while school, period and grade come from
    // the id fields.
    private fun submitInfo() {
        val realName = et_info_name.text.toString()
        val yxClassName = cv_info_class.text.toString()
        // The class id picked in this session comes from preferences ("" or "0" when none), else the
        // user's own class; the class name comes from the label text.
        val picked = AppPrefs.getInstance().getString("yxClassId", "0")
        // Example: a preference of "0" with mYxClassId "" sends "0"; with mYxClassId "x" it sends
        // "x"; any other preference value is sent as is.
        val yxClassId = if (picked.isEmpty() || picked == "0") mYxClassId.ifEmpty { "0" } else picked
        reqPostParams("https://mapi.example/user/updateinfo", arrayOf("realName", "schoolId", "periodId", "gradeId", "yxClassId", "yxClassName"),
                arrayOf(realName, mSchoolId, mPeriodId, mGradeId, yxClassId, yxClassName), 120, this, true)
    }


    private fun openSchoolSearch() {
        // Request code 20 is matched in onActivityResult.
        startActivityForResult(Intent(this, UserSearchSchoolAct::class.java), 20)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only result code SCHOOL_RES_LOAD for request 20 is accepted; any other result leaves the
        // school label and id unchanged.
        if (requestCode == 20 && resultCode == UserSearchSchoolAct.SCHOOL_RES_LOAD) {
            val item = data?.getSerializableExtra("school") as SchoolEntity
            if (item != null) {
                cv_info_school.setText(item.schoolName)         //显示学校名
                cv_info_school.setTextColors(ContextCompat.getColor(this, R.color.custom_text_color_3))
                mSchoolId = item.schoolId
            }
        }
    }


    // With no periods cached it refetches with the show flag set and returns; onReqSuccess then
    // opens the picker when the list arrives, even if it came back empty.
    private fun showGradePicker() {
        if (mPeriods.size <= 0) {
            requestGradeList(true)
            return
        }
        initGradePicker()
        mGradePicker?.show()
    }


    override fun onReqSuccess(result: String, where: Int) {
        when (where) {
            117 -> {
                // The parsed list replaces the cache; the picker opens only when the fetch was
                // started by a tap.
                cachePeriods(JsonUtil.fromJsonList(result, PeriodEntity::class.java) as ArrayList<PeriodEntity>)           //缓存请求数据
                if (mShowGradeOnLoad) {
                    initGradePicker()
                    mGradePicker?.show()
                }
            }
            165 -> {
                // The parsed class list replaces the cache.
                mYxClasses = JsonUtil.fromJsonList(result, YXClass::class.java) as ArrayList<YXClass>
                if (mShowClassOnLoad && mYxClasses.isNotEmpty()) {
                    showClassDialog()
                }
            }
            120 -> {
                ZhugeTracker.getInstance().trackWithProperties(mContext,
                        "【提交】状态 - 完善信息页APP", arrayOf("是否成功提交"), arrayOf("成功"))
                ToastUtil.getInstance().showCustomToast(mContext, "保存成功~", true)
                // The success toast and event come before parsing, and result 133 is set and the
                // screen closed even when the reply does not parse; only then is the stored info
                // left unchanged.
                val info = JsonUtil.fromJson(result, UserInfoEntity::class.java)
                if (info != null) {
                    EkwRaceApp.getInstance().userInfoManager.setUserInfo(info)
                    val prefs = AppPrefs.getInstance()
                    // AppConfig.S_NEW_COME_IN is raised only while isGuideSaved is false.
                    if (!prefs.isGuideSaved) {
                        AppConfig.S_NEW_COME_IN = true
                    }
                }
                setResult(133, Intent())
                finish()
            }
        }
    }

    override fun onReqFailure(errorCode: Int, result: String, where: Int) {
        // Background list fetches fail silently; only the submit records the failure event.
        val background = (where == 117 && !mShowGradeOnLoad) || (where == 165 && !mShowClassOnLoad)
        if (!background) {
            NetErrorUtils.showFailureResult(errorCode, mContext, result, true)
        }
        if (where == 120) {
            ZhugeTracker.getInstance().trackWithProperties(mContext,
                    "【提交】状态 - 完善信息页APP", arrayOf("是否成功提交"), arrayOf("失败"))
        }
    }

    // Checks name, school, grade, then class, stopping at the first missing one with a toast; a
    // label still showing its placeholder counts as missing, so these strings must equal those set
    // in initProgressDialog.
    private fun validateAndSubmit() {
        val txName = et_info_name.text
        val txSchool = cv_info_school.text
        val txGrade = cv_info_grade.text
        val txClass = cv_info_class.text

        if (txName.isNullOrBlank()) {
            ToastUtil.getInstance().showCustomToast(this, "请输入名字", true); return
        }
        if (txSchool.isNullOrBlank() || txSchool == "请选择所在学校") {
            ToastUtil.getInstance().showCustomToast(this, "请选择学校", true); return
        }
        if (txGrade.isNullOrBlank() || txGrade == "请选择所在年级") {
            ToastUtil.getInstance().showCustomToast(this, "请选择年级", true); return
        }
        if (txClass.isNullOrBlank() || txClass == "请选择您的班级") {
            ToastUtil.getInstance().showCustomToast(this, "请选择班级", true); return
        }

        ZhugeTracker.getInstance().track(this, "【提交】点击 - 完善信息页APP")
        submitInfo()
    }

    // The back event is tracked after the activity starts finishing, the same event the back icon
    // records.
    override fun onBackPressed() {
        super.onBackPressed()
        ZhugeTracker.getInstance().track(mContext, "【返回】点击 - 完善信息页APP")
    }

    // On each press outside the name field the keyboard is hidden, and the event is then
    // dispatched as usual, so the touched view still receives it.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        //如果触点不在输入框内，关闭键盘
        if (ev.action == MotionEvent.ACTION_DOWN) {
            if (!TouchUtils.isTouchInView(ev.rawX, ev.rawY, et_info_name)) {
                TouchUtils.hideKeyboard(tv_submit)
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun changer(v: View) {}
}
