/*
 * Shows a course catalog as a two-level RecyclerView list in which unit headers expand to reveal
 * their sections, and routes section taps to video, practice or purchase flows. setCatalogData
 * fills catalogBeans and builds displayItems, the flat list the adapter actually renders,
 * pre-expanding units with an in-progress section or else the first unit. Header clicks insert or
 * remove a unit's sections in displayItems, and locateCatalogIndex maps any row back to its unit
 * by walking each unit's isFold state, so isFold and the contents of displayItems must change
 * together. Section clicks pass login, profile and purchase checks before launching a screen and
 * remembering clickedPosition, which updateClickedItemStatus later uses to advance that section's
 * practiceStatus.
 */
package com.lanvifen.race.adapter

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder

import com.lanvifen.autotrack.TrackUtils
import com.lanvifen.race.EkwRaceApp
import com.lanvifen.race.R
import com.lanvifen.race.activity.course.CourseDetailActivity
import com.lanvifen.race.activity.course.FullVideoAct
import com.lanvifen.race.activity.racehome.RaceChallengeAct
import com.lanvifen.race.customview.dialog.BuyCourseDialog
import com.lanvifen.race.datamanager.AppPrefs
import com.lanvifen.race.entity.CatalogBean
import com.lanvifen.race.entity.CatalogSecondBean
import com.lanvifen.race.entity.Course
import com.lanvifen.race.http.NetWorkFileReqVideoUtil
import com.lanvifen.race.http.OraltrainingDownLoadDialog
import com.lanvifen.race.http.okhttp.NetWorkUtil
import com.lanvifen.race.utils.ChineseNumberConverter
import com.lanvifen.race.utils.DensityUtils
import com.lanvifen.race.utils.LocalFileUtils
import com.lanvifen.race.utils.TimeUtils
import com.lanvifen.race.utils.ZhugeTracker
import com.lanvifen.utils.ToastUtil

/**
 * Takes the host context, which must be a CourseDetailActivity for the practice download path to
 * run, plus the course whose joinNum and isFree are read once at construction.
 */
