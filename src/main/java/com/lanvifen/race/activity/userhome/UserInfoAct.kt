/*
 * Lets the user fill in or change their grade, school and real name, and saves them to the server.
 * On start it loads the period and grade list in the background and fills the fields from the
 * stored user info, using bind_info instead when all three fields are missing. Grade is picked in
 * a two-level picker built from periodList and gradeNameList, school comes back from
 * UserSearchSchoolAct, and name is typed. Each change calls updateSubmitState, and the selected
 * ids those steps set are what submitInfo posts. The save reply is stored as the current user
 * before the screen closes.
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
import com.lanvifen.race.datamanager.AppPrefs
import com.lanvifen.race.entity.PeriodEntity
import com.lanvifen.race.entity.SchoolEntity
import com.lanvifen.race.entity.UserInfoEntity
import com.lanvifen.race.entity.YXClass
import com.lanvifen.race.http.NetErrorUtils
import com.lanvifen.race.utils.LogUtils2
import com.lanvifen.race.utils.TouchUtils
import com.lanvifen.race.utils.ViewAnimUtil
import com.lanvifen.race.utils.ZhugeTracker
import com.lanvifen.utils.JsonUtil
import com.lanvifen.utils.StringUtils
import com.lanvifen.utils.ToastUtil
import com.lanvifen.view.ComposeEditTextView
import com.gyf.immersionbar.ImmersionBar
import kotlinx.android.synthetic.main.act_userinfo_layout.*

class UserInfoAct: NetWorkAct(), View.OnClickListener, NetWorkAct.NetCallback,
    ComposeEditTextView.ChangeListener {
    // 年级选择器
    private var pickerView: OptionsPickerView<Any>? = null
    //网络回来的学段到段集合
    private val periodList = ArrayList<PeriodEntity>()
    // 年级名称集合，方便选择器显示
    private val gradeNameList = ArrayList<ArrayList<String>>()
    private var yxClassList = ArrayList<YXClass>()
    // 年级、学校、姓名均未填写
    private var isInfoEmpty = false
    // Ids posted on submit; an empty string means nothing is chosen. They are set from stored user
    // info, bind_info, the grade picker or the school search result.
    private var selectedPeriodId = ""
    private var selectedGradeId = ""
    private var selectedSchoolId = ""

    // The reply arrives later, so the caller's wish is kept here and read in the 117 branch of
    // onReqSuccess. The load started in onCreate passes false, so only a load started by a grade
    // tap opens the picker.
    private var needShowPickerAfterLoad = false
    // The grade list is requested first so it can load while the views are set up. initNetwork
    // only attaches listeners, and initProgressDialog styles the status bar and fills the fields
    // from stored user info.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_userinfo_layout)
        requestGradeList(false)
        initNetwork()
        initProgressDialog()
    }

    // Tag 117 routes the reply to the period branch of onReqSuccess.
    private fun requestGradeList(openPicker: Boolean) {
        needShowPickerAfterLoad = openPicker
        reqPostParams("https://mapi.example/public/getgradelist", arrayOf(), arrayOf(), 117, this, needShowPickerAfterLoad)
    }

    private fun initNetwork() {
        ViewAnimUtil.addPressScaleEffect(tv_submit)
        tv_submit.setOnClickListener(this)
        cv_info_grade.setOnClickListener(this)
        cv_info_school.setOnClickListener(this)
        et_info_name.setChangeListern(this)
        iv_back.setOnClickListener(this)
        tv_title.setOnClickListener(this)
    }
    // Stored values read in initProgressDialog; yxClassId is the class sent on submit when none
    // was picked in this session.
    private var userInfo: UserInfoEntity? = null
    private var realName = ""
    private var yxClassName = ""
    private var yxClassId = ""
    private fun initProgressDialog() {
        setStatusBar()
        userInfo = EkwRaceApp.getInstance().userInfoManager.getUserInfo()
        userInfo?.let {
            it.grade?.let {
                selectedGradeId = it.gradeId ?: ""
                selectedPeriodId = it.periodId ?: ""
            }
            selectedSchoolId = it.region?.schoolId ?: ""
            realName = it.realName ?: ""
            yxClassId = it.region?.yxClassId ?: ""
            yxClassName = it.region?.yxClassName ?: ""
        }

        // Gains one for each of grade, school and name that is missing, so it ends between 0 and
        // 3.
        var isNeeTip = 0
        // Grade counts as missing when either id is empty. The placeholder texts set here must
        // match the strings updateSubmitState compares against, or a placeholder would count as a
        // real choice.
        if (StringUtils.isEmpty(selectedGradeId) || StringUtils.isEmpty(selectedPeriodId)) {
            cv_info_grade.text = "请选择所在年级"
            cv_info_grade.setTextColors(ContextCompat.getColor(this, R.color.custom_text_color_9))
            isNeeTip++
        } else {
            cv_info_grade.text = userInfo?.grade?.periodName + userInfo?.grade?.gradeName
            cv_info_grade.setTextColors(ContextCompat.getColor(this, R.color.custom_text_color_3))
        }

        if (StringUtils.isEmpty(selectedSchoolId)) {
            cv_info_school.text = "请选择所在学校"
            cv_info_school.setTextColors(ContextCompat.getColor(this, R.color.custom_text_color_9))
            isNeeTip++
        } else {
            cv_info_school.text = userInfo?.region?.schoolName
            cv_info_school.setTextColors(ContextCompat.getColor(this, R.color.custom_text_color_3))
        }
        et_info_name.applyMaxNumberFilter()
        if (realName.isBlank()) {
            isNeeTip++
        } else {
            et_info_name.setText(realName)
        }
        // The count is 3 only when grade, school and name are all missing. Only then are the
        // fields and their ids prefilled from bind_info.
        isInfoEmpty = isNeeTip == 3
        // For example, if only the name is missing the count is 1, so the grade and school
        // placeholders stay and bind_info is ignored. The prefilled name goes into the edit view
        // only, and realName is not changed.
        if (isInfoEmpty) {
            userInfo?.bind_info?.let {
                selectedSchoolId = it.schoolId ?: ""
                selectedPeriodId = it.periodId ?: ""
                selectedGradeId = it.gradeId ?: ""
                et_info_name.text = it.niceName
                cv_info_school.text = it.schoolName
                cv_info_school.setTextColors(ContextCompat.getColor(this, R.color.custom_text_color_3))
                cv_info_grade.text = it.periodName + it.gradeName
                cv_info_grade.setTextColors(ContextCompat.getColor(this, R.color.custom_text_color_3))
            }
        }
        // Runs once here so the button matches the prefilled fields before the user touches
        // anything.
        updateSubmitState()
    }


    /**
     * 对学段和年级数据进行预处理，如果学段 ID 或年级 ID 为空，则不添加到最终的列表中。
     */
    private fun parsePeriodList(list: ArrayList<PeriodEntity>?) {
        // A null list leaves both lists as they were. A non-null list clears them first, so a
        // repeated load does not add duplicates.
        list?.let {
            periodList.clear()
            gradeNameList.clear()
            for (school in it) {
                // A period is skipped before anything is added to either list, so both lists stay
                // the same length. For input [A with empty id, B], periodList is [B] and
                // gradeNameList is [B's grade names], and index 0 means B in both.
                if (StringUtils.isEmpty(school.periodId)) continue  // 跳过空学段
                // 处理年级列表（同样过滤空年级）
                val updatedSchool = PeriodEntity(
                    school.periodId,
                    school.periodName,
                )
                val grades = school.grade ?: emptyList()
                val filteredGrades = ArrayList<String>()
                val newGrades = ArrayList<PeriodEntity.GradeEntity>()
                grades.forEach { grade ->
                    if (StringUtils.isEmpty(grade.gradeId)) return@forEach  // 跳过空年级
                    // Each grade entity is created from the new period object, and only its id and
                    // name are copied.
                    newGrades.add(updatedSchool.GradeEntity().apply {
                        gradeId = grade.gradeId
                        gradeName = grade.gradeName
                    })
                    // Names are added in the same step as newGrades, so gradeNameList[i][j] always
                    // names periodList[i].grade[j].
                    filteredGrades.add(grade.gradeName)
                }
                updatedSchool.grade = newGrades
                periodList.add(updatedSchool)
                gradeNameList.add(filteredGrades)
            }
        }
    }

    // Builds a new picker on every call, from the current contents of the two lists.
    private fun showGradePicker() {
        pickerView = OptionsPickerView.Builder(this, object : OptionsPickerView.OnOptionsSelectListener {
            override fun onOptionsSelect(options1: Int, options2: Int, options3: Int, v: View) {
                // options1 indexes the period and options2 the grade within it. For example, 1 and
                // 0 give periodList[1].periodName plus gradeNameList[1][0], and the ids come from
                // periodList[1] and its grade[0].
                val builder = periodList[options1].periodName + gradeNameList[options1][options2]
                selectedPeriodId = periodList[options1].periodId
                selectedGradeId = periodList[options1].grade[options2].gradeId
                cv_info_grade.text = builder
                cv_info_grade.setTextColors(ContextCompat.getColor(this@UserInfoAct, R.color.custom_text_color_3))
                updateSubmitState()
            }
        }).setDividerColor(ContextCompat.getColor(this,
            R.color.user_item_line)).setTextColorCenter(Color.BLACK)
            .setContentTextSize(20).setSubmitColor(ContextCompat.getColor(this, R.color.custom_text_color_3)).setCancelColor(ContextCompat
                    .getColor(this, R.color.custom_text_color_3)).build()
        // Periods form the first column, and each period's grade-name list is the second column
        // linked to it.
        pickerView?.setPicker(periodList, gradeNameList)
    }

    private fun setStatusBar() {
        ImmersionBar.with(this)
            .statusBarDarkFont(true)
            .init()
    }

    // tv_title has a listener but no branch here, so a click on it only reaches the click tracking
    // below.
    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_back -> {
                ZhugeTracker.getInstance().track(this, "【返回】 - 个人信息页")
                finish()
            }
            R.id.cv_info_grade -> chooseGrade()
            R.id.cv_info_school -> openSchoolSearch()
            R.id.tv_submit -> {
                ZhugeTracker.getInstance().track(this, "【保存】 - 个人信息页")
                submitInfo()
            }
        }
        // Runs after every branch, including back after finish() has been called.
        TrackUtils.trackViewOnClick(v)
    }

    private fun submitInfo() {
        val name = et_info_name.text.toString()
        // A class picked in this session is stored in AppPrefs ("" or "0" when none); without one,
        // the user's own class is sent. The stored class is cleared right after the request is built.
        val picked = AppPrefs.getInstance().getString("yxClassId", "")
        val classId = if (picked.isEmpty() || picked == "0") yxClassId else picked
        LogUtils2.logError("UserInfoAct","classId    "+classId+"    ")
        // The flag is set as soon as the request is sent, whatever its outcome.
        AppConfig.userInfoSubmitted = true
        // Tag 120 sends the reply to the save branch of onReqSuccess. The values follow the same
        // order as the keys, and unchosen ids go as empty strings.
        reqPostParams("https://mapi.example/user/updateinfo", arrayOf("realName", "schoolId",
                "periodId", "gradeId", "yxClassId"),
            arrayOf(name, selectedSchoolId, selectedPeriodId, selectedGradeId,classId), 120,
            this, true)
        AppPrefs.getInstance().putString("yxClassName","")
        // "0" counts as no class in the check above, the same as an empty string.
        AppPrefs.getInstance().putString("yxClassId","0")
    }

    private fun openSchoolSearch() {
        startActivityForResult(Intent(this, UserSearchSchoolAct::class.java), 20)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a reply to request code 20 with UserSearchSchoolAct.SCHOOL_RES_LOAD is used, so a
        // cancelled search leaves the school as it was.
        if (requestCode == 20 && resultCode == UserSearchSchoolAct.SCHOOL_RES_LOAD) {
            val school = data?.getSerializableExtra("school") as SchoolEntity
            school?.let {
                cv_info_school.text = it.schoolName
                cv_info_school.setTextColors(ContextCompat.getColor(this, R.color.custom_text_color_3))
                selectedSchoolId = it.schoolId
                updateSubmitState()
            }
        }
    }

    private fun chooseGrade() {
        // The list is empty if the first load has not returned, failed, or had every period
        // filtered out. The list is then loaded again, and the picker opens when the reply
        // arrives.
        if (periodList.size <= 0) {
            requestGradeList(true)
        } else {
            showGradePicker()
            pickerView?.show()
        }
    }

    override fun onReqSuccess(result: String, what: Int) {
        when (what) {
            117 -> {
                var list = JsonUtil.fromJsonList(result,
                    PeriodEntity::class.java) as ArrayList<PeriodEntity>
                parsePeriodList(list)
                if (needShowPickerAfterLoad) {
                    showGradePicker()
                    pickerView?.show()
                }
                return
            }
            // Saves the returned user as the current user. userInfoUpdated is set only when the
            // guide is not yet saved, and result 133 is returned to the caller before the screen
            // closes.
            120 -> {
                ToastUtil.getInstance().showCustomToast(activity, "保存成功~", true)
                val user = JsonUtil.fromJson(result,
                    UserInfoEntity::class.java)
                LogUtils2.logError("UserInfoAct","classId  "+user?.region?.yxClassId+"   reqClassName  "+user?.region?.yxClassName)
                user?.let {
                    EkwRaceApp.getInstance().userInfoManager.saveUserInfo(it)
                    val sp = AppPrefs.getInstance()
                    if (!sp.isGuideSaved()) {
                        AppConfig.userInfoUpdated = true
                    }
                }
                setResult(133, Intent())
                finish()
            }
            else -> return
        }
    }

    // Failures of both the grade-list load and the save land here. After a failed grade-list load
    // the picker does not open.
    override fun onReqFailure(code: Int, result: String, what: Int) {
        NetErrorUtils.showFailureResult(code, activity, result, true)
    }

    // Called by et_info_name when its text changes, so the button follows typing.
    override fun changer(v: View) {
        updateSubmitState()
    }

    // Reads the shown text rather than the ids. For example, the name "Li" with the school still
    // showing its placeholder leaves the button disabled.
    private fun updateSubmitState() {

        val name = et_info_name.text
        val school = cv_info_school.text
        val grade = cv_info_grade.text

        tv_submit.isEnabled = !name.isNullOrBlank() && !school.isNullOrBlank() && !grade.isNullOrBlank() && "请选择所在学校" != school && "请选择所在年级" != grade
    }
    // A press anywhere outside the name field hides the keyboard. The event is still passed on, so
    // the tap also reaches its target view.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val flag = TouchUtils.isTouchInView(ev.rawX, ev.rawY, et_info_name)
            if (! flag) {
                TouchUtils.hideKeyboard(tv_submit)
            }
        }
        return super.dispatchTouchEvent(ev)
    }
}
