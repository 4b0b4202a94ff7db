/*
 * Lets the user search schools by keyword and pick one, in one of two modes chosen by the "mFrom"
 * intent extra. In the student-login mode it first requests recent schools, reads keys from
 * etStuSearch and opens StuLoginMainAct on a pick; otherwise it reads search_school_view and hands
 * the pick back to the caller as an activity result. Text changes start a page-one search and
 * scrolling to the end requests the next page. Every response comes back through onReqSuccess or
 * onReqFailure, keyed by request code, which updates mDataList, showingRecent, page and which
 * panel is visible.
 */
package com.lanvifen.race.activity.userhome

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanvifen.autotrack.TrackUtils
import com.lanvifen.plugins.utils.GsonUtils
import com.lanvifen.race.EkwRaceApp
import com.lanvifen.race.R
import com.lanvifen.race.activity.thirdpartylogin.StuLoginMainAct
import com.lanvifen.race.adapter.SearchSchoolAdapter
import com.lanvifen.race.base.NetWorkAct
import com.lanvifen.race.customview.SearchEditTextView
import com.lanvifen.race.entity.SchoolEntity
import com.lanvifen.race.http.NetErrorUtils
import com.lanvifen.race.http.okhttp.NetWorkUtil
import com.lanvifen.race.utils.TouchUtils
import com.lanvifen.race.utils.ViewAnimUtil
import com.gyf.immersionbar.ImmersionBar
import com.superrecycleview.superlibrary.adapter.SuperBaseAdapter
import com.superrecycleview.superlibrary.recycleview.SuperRecyclerView
import kotlinx.android.synthetic.main.activity_search_school.*

class UserSearchSchoolAct : NetWorkAct(), View.OnClickListener, NetWorkAct.NetCallback, SearchEditTextView.OnSearchChangeListener, SuperBaseAdapter.OnItemClickListener, SuperRecyclerView.LoadingListener {


    companion object {

        /**
         * Result code passed to setResult when a school is returned to the caller, with the school
         * under the "school" extra.
         */
        @JvmStatic
        val SCHOOL_RES_LOAD: Int = 29
    }

    private var mAdapter: SearchSchoolAdapter? = null
    // True only when "mFrom" equals "StuLogin". It decides the layout, which search box supplies
    // the key, whether empty and network panels are shown, and what an item click does.
    private var fromStuLogin = false
    // These six location values start as empty strings and are sent only with first-page searches;
    // loadLocation overwrites them when the app has a location.
    private var latitude = ""
    private var longitude = ""
    private var province = ""
    private var city = ""
    private var cityCode = ""
    private var county = ""
    // One-based page of search results. onLoadMore raises it before a request, and a failed page
    // request lowers it again.
    private var page = 1

