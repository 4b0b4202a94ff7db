/*
 * Lists the schools of one region for student login, split into All, primary, middle and high
 * pages of a ViewPager. onCreate runs three steps in order: initNetwork reads the school or
 * student passed in the intent and shows its region, initProgressDialog sends the place-list
 * request (code 127) and the region school search (code 118), and initViews binds four copies of
 * one page layout. Replies come back through onReqSuccess and onReqFailure, keyed by those codes;
 * a 118 reply replaces allSchools, and refreshSchoolLists splits it by section and rebuilds all
 * four lists. Tapping a school opens StuLoginMainAct with it and closes this screen.
 */
package com.lanvifen.race.activity.thirdpartylogin

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager.widget.ViewPager

import com.lanvifen.autotrack.TrackUtils
import com.lanvifen.plugins.utils.GsonUtils
import com.lanvifen.race.R
import com.lanvifen.race.activity.userhome.UserSearchSchoolAct
import com.lanvifen.race.adapter.SelectSchoolRvSchoolAdapter
import com.lanvifen.race.adapter.StuSelectSchoolPageAdapter
import com.lanvifen.race.base.BaseNoLoginAct
import com.lanvifen.race.base.NetWorkAct
import com.lanvifen.race.entity.LoginStuEntity
import com.lanvifen.race.entity.ProvinceEntity
import com.lanvifen.race.entity.SchoolEntity
import com.lanvifen.race.http.NetErrorUtils
import com.lanvifen.utils.JsonUtil
import com.superrecycleview.superlibrary.callback.SuspensionDecoration
import com.superrecycleview.superlibrary.recycleview.SuperRecyclerView
import com.superrecycleview.superlibrary.sidebar.widget.SuperSideBar
import com.superrecycleview.superlibrary.utils.SuperDivider

/**
 * Acts as click listener, page-change listener and network callback for its own views and
 * requests, so each handler switches on a view id, page index or request code.
 */
class StuSelectSchoolAct : BaseNoLoginAct(), View.OnClickListener, ViewPager.OnPageChangeListener, NetWorkAct.NetCallback {
    /**
     * When both are set, the school's region wins over the student's, both for the label and for
     * the search parameters.
     */
    private var schoolInfo: SchoolEntity? = null
    private var stuInfo: LoginStuEntity? = null
    /**
     * Stays null until a 127 reply arrives, and each initProgressDialog call re-sends the place
     * request while it is still null.
     */
    private var provinceList: ArrayList<ProvinceEntity> ?= null
    /**
     * The section codes 1..3 are also the pager page indices of their tabs, because the pages are
     * ordered All, primary, middle, high and allTabIndex is 0.
     */
    private val primaryType = 1
    private val middleType = 2
    private val highType = 3
    private var allTabIndex: Int = 0
    /**
     * Four parallel view sets, one per pager page, assigned in initViews; the setup methods read
     * them, so no list may be rebuilt before initViews has run.
     */
    private lateinit var allRecyclerView: SuperRecyclerView
    private lateinit var primaryRecyclerView: SuperRecyclerView
    private lateinit var middleRecyclerView: SuperRecyclerView
    private lateinit var highRecyclerView: SuperRecyclerView
    private lateinit var allEmptyView: View
    private lateinit var primaryEmptyView: View
    private lateinit var middleEmptyView: View
    private lateinit var highEmptyView: View
    private lateinit var allSideBar: SuperSideBar
    private lateinit var primarySideBar: SuperSideBar
    private lateinit var middleSideBar: SuperSideBar
    private lateinit var highSideBar: SuperSideBar
    private lateinit var allLetter: TextView
    private lateinit var primaryLetter: TextView
    private lateinit var middleLetter: TextView
    private lateinit var highLetter: TextView

    /**
     * Kept between rebuilds so each setup method can remove the previous decoration before adding
     * a new one.
     */
    private var allDecoration: SuspensionDecoration? = null
    private var primaryDecoration: SuspensionDecoration? = null
    private var middleDecoration: SuspensionDecoration? = null
    private var highDecoration: SuspensionDecoration? = null
    private var allDivider: SuperDivider? = null
    private var primaryDivider: SuperDivider? = null
    private var middleDivider: SuperDivider? = null
    private var highDivider: SuperDivider? = null

    /**
     * allSchools is replaced on each search reply; the three section lists keep their instances
     * and are cleared and refilled by splitSchoolsBySection.
     */
    private var allSchools = ArrayList<SchoolEntity>()
    private var primarySchools = ArrayList<SchoolEntity>()
    private var middleSchools = ArrayList<SchoolEntity>()
    private var highSchools = ArrayList<SchoolEntity>()

