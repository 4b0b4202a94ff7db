/*
 * Lets a student pick their county so they can go on to choose a school, either from the device's
 * last known location or by searching or choosing a region by hand. onCreate starts a region-list
 * request and reads the stored location, then sets up the screen according to the location state.
 * The county grid is filled by matchLocation. It is called both after setup and when the region
 * list arrives, and it only acts once both the list and a usable location exist. Tapping a county
 * or picking a school opens StuSelectSchoolAct with a SchoolEntity whose province, city and county
 * fields have been filled step by step.
 */
package com.lanvifen.race.activity.thirdpartylogin

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import androidx.core.content.ContextCompat
import com.lanvifen.autotrack.TrackUtils
import com.lanvifen.race.EkwRaceApp
import com.lanvifen.race.R
import com.lanvifen.race.activity.userhome.UserSearchSchoolAct
import com.lanvifen.race.adapter.SelectSchoolGvCountyAdapter
import com.lanvifen.race.base.BaseNoLoginAct
import com.lanvifen.race.base.NetWorkAct
import com.lanvifen.race.entity.LocationEntity
import com.lanvifen.race.entity.ProvinceEntity
import com.lanvifen.race.entity.SchoolEntity
import com.lanvifen.race.http.NetErrorUtils
import com.lanvifen.race.utils.PermissionUtils
import com.lanvifen.race.utils.ViewAnimUtil
import com.lanvifen.utils.JsonUtil
import com.lanvifen.utils.StringUtils
import com.gyf.immersionbar.ImmersionBar
import kotlinx.android.synthetic.main.activity_stu_select_county.*

