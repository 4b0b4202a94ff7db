/*
 * Shows one course's detail screen: it reads the course id from the launching intent, posts it to
 * the course info endpoint, and fills the header, price, tags, catalog, teachers, recommendations
 * and a long detail image from the parsed reply. Scrolling the page drives the title bar's opacity
 * and status bar style, and keeps the detail and catalog tabs in step with whichever section is on
 * screen. Tapping a tab sets isTabScrolling so scroll-driven tab switching pauses until the next
 * touch. A purchase broadcast sets mRefresh and re-requests the data, so onReqSuccess rebinds only
 * the parts that change after buying.
 */
package com.lanvifen.race.activity.course

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.MotionEvent
import android.view.View

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.davemorrissey.labs.subscaleview.ImageSource
import com.lanvifen.autotrack.TrackUtils
import com.lanvifen.race.GlideApp
import com.lanvifen.race.R
import com.lanvifen.race.activity.login.LoginMainAct
import com.lanvifen.race.activity.racehome.CourseItemAnimator
import com.lanvifen.race.activity.racehome.RacePayAct
import com.lanvifen.race.activity.userhome.ConfirmInfoActivity
import com.lanvifen.race.adapter.CourseCatalogAdapter
import com.lanvifen.race.adapter.RecommendCourseAdapter
import com.lanvifen.race.adapter.TeacherAdapter
import com.lanvifen.race.base.NetWorkAct
import com.lanvifen.race.customview.dialog.ChangeAccountDialog
import com.lanvifen.race.datamanager.AppPrefs
import com.lanvifen.race.entity.Course
import com.lanvifen.race.entity.CourseDetail
import com.lanvifen.race.entity.TagInfo
import com.lanvifen.race.http.NetErrorUtils
import com.lanvifen.race.utils.LiveDataBus
import com.lanvifen.race.utils.TimeUtils
import com.lanvifen.race.utils.ZhugeTracker
import com.lanvifen.utils.JsonBuilder
import com.lanvifen.utils.ToastUtil
import com.gyf.immersionbar.ImmersionBar