class CourseCatalogAdapter(
    private val context: Context,
    courseInfo: Course
) : RecyclerView.Adapter<ViewHolder>() {
    /**
     * Flat render list: each unit header is followed, when the unit is expanded, by its sections
     * in order; indexes here are adapter positions.
     */
    private val displayItems = mutableListOf<FirstItemCheck>()
    // 原始课程数据
    private val catalogBeans = mutableListOf<CatalogBean>()
    // 原始课时数据
    private val sectionBeans = mutableListOf<CatalogSecondBean>()
    /**
     * Starts true and is replaced only by setCatalogData; when false, paid started sections open
     * the purchase dialog instead of their content.
     */
    private var purchased = true//true:已购买,false:未购买
    // 动态监听接口（Kotlin lambda 表达式）
    private var infoIncompleteListener: () -> Unit = {}
    /**
     * Declared lateinit, so it must be set through setClickSecondListener before a logged-in user
     * taps a started section with an incomplete profile, or the call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var clickSecondListener: () -> Unit// 基础信息不完整弹窗
    /**
     * Passed unchanged to BuyCourseDialog.
     */
    private val joinNum: String = courseInfo.joinNum
    /**
     * Shared scratch value, overwritten by every header bind with the index of the unit being
     * bound.
     */
    private var currentSectionIndex = 0// 课程单元下标
    /**
     * Position in displayItems of the last section whose content was opened; read by
     * updateClickedItemStatus.
     */
    private var clickedPosition = 0// 点击的课时
    /**
     * Set by setCatalogData when any unit contains a section with practiceStatus 2, which decides
     * whether the first unit is expanded by default.
     */
    private var hasInProgress = false
    /**
     * Course-wide free flag; when true every section shows the free tag and no trial badge.
     */
    private var free: Boolean = courseInfo.isFree

    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder.
     */
    companion object {
        // 第一级条目（课程目录）
        private const val TYPE_FIRST = 0x01
        // 第二级条目（课时）
        private const val TYPE_SECOND = 0x02
    }

    /**
     * Any unexpected view type falls back to the header layout and holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = when (viewType) {
            TYPE_FIRST -> {
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_detail_catalog_first, parent, false)
                    .let { CatalogFirstHolder(it) }
            }

            TYPE_SECOND -> {
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_detail_catalog_second, parent, false)
                    .let { CatalogSecondHolder(it) }
            }

            else -> {
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_detail_catalog_first, parent, false)
                    .let { CatalogFirstHolder(it) }
            }
        }
        return itemView
    }

    /**
     * Units report isFirst() true and become headers; every other item is treated as a section
     * row.
     */
    override fun getItemViewType(position: Int) =
        if (displayItems[position].isFirst()) TYPE_FIRST else TYPE_SECOND

    override fun getItemCount() = displayItems.size

    /**
     * Section rows also receive their unit index, found by counting rows from the top, so their
     * number within the unit can be computed.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when (holder) {
            is CatalogFirstHolder -> {
                displayItems[position]
                    .also {
                        holder.bind(it)
                    }
            }

            is CatalogSecondHolder -> {
                displayItems[position]
                    .also {
                        holder.bindCatalogItem(it, locateCatalogIndex(position))
                    }
            }
        }
    }

    /**
     * 第一级条目（课程目录）的ViewHolder
     */
    inner class CatalogFirstHolder(itemView: View) : ViewHolder(itemView) {
        /**
         * Toggles the unit under the clicked header. layoutPosition is read at click time, so the
         * header's current position is used even after earlier units were expanded or collapsed.
         */
        init {
            itemView.setOnClickListener {
                // Finds the unit from the row position by walking each unit's row count.
                val catalogBean = catalogBeans[locateCatalogIndex(layoutPosition)]
                if (catalogBean.isFold) {
                    // 展开
                    catalogBean.isFold = false
                    // Sections go directly after the header; the inserted range is reported with
                    // count(), which must match the number of sections for later position lookups
                    // to stay aligned.
                    displayItems.addAll(layoutPosition + 1, catalogBean.sections)
                    notifyItemRangeInserted(
                        layoutPosition + 1,
                        catalogBean.count()
                    )
                } else {
                    // 收起
                    catalogBean.isFold = true
                    // Removes the unit's section objects by equality rather than by range, then
                    // reports the range right below the header as removed.
                    displayItems.removeAll(catalogBean.sections)
                    notifyItemRangeRemoved(
                        layoutPosition + 1,
                        catalogBean.count()
                    )
                }
                // 局部刷新
                notifyItemChanged(layoutPosition)
                TrackUtils.trackViewOnClick(it)
            }
        }

        /**
         * Only CatalogBean items are drawn; any other item leaves the recycled view unchanged.
         */
        fun bind(bean: FirstItemCheck) {
            if (bean is CatalogBean) {
                // Down arrow while folded, up arrow while expanded.
                itemView.findViewById<AppCompatImageView>(R.id.catalog_iv_arrow).also {
                    it.setImageDrawable(
                        if (bean.isFold) getItemDrawable(this, R.mipmap.ic_arrow_down)
                        else getItemDrawable(this, R.mipmap.ic_arrow_up)
                    )
                }
                // Looks up the unit's index by equality; if several units match, the last one
                // wins, and if none matches, currentSectionIndex keeps the value left by the
                // previous bind.
                for (i in catalogBeans.indices) {
                    if (bean == catalogBeans[i]) {
                        currentSectionIndex = i
                    }
                }
                // A zero-based index of 2 becomes 3, which is converted to Chinese numerals and
                // wrapped as the unit label.
                val text = "第" + ChineseNumberConverter.toChinese(
                    currentSectionIndex + 1L,
                    false
                ) + "单元"
                itemView.findViewById<AppCompatTextView>(R.id.catalog_tv_order).also {
                    it.text = text
                }
                itemView.findViewById<AppCompatTextView>(R.id.catalog_tv_first).also {
                    it.text = bean.title
                }
            }
        }
    }

    /**
     * 第二级条目（课时）的ViewHolder
     */
    inner class CatalogSecondHolder(itemView: View) : ViewHolder(itemView) {
        init {
            // Runs its gates in order: login, start state, profile completeness, free section,
            // then purchase. Each gate that stops the flow still reports the click to TrackUtils
            // before returning.
            itemView.setOnClickListener {
                ZhugeTracker.getInstance().track(
                    it.context,
                    "【课时条目】点击 - 课程详情页APP"
                )
                // Logged-out users are sent to login before anything is read from the user
                // profile.
                if (!AppPrefs.getInstance().isLoggedIn) {
                    CourseDetailActivity.gotoLogin(itemView.context)
                    TrackUtils.trackViewOnClick(it)
                    return@setOnClickListener
                }

                val app = EkwRaceApp.getInstance()
                val userInfo = app.userInfoManager.userInfo
                // The cast holds because only section rows are bound to this holder; a header here
                // would throw ClassCastException.
                val item = displayItems[layoutPosition] as CatalogSecondBean
                // Sections not yet unlocked only show a toast; the profile and purchase checks
                // apply to started sections only.
                if (item.isStart) {
                    // Each missing profile field (real name, school, grade, class) calls
                    // clickSecondListener so the host can prompt for it, and the section is not
                    // opened.
                    if (userInfo.realName.isNullOrEmpty()) {// 未设置真实姓名
                        clickSecondListener()
                        TrackUtils.trackViewOnClick(it)
                        return@setOnClickListener
                    }

                    // 未设置学校
                    if (userInfo.region.schoolName.isNullOrEmpty()) {
                        clickSecondListener()
                        TrackUtils.trackViewOnClick(it)
                        return@setOnClickListener
                    }

                    if (userInfo.grade.gradeName.isNullOrEmpty()) {// 未设置年级
                        clickSecondListener()
                        TrackUtils.trackViewOnClick(it)
                        return@setOnClickListener
                    }

                    // The class name uses isNullOrBlank, so a whitespace-only value also counts as
                    // missing, while the other three fields are only checked for null or empty.
                    if (userInfo.region.yxClassName.isNullOrBlank()) {// 未设置班级
                        clickSecondListener()
                        TrackUtils.trackViewOnClick(it)
                        return@setOnClickListener
                    }

                    // 免费使用
                    if (item.isFree) {
                        // Free sections open even when the course has not been purchased.
                        handleItemClick(item, layoutPosition)
                        TrackUtils.trackViewOnClick(it)
                        return@setOnClickListener
                    }

                    // 未购买
                    if (!purchased) {
                        // The confirm button calls infoIncompleteListener for the host's purchase
                        // flow; the cancel button only records an event.
                        BuyCourseDialog(
                            context,
                            "提醒",
                            "付费课时需要购买才能继续学习～",
                            "立即购买", "取消",
                            joinNum,
                            object : BuyCourseDialog.ActionListener {
                                override fun onAction() {
                                    ZhugeTracker.getInstance().track(
                                        context,
                                        "【立即购买】点击 - 购买提醒弹窗 - 课程详情页APP"
                                    )
                                    invokeInfoIncompleteListener()
                                }
                            }, object : BuyCourseDialog.ActionListener {
                                override fun onAction() {
                                    ZhugeTracker.getInstance().track(
                                        context,
                                        "【取消】点击 - 购买提醒弹窗 - 课程详情页APP"
                                    )
                                }
                            }
                        ).also {
                            // The back button can dismiss the dialog, but a touch outside it
                            // cannot.
                            it.setCancelable(true)
                            it.setCanceledOnTouchOutside(false)
                        }.show()
                        TrackUtils.trackViewOnClick(it)
                        return@setOnClickListener
                    } else if (purchased) {
                        // 已购买
                        handleItemClick(item, layoutPosition)
                        TrackUtils.trackViewOnClick(it)
                    }
                } else {
                    ToastUtil.getInstance().showCustomToast(itemView.context, "课程尚未开始,请耐心等待", true)
                    TrackUtils.trackViewOnClick(it)
                    return@setOnClickListener
                }
            }
        }

        /**
         * position is the unit index from locateCatalogIndex, not an adapter position; a value of
         * -1 would make catalogBeans[position] throw.
         */
        fun bindCatalogItem(bean: FirstItemCheck, position: Int) {
            val catalogBean = catalogBeans[position]
            // One-based number of the section within its unit, found by equality; it stays 1 if
            // the bean is not found. Example: the third section gets the title "3.Title".
            var secondText = 1
            for (i in catalogBean.sections.indices) {
                if (bean == catalogBean.sections[i]) {
                    secondText = i + 1
                }
            }
            if (bean is CatalogSecondBean) {
                itemView.findViewById<AppCompatTextView>(R.id.catalog_tv_title).also {
                    it.text = "$secondText.${bean.title}"
                }
                // isLast is set in setCatalogData and hides the divider under the final section of
                // each unit.
                if (bean.isLast) {
                    itemView.findViewById<View>(R.id.list_decoration).also {
                        it.visibility = View.GONE
                    }
                } else {
                    itemView.findViewById<View>(R.id.list_decoration).also {
                        it.visibility = View.VISIBLE
                    }
                }
                // Started rows use the darker text color and clear the time. Not-started rows use
                // the lighter color and show the unlock time from TimeUtils.formatDashDateTime.
                if (bean.isStart) {//已开始
                    itemView.findViewById<AppCompatTextView>(R.id.catalog_tv_title).also {
                        it.setTextColor(getItemColor(this, R.color.custom_text_color_3))
                    }
                    itemView.findViewById<AppCompatTextView>(R.id.catalog_tv_type).also {
                        it.setTextColor(getItemColor(this, R.color.custom_text_color_3))
                    }
                    setTypeIcon(bean.type, bean.isStart)
                    itemView.findViewById<AppCompatTextView>(R.id.catalog_tv_time).also {
                        it.text = ""
                    }
                } else {//未开始
                    itemView.findViewById<AppCompatTextView>(R.id.catalog_tv_title).also {
                        it.setTextColor(getItemColor(this, R.color.custom_text_color_9))
                    }
                    itemView.findViewById<AppCompatTextView>(R.id.catalog_tv_type).also {
                        it.setTextColor(getItemColor(this, R.color.custom_text_color_9))
                    }
                    setTypeIcon(bean.type, bean.isStart)
                    itemView.findViewById<AppCompatTextView>(R.id.catalog_tv_time).also {
                        it.text = TimeUtils.formatDashDateTime(bean.unlockTime)
                    }
                }
                // Paid course: free sections show the trial badge and other sections hide it,
                // while the free tag stays INVISIBLE in both cases so it keeps its space. Free
                // course: the free tag shows and the trial badge is removed.
                if (!free) {
                    if (bean.isFree) {
                        itemView.findViewById<AppCompatTextView>(R.id.catalog_tv_experience).also {
                            it.visibility = View.VISIBLE
                        }
                        itemView.findViewById<AppCompatTextView>(R.id.catalog_tv_free).also {
                            it.visibility = View.INVISIBLE
                        }
                    } else {
                        itemView.findViewById<AppCompatTextView>(R.id.catalog_tv_free).also {
                            it.visibility = View.INVISIBLE
                        }
                        itemView.findViewById<AppCompatTextView>(R.id.catalog_tv_experience).also {
                            it.visibility = View.GONE
                        }
                    }
                } else {
                    itemView.findViewById<AppCompatTextView>(R.id.catalog_tv_free).also {
                        it.visibility = View.VISIBLE
                    }
                    itemView.findViewById<AppCompatTextView>(R.id.catalog_tv_experience).also {
                        it.visibility = View.GONE
                    }
                }
                // 练习状态
                when (bean.practiceStatus) {
                    // Status 1 clears the label, 2 shows in progress and 3 shows learned;
                    // updateClickedItemStatus moves items along this order.
                    1 -> {
                        itemView.findViewById<AppCompatTextView>(R.id.catalog_tv_state).also {
                            it.text = ""
                        }
                    }

                    2 -> {// 未完成
                        itemView.findViewById<AppCompatTextView>(R.id.catalog_tv_state).also {
                            it.text = "正在学习"
                        }
                    }

                    3 -> {// 已完成
                        itemView.findViewById<AppCompatTextView>(R.id.catalog_tv_state).also {
                            it.text = "已学习"
                        }
                    }
                }
            }
        }

    /**
     * Opens the section's content according to its type. Each path that opens a video or a
     * practice stores layoutPosition in clickedPosition so a later status update targets this row.
     * Unknown types do nothing.
     */
    private fun handleItemClick(
        item: CatalogSecondBean,
        layoutPosition: Int
    ) {
        when (item.type) {
            // 1-直播回放 2-练习题 3-解题微课 4-作业讲评
            "1" -> {
                // Video screens start with FLAG_ACTIVITY_NEW_TASK and receive the section content
                // as the video path, plus its title and id.
                Intent().also {
                    it.setClass(itemView.context, FullVideoAct::class.java)
                    it.putExtra("video_path", item.content)
                    it.putExtra("video_title", item.title)
                    it.putExtra("section_id", item.id)
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    itemView.context.startActivity(it)
                    clickedPosition = layoutPosition
                }
                ZhugeTracker.getInstance().track(
                    context,
                    "【直播回放】页面访问 - 直播回放页APP"
                )
            }

            "2" -> {
                // A finished practice shows a choice dialog instead of reopening directly; an
                // unfinished practice opens straight away.
                if (3 == item.practiceStatus) {// 已完成
                    LayoutInflater.from(context)
                        .inflate(R.layout.dialog_course_practice_tip, null)
                        .also { layout ->
                            val alertDialog = AlertDialog.Builder(context).create()
                            alertDialog.setCanceledOnTouchOutside(false)
                            // The dialog is shown before its window is styled and its content is
                            // set, because AlertDialog builds its own layout when first shown and
                            // that layout would replace an earlier setContentView.
                            alertDialog.show()
                            alertDialog.window?.setBackgroundDrawable(
                                ColorDrawable(
                                    getItemColor(this, R.color.transparent)
                                )
                            )
                            alertDialog.window?.setLayout(
                                DensityUtils.dp2px(context, 320f),
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                            alertDialog.setContentView(layout)
                            // Uses the unit index plus one, so a section in the second unit is
                            // labeled with 2 in Chinese numerals.
                            val text =
                                "第" + ChineseNumberConverter.toChinese(
                                    locateCatalogIndex(layoutPosition) + 1L,
                                    false
                                ) + "讲"
                            layout.findViewById<AppCompatTextView>(com.xiaoneng.xnchatui.R.id.tv_title).also {
                                it.text = text
                            }
                            layout.findViewById<AppCompatTextView>(R.id.tv_content).also {
                                it.text = "【练习题】" + item.title
                            }
                            layout.findViewById<AppCompatTextView>(R.id.tv_practice_again).also {
                                it.setOnClickListener { v ->
                                    ZhugeTracker.getInstance().track(
                                        context,
                                        "【再次练习】点击 - 再次练习弹窗 - 课程详情页APP"
                                    )
                                    // Practising again goes through openPractice, so files from
                                    // videoUrls that are not found locally are downloaded first,
                                    // and the row is marked for the status update.
                                    openPractice(item.practiceLink, item.videoUrls)
                                    clickedPosition = layoutPosition
                                    alertDialog.dismiss()
                                    TrackUtils.trackViewOnClick(v)
                                }
                            }
                            layout.findViewById<AppCompatTextView>(R.id.tv_practice_record).also {
                                it.setOnClickListener { v ->
                                    ZhugeTracker.getInstance().track(
                                        context,
                                        "【练习记录】点击 - 再次练习弹窗 - 课程详情页APP"
                                    )
                                    // The history page opens with historyLink and leaves
                                    // clickedPosition unchanged.
                                    openChallengeUrl(item.historyLink)
                                    alertDialog.dismiss()
                                    TrackUtils.trackViewOnClick(v)
                                }
                            }
                            layout.findViewById<ImageView>(R.id.iv_close).also {
                                it.setOnClickListener(object : View.OnClickListener {
                                    override fun onClick(view: View) {
                                        alertDialog.dismiss()
                                        TrackUtils.trackViewOnClick(view)
                                    }
                                })
                            }
                        }
                } else {// 未完成
                    openPractice(item.practiceLink, item.videoUrls)
                    clickedPosition = layoutPosition
                }
            }

            "3" -> {
                // 跳转视频播放页
                Intent().also {
                    it.setClass(itemView.context, FullVideoAct::class.java)
                    it.putExtra("video_path", item.content)
                    it.putExtra("video_title", item.title)
                    it.putExtra("section_id", item.id)
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    itemView.context.startActivity(it)
                    clickedPosition = layoutPosition
                }
                // Inside this branch the type is always "3", so only the micro-lesson event is
                // recorded.
                when (item.type) {
                    "1" -> {
                        ZhugeTracker.getInstance().track(
                            context,
                            "【直播回放】页面访问 - 直播回放页APP"
                        )
                    }

                    "3" -> {
                        ZhugeTracker.getInstance().track(
                            context,
                            "【解题微课】页面访问 - 解题微课页APP"
                        )
                    }

                    else -> {
                        ZhugeTracker.getInstance().track(
                            context,
                            "【作业讲评】页面访问 - 微课视频页APP"
                        )
                    }
                }
            }

            "4" -> {// 跳转视频播放页
                // Homework review uses the same video screen and extras as the other video types.
                Intent().also {
                    it.setClass(itemView.context, FullVideoAct::class.java)
                    it.putExtra("video_path", item.content)
                    it.putExtra("video_title", item.title)
                    it.putExtra("section_id", item.id)
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    itemView.context.startActivity(it)
                    clickedPosition = layoutPosition
                }
                ZhugeTracker.getInstance().track(
                    context,
                    "【作业讲评】页面访问 - 微课视频页APP"
                )
            }

        }
    }

    /**
     * Opens the practice page at once when the list is empty or every listed file is already
     * local; otherwise it downloads the remaining files first.
     */
    private fun openPractice(url: String, urls: ArrayList<String>?) {
        val temp = filterValidUrls(urls)
        if (isEmptyList(temp)) {
            openChallengeUrl(url)
        } else {
            downloadVideosThenOpen(url, temp)
        }
    }

    /**
     * Casts context to Activity, and to CourseDetailActivity for its mNetWorkReq, so any other
     * host context throws ClassCastException here.
     */
    private fun downloadVideosThenOpen(url: String, temp: ArrayList<String>) {
        val loadingDialog = OraltrainingDownLoadDialog(
            context as Activity
        )
        val netWorkVideoUtil = object : NetWorkFileReqVideoUtil(
            context as Activity,
            loadingDialog
        ) {
            override fun downSuccess() {
                // The download can finish after the activity has started closing; in that case
                // nothing is opened.
                if ((context as Activity).isFinishing) {
                    return
                }
                // Checks connectivity again before opening the web page, and shows the no-network
                // hint instead when offline.
                if (NetWorkUtil.checkNetWork(context)) {
                    openChallengeUrl(url)
                } else {
                    ToastUtil.getInstance().showStringRes(context, R.string.no_net_hint)
                }
            }
        }
        loadingDialog.downBatchForDubbing(
            temp,
            (context as CourseDetailActivity).mNetWorkReq,
            true,
            netWorkVideoUtil
        )
    }

    /**
     * Treats null or zero size as empty.
     */
    private fun isEmptyList(temp: ArrayList<String>?): Boolean {
        return temp == null || temp.size == 0
    }

    /**
     * Keeps only non-empty URLs whose files LocalFileUtils does not already find. It never returns
     * null, so a null or empty input yields an empty list.
     */
    private fun filterValidUrls(urls: ArrayList<String>?): ArrayList<String> {
        val temp = ArrayList<String>()
        if (urls != null && urls.size > 0) {
            for (url in urls) {
                if (!TextUtils.isEmpty(url) && !LocalFileUtils.isDubbingFileExists(url)) {
                    temp.add(url)
                }
            }
        }
        return temp
    }

    /**
     * Launched from itemView's context without FLAG_ACTIVITY_NEW_TASK, unlike the video screens;
     * every opening also records a practice page visit.
     */
    private fun openChallengeUrl(url: String) {
        itemView.context.startActivity(
            Intent(
                itemView.context,
                RaceChallengeAct::class.java
            ).also {
                it.putExtra("url", url)
                it.putExtra("newJsGobackKey", false)
            }
        )
        ZhugeTracker.getInstance().track(
            context,
            "【作业练习】页面访问 - 作业练习页APP"
        )
    }

    /**
     * Started and not-started rows share the type label but use different icons for types 1 to 4;
     * any other type leaves the recycled icon and label untouched.
     */
    private fun setTypeIcon(type: String, start: Boolean) {
        if (start) {
            when (type) {
                "1" -> {
                    itemView.findViewById<AppCompatImageView>(R.id.catalog_iv_type).also {
                        it.setImageResource(R.mipmap.ic_video)
                    }
                    itemView.findViewById<AppCompatTextView>(R.id.catalog_tv_type).also {
                        it.text = getItemString(this, R.string.replay)
                    }
                }

                "2" -> {
                    itemView.findViewById<AppCompatImageView>(R.id.catalog_iv_type).also {
                        it.setImageResource(R.mipmap.ic_practice)
                    }
                    itemView.findViewById<AppCompatTextView>(R.id.catalog_tv_type).also {
                        it.text = getItemString(this, R.string.practice)
                    }
                }

                "3" -> {
                    itemView.findViewById<AppCompatImageView>(R.id.catalog_iv_type).also {
                        it.setImageResource(R.mipmap.ic_video)
                    }
                    itemView.findViewById<AppCompatTextView>(R.id.catalog_tv_type).also {
                        it.text = getItemString(this, R.string.video)
                    }
                }

                "4" -> {
                    itemView.findViewById<AppCompatImageView>(R.id.catalog_iv_type).also {
                        it.setImageResource(R.mipmap.ic_video)
                    }
                    itemView.findViewById<AppCompatTextView>(R.id.catalog_tv_type).also {
                        it.text = getItemString(this, R.string.homework)
                    }
                }
            }
        } else {
            when (type) {
                "1" -> {
                    itemView.findViewById<AppCompatImageView>(R.id.catalog_iv_type).also {
                        it.setImageResource(R.mipmap.ic_video_not_start)
                    }
                    itemView.findViewById<AppCompatTextView>(R.id.catalog_tv_type).also {
                        it.text = getItemString(this, R.string.replay)
                    }
                }

                "2" -> {
                    itemView.findViewById<AppCompatImageView>(R.id.catalog_iv_type).also {
                        it.setImageResource(R.mipmap.ic_practice_not_started)
                    }
                    itemView.findViewById<AppCompatTextView>(R.id.catalog_tv_type).also {
                        it.text = getItemString(this, R.string.practice)
                    }
                }

                "3" -> {
                    itemView.findViewById<AppCompatImageView>(R.id.catalog_iv_type).also {
                        it.setImageResource(R.mipmap.ic_video_not_start)
                    }
                    itemView.findViewById<AppCompatTextView>(R.id.catalog_tv_type).also {
                        it.text = getItemString(this, R.string.video)
                    }
                }

                "4" -> {
                    itemView.findViewById<AppCompatImageView>(R.id.catalog_iv_type).also {
                        it.setImageResource(R.mipmap.ic_video_not_start)
                    }
                    itemView.findViewById<AppCompatTextView>(R.id.catalog_tv_type).also {
                        it.text = getItemString(this, R.string.homework)
                    }
                }
            }
        }
    }
    }

    /**
     * 更新Adapter数据源
     * @param list 课程目录列表
     */
    fun setCatalogData(list: List<CatalogBean>, purchasedz: Boolean) {
        // Resets every list and the in-progress flag so a new data set never mixes with the old
        // one.
        displayItems.clear()
        catalogBeans.clear()
        sectionBeans.clear()
        hasInProgress = false
        // Starts with every unit as a header row; sections are inserted below the headers as units
        // are expanded.
        displayItems.addAll(list)
        if (list.isNotEmpty()) {
            // 展开正在学习的课时所在的这一讲，没有则展开第一讲
            for (i in list.indices) {
                val sections = list[i].sections
                // 标记每讲的最后一个课时（处理分割线）
                for (j in sections.indices) {
                    // Example: with 3 sections, only index 2 gets isLast set to true.
                    sections[j].isLast = j == sections.size - 1
                }
                for (j in sections.indices) {
                    // Every unit with a status-2 section is expanded, so several units may open at
                    // once. The break stops at the first such section in a unit, so that unit's
                    // sections are inserted only once.
                    if (sections[j].practiceStatus == 2) {// 待完成
                        // 展开这一讲的课时
                        list[i].isFold = false
                        // Skips back over the headers that follow unit i. Example: 3 units with
                        // unit 0 already expanded to 4 sections give a size of 7, so for i = 1 the
                        // index is 7 + 1 - 2 = 6, right after that unit's header at 5.
                        val index: Int = displayItems.size + 1 -
                            (list.size - i)
                        displayItems.addAll(index, sections)
                        hasInProgress = true
                        break
                    }
                }
            }
            // When no section anywhere is in progress, the first unit is expanded directly under
            // its header at position 0.
            if (!hasInProgress) {
                list[0].isFold = false
                displayItems.addAll(1, list[0].sections)
            }
        }
        // catalogBeans is filled only after expansion. Units not expanded here keep the isFold
        // value they arrived with, and locateCatalogIndex needs that value to match whether their
        // sections are in displayItems.
        catalogBeans.addAll(list)
        this.purchased = purchasedz
        notifyDataSetChanged()// 刷新列表（无动画）
    }

    /**
     * 更新点击的条目状态
     * @param actionType 操作类型
     */
    fun updateClickedItemStatus(actionType: String) {
        // Returns quietly when the remembered position no longer exists, for example after the
        // data was reset to fewer rows.
        if (clickedPosition >= displayItems.size) {
            return
        }
        // A header at that position is ignored; only sections change state.
        val item = displayItems[clickedPosition]
        if (item is CatalogSecondBean) {
            // Practice sections (type "2") become finished on any return. Other types go from 1 to
            // 2 on their first return, and from 2 to 3 only when actionType is "2". Example: a
            // video at status 1 needs two calls, the second with actionType "2", to reach 3.
            if (item.type == "2") {
                item.practiceStatus = 3
            } else {
                if (item.practiceStatus == 1) {
                    item.practiceStatus = 2
                } else if (item.practiceStatus == 2) {
                    if ("2" == actionType) {
                        item.practiceStatus = 3
                    }
                }
            }
            displayItems[clickedPosition] = item
            // Rebinds only this row so its status label updates.
            notifyItemChanged(clickedPosition)
        }
    }

    // 实现设置监听器的方法
    /**
     * 基础信息不完整时的回调
     */
    fun setClickSecondListener(listener: () -> Unit) {
        // Must be called before any section click can reach a profile check, since the field is
        // lateinit.
        this.clickSecondListener = listener
    }

    /**
     * 购买弹窗中点击立即购买时的回调
     */
    fun setInfoIncompleteListener(listener: () -> Unit) {
        // Optional; without it the purchase confirm button does nothing beyond recording its
        // tracking event.
        this.infoIncompleteListener = listener
    }

    /**
     * Subtracts each unit's row count until the position falls inside a unit. Example: unit 0
     * folded (1 row) and unit 1 expanded with 3 sections (4 rows); position 3 goes 3-1=2, then
     * 2-4=-2, giving unit 1. Returns -1 for a position past all rows.
     */
    private fun locateCatalogIndex(layoutPosition: Int): Int {
        var position = layoutPosition
        for (i in catalogBeans.indices) {
            position -= getRowCount(i)
            if (position < 0) {
                return i
            }
        }
        return -1
    }

    /**
     * Counts the header row plus count() rows when the unit is expanded; returns 0 for an
     * out-of-range index.
     */
    private fun getRowCount(i: Int): Int {
        var rowCount = 1
        if (i < 0 || i >= catalogBeans.size) {
            return 0
        }
        val catalogBean = catalogBeans[i]
        if (!catalogBean.isFold) {
            rowCount += catalogBean.count()
        }
        return rowCount
    }

    /**
     * Called from the dialog callback, so the listener that is set at click time is the one
     * invoked.
     */
    private fun invokeInfoIncompleteListener() {
        infoIncompleteListener.invoke()
    }

    /**
     * These helpers resolve resources through the holder's view context rather than the adapter's
     * context field.
     */
    fun getItemDrawable(holder: ViewHolder, resId: Int): Drawable? {
        return ContextCompat.getDrawable(holder.itemView.context, resId)
    }

    fun getItemColor(holder: ViewHolder, colorRes: Int): Int {
        return ContextCompat.getColor(holder.itemView.context, colorRes)
    }

    fun getItemString(holder: ViewHolder, resId: Int): String {
        return holder.itemView.context.getString(resId)
    }
}