    /**
     * 初始化方法
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stu_select_school)
        // Must run before initProgressDialog, since the search parameters are read from schoolInfo
        // and stuInfo.
        initNetwork()
        initProgressDialog()
        initViews()
    }

    private fun initNetwork() {
        val intent = intent
        intent?.let {
            // A missing extra yields null, which leaves that field unset.
            schoolInfo = it.getSerializableExtra("schoolInfo") as SchoolEntity?
            stuInfo = it.getSerializableExtra("stuInfo") as LoginStuEntity?
        }
        // Copied to a local so the null check smart-casts; the school's region returns early, and
        // if neither extra is present the label keeps its layout text.
        val currentSchool = schoolInfo
        if (currentSchool != null) {
            findViewById<TextView>(R.id.tvCity).text = "${currentSchool.provinceName}-${currentSchool.cityName}-${currentSchool.countyName}"
            return
        }
        val student = stuInfo
        if (student != null) {
            findViewById<TextView>(R.id.tvCity).text = "${student.provinceName}-${student.cityName}-${student.countyName}"
        }
    }

    private fun initProgressDialog(){
        // If the region changes again before a 127 reply arrives, the place request is sent again.
        if (provinceList == null){
            reqPost("https://api.example/public/getplacelist", arrayOf("retType"), arrayOf("part"), 127, this, true)
        }
        // Each region name comes from schoolInfo, else stuInfo, else empty, with the admin
        // characters removed, e.g. "广东省" becomes "广东"; pageLimit asks for up to 10000 schools in
        // one reply, and the lists have load-more disabled, so no later page is fetched.
        val params = arrayOf("province", "city", "county", "pageLimit")
        val values = arrayOf(
            stripAdminSuffix(schoolInfo?.provinceName ?: stuInfo?.provinceName ?: ""),
            stripAdminSuffix(schoolInfo?.cityName ?: stuInfo?.cityName ?: ""),
            stripAdminSuffix(schoolInfo?.countyName ?: stuInfo?.countyName ?: ""),
            "10000"
        )
        // Request code 118 is what routes the reply to the school branch of onReqSuccess and
        // onReqFailure.
        reqPostParams("https://api.example/public/searchschool", params, values, 118, this, true)
    }

    private fun initViews() {
        // With focus disabled below, tapping the search box fires this click instead of opening
        // the keyboard, and onClick sends it to the search screen.
        findViewById<EditText>(R.id.etInput).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
        findViewById<TextView>(R.id.tvChange).setOnClickListener(this)
        findViewById<TextView>(R.id.tvTagAll).setOnClickListener(this)
        findViewById<TextView>(R.id.tvTagPrimary).setOnClickListener(this)
        findViewById<TextView>(R.id.tvTagMiddle).setOnClickListener(this)
        findViewById<TextView>(R.id.tvTagHigh).setOnClickListener(this)
        // Inflates four copies of one page layout; the array order sets the page indices 0 All, 1
        // primary, 2 middle, 3 high, which must match the section codes used by the tab clicks.
        val inflater = this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layoutAll = inflater.inflate(R.layout.tag_search_school_by_pos_layout, null)
        val layoutPrimary = inflater.inflate(R.layout.tag_search_school_by_pos_layout, null)
        val layoutMiddle = inflater.inflate(R.layout.tag_search_school_by_pos_layout, null)
        val layoutHigh = inflater.inflate(R.layout.tag_search_school_by_pos_layout, null)
        val views = arrayOf(layoutAll, layoutPrimary, layoutMiddle, layoutHigh)
        findViewById<ViewPager>(R.id.vpSchool).adapter = StuSelectSchoolPageAdapter(views.toList())
        findViewById<ViewPager>(R.id.vpSchool).addOnPageChangeListener(this)

        // Each lookup is scoped to its own inflated copy, since all four copies use the same ids.
        allRecyclerView = layoutAll.findViewById(R.id.rvSchool)
        primaryRecyclerView = layoutPrimary.findViewById(R.id.rvSchool)
        middleRecyclerView = layoutMiddle.findViewById(R.id.rvSchool)
        highRecyclerView = layoutHigh.findViewById(R.id.rvSchool)

        allEmptyView = layoutAll.findViewById(R.id.llEmptyView)
        primaryEmptyView = layoutPrimary.findViewById(R.id.llEmptyView)
        middleEmptyView = layoutMiddle.findViewById(R.id.llEmptyView)
        highEmptyView = layoutHigh.findViewById(R.id.llEmptyView)

        allSideBar = layoutAll.findViewById(R.id.sb)
        primarySideBar = layoutPrimary.findViewById(R.id.sb)
        middleSideBar = layoutMiddle.findViewById(R.id.sb)
        highSideBar = layoutHigh.findViewById(R.id.sb)

        allLetter = layoutAll.findViewById(R.id.tvLetter)
        primaryLetter = layoutPrimary.findViewById(R.id.tvLetter)
        middleLetter = layoutMiddle.findViewById(R.id.tvLetter)
        highLetter = layoutHigh.findViewById(R.id.tvLetter)

        // 设置搜索框不可输入
        findViewById<EditText>(R.id.etInput).isFocusable = false

        // Styles the All tab before any page event has fired, matching the pager's first page.
        highlightTab(allTabIndex)
    }

    /**
     * The where values are the request codes passed in initProgressDialog.
     */
    override fun onReqSuccess(result: String?, where: Int) {
        when(where){
            118 -> {
                val list = GsonUtils.fromJsonList(result, SchoolEntity::class.java)
                allSchools = list as ArrayList<SchoolEntity>
                // Every school reply, including one after a region change, moves the pager back to
                // the All page before the lists are rebuilt.
                findViewById<ViewPager>(R.id.vpSchool).currentItem = allTabIndex
                refreshSchoolLists()
            }
            127 ->{
                provinceList = JsonUtil.fromJsonList(result, ProvinceEntity::class.java) as ArrayList<ProvinceEntity>?
            }
        }
    }

