/*
 * Shows a course screen with an image carousel above two swipeable tabs, each holding a paged
 * course list: all courses and the user's own courses. hideTopBar builds the tab strip and both
 * list pages, and initListener registers a local refresh receiver and starts loading. Every
 * request goes through the hosting MainActivity with a where code, and onReqSuccess and
 * onReqFailure branch on that code to update the matching list. The page counters and the course
 * lists are shared by the refresh, load-more and failure paths. mMyCourse, mAllRv and mMyRv are
 * lateinit and only set in createPage, so they must exist before any response arrives or onResume
 * runs.
 */
package com.lanvifen.race.activity.course

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager.widget.ViewPager
import com.lanvifen.autotrack.TrackUtils
import com.lanvifen.race.R
import com.lanvifen.race.activity.MainActivity
import com.lanvifen.race.activity.login.LoginMainAct
import com.lanvifen.race.adapter.CourseListAdapter
import com.lanvifen.race.adapter.CourseViewPageAdapter
import com.lanvifen.race.base.BaseFragment
import com.lanvifen.race.base.NetWorkAct
import com.lanvifen.race.config.AppConfig
import com.lanvifen.race.config.AppPaths
import com.lanvifen.race.datamanager.AppPrefs
import com.lanvifen.race.entity.CourseEntity
import com.lanvifen.race.entity.CourseItemEntity
import com.lanvifen.race.http.NetErrorUtils
import com.lanvifen.race.utils.DensityUtils
import com.lanvifen.race.utils.SpacesItemDecoration
import com.lanvifen.race.utils.ViewAnimUtil
import com.lanvifen.utils.JsonUtil
import com.google.android.material.appbar.AppBarLayout
import com.gyf.immersionbar.ImmersionBar
import com.superrecycleview.superlibrary.adapter.SuperBaseAdapter
import com.superrecycleview.superlibrary.recycleview.AppBarStateChangeListener
import com.superrecycleview.superlibrary.recycleview.SuperRecyclerView
import com.youth.banner.Banner
import com.youth.banner.listener.OnBannerListener
import net.lucode.hackware.magicindicator.MagicIndicator
import net.lucode.hackware.magicindicator.ViewPagerHelper
import net.lucode.hackware.magicindicator.buildins.UIUtil
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.badge.BadgePagerTitleView
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

/**
 * 课程
 */