class StuSelectCountyAct : BaseNoLoginAct(), View.OnClickListener, NetWorkAct.NetCallback {
    // Created only in the have-location branch of initProgressDialog; matchLocation returns early
    // in every other state, so it never touches this field before it is set.
    private lateinit var countyAdapter: SelectSchoolGvCountyAdapter
    private var locationEntity: LocationEntity? = null
    private val noLocationState = "no_location"
    private val haveLocationState = "have_location"
    private val noLocPositionState = "no_loc_position"
    private var cityList: List<ProvinceEntity.CityEntity> = ArrayList()
    private var countyList: List<ProvinceEntity.CityEntity.CountyEntity> = ArrayList()
    private var provinceList: ArrayList<ProvinceEntity>? = null
    // Set from the stored location in initNetwork, then possibly replaced by noLocPositionState in
    // initProgressDialog when coarse location permission is missing.
    private var locationState = ""
    // Shared across calls. matchLocation writes the province and city names, and the grid listener
    // adds the county before the entity is passed on.
    private var selectedSchool = SchoolEntity()
    val listener = AdapterView.OnItemClickListener { parent, view, position, _ ->
        if (StringUtils.isNotEmpty(countyList) && position >= 0 && position < countyList.size) {
            selectedSchool.countyName = countyList[position].countyName
            openSchoolDetail(selectedSchool)
        }
        TrackUtils.trackListView(parent, view, position)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stu_select_county)
        // Must run before initProgressDialog, which reads the locationState set here.
        initNetwork()
        initProgressDialog()
        bindClickListeners()
        initStatusBar()
    }

    private fun initNetwork() {
        if (provinceList == null) {
            // Tag 127 is what onReqSuccess checks to recognise this response.
            reqPost("https://mapi.school-race.example/public/getplacelist", arrayOf("retType"), arrayOf("part"), 127, this, true)
        }
        locationEntity = EkwRaceApp.getInstance().location
        locationState = if (locationEntity == null) noLocationState else haveLocationState
    }

    private fun initProgressDialog() {
        val mContext = applicationContext
        // A missing permission overrides a stored location, so the no-permission layout wins even
        // when a location exists.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            locationState = noLocPositionState
        }
        if (locationState == noLocPositionState) {
            llCurDistrict.visibility = View.GONE
            llNoLocation.visibility = View.VISIBLE
        } else if (locationState == haveLocationState) {
            tvSelectHint.visibility = View.VISIBLE
            gvDistrict.visibility = View.VISIBLE
            tvCity.text = String.format("%s-%s", locationEntity?.province, locationEntity?.city)
            countyAdapter = SelectSchoolGvCountyAdapter(this)
            gvDistrict.adapter = countyAdapter
            gvDistrict.onItemClickListener = listener
            // Needed here as well as in onReqSuccess because the response may arrive before or
            // after this setup; whichever comes second finds both inputs ready.
            matchLocation()
        } else if (locationState == noLocationState) {
            llCurDistrict.visibility = View.VISIBLE
            llNoLocation.visibility = View.VISIBLE
            tvCity.text = "定位失败"
            tvChange.visibility = View.GONE
            tvOpenLocation.visibility = View.GONE
            ivFailure.visibility = View.VISIBLE
            tvHint1.visibility = View.GONE
            tvHint2.setText(R.string.str_stu_search_school_location_hint3)
        }
        etInput.isFocusable = false
    }


    private fun bindClickListeners() {
        etInput.setOnClickListener(this)
        ivBack.setOnClickListener(this)
        tvChange.setOnClickListener(this)
        tvHandSelect.setOnClickListener(this)
        tvOpenLocation.setOnClickListener(this)
        ViewAnimUtil.addPressScaleEffect(tvHandSelect)
        ViewAnimUtil.addPressScaleEffect(tvOpenLocation)
    }

    private fun initStatusBar() {
        ImmersionBar.with(this).titleBar(R.id.top_bar).statusBarDarkFont(true, 0.5f).statusBarColor(R.color.white).init()
    }

    override fun onReqSuccess(result: String?, where: Int) {
        if (where == 127) {
            // A null or unparsable result leaves provinceList null, and matchLocation then does
            // nothing.
            provinceList = JsonUtil.fromJsonList(result, ProvinceEntity::class.java) as ArrayList<ProvinceEntity>?
            matchLocation()
        }
    }

    override fun onReqFailure(errorCode: Int, result: String?, where: Int) {
        NetErrorUtils.showFailureResult(errorCode, mContext, result, true)
    }


    private fun matchLocation() {
        val provinceList = provinceList
        // Without a usable location the adapter is never created, so the early return also
        // prevents touching the uninitialised lateinit field.
        if (provinceList == null || locationState != haveLocationState) {
            return
        }
        var isMatch: Boolean
        outer@ for (provinceEntity in provinceList) {
            // Names match when either contains the other. For example, a location province "Hubei
            // Province" matches a list entry "Hubei".
            isMatch = (locationEntity?.province ?: "").run {
                contains(provinceEntity.provinceName) || provinceEntity.provinceName.contains(this)
            }
            if (isMatch) {
                // provinceName is written before any city matches. If no city matches, the loop
                // moves on and a later matching province overwrites it.
                cityList = provinceEntity.city ?: ArrayList()
                selectedSchool.provinceName = provinceEntity.provinceName
                // 先遍历市
                for (cityEntity in cityList) {
                    isMatch = (locationEntity?.city ?: "").run {
                        contains(cityEntity.cityName) || cityEntity.cityName.contains(this)
                    }
                    // 遍历县区
                    if (isMatch) {
                        countyList = cityEntity.county ?: ArrayList()
                        selectedSchool.cityName = cityEntity.cityName
                        // Stops at the first province and city pair that matches. If nothing
                        // matches, countyList keeps its previous contents, which starts out empty.
                        break@outer
                    }
                }
            }
        }
        countyAdapter.updateCounties(countyList)
    }

    override fun onSchoolSelected(entity: SchoolEntity) {
        super.onSchoolSelected(entity)
        openSchoolDetail(entity)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivBack -> {
                finish()
            }

            R.id.etInput -> {
                val intent = Intent(this, UserSearchSchoolAct::class.java)
                intent.putExtra("mFrom", "StuLogin")
                startActivity(intent)
            }

            R.id.tvChange, R.id.tvHandSelect -> {//切换区域
               // provinceList may still be null here if the request has not returned or has
               // failed.
               showRegionDialog(provinceList)
            }

            R.id.tvOpenLocation -> {//打开定位权限
                PermissionUtils.openAppSettings(this)
            }
        }
        TrackUtils.trackViewOnClick(v)
    }

    private fun openSchoolDetail(entity: SchoolEntity) {
        val intent = Intent(this, StuSelectSchoolAct::class.java)
        intent.putExtra("schoolInfo", entity)
        startActivity(intent)
    }


}