    /**
     * On a failed search all lists are emptied so each page shows its empty view; a failed 127
     * request leaves provinceList null, so the next initProgressDialog call sends it again.
     */
    override fun onReqFailure(errorCode: Int, result: String?, where: Int) {
        NetErrorUtils.showFailureResult(errorCode, activity, result, true)
        when(where){
            118 -> {
                allSchools = ArrayList()
                findViewById<ViewPager>(R.id.vpSchool).currentItem = allTabIndex
                refreshSchoolLists()
            }
        }
    }

    /**
     * Schools whose section is not 1, 2 or 3 appear only in the All list; e.g. sections [1, 3, 5,
     * 1] give primary 2, middle 0, high 1 and All 4.
     */
    private fun splitSchoolsBySection(list: List<SchoolEntity>) {
        primarySchools.clear()
        middleSchools.clear()
        highSchools.clear()
        // Returns only after the clears, so empty input still leaves all three section lists
        // empty.
        if (list.isEmpty()) {
            return
        }
        for (schoolInfo in list) {
            val section = schoolInfo.section
            when (section) {
                primaryType -> {
                    primarySchools.add(schoolInfo)
                }
                middleType -> {
                    middleSchools.add(schoolInfo)
                }
                highType -> {
                    highSchools.add(schoolInfo)
                }
            }
        }
    }

    /**
     * Splitting has to come first, because the primary, middle and high setups read the refilled
     * section lists.
     */
    private fun refreshSchoolLists() {
        splitSchoolsBySection(allSchools)
        setupAllList()
        setupPrimaryList()
        setupMiddleList()
        setupHighList()
    }

    /**
     * A null school is ignored; otherwise it becomes the region source, so the repeated search
     * below uses its province, city and county.
     */
    override fun onSchoolSelected(schoolInfo: SchoolEntity?) {
        super.onSchoolSelected(schoolInfo)
        schoolInfo?.let { info ->
            this.schoolInfo = info
            findViewById<TextView>(R.id.tvCity).text = "${info.provinceName}-${info.cityName}-${info.countyName}"
            initProgressDialog()
        }
    }

    /**
     * 打开学生登录界面
     */
    private fun openStuLogin(schoolInfo: SchoolEntity) {
        // CLEAR_TOP drops any activities above an existing StuLoginMainAct in the task, and finish
        // closes this screen as well.
        val intent = Intent(this, StuLoginMainAct::class.java)
        intent.putExtra("schoolInfo", schoolInfo)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finish()
    }