class CourseFragment : BaseFragment(), NetWorkAct.NetCallback, SuperBaseAdapter.OnItemClickListener,
    SuperRecyclerView.LoadingListener {

    /**
     * One adapter per tab; both report clicks to this fragment, which picks the list from the
     * ViewPager's current page.
     */
    private lateinit var mAllAdapter: CourseListAdapter
    private lateinit var mMyAdapter: CourseListAdapter
    /**
     * Root views of the two pages built by createPage; mMyCourse is searched later for its login
     * prompt and its no-course view.
     */
    private lateinit var mAllCourse: View
    private lateinit var mAllRv: SuperRecyclerView
    private lateinit var mMyCourse: View
    private lateinit var mMyRv: SuperRecyclerView
    /**
     * Courses shown on each tab: a first-page response replaces the list, and load-more appends to
     * it. They stay null until a first page parses to a list, and onItemClick indexes them.
     */
    private var allCourses: ArrayList<CourseItemEntity>? = null
    private var myCourses: ArrayList<CourseItemEntity>? = null
    /**
     * Registered in initListener and unregistered in onDestroy, both through the host activity's
     * LocalBroadcastManager.
     */
    private lateinit var mPayReceiver: BroadcastReceiver

    /**
     * 1-based page numbers sent to the server. Refreshes reset them to 1, load-more raises them
     * before the request, and a failed load-more lowers them again.
     */
    private var allPage = 1
    private var myPage = 1
    /**
     * A first page with fewer than pageSize items turns load-more off. For example, 7 items leave
     * it on and 6 turn it off.
     */
    private val pageSize = 7

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_course
    }
    /**
     * Last app bar state acted on, so view_line is only switched when the state actually changes.
     */
    private var barState: AppBarStateChangeListener.State = AppBarStateChangeListener.State.EXPANDED

    /**
     * Applies the status-bar padding to view_bar, then builds the tabs and pages, then watches the
     * app bar.
     */
    override fun initData() {
        super.initData()
        ImmersionBar.with(this).titleBar(R.id.view_bar).init()
        hideTopBar()
        initAppBarListener()
    }

    override fun initListener() {
        super.initListener()
        // Reloads both lists from page 1 without a loading dialog, but only when the broadcast's
        // "from" extra is present, not blank and not "coursePractise". My courses are requested
        // here whether or not the user is logged in.
        mPayReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val source = intent?.getStringExtra("from")
                if (source.isNullOrBlank() || source == "coursePractise") {
                    return
                }
                allPage = 1
                myPage = 1

                requestAllCourses(needLoading = false)
                requestMyCourses(needLoading = false)
            }

        }
        // The receiver listens for the "broadcast_local_refresh" action only.
        val filter = IntentFilter("broadcast_local_refresh")
        val localBroadCast = LocalBroadcastManager.getInstance(hostActivity)
        localBroadCast.registerReceiver(mPayReceiver, filter)

        // The first load shows the loading indicator, unlike refresh and load-more.
        loadData(needLoading = true)
    }

    /**
     * Builds the two-title tab strip, creates both list pages and binds the strip to the
     * ViewPager.
     */
    private fun hideTopBar() {
        val mTitles = arrayOf("全部课程", "我的课程")
        val commonNavigator = CommonNavigator(hostActivity)// 注意使用的是:net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
        commonNavigator.setAdapter(object : CommonNavigatorAdapter() {
            override fun getCount(): Int {
                return mTitles.size
            }

            override fun getTitleView(context: Context, index: Int): IPagerTitleView {
                // The bold title view is wrapped in a badge container, and the wrapper is what the
                // navigator receives.
                val colorTransitionPagerTitleView =
                    BadgePagerTitleView(context)
                val fakeBoldPagerTitleView = FakeBoldPagerTitleView(context)
                fakeBoldPagerTitleView.setSelectedColor(Color.parseColor("#333333"))
                fakeBoldPagerTitleView.setNormalColor(Color.parseColor("#999999"))
                fakeBoldPagerTitleView.text = mTitles[index]
                fakeBoldPagerTitleView.textSize = 15F
                // Tapping a title moves the ViewPager to that index. The strip then follows
                // through the binding made at the end of hideTopBar.
                fakeBoldPagerTitleView.setOnClickListener {
                    requireView().findViewById<ViewPager>(R.id.vp_course).setCurrentItem(index)
                    TrackUtils.trackViewOnClick(it)
                }
                colorTransitionPagerTitleView.innerPagerTitleView = (fakeBoldPagerTitleView)
                return colorTransitionPagerTitleView
            }

            override fun getIndicator(context: Context): IPagerIndicator {
                val linePagerIndicator = LinePagerIndicator(context)
                // MODE_EXACTLY draws the underline at the fixed 25dp lineWidth instead of the
                // title's width.
                linePagerIndicator.mode = LinePagerIndicator.MODE_EXACTLY
                linePagerIndicator.lineWidth = UIUtil.dip2px(context, 25.0).toFloat()
                linePagerIndicator.yOffset = UIUtil.dip2px(context, 2.0).toFloat()
                linePagerIndicator.roundRadius = UIUtil.dip2px(context, 5.0).toFloat()
                linePagerIndicator.setColors(Color.parseColor("#20b3ff"))
                return linePagerIndicator
            }
        })

        requireView().findViewById<MagicIndicator>(R.id.mi_tab).navigator = commonNavigator
        val titleContainer: LinearLayout = commonNavigator.titleContainer // must after setNavigator
        titleContainer.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        // A plain ColorDrawable has a transparent colour, so this divider only adds an empty 35dp
        // gap between the two titles.
        titleContainer.dividerDrawable =
            object : ColorDrawable() {
                override fun getIntrinsicWidth(): Int {
                    return DensityUtils.dp2px(hostActivity, 35f)
                }
            }

        mAllAdapter = CourseListAdapter(hostActivity)
        mAllAdapter.setOnItemClickListener(this)
        mMyAdapter = CourseListAdapter(hostActivity)
        mMyAdapter.setOnItemClickListener(this)
        // Page order matters: index 0 is all courses and index 1 is my courses, matching every
        // currentItem check in this class.
        mAllCourse = createPage(mAllAdapter, type = 0)
        mMyCourse = createPage(mMyAdapter, 1)
        val viewList = arrayListOf(mAllCourse, mMyCourse)
        requireView().findViewById<ViewPager>(R.id.vp_course).adapter = CourseViewPageAdapter(
            viewList
        )
        // Keeps the indicator's selection in step when the user swipes the pager.
        ViewPagerHelper.bind(requireView().findViewById(R.id.mi_tab), requireView().findViewById(R.id.vp_course))
    }

    /**
     * Inflates one list page using ll_container only for layout params, without attaching it. It
     * records the list view in mAllRv or mMyRv by type and wires paging to this fragment.
     */
    private fun createPage(adapter: CourseListAdapter, type: Int): View {
        val page = layoutInflater.inflate(
            R.layout.item_recyclerview,
            requireView().findViewById(R.id.ll_container), false)
        val rv = page.findViewById<SuperRecyclerView>(R.id.rv)
        // Type 1 is the my-courses page. When logged out it shows the login prompt over the
        // list, which is still set up so it can show once the user logs in.
        if (1 == type) {
            mMyRv = rv
            if (!AppPrefs.getInstance().isLoggedIn) {
                page.findViewById<NestedScrollView>(R.id.sv_empty).visibility = View.VISIBLE
                page.findViewById<SuperRecyclerView>(R.id.rv).visibility = View.GONE
                ViewAnimUtil.addPressScaleEffect(page.findViewById(R.id.tv_course_login))
                page.findViewById<TextView>(R.id.tv_course_login).setOnClickListener {
                    AppConfig.switchToMyCourse = true
                    val intent = Intent(hostActivity, LoginMainAct::class.java)
                    startActivity(intent)
                    TrackUtils.trackViewOnClick(it)
                }
            }
        } else {
            mAllRv = rv
        }
        // Both pages share the same layout manager, paging callbacks, arrow image, adapter and
        // spacing setup.
        rv.layoutManager = LinearLayoutManager(hostActivity)
        rv.setLoadingListener(this)
        rv.setRefreshProgressStyle(22)
        rv.setLoadingMoreProgressStyle(22)
        rv.setArrowImageView(R.mipmap.iconfont_downgrey)
        rv.setAdapter(adapter)

        rv.addItemDecoration(
            SpacesItemDecoration(
                DensityUtils.dp2px(hostActivity, 20f),
                DensityUtils.dp2px(hostActivity, 10f)
            )
        )
        return page

    }

    /**
     * The carousel and all courses are always requested. My courses are requested only when logged
     * in, so a logged-out user keeps the login prompt.
     */
    private fun loadData(needLoading: Boolean) {
        requestBanner(needLoading = needLoading)
        requestAllCourses(needLoading)
        if (AppPrefs.getInstance().isLoggedIn) {
            requestMyCourses(needLoading)
        }
    }

    /**
     * A GET with no parameters, answered in onReqSuccess under WHERE_CAROUSEL.
     */
    private fun requestBanner(needLoading: Boolean) {
        (hostActivity as MainActivity).reqGet(AppPaths.carouselUrl, null, null,
            WHERE_CAROUSEL, this, needLoading)
    }

    /**
     * 全部课程
     */
    private fun requestAllCourses(
        needLoading: Boolean,
        where: Int = WHERE_ALL_COURSES
    ) {
        (hostActivity as MainActivity).reqPostParams(
            AppPaths.courseListUrl, arrayOf(
                "page",
                "pageSize"
            ), arrayOf(allPage.toString(), pageSize.toString()),
            where, this, needLoading
        )
    }

    /**
     * courseType为1时请求我的课程列表
     */
    private fun requestMyCourses(
        needLoading: Boolean,
        where: Int = WHERE_MY_COURSES
    ) {
        (hostActivity as MainActivity).reqPostParams(
            AppPaths.courseListUrl, arrayOf(
                "courseType", "page",
                "pageSize"
            ),
            arrayOf(1.toString(), myPage.toString(), pageSize.toString()),
            where, this, needLoading
        )
    }

    /**
     * Opens the detail screen for the tapped course. List indices run one behind adapter
     * positions, so position 1 maps to element 0. If the tab's list is still null, the activity
     * starts without a courseID extra.
     */
    override fun onItemClick(view: View?, position: Int) {
        val intent = Intent(requireContext(), CourseDetailActivity::class.java)
        if (requireView().findViewById<ViewPager>(R.id.vp_course).currentItem == 0) {
            allCourses?.let { intent.putExtra("courseID", it[position - 1].id) }
        } else {
            myCourses?.let { intent.putExtra("courseID", it[position - 1].id) }
        }
        startActivity(intent)
    }

    /**
     * Raises the visible tab's page before asking for it, under the MORE code, so the response is
     * appended rather than replacing the list. onReqFailure rolls the counter back.
     */
    override fun onLoadMore(v: SuperRecyclerView?) {
        if (requireView().findViewById<ViewPager>(R.id.vp_course).currentItem == 0) {
            allPage++
            requestAllCourses(false, WHERE_ALL_COURSES_MORE)
        } else {
            myPage++
            requestMyCourses(false, WHERE_MY_COURSES_MORE)
        }

    }

    private val bannerListener = OnBannerListener {
    }

    /**
     * The carousel is always reloaded, but only the visible tab's list is reset to page 1 and
     * refetched.
     */
    override fun onRefresh(v: SuperRecyclerView?) {
        requestBanner(needLoading = false)
        if (requireView().findViewById<ViewPager>(R.id.vp_course).currentItem == 0) {
            allPage = 1
            requestAllCourses(false)
        } else {
            myPage = 1
            requestMyCourses(false)
        }
    }

    override fun onReqSuccess(result: String?, where: Int) {
        when(where) {
            // A null parsed list leaves the adapter's old rows in place. Load-more is enabled only
            // for a full first page, and the pull-to-refresh spinner is stopped last.
            WHERE_ALL_COURSES -> {
                val course = JsonUtil.fromJson(result, CourseEntity::class.java)
                allCourses = course?.list
                allCourses?.let { mAllAdapter.setDatas(it) }
                if (allCourses.isNullOrEmpty()|| allCourses!!.size < pageSize) {
                    mAllRv.setLoadMoreEnabled(false)
                } else {
                    mAllRv.setLoadMoreEnabled(true)
                }
                mAllRv.completeRefresh()
            }
            // The load-more spinner is stopped before parsing. An empty or unparsable page marks
            // the list as finished; otherwise the rows are appended and the whole list is handed
            // back to the adapter.
            WHERE_ALL_COURSES_MORE -> {
                mAllRv.completeLoadMore()
                val course = JsonUtil.fromJson(result, CourseEntity::class.java)
                val temp = course?.list
                if (temp.isNullOrEmpty()) {
                    mAllRv.setNoMore(true, ContextCompat.getColor(hostActivity, R.color.black))
                } else {
                    allCourses?.addAll(temp)
                    mAllAdapter.setDatas(allCourses)
                }
            }
            // Same as the all-courses branch, plus an empty-state swap. With no courses, the list
            // is hidden and sv_no_course is shown, and a later non-empty page reverses that.
            WHERE_MY_COURSES -> {
                val course = JsonUtil.fromJson(result, CourseEntity::class.java)
                myCourses = course?.list
                myCourses?.let { mMyAdapter.setDatas(it) }
                if (myCourses.isNullOrEmpty() || myCourses!!.size < pageSize) {
                    mMyRv.setLoadMoreEnabled(false)
                } else {
                    mMyRv.setLoadMoreEnabled(true)
                }
                if (myCourses.isNullOrEmpty()) {
                    mMyRv.visibility = View.GONE
                    mMyCourse.findViewById<NestedScrollView>(R.id.sv_no_course).visibility =
                        View.VISIBLE
                } else {
                    mMyRv.visibility = View.VISIBLE
                    mMyCourse.findViewById<NestedScrollView>(R.id.sv_no_course).visibility =
                        View.GONE
                }
                mMyRv.completeRefresh()
            }
            WHERE_MY_COURSES_MORE -> {
                mMyRv.completeLoadMore()
                val course = JsonUtil.fromJson(result, CourseEntity::class.java)
                val temp = course?.list
                if (temp.isNullOrEmpty()) {
                    mMyRv.setNoMore(true, ContextCompat.getColor(hostActivity, R.color.black))
                } else {
                    myCourses?.addAll(temp)
                    mMyAdapter.setDatas(myCourses)
                }
            }
            // A null body leaves the carousel as it was.
            WHERE_CAROUSEL -> {
                if (result != null) {
                    parseBanner(result)
                }
            }
        }
    }

    /**
     * Expects an object whose "list" holds image URL strings. A missing "list" key changes
     * nothing, and an empty array hides the banner. Bad JSON or a non-string element throws, which
     * is caught and only printed, so the banner keeps its previous state. The banner is started
     * with a 3000 ms delay between slides, only while the activity is not destroyed.
     */
    private fun parseBanner(result: String) {
        try {
            val jsonObject = JSONObject(result)
            if (jsonObject.has("list")) {
                val jsonArray: JSONArray = jsonObject.getJSONArray("list")
                val urls = ArrayList<String>()
                for (i in 0 until jsonArray.length()) {
                    urls.add((jsonArray.get(i) as String))
                }
                if (urls.isNotEmpty()) {
                    if (!requireActivity().isDestroyed) {
                        requireView().findViewById<Banner>(R.id.v_banner).visibility = View.VISIBLE
                        requireView().findViewById<Banner>(R.id.v_banner).setImages(urls)
                                .setImageLoader(GlideImageLoader()).setDelayTime(3000)
                                .setOnBannerListener(bannerListener).start()
                    }
                } else {
                    requireView().findViewById<Banner>(R.id.v_banner).visibility = View.GONE
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onReqFailure(errorCode: Int, result: String?, where: Int) {
        // A failed load-more steps its page counter back so the same page is requested again.
        // All refresh and load-more indicators on both lists are stopped.
        if (where == WHERE_ALL_COURSES_MORE) {
            allPage--
        } else if (where == WHERE_MY_COURSES_MORE) {
            myPage--
        }
        // Stops the spinners on both lists, whichever request failed, so neither stays stuck
        // showing progress.
        mAllRv.completeRefresh()
        mAllRv.completeLoadMore()
        mMyRv.completeRefresh()
        mMyRv.completeLoadMore()
        NetErrorUtils.showFailureResult(
            errorCode, hostActivity,
            result, true
        )
    }

    /**
     * Shows view_line only when the app bar is fully collapsed; every partial offset counts as
     * expanded. With a totalScrollRange of 300, an offset of -300 shows the line and -150 hides
     * it.
     */
    private fun initAppBarListener() {
        requireView().findViewById<AppBarLayout>(R.id.al_course).addOnOffsetChangedListener(
            object : AppBarLayout.OnOffsetChangedListener {
                override fun onOffsetChanged(appBarLayout: AppBarLayout, offset: Int) {
                    if (offset == 0) {
                        if (AppBarStateChangeListener.State.EXPANDED != barState) {
                            requireView().findViewById<View>(R.id.view_line).visibility = View.GONE
                            barState = AppBarStateChangeListener.State.EXPANDED
                        }
                    } else if (abs(offset) >= appBarLayout.totalScrollRange) {
                        if (AppBarStateChangeListener.State.COLLAPSED != barState) {
                            requireView().findViewById<View>(R.id.view_line).visibility =
                                View.VISIBLE
                            barState = AppBarStateChangeListener.State.COLLAPSED
                        }
                    } else {
                        if (AppBarStateChangeListener.State.EXPANDED != barState) {
                            requireView().findViewById<View>(R.id.view_line).visibility = View.GONE
                            barState = AppBarStateChangeListener.State.EXPANDED
                        }
                    }
                }

            }
        )
    }

    override fun onResume() {
        // If the user has logged in while the login prompt was showing, the prompt is hidden and
        // my courses are loaded.
        val emptyView = mMyCourse.findViewById<NestedScrollView>(R.id.sv_empty)
        if (AppPrefs.getInstance().isLoggedIn && emptyView.visibility == View.VISIBLE) {
            emptyView.visibility = View.GONE
            myPage = 1
            requestMyCourses(needLoading = false)
        }
        // The flag is set by the login button on the my-courses page, so after returning from
        // login the pager jumps to that tab once. The flag is then cleared.
        if (AppConfig.switchToMyCourse) {
            requireView().findViewById<ViewPager>(R.id.vp_course).currentItem = 1
            AppConfig.switchToMyCourse = false
        }
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        val broadcast = LocalBroadcastManager.getInstance(hostActivity)
        broadcast.unregisterReceiver(mPayReceiver)
    }

    /**
     * Where codes pass through MainActivity's requests and come back to onReqSuccess and
     * onReqFailure to select a branch, so each value must stay distinct.
     */
    companion object {
        /**全部课程 */
        private const val WHERE_ALL_COURSES = 160
        /**全部课程加载更多 */
        private const val WHERE_ALL_COURSES_MORE = 161
        /**我的课程 */
        private const val WHERE_MY_COURSES = 162
        /**我的课程加载更多 */
        private const val WHERE_MY_COURSES_MORE = 163
        /**课程轮播图 */
        private const val WHERE_CAROUSEL = 164
    }
}