    private var mDataList: ArrayList<SchoolEntity> = ArrayList()
    private var pageList: ArrayList<SchoolEntity> = ArrayList()
    // Starts true, so a load-more before any search only closes the footer, and item clicks read
    // recentSchools instead of mDataList.
    private var showingRecent = true
    // Parsed separately from mDataList, so appending later search pages to mDataList leaves this
    // list as it was.
    private var recentSchools: ArrayList<SchoolEntity> = ArrayList()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_school)
        // Must run before initProgressDialog, because it sets fromStuLogin, which that view setup
        // reads.
        initNetwork()
        initProgressDialog()
        initUi()
    }

    // In the student-login mode it also fires the recent-schools request before the list view
    // exists; the response is handled later in onReqSuccess.
    private fun initNetwork() {
        intent?.let { intent ->
            fromStuLogin = intent.getStringExtra("mFrom") == "StuLogin"
        }
        if (fromStuLogin) {
            reqPost("https://api.example/public/recentschool", arrayOf(), arrayOf(), 152, this, true)
        }
    }

    // Despite the name, it only configures views and listeners. The student-login mode hides the
    // normal search box and the empty and network panels and wires etStuSearch, llCurDistrict and
    // ivBack; the other mode wires search_school_view and the retry button.
    private fun initProgressDialog() {
        if (fromStuLogin) {
            search_school_view.visibility = View.GONE
            etStuSearch.visibility = View.VISIBLE
            llCurDistrict.visibility = View.GONE
            ll_empty_view.visibility = View.GONE
            ll_net_view.visibility = View.GONE
            tvCity.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(
                applicationContext, R.mipmap.ic_stu_search_tip), null, null, null)
            tvCity.text = "没有找到你的学校？试试根据省市地区选择学校 >"
            tvChange.visibility = View.GONE
            etStuSearch.setChangeListern(this)
            llCurDistrict.setOnClickListener(this)
            ivBack.setOnClickListener(this)
        } else {
            search_school_view.setChangeListern(this)
            tv_load_again.setOnClickListener(this)
            ViewAnimUtil.addPressScaleEffect(tv_load_again)
        }
    }

    private fun initUi() {
        initStatusBar()
        initRecyclerView()
        onInitData()
    }

    // When the app returns no location, the previous values, empty strings at first, are kept and
    // sent as they are.
    private fun loadLocation() {
        EkwRaceApp.getInstance().getLocation()?.let { location ->
            latitude = location.latitude.toString()
            longitude = location.longitude.toString()
            province = location.province ?: ""
            city = location.city ?: ""
            cityCode = location.cityCode ?: ""
            county = location.district ?: ""
        }
    }

    // Pull-to-refresh is off and load-more is on, with this activity listening for both and for
    // item clicks; the adapter starts on the current mDataList.
    private fun initRecyclerView() {
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = RecyclerView.VERTICAL
        search_recycle_view.layoutManager = linearLayoutManager
        search_recycle_view.setRefreshEnabled(false)
        search_recycle_view.setLoadMoreEnabled(true)
        search_recycle_view.setLoadingListener(this)
        search_recycle_view.setRefreshProgressStyle(22)
        search_recycle_view.setLoadingMoreProgressStyle(22)
        search_recycle_view.setArrowImageView(R.mipmap.iconfont_downgrey)
        mAdapter = SearchSchoolAdapter(this, mDataList)
        search_recycle_view.adapter = mAdapter
        mAdapter!!.setOnItemClickListener(this)
    }

    // White title bar with dark status-bar icons, applied to the top_bar view.
    private fun initStatusBar() {
        setTitleBarColor(Color.rgb(255, 255, 255))
        ImmersionBar.with(this).titleBar(R.id.top_bar).statusBarDarkFont(true, 0.5f).statusBarColor(R.color.white).navigationBarColor(R.color.black).init()
    }

    // Finishes the refresh indicator after a 3000 ms delay and redraws the list; no data is
    // requested here.
    override fun onRefresh(view: SuperRecyclerView) {
        Handler().postDelayed({
            search_recycle_view.completeRefresh()
            mAdapter!!.notifyDataSetChanged()
        }, 3000)
    }

    // Refreshes the location on each call and sends the key, the page and the full location with
    // request code 118.
    private fun searchSchool() {
        if (page < 1) {
            page = 1
        }
        loadLocation()
        search_hint.text = "搜索中..."
        var key = ""
        if (fromStuLogin) {
            key = etStuSearch.getText()
        } else {
            key = search_school_view.getText()
        }
        reqPostParams("https://api.example/public/searchschool",
            arrayOf("key", "page", "latitude", "longitude", "province", "city", "cityCode",
                "county"),
            arrayOf(key, page.toString(), latitude, longitude, province, city, cityCode, county),
            118,
            this,
            false)
    }

    // Sends only the key and the current page, with request code 119, so the results are appended
    // rather than replacing the list.
    private fun loadMoreSearch() {
        if (page < 1) {
            page = 1
        }
        var key: String
        if (fromStuLogin) {
            key = etStuSearch.getText()
        } else {
            key = search_school_view.getText()
        }
        reqPostParams("https://api.example/public/searchschool", arrayOf("key", "page"), arrayOf(key, page.toString()), 119, this, true)
    }

    // Example: after page 1, this asks for page 2; if that fails with any code other than 301,
    // page falls back to 1, so the next scroll asks for page 2 again.
    override fun onLoadMore(view: SuperRecyclerView) {
        page += 1
        if (!showingRecent) {
            loadMoreSearch()
        } else {
            search_recycle_view.completeLoadMore()
        }
    }

    // Called by the search box when its text changes. A non-empty key with a network restarts at
    // page 1; with no network the list is hidden, and only the normal mode shows the network
    // panel.
    override fun changer(v: View) {
        var key: String
        if (fromStuLogin) {
            key = etStuSearch.getText()
        } else {
            key = search_school_view.getText()
        }
        if (!TextUtils.isEmpty(key)) {
            if (NetWorkUtil.checkNetWork(activity)) {
                page = 1
                searchSchool()
                llCurDistrict.visibility = View.VISIBLE
            } else {
                search_list_ll.visibility = View.GONE
                if (!fromStuLogin) {
                    ll_net_view.visibility = View.VISIBLE
                    ll_empty_view.visibility = View.GONE
                }
            }
        } else {
            // An empty key hides the district link; the list itself is left as it was.
            llCurDistrict.visibility = View.GONE
        }
    }

    // Only the student-login mode reacts. It shows recentSchools again and sets showingRecent, so
    // clicks map to that list even though mDataList still holds the last results.
    override fun emptyText() {
        if (fromStuLogin) {
            search_list_ll.visibility = View.VISIBLE
            ll_net_view.visibility = View.GONE
            ll_empty_view.visibility = View.GONE
            search_hint.text = "最近举办竞赛的学校"
            mAdapter!!.setDatas(recentSchools)
            showingRecent = true
        }
    }

    override fun cancelPage() {
        finish()
    }

    override fun onReqSuccess(result: String, where: Int) {
        // Cleared on each response, so a new result set can load more pages even after a previous
        // one reached its end.
        search_recycle_view.setNoMore(false)
        // 152: recent schools, 118: first search page, 119: next search page
        when (where) {
            152, 118 -> {
                // Both codes replace mDataList with the parsed list rather than appending to it.
                mDataList = GsonUtils.fromJsonList(result, SchoolEntity::class.java) as ArrayList<SchoolEntity>
                if (where == 152) {
                    search_hint.text = "最近举办竞赛的学校"
                    showingRecent = true
                    recentSchools = GsonUtils.fromJsonList(result, SchoolEntity::class.java) as ArrayList<SchoolEntity>
                } else {
                    search_hint.text = "搜索结果"
                    showingRecent = false
                }
                if (mDataList.size > 0) {
                    search_list_ll.visibility = View.VISIBLE
                    ll_net_view.visibility = View.GONE
                    ll_empty_view.visibility = View.GONE
                    mAdapter!!.setDatas(mDataList)
                } else {
                    // An empty result hides the list; only the normal mode then shows the empty
                    // panel.
                    search_list_ll.visibility = View.GONE
                    if (!fromStuLogin) {
                        ll_net_view.visibility = View.GONE
                        ll_empty_view.visibility = View.VISIBLE
                    }
                }
            }
            119 -> {
                search_recycle_view.completeLoadMore()
                pageList = GsonUtils.fromJsonList(result, SchoolEntity::class.java) as ArrayList<SchoolEntity>
                // An empty page marks the end of the list, so the footer stops asking for more.
                if (pageList.size <= 0) {
                    search_recycle_view.setNoMore(true)
                    return
                }
                if (pageList.isEmpty()) {
                    search_recycle_view.setNoMore(true)
                    return
                }
                if (mDataList.isEmpty()) {
                    search_recycle_view.setNoMore(true)
                    return
                }
                // Example: a first page of 20 schools and a second of 15 leave 35 rows in the
                // adapter.
                mDataList.addAll(pageList)
                mAdapter!!.setDatas(mDataList)
            }
            else -> {
            }
        }
    }

    override fun onReqFailure(errorCode: Int, result: String, where: Int) {
        // The error is shown for every failed request before the code-specific handling below.
        NetErrorUtils.showFailureResult(errorCode, activity, result, true)
        when (where) {
            // Code 300 on a first-page search is handled as "no schools": the old results are
            // dropped and the list hidden.
            118 -> if (errorCode == 300) {
                mDataList.clear()
                search_list_ll.visibility = View.GONE
                if (!fromStuLogin) {
                    ll_net_view.visibility = View.GONE
                    ll_empty_view.visibility = View.VISIBLE
                }
            }
            119 -> {
                search_recycle_view.completeLoadMore()
                // Code 301 on a next-page request means no more pages; any other code undoes the
                // page increment so the same page is asked for again.
                if (errorCode == 301) {
                    search_recycle_view.setNoMore(true)
                } else {
                    page -= 1
                }
            }
            else -> {
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Retry restarts the search from page 1 with the current key.
            R.id.tv_load_again -> {
                page = 1
                searchSchool()
            }
            R.id.ivBack -> finish()
            // The "choose by province, city and district" link only closes this screen.
            R.id.llCurDistrict -> finish()
        }
        TrackUtils.trackViewOnClick(v)
    }

    override fun onItemClick(view: View, position: Int) {
        // The rows shown: the recent schools (also after the search box is cleared) or the results.
        val shown = if (showingRecent) recentSchools else mDataList
        if (shown.size == 0) {
            return
        } else {
            // positions are shifted by one for the list header
            val schoolEntity = shown[position - 1]
            // The student-login mode opens StuLoginMainAct with the school under "schoolInfo" and
            // FLAG_ACTIVITY_CLEAR_TOP; the other mode returns it to the caller and closes.
            if (fromStuLogin) {
                val intent = Intent(this, StuLoginMainAct::class.java)
                intent.putExtra("schoolInfo", schoolEntity)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            } else {
                val intent = Intent()
                intent.putExtra("school", schoolEntity)
                setResult(SCHOOL_RES_LOAD, intent)
                finish()
            }
        }
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // hide the keyboard when touching outside the search box
        if (event.action == MotionEvent.ACTION_DOWN) {
            // Only ACTION_DOWN is tested, and the event is always passed to super, so the touched
            // view still receives it.
            if (!TouchUtils.isTouchInView(event.rawX, event.rawY, search_school_view)) {
                TouchUtils.hideKeyboard(tv_load_again)
            }
        }
        return super.dispatchTouchEvent(event)
    }
}