    /**
     * Rebuilds the All page from scratch: a new layout manager and adapter, the old decorations
     * swapped for new ones, and the side bar pointed at allSchools.
     */
    private fun setupAllList() {
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        allRecyclerView.layoutManager = layoutManager
        val adapter = SelectSchoolRvSchoolAdapter(this, allSchools)
        allRecyclerView.adapter = adapter
        allRecyclerView.setRefreshEnabled(false)
        allRecyclerView.setLoadMoreEnabled(false)
        allRecyclerView.setEmptyView(allEmptyView)
        // Without removing the previous decoration, each refresh would stack another sticky header
        // and divider on the list.
        if (allDecoration != null) {
            allRecyclerView.removeItemDecoration(allDecoration!!)
        }
        allDecoration = SuspensionDecoration(this, allSchools)
        // A header count of 1 means adapter position 0 is a header row, so list data starts at
        // position 1.
        allDecoration!!.setHeaderViewCount(1)
        allRecyclerView.addItemDecoration(allDecoration!!)
        if (allDivider != null) {
            allRecyclerView.removeItemDecoration(allDivider!!)
        }
        // The divider skips one item at the start to match the header, and none at the end.
        allDivider = SuperDivider.defaultBitmapDivider().setStartSkipCount(1).setEndSkipCount(0).setMarginLeftDp(16).setMarginRightDp(4)
        allRecyclerView.addItemDecoration(allDivider!!)
        // The side bar drives the same layout manager as the list, and the pressed letter is shown
        // in allLetter.
        allSideBar.setmPressedShowTextView(allLetter)
            .setNeedRealIndex(true)
            .setmLayoutManager(layoutManager)
        allSideBar.setHeaderViewCount(1)
        allSideBar.setSourceDatas(allSchools).invalidate()
        adapter.setDatas(allSchools)
        adapter.notifyDataSetChanged()
        // Subtracts the header row from the click position, e.g. position 1 opens allSchools[0].
        adapter.setOnItemClickListener { _, position ->
            openStuLogin(allSchools[position - 1])
        }
    }

    /**
     * Same rebuild as setupAllList, over primarySchools with the primary page's views.
     */
    private fun setupPrimaryList() {
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        primaryRecyclerView.layoutManager = layoutManager
        val adapter = SelectSchoolRvSchoolAdapter(this, primarySchools)
        primaryRecyclerView.adapter = adapter
        primaryRecyclerView.setRefreshEnabled(false)
        primaryRecyclerView.setLoadMoreEnabled(false)
        primaryRecyclerView.setEmptyView(primaryEmptyView)
        if (primaryDecoration != null) {
            primaryRecyclerView.removeItemDecoration(primaryDecoration!!)
        }
        primaryDecoration = SuspensionDecoration(this, primarySchools)
        primaryDecoration!!.setHeaderViewCount(1)
        primaryRecyclerView.addItemDecoration(primaryDecoration!!)
        if (primaryDivider != null) {
            primaryRecyclerView.removeItemDecoration(primaryDivider!!)
        }
        primaryDivider = SuperDivider.defaultBitmapDivider().setStartSkipCount(1).setEndSkipCount(0).setMarginLeftDp(16).setMarginRightDp(4)
        primaryRecyclerView.addItemDecoration(primaryDivider!!)
        primarySideBar.setmPressedShowTextView(primaryLetter)
            .setNeedRealIndex(true)
            .setmLayoutManager(layoutManager)
        primarySideBar.setHeaderViewCount(1)
        primarySideBar.setSourceDatas(primarySchools).invalidate()
        adapter.setDatas(primarySchools)
        adapter.notifyDataSetChanged()
        adapter.setOnItemClickListener { _, position ->
            openStuLogin(primarySchools[position - 1])
        }
    }

    /**
     * Same rebuild as setupAllList, over middleSchools with the middle page's views.
     */
    private fun setupMiddleList() {
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        middleRecyclerView.layoutManager = layoutManager
        val adapter = SelectSchoolRvSchoolAdapter(this, middleSchools)
        middleRecyclerView.adapter = adapter
        middleRecyclerView.setRefreshEnabled(false)
        middleRecyclerView.setLoadMoreEnabled(false)
        middleRecyclerView.setEmptyView(middleEmptyView)
        if (middleDecoration != null) {
            middleRecyclerView.removeItemDecoration(middleDecoration!!)
        }
        middleDecoration = SuspensionDecoration(this, middleSchools)
        middleDecoration!!.setHeaderViewCount(1)
        middleRecyclerView.addItemDecoration(middleDecoration!!)
        if (middleDivider != null) {
            middleRecyclerView.removeItemDecoration(middleDivider!!)
        }
        middleDivider = SuperDivider.defaultBitmapDivider().setStartSkipCount(1).setEndSkipCount(0).setMarginLeftDp(16).setMarginRightDp(4)
        middleRecyclerView.addItemDecoration(middleDivider!!)
        middleSideBar.setmPressedShowTextView(middleLetter)
            .setNeedRealIndex(true)
            .setmLayoutManager(layoutManager)
        middleSideBar.setHeaderViewCount(1)
        middleSideBar.setSourceDatas(middleSchools).invalidate()
        adapter.setDatas(middleSchools)
        adapter.notifyDataSetChanged()
        adapter.setOnItemClickListener { _, position ->
            openStuLogin(middleSchools[position - 1])
        }
    }