import java.lang.ref.SoftReference
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.android.synthetic.main.activity_course_detail.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CourseDetailActivity : NetWorkAct(), NetWorkAct.ReqCallback {
    /**
     * Set once in initNetwork from the required "courseID" extra; requestCourseInfo and gotoPay
     * read it, so it must be assigned before either runs.
     */
    private lateinit var courseId: String
    /**
     * Whole parsed reply, kept so initRecommend can read the related courses list; replaced on
     * every successful request.
     */
    private lateinit var result: CourseDetail
    /**
     * Shortcut to result.courseInfo, reassigned on each reply; every bind method reads from it.
     */
    private lateinit var courseInfo: Course
    /**
     * Tab是否正在切换
     */
    private var isTabScrolling = false
    /**
     * Created only in initCatalog, so the bus observers and the refresh path check isInitialized
     * before using it.
     */
    private lateinit var courseCatalogAdapter: CourseCatalogAdapter
    private lateinit var recommendCourseAdapter: RecommendCourseAdapter
    /**
     * Assigned on the IO thread by loadDetailImage; a soft reference lets the large bitmap be
     * reclaimed under memory pressure, so readers must handle get() returning null.
     */
    private lateinit var longBitmap: SoftReference<Bitmap>
    /**
     * Kept so onDestroy can cancel the image load, since the scope it runs in is not tied to the
     * activity lifecycle.
     */
    private var longImageJob: Job? = null
    /**
     * Held only so onDestroy can dismiss a dialog that is still showing.
     */
    private lateinit var mDialog: ChangeAccountDialog
    /**
     * True between a purchase broadcast and the next successful reply, switching onReqSuccess to
     * its partial rebind path.
     */
    private var mRefresh = false
    /**
     * 是否为深色状态栏
     */
    private var isStatusBarDark = true
    /**
     * 详情和目录Tab的x和y坐标值
     */
    private val detailLocation = IntArray(2)
    /**
     * Filled by getLocationInWindow on each scroll event, reused to avoid allocating arrays per
     * event.
     */
    private val catalogLocation = IntArray(2)

    /**
     * Order matters: the layout must be inflated before views are touched, and courseId must be
     * read before the request is sent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_course_detail)
        initNetwork()
        initProgressDialog()
        bindClickListeners()
        requestCourseInfo()
    }

    private fun initNetwork() {
        val intent = intent
        if (intent != null) {
            // The !! throws if the extra is missing, so callers must always pass a "courseID"
            // string.
            courseId = intent.getStringExtra("courseID")!!
        }
    }

    private fun initProgressDialog() {
        initTitleBar()

        // Returning false stops the catalog list scrolling on its own, so gestures scroll the
        // outer NestedScrollView and the list lays out at full height.
        detail_rv_catalog.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically() = false
        }
        detail_rv_catalog.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically() = false
        }
        ViewCompat.setElevation(bottom_fl_button, 1.5f)

        // Ratio is scrollY divided by the scroll_title_dp dimension in pixels; for example with
        // that dimension at 200px, scrollY 50 gives 0.25 (middle branch) and scrollY 100 gives 0.5
        // (white title branch).
        detail_sv.setOnScrollChangeListener(
            NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ ->
                val ratio = formatRatio(
                    (scrollY - 0).toDouble(),
                    resources.getDimension(R.dimen.scroll_title_dp).toDouble(),
                    1
                )
                // At the top of the page the bar is see-through: no shadow, empty title, white
                // back arrow and transparent status bar.
                if (ratio <= 0) {
                    elevation_below_title.visibility = View.GONE
                    setStatusBarDark(true)
                    detail_tv_bar.text = ""
                    detail_iv_back.setImageResource(R.drawable.back_white_selector)
                    detail_iv_title.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.shape_course_head))
                } else if (ratio >= 0.4f) {
                    detail_iv_title.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.shape_course_head_white))
                    detail_tv_bar.text = getString(R.string.course_content)
                    setStatusBarDark(false)
                    detail_iv_back.setImageResource(R.drawable.back_normal)
                } else {
                    elevation_below_title.visibility = View.VISIBLE
                    setStatusBarDark(false)
                    detail_iv_back.setImageResource(R.drawable.back_normal)
                }

                // The same ratio fades the title bar pieces in together as the page scrolls.
                detail_cl_title.alpha = ratio
                detail_iv_title.alpha = ratio
                detail_tv_bar.alpha = ratio
                elevation_below_title.alpha = ratio
                // While a tab tap's smooth scroll is running, skip position-based switching so the
                // tapped tab stays highlighted.
                if (isTabScrolling) {
                    return@OnScrollChangeListener
                }

                // Compares the window y of each section heading with fixed pixel thresholds; if
                // neither condition holds the current tab is left unchanged.
                detail_tv.getLocationInWindow(detailLocation)
                catalog_tv.getLocationInWindow(catalogLocation)
                if (detailLocation[1] < 380) {
                    switchTab(0)
                } else if (catalogLocation[1] < 550 && catalogLocation[1] > -550 - detail_rv_catalog.height) {
                    switchTab(1)
                }
            })
    }

    private fun bindClickListeners() {
        detail_iv_back.setOnClickListener(View.OnClickListener {
            finish()
            TrackUtils.trackViewOnClick(it)
        })

        // Shared by the text and icon consult buttons so both need a login first and are tracked
        // the same way.
        val consultClickListener = View.OnClickListener {
            val spManager = AppPrefs.getInstance()
            if (!spManager.isLoggedIn()) {
                gotoLogin(this@CourseDetailActivity)
            } else {
                showConsultDialog()
            }
            TrackUtils.trackViewOnClick(it)
        }

        detail_tv_consult.setOnClickListener(consultClickListener)
        detail_iv_consult.setOnClickListener(consultClickListener)

        detail_btn_buy.setOnClickListener(View.OnClickListener {
            ZhugeTracker.getInstance().track(it.context, "【购买课程】点击 - 课程详情页APP")
            val spManager = AppPrefs.getInstance()
            if (!spManager.isLoggedIn()) {
                gotoLogin(this@CourseDetailActivity)
            } else {
                gotoPay()
            }
            TrackUtils.trackViewOnClick(it)
        })

        // The 400px offset leaves room for the title bar above the section heading after the
        // scroll.
        detail_tv_catalog.setOnClickListener(View.OnClickListener {
            isTabScrolling = true
            detail_sv.smoothScrollTo(0, catalog_tv.top - 400)
            switchTab(1)
            TrackUtils.trackViewOnClick(it)
        })

        detail_tv_info.setOnClickListener(View.OnClickListener {
            isTabScrolling = true
            detail_sv.smoothScrollTo(0, detail_tv.top - 400)
            switchTab(0)
            TrackUtils.trackViewOnClick(it)
        })

        val liveDataBus = LiveDataBus.getInstance()
        liveDataBus.getLiveData("payDone", String::class.java)
                .observe(this, Observer<String> {
                    //课程购买成功后，刷新详情页数据
                    mRefresh = true
                    requestCourseInfo()
                })

        liveDataBus.getLiveData("coursePractice", String::class.java)
                .observe(this, Observer<String> {
                    // The adapter may not exist yet if the first reply has not arrived, so the
                    // event is dropped then.
                    if (this::courseCatalogAdapter.isInitialized) {
                        // An empty string is passed as the clicked item value on a practice event,
                        // while a video event passes the bus value.
                        courseCatalogAdapter.updateClickedItemStatus("")
                    }
                })

        liveDataBus.getLiveData("courseVideo", String::class.java)
                .observe(this, Observer<String> {
                    if (this::courseCatalogAdapter.isInitialized) {
                        courseCatalogAdapter.updateClickedItemStatus(it!!)
                    }
                })
    }

    private fun showConsultDialog() {
        // Records a tracked click event with the source page as its property.
        val consultChannel = ZhugeTracker.getInstance()
        consultChannel.trackWithProperties(
            applicationContext,
            "【咨询课程】点击 - 课程详情页APP", arrayOf("来源页面"), arrayOf("竞赛中心")
        )
    }

    /**
     * Any real touch ends a tab-driven scroll, giving control of tab highlighting back to the
     * scroll listener.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        isTabScrolling = false
        return super.dispatchTouchEvent(ev)
    }

    private fun requestCourseInfo() {
        // REQ_DETAIL_ID tags the reply so onReqSuccess can tell it apart; the final true argument
        // is handed to NetWorkAct's request helper as is.
        reqPostParams("https://mapi.example/course/info", arrayOf("courseId"), arrayOf(courseId), REQ_DETAIL_ID, this, true)
    }

    private fun initTitleBar() {
        detail_iv_title.setImageDrawable(
            ContextCompat.getDrawable(applicationContext, R.drawable.shape_course_head)
        )
        // Starts with a transparent bar and light icons, matching the initial isStatusBarDark
        // value of true.
        ImmersionBar.with(this).titleBar(R.id.top_bar).transparentNavigationBar().statusBarDarkFont(false).init()
    }

    /**
     * Returns early when the state is unchanged so ImmersionBar is not reapplied on every scroll
     * event; true means transparent bar with light icons, false a white bar with dark icons.
     */
    private fun setStatusBarDark(statusDark: Boolean) {
        if (isStatusBarDark == statusDark) {
            return
        }

        isStatusBarDark = statusDark
        if (statusDark) {
            ImmersionBar.with(this).transparentStatusBar().statusBarDarkFont(false).init()
        } else {
            ImmersionBar.with(this).statusBarColor(R.color.white).statusBarDarkFont(true, 0.5f).init()
        }
    }

    /**
     * Both tabs are reset first so exactly one is highlighted for 0 or 1; any other value leaves
     * both plain.
     */
    private fun switchTab(pos: Int) {
        resetTab(detail_tv_catalog)
        resetTab(detail_tv_info)

        when (pos) {
            0 -> {
                highlightTab(detail_tv_info)
            }

            1 -> {
                highlightTab(detail_tv_catalog)
            }
        }
    }

    private fun resetTab(textView: AppCompatTextView) {
        textView.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
        textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
    }

    private fun highlightTab(textView: AppCompatTextView) {
        textView.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
        val drawable = ContextCompat.getDrawable(textView.context, R.drawable.shape_course_title_underline)
        if (drawable != null) {
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable)
        }
        // Puts 8 pixels between the tab text and its underline drawable.
        textView.compoundDrawablePadding = 8
    }

    /**
     * Returns molecule divided by denominator as a Float.
     */
    private fun formatRatio(molecule: Double, denominator: Double, minFractor: Int): Float {
        val nf = NumberFormat.getInstance()
        val df = nf as DecimalFormat
        df.maximumFractionDigits = minFractor
        df.roundingMode = RoundingMode.HALF_UP
        return (molecule / denominator).toFloat()
    }

    override fun onReqFailure(errorCode: Int, errorResponse: String, where: Int) {
        NetErrorUtils.showFailureResult(errorCode, applicationContext, errorResponse, true)
    }

    /**
     * Only the detail request is handled; replies with any other tag are ignored.
     */
    override fun onReqSuccess(result: String, where: Int) {
        if (where == REQ_DETAIL_ID) {
            this.result = JsonBuilder.toObject(result, CourseDetail::class.java)
            courseInfo = this.result.courseInfo

            val courseChannel = ZhugeTracker.getInstance()
            courseChannel.trackWithProperties(
                mContext, "【课程详情】页面访问 - 课程详情页APP",
                arrayOf("课程名称"), arrayOf(courseInfo.title)
            )

            // Every catalog part starts collapsed, including after a purchase refresh.
            for (i in courseInfo.parts.indices) {
                courseInfo.parts[i].isFold = true
            }

            // First load builds every section; the refresh path skips the long image,
            // recommendations and teachers, which do not depend on purchase state.
            if (!mRefresh) {
                bindCourseInfo()
                loadLongImage()
                initCatalog()
                initRecommend()
                detail_rv_teacher.layoutManager = LinearLayoutManager(this)
                detail_rv_teacher.adapter = TeacherAdapter(courseInfo.teacherList)
                updateBuyButton()
            } else {
                bindCourseInfo()

                if (this::courseCatalogAdapter.isInitialized) {
                    courseCatalogAdapter.setCatalogData(courseInfo.parts, courseInfo.isPurchased)
                } else {
                    initCatalog()
                }
                updateBuyButton()
                // Cleared only here, so later replies take the full build path again.
                mRefresh = false
            }
        }
    }

    private fun bindCourseInfo() {
        // Skips the Glide load while the activity is finishing.
        if (!isFinishing) {
            GlideApp.with(this).load(courseInfo.publicizeImg).into(detail_iv_head)
        }
        detail_tv_title.text = courseInfo.title
        detail_tv_people.text = StringBuilder().append(courseInfo.joinNum).append("人正在学习").toString()
        // Price area has three cases: purchased shows a highlighted bought message, free shows a
        // free label, and paid shows prices.
        if (courseInfo.isPurchased) {
            detail_tv_price_before.visibility = View.GONE
            detail_tv_price.text = "您已购买，可随时学习"
            detail_tv_price.setTextColor(ContextCompat.getColor(applicationContext, R.color.color_20B3FF))
            detail_tv_price.textSize = 16f
            detail_tv_price.typeface = Typeface.DEFAULT_BOLD
        } else if (courseInfo.isFree) {
            detail_tv_price_before.visibility = View.GONE
            detail_tv_price.text = "免费"
        } else {
            // originCost is compared as the string "0": then only the current price shows;
            // otherwise both show, e.g. current 99 and origin 199 give "￥99" and a struck-through
            // "￥199".
            if ("0" == courseInfo.originCost) {
                detail_tv_price_before.visibility = View.GONE
                detail_tv_price.text = StringBuilder().append('￥').append(courseInfo.currentCost).toString()
            } else {
                detail_tv_price.text = StringBuilder().append('￥').append(courseInfo.currentCost).toString()
                detail_tv_price_before.text = StringBuilder().append('￥').append(courseInfo.originCost).toString()
                detail_tv_price_before.paintFlags = detail_tv_price_before.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            }
        }

        // startTime is rendered as month and day with the China locale, followed by a start label.
        detail_tv_start_time.text =
                StringBuilder()
                        .append(TimeUtils.formatTimestamp(
                                courseInfo.startTime,
                                SimpleDateFormat("MM月dd日", Locale.CHINA)))
                        .append(" 开课").toString()

        bindTags()
    }

    /**
     * Builds one line of tag text: grade names framed by fixed prefix and suffix words (these two
     * words appear even with no grade tags), then area, teaching and custom segments each added
     * only when non-empty and each after " | ".
     */
    private fun bindTags() {
        val spannableStringBuilder = SpannableStringBuilder()
        val courseTags = courseInfo.tags
        spannableStringBuilder.append("适合")
        val gradeTags = courseTags.grade
        if (gradeTags != null && !gradeTags.isEmpty()) {
            appendTagNames(gradeTags, spannableStringBuilder)
        }
        spannableStringBuilder.append("学生")
        val areaTags = courseTags.area
        if (areaTags != null && !areaTags.isEmpty()) {
            spannableStringBuilder.append(" | ")
            appendTagNames(areaTags, spannableStringBuilder)
            spannableStringBuilder.append("地区通用")
        }
        val teachTags = courseTags.teach
        if (teachTags != null && !teachTags.isEmpty()) {
            spannableStringBuilder.append(" | 适用")
            appendTagNames(teachTags, spannableStringBuilder)
        }
        val customTags = courseTags.custom
        if (customTags != null && !customTags.isEmpty()) {
            // Each custom tag goes into its own one-item list, so each gets its own " | "
            // separator and bold run.
            for (i in customTags.indices) {
                val infos = ArrayList<TagInfo>()
                infos.add(0, customTags[i])
                spannableStringBuilder.append(" | ")
                appendTagNames(infos, spannableStringBuilder)
            }
        }
        detail_tv_description.text = spannableStringBuilder
    }

    /**
     * Joins the names with no separator and bolds the whole run, e.g. names "A" and "B" become a
     * bold "AB"; returns the same builder it was given.
     */
    private fun appendTagNames(tagInfos: List<TagInfo>, builder: SpannableStringBuilder): SpannableStringBuilder {
        val boldSpan = StyleSpan(Typeface.BOLD)
        val tagStrs = SpannableStringBuilder()
        for (i in tagInfos.indices) {
            tagStrs.append(tagInfos[i].name)
        }
        val spannableTags = SpannableString(tagStrs.toString())
        spannableTags.setSpan(boldSpan, 0, spannableTags.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.append(spannableTags)
        return builder
    }

    /**
     * The adapter's second-click callback opens the info notice dialog and its incomplete-info
     * callback opens payment.
     */
    private fun initCatalog() {
        val adapter = CourseCatalogAdapter(this, courseInfo)
        adapter.setCatalogData(courseInfo.parts, courseInfo.isPurchased)
        adapter.setClickSecondListener {
            showNoticeDialog()
        }

        adapter.setInfoIncompleteListener {
            gotoPay()
        }

        courseCatalogAdapter = adapter
        detail_rv_catalog.adapter = courseCatalogAdapter
        // Stored in the field before attaching so observers and the refresh path can find it.
        detail_rv_catalog.itemAnimator = CourseItemAnimator()
    }

    /**
     * 完善个人信息弹窗
     */
    private fun showNoticeDialog() {
        val builder = ChangeAccountDialog(this, "课程服务", getString(R.string.course_notice), "去完善", "取消", object : ChangeAccountDialog.ActionListener {
            override fun onAction() {
                ZhugeTracker.getInstance().track(mContext, "【去完善】点击 - 完善信息弹窗 - 课程详情页APP")
                startConfirmInfo(applicationContext)
            }
        }, object : ChangeAccountDialog.ActionListener {
            override fun onAction() {
                ZhugeTracker.getInstance().track(mContext, "【取消】点击 - 完善信息弹窗 - 课程详情页APP")
            }
        })
        // Back dismisses the dialog but touching outside does not.
        builder.setCancelable(true)
        builder.setCanceledOnTouchOutside(false)
        mDialog = builder
        mDialog.show()
    }

    /**
     * Starts on the main thread, suspends while the bitmap loads on IO, then sets it on the large
     * image view if the job is still active.
     */
    private fun loadLongImage() {
        longImageJob = CoroutineScope(Dispatchers.Main).launch {
            loadDetailImage()
            // longBitmap stays uninitialized when the load failed, and get() is null if the bitmap
            // was reclaimed; either way nothing is shown.
            if (isActive && this@CourseDetailActivity::longBitmap.isInitialized) {
                longBitmap.get()?.let { detail_iv_long.setImage(ImageSource.bitmap(it)) }
            }
        }
    }

    private suspend fun loadDetailImage() {
        try {
            return withContext(Dispatchers.IO) {
                // submit().get() blocks, which is why it runs on Dispatchers.IO.
                val future = GlideApp.with(this@CourseDetailActivity).asBitmap().load(courseInfo.detailImg).submit()
                longBitmap = SoftReference<Bitmap>(future.get())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun initRecommend() {
        val adapter = RecommendCourseAdapter()
        adapter.setItems(result.relate)
        recommendCourseAdapter = adapter
        detail_rv_more.layoutManager = LinearLayoutManager(applicationContext)
        detail_rv_more.adapter = recommendCourseAdapter

        // The divider is added only when its drawable resolves.
        val dividerDrawable = ContextCompat.getDrawable(detail_rv_more.context, R.drawable.list_divider_line)
        if (dividerDrawable != null) {
            val dividerItemDecoration = DividerItemDecoration(detail_rv_more.context, DividerItemDecoration.VERTICAL)
            dividerItemDecoration.setDrawable(dividerDrawable)
            detail_rv_more.addItemDecoration(dividerItemDecoration)
        }
    }

    /**
     * The bottom bar is hidden for purchased or free courses; only an unpurchased paid course
     * shows the buy button.
     */
    private fun updateBuyButton() {
        if (courseInfo.isPurchased) {
            bottom_fl_button.visibility = View.GONE
        } else if (!courseInfo.isFree) {
            detail_btn_buy.visibility = View.VISIBLE
        } else {
            bottom_fl_button.visibility = View.GONE
        }
    }

    private fun gotoPay() {
        // A blank id shows a toast and stops before any pay page opens.
        if (courseId.isBlank()) {
            ToastUtil.getInstance().showCustomToast(this, "课程信息不全(ID IS NULL)", false)
            return
        }
        val intent = Intent(this, RacePayAct::class.java)
        // The course id is appended as a query parameter to the pay page address passed to
        // RacePayAct.
        val payUrl = StringBuilder().append("https://mapi.example/page/app/competition/pay/course").append("?&courseId=").append(courseId).toString()
        intent.putExtra("url", payUrl)
        startActivity(intent)
    }

    /**
     * Cancels the image job and dismisses a showing dialog so neither outlives the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        longImageJob?.cancel()
        if (this::mDialog.isInitialized && mDialog.isShowing) {
            mDialog.dismiss()
        }
    }

    private fun startConfirmInfo(ctx: Context) {
        startActivity(Intent(ctx, ConfirmInfoActivity::class.java))
    }

    companion object {
        const val POSITION_DETAIL = 0
        const val POSITION_CATALOG = 1
        /**
         * Request tag compared in onReqSuccess to recognize the detail reply.
         */
        const val REQ_DETAIL_ID = 20018

        /**
         * Static so callers without an instance can open login; FLAG_ACTIVITY_NEW_TASK lets
         * startActivity work from a non-activity context.
         */
        @JvmStatic
        fun gotoLogin(context: Context) {
            val intent = Intent()
            intent.setClass(context, LoginMainAct::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }
}
