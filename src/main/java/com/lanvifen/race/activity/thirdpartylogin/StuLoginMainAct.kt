/*
 * Signs a student in by school, account name and password. The form is filled first from the last
 * saved student, then from any "schoolInfo" extra, which also arrives through onNewIntent when a
 * picker returns here. schoolId is the shared state those steps set and login reads. Tapping the
 * school goes to StuSelectSchoolAct when the saved student has a county. Otherwise it goes to
 * StuSelectCountyAct, after one location prompt, and stores a geocoded position on the app object
 * when permission is granted. The reply is then branched on the length of its overname array.
 */
package com.lanvifen.race.activity.thirdpartylogin

import android.Manifest
import android.content.Intent
import android.location.Geocoder
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import androidx.core.app.ActivityCompat
import com.lanvifen.autotrack.TrackUtils
import com.lanvifen.race.EkwRaceApp
import com.lanvifen.race.R
import com.lanvifen.race.activity.login.LoginMainAct
import com.lanvifen.race.base.BaseNoLoginAct
import com.lanvifen.race.entity.LocationEntity
import com.lanvifen.race.entity.LoginStuEntity
import com.lanvifen.race.entity.SchoolEntity
import com.lanvifen.race.entity.StuLoginSameNameEntity
import com.lanvifen.race.http.NetErrorUtils
import com.lanvifen.race.http.okhttp.NetWorkUtil
import com.lanvifen.race.utils.BinaryFile
import com.lanvifen.race.utils.Md5Utils
import com.lanvifen.race.utils.PermissionUtils
import com.lanvifen.race.utils.ViewAnimUtil
import com.lanvifen.utils.JsonUtil
import com.lanvifen.utils.ToastUtil
import com.gyf.immersionbar.ImmersionBar
import kotlinx.android.synthetic.main.activity_stu_login_main.*
import org.json.JSONObject
import java.util.Locale

/**
 * 账号密码登录: a student signs in with school, account and password (/user/fastlogin). Several
 * accounts under that name go to SelectSameNameAct; one goes on through fastLogin to the
 * authorisation confirmation. The school comes back from the pickers as "schoolInfo".
 */
class StuLoginMainAct : BaseNoLoginAct(), View.OnClickListener {
    /**
     * Null when no student was saved. Its countyName decides which picker the school row opens,
     * and it is passed on to StuSelectSchoolAct.
     */
    private var stuInfo: LoginStuEntity? = null
    private var schoolId = ""
    /**
     * MD5 from the last login(), kept so the same hash can be forwarded to SelectSameNameAct.
     */
    private var psw = ""
    /**
     * Limits the permission prompt to one per screen instance. After a refusal, later taps go
     * straight to the county list without a position.
     */
    private var locationAsked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stu_login_main)
        ImmersionBar.with(this).titleBar(R.id.top_bar).statusBarDarkFont(true, 0.5f).statusBarColor(R.color.white).init()
        // The last student signed in on this device (UserInfoManager keeps it) fills the form.
        stuInfo = BinaryFile.readObject(this, LoginStuEntity::class.java)?.also {
            et_login_name.setText(it.userName)
            schoolId = it.schoolId
            tv_login_school.text = it.schoolName
        }
        // Runs after the saved student, so a school in the intent replaces the saved one.
        showSchool(intent)
        ViewAnimUtil.addPressScaleEffect(tv_login)
        tv_login_school.setOnClickListener(this)
        tv_login.setOnClickListener(this)
        tv_phone_login.setOnClickListener(this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        showSchool(intent)
    }

    /**
     * A missing extra leaves the current schoolId and label as they are.
     */
    private fun showSchool(intent: Intent?) {
        (intent?.getSerializableExtra("schoolInfo") as SchoolEntity?)?.let {
            schoolId = it.schoolId
            tv_login_school.text = it.schoolName
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_login_school -> if (stuInfo?.countyName.isNullOrEmpty()) selectCounty()
                else startActivity(Intent(this, StuSelectSchoolAct::class.java).putExtra("stuInfo", stuInfo))
            R.id.tv_login -> login()
            R.id.tv_phone_login -> startActivity(Intent(this, LoginMainAct::class.java))
        }
        TrackUtils.trackViewOnClick(v)
    }

    private fun selectCounty() {
        val granted = PermissionUtils.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The first tap without permission only asks. The answer comes back through
        // onRequestPermissionsResult, which calls selectCounty again with locationAsked now true.
        if (!granted && !locationAsked) {
            locationAsked = true
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_LOCATION)
            return
        }
        if (granted) locate()
        startActivity(Intent(this, StuSelectCountyAct::class.java))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Granted or refused, the second pass goes on: it locates only when granted, then opens
        // the county list.
        if (requestCode == REQUEST_LOCATION) selectCounty()
    }

    /**
     * The location fix that StuSelectCountyAct and UserSearchSchoolAct read: the last network
     * position, named by the geocoder. Without one they offer the manual region choice.
     */
    private fun locate() {
        try {
            // If there is no cached network fix, or the geocoder finds no address for it, the
            // method returns without touching the stored location, so any earlier value stays.
            val position = (getSystemService(LOCATION_SERVICE) as LocationManager).getLastKnownLocation(LocationManager.NETWORK_PROVIDER) ?: return
            val address = Geocoder(this, Locale.CHINA).getFromLocation(position.latitude, position.longitude, 1)?.firstOrNull() ?: return
            EkwRaceApp.getInstance().location = LocationEntity().apply {
                province = address.adminArea
                // When the geocoder gives no locality, the city takes the province name
                // (adminArea).
                city = address.locality ?: address.adminArea
                district = address.subLocality
                country = address.countryName
                addrStr = address.getAddressLine(0)
                latitude = position.latitude
                longitude = position.longitude
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun login() {
        val name = et_login_name.textNoSpace
        val password = et_login_pwd.text
        // Checks run in order and the first failure is toasted: network, school chosen, name,
        // password.
        val tip = when {
            !NetWorkUtil.checkNetWork(applicationContext) -> R.string.no_net_hint
            schoolId.isEmpty() -> R.string.stu_login_school_hint
            name.isBlank() -> R.string.stu_login_name_hint
            password.isBlank() -> R.string.password_empty
            else -> 0
        }
        if (tip != 0) {
            ToastUtil.getInstance().showStringResWithGravity(applicationContext, tip, true)
            return
        }
        // Kept in the field so a same-name reply can forward it; the request carries this hash,
        // not the typed password.
        psw = Md5Utils.md5String(password)
        reqPost("https://api.service.example/user/fastlogin", arrayOf("username", "password", "schoolId"), arrayOf(name, psw, schoolId),
            151, this, true)
    }

    override fun onReqSuccess(result: String?, where: Int) {
        super.onReqSuccess(result, where)
        if (where == 151) {
            // Two or more overname entries mean several students share the name. None, one, or a
            // missing array go on to fastLogin with the raw reply.
            if ((JSONObject(result).optJSONArray("overname")?.length() ?: 0) > 1) {
                startActivity(Intent(this, SelectSameNameAct::class.java)
                    .putExtra("sameName", JsonUtil.fromJson(result, StuLoginSameNameEntity::class.java)).putExtra("psw", psw))
            } else {
                fastLogin(result, TYPE_STU_FAST_LOGIN_FAST)
            }
        }
    }

    override fun onReqFailure(errorCode: Int, result: String?, where: Int) {
        NetErrorUtils.showFailureResult(errorCode, activity, result, true)
    }

    companion object {
        /**
         * Matched in onRequestPermissionsResult to tell the location prompt apart.
         */
        private const val REQUEST_LOCATION = 152
    }
}