    /**
     * Same rebuild as setupAllList, over highSchools with the high page's views.
     */
    private fun setupHighList() {
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        highRecyclerView.layoutManager = layoutManager
        val adapter = SelectSchoolRvSchoolAdapter(this, highSchools)
        highRecyclerView.adapter = adapter
        highRecyclerView.setRefreshEnabled(false)
        highRecyclerView.setLoadMoreEnabled(false)
        highRecyclerView.setEmptyView(highEmptyView)
        if (highDecoration != null) {
            highRecyclerView.removeItemDecoration(highDecoration!!)
        }
        highDecoration = SuspensionDecoration(this, highSchools)
        highDecoration!!.setHeaderViewCount(1)
        highRecyclerView.addItemDecoration(highDecoration!!)
        if (highDivider != null) {
            highRecyclerView.removeItemDecoration(highDivider!!)
        }
        highDivider = SuperDivider.defaultBitmapDivider().setStartSkipCount(1).setEndSkipCount(0).setMarginLeftDp(16).setMarginRightDp(4)
        highRecyclerView.addItemDecoration(highDivider!!)
        highSideBar.setmPressedShowTextView(highLetter)
            .setNeedRealIndex(true)
            .setmLayoutManager(layoutManager)
        highSideBar.setHeaderViewCount(1)
        highSideBar.setSourceDatas(highSchools).invalidate()
        adapter.setDatas(highSchools)
        adapter.notifyDataSetChanged()
        adapter.setOnItemClickListener { _, position ->
            openStuLogin(highSchools[position - 1])
        }
    }

    /**
     * The tab branches switch to page 0 or to a section code, relying on the codes 1..3 matching
     * the page order.
     */
    override fun onClick(v: View?) {
        when(v?.id){
            R.id.ivBack ->{
                finish()
            }
            R.id.etInput ->{
                val searchIntent = Intent(this, UserSearchSchoolAct::class.java)
                searchIntent.putExtra("mFrom", "StuLogin")
                startActivity(searchIntent)
            }
            R.id.tvChange ->{
                // 弹出地区选择，选中后回调 onSchoolSelected
                showRegionDialog(provinceList)
            }
            R.id.tvTagAll ->{
                findViewById<ViewPager>(R.id.vpSchool).currentItem = allTabIndex
            }
            R.id.tvTagPrimary ->{
                findViewById<ViewPager>(R.id.vpSchool).currentItem = primaryType
            }
            R.id.tvTagMiddle ->{
                findViewById<ViewPager>(R.id.vpSchool).currentItem = middleType
            }
            R.id.tvTagHigh ->{
                findViewById<ViewPager>(R.id.vpSchool).currentItem = highType
            }
        }
        // Runs after every branch, even when v is null or its id matches no branch.
        TrackUtils.trackViewOnClick(v)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    /**
     * The page position is also the tab index, so the first call already styles the right tab and
     * the when branches repeat it for pages 0 to 3.
     */
    override fun onPageSelected(position: Int) {
        highlightTab(position)
        when(position){
            allTabIndex->{
                highlightTab(allTabIndex)
            }
            primaryType->{
                highlightTab(primaryType)
            }
            middleType->{
                highlightTab(middleType)
            }
            highType->{
                highlightTab(highType)
            }
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    /**
     * Styles the tab at index as selected (20sp) and all the others as unselected (16sp); an index
     * outside 0..3 leaves every tab unselected.
     */
    private fun highlightTab(index: Int) {
        val tabViews = arrayOf(
            findViewById<TextView>(R.id.tvTagAll),
            findViewById<TextView>(R.id.tvTagPrimary),
            findViewById<TextView>(R.id.tvTagMiddle),
            findViewById<TextView>(R.id.tvTagHigh)
        )
        for (i in tabViews.indices) {
            if (i == index) {
                tabViews[i].setTextSize(20f)
                tabViews[i].setTextColor(ContextCompat.getColor(applicationContext, R.color.custom_text_color_3))
            } else {
                tabViews[i].setTextSize(16f)
                tabViews[i].setTextColor(ContextCompat.getColor(applicationContext, R.color.custom_text_color_6))
            }
        }
    }

    /**
     * Removes every 省, 市 and 区 anywhere in the text, not just at its end, e.g. "浦东新区" becomes
     * "浦东新".
     */
    private fun stripAdminSuffix(text: String): String {
        return text.replace("省", "").replace("市", "").replace("区", "")
    }
}
