/*
 * Shows a list of RaceEntity items as cards, with one of six layouts and holder classes per item:
 * practice, race not started, result not published, published without ranking, ranked, and room
 * race. getItemViewType packs the item's level and a status group into one int, and
 * onCreateViewHolder unpacks it to choose the layout. onBindViewHolder sets item margins and hands
 * the item and its raw status to the matching holder's bind. The holders fill their views through
 * shared helpers for time ranges, scores and practice counts. Taps go through
 * RaceItemClickListener to the RaceChildClickListener, so setChildClickListener must be called
 * before any tap.
 */
package com.lanvifen.race.adapter

import android.content.Context
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.lanvifen.autotrack.TrackUtils
import com.lanvifen.race.R
import com.lanvifen.race.entity.RaceEntity
import com.lanvifen.race.utils.RecyclerPagerHelper
import com.lanvifen.race.utils.TimeUtils
import com.lanvifen.utils.DensityUtil

/**
 * context is used for inflation, drawables, colors and sp conversion; raceList is read by adapter
 * position, so getItemCount returns its size.
 */
class RaceHomePageRecyclerViewAdapter(private val context: Context, private val raceList: List<RaceEntity>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Nullable but assigned in init, so the !! calls in onCreateViewHolder rely on construction
     * having finished.
     */
    private var inflater: LayoutInflater?
    private var level = 0
    /**
     * Written by getItemViewType with the raw status, then overwritten by onCreateViewHolder with
     * the status group; onBindViewHolder uses its own local value instead.
     */
    private var curStatus = 0
    /**
     * Reading it before setChildClickListener throws UninitializedPropertyAccessException, which
     * first happens when a card button is tapped.
     */
    private lateinit var childClickListener: RaceChildClickListener
    /**
     * Holds only the view inflated most recently, reassigned in every branch of
     * onCreateViewHolder.
     */
    private lateinit var currentView: View
    /**
     * Worked values: level 0 with any status gives 0; level 1 status 6 gives group 5 and 5*3+1=16;
     * level 2 status 3 gives 3*3+2=11; level 1 status 2 falls to group 0 and gives 1, the same as
     * statuses 0 and 1.
     */
    override fun getItemViewType(position: Int): Int {
        // Besides returning the view type, this records level and curStatus of the item just
        // queried. The view type carries both the level and the status group, so
        // onCreateViewHolder picks its layout from the view type alone.
        level = raceList[position].level.toInt()
        curStatus  = raceList[position].curStatus.toInt()
        // The level part is 0 for a practice item, 1 for a single race, and 2 for any other
        // value (a room race). The status group selects which layout gets inflated.
        val levelType = if (level == 0 || level == 1) level else 2
        if (levelType == 0) return 0
        val statusGroup = when (curStatus) {
            3, 4 -> 3
            5, 6, 7 -> 5
            8, 9 -> 8
            else -> 0
        }
        // levelType is always below 3, so viewType / 3 recovers the group and viewType % 3
        // recovers the level part without the two colliding.
        return statusGroup * 3 + levelType
    }
    // viewType holds the level part (viewType % 3) and the status group (viewType / 3)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    // Decoding example: 16 / 3 = 5 and 16 % 3 = 1 give a single race in group 5; 26 gives group 8
    // with level part 2.
    curStatus = viewType / 3
    return when (viewType % 3) {
        0 -> {
            // Only view type 0 lands here, so practice items share one layout whatever their
            // status.
            currentView = inflater!!.inflate(R.layout.item_race_homepage_recycler_practice, parent, false)
            applySpacing(parent, currentView)
            MyPracticeViewHolder(currentView)
        }
        1 -> {
            // From getItemViewType only the group values 0, 3, 5 and 8 arrive, so the other listed
            // numbers match nothing; group 0 also covers status 2.
            when (curStatus) {
                0,1 ->{
                    currentView = inflater!!.inflate(R.layout.item_race_homepage_recycler_race_no_start, parent, false)
                    applySpacing(parent, currentView)
                    MyRaceViewHolder(currentView)
                }
                3, 4 ->{
                    currentView = inflater!!.inflate(R.layout.item_race_homepage_recycler_no_publish, parent, false)
                    applySpacing(parent, currentView)
                    MyRaceNoPublishHolder(currentView)
                }
                5, 6 , 7 ->{
                    currentView = inflater!!.inflate(R.layout.item_race_homepage_recycler_published_no_promote, parent, false)
                    applySpacing(parent, currentView)
                    MyRacePublishedHolder(currentView)
                }
                8, 9 ->{
                    currentView = inflater!!.inflate(R.layout.item_race_homepage_recycler_published_promote, parent, false)
                    applySpacing(parent, currentView)
                    MyRaceAwardHolder(currentView)
                }
                else -> {
                    currentView = inflater!!.inflate(R.layout.item_race_homepage_recycler_race_no_start, parent, false)
                    applySpacing(parent, currentView)
                    MyRaceViewHolder(currentView)
                }
            }
        }
        else ->{
            // Level part 2 covers every level other than 0 and 1; status groups 3, 5 and 8 share
            // their layouts and holders with single races.
            when (curStatus) {
                0, 1, 2 -> {
                    currentView = inflater!!.inflate(R.layout.item_race_homepage_recycler_room_race, parent, false)
                    applySpacing(parent, currentView)
                    MyRoomRaceHolder(currentView)
                }
                3, 4 ->{
                    currentView = inflater!!.inflate(R.layout.item_race_homepage_recycler_no_publish, parent, false)
                    applySpacing(parent, currentView)
                    MyRaceNoPublishHolder(currentView)
                }
                5, 6, 7 ->{
                    currentView = inflater!!.inflate(R.layout.item_race_homepage_recycler_published_no_promote, parent, false)
                    applySpacing(parent, currentView)
                    MyRacePublishedHolder(currentView)
                }
                8, 9 ->{
                    currentView = inflater!!.inflate(R.layout.item_race_homepage_recycler_published_promote, parent, false)
                    applySpacing(parent, currentView)
                    MyRaceAwardHolder(currentView)
                }
                else -> {
                    // Any other group falls back to the room race layout.
                    currentView = inflater!!.inflate(R.layout.item_race_homepage_recycler_room_race, parent, false)
                    applySpacing(parent, currentView)
                    MyRoomRaceHolder(currentView)
                }
            }
        }
    }
    }


    /**
     * Passes RecyclerPagerHelper.setItemWidth the parent, the new item view and 36dp converted to
     * pixels for the device density; every branch of onCreateViewHolder calls it before returning
     * a holder.
     */
    private fun applySpacing(parent: ViewGroup, view: View) {
        RecyclerPagerHelper.setItemWidth(
            parent,
            view,
            DensityUtil.dpToPx(parent.context, 36f)
        )
    }


    override fun getItemCount(): Int {
        return raceList.size
    }


    /**
     * Margins are set again on every bind because they depend on the position and the current item
     * count, which change as views are recycled.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        val count = itemCount
        RecyclerPagerHelper.setItemMargins(
            view, position, count,
            DensityUtil.dpToPx(view.context, 20f)
        )

        // Each holder receives the status read from raceList[position].
        val curStatus = raceList[position].curStatus.toInt()
        // Each holder type built in onCreateViewHolder has a branch; the practice, single race,
        // published and ranked holders also get the holder itself so their click listeners can
        // read its position later.
        if (holder is MyPracticeViewHolder) {
            holder.bind(holder, raceList[position], curStatus)
        } else if (holder is MyRaceViewHolder) {
            holder.bind(holder, raceList[position], curStatus)
        } else if (holder is MyRaceNoPublishHolder) {
            holder.bind(raceList[position], curStatus)
        } else if (holder is MyRacePublishedHolder) {
            holder.bind(holder, raceList[position], curStatus)
        } else if (holder is MyRaceAwardHolder) {
            holder.bind(holder, raceList[position], curStatus)
        }else if (holder is MyRoomRaceHolder){
            holder.bind(raceList[position], curStatus)
        }

    }

    //练习比赛
    inner class MyPracticeViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Captured once from the freshly inflated layout so that bind can restore the button after
         * a recycled view was changed for status 0 or 2.
         */
        private val defaultActionText = itemView.findViewById<TextView>(R.id.tv_practice_at_once).text
        private val defaultActionBackground = itemView.findViewById<TextView>(R.id.tv_practice_at_once).background
        fun bind(holder: RecyclerView.ViewHolder, race: RaceEntity, curStatus: Int) {
            // Restores the layout's default button text and background first, so a view last bound
            // to another status does not keep the grey style or the history label.
            itemView.findViewById<TextView>(R.id.tv_practice_at_once).run {
                text = defaultActionText
                background = defaultActionBackground
            }
            when (curStatus) {
                // Status 0 greys out the button and hides the starting tag; no click listener is
                // attached in this case.
                0 -> {
                    itemView.findViewById<TextView>(R.id.tv_practice_at_once).run {
                        text = "练习尚未开始"
                        isClickable = false
                        background = ContextCompat.getDrawable(context, R.drawable.bg_custom_rounded_grey)
                    }
                    itemView.findViewById<TextView>(R.id.tv_practice_starting_tag).visibility = View.GONE
                }
                1 -> {
                    // Status 1 leaves the default button and sends the book URL with code 10 when
                    // tapped.
                    itemView.findViewById<TextView>(R.id.tv_practice_at_once).setOnClickListener(
                        RaceItemClickListener(holder, race.book.url, 10)
                    )
                }
                2 -> {
                    // Status 2 shows the end tag and changes the label to view the practice
                    // history; it uses the same code 10 and book URL as status 1.
                    itemView.findViewById<TextView>(R.id.tv_practice_end_tag).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.tv_practice_starting_tag).visibility = View.GONE
                    itemView.findViewById<TextView>(R.id.tv_practice_at_once).text = "查看练习历史"
                    itemView.findViewById<TextView>(R.id.tv_practice_at_once)
                        .setOnClickListener(
                            RaceItemClickListener(
                                holder, race.book.url,
                                10
                            )
                        )
                }
            }
            bindTimeRange(race.startTime, race.endTime, itemView)
            // Blank counts become 0; a non-blank value that is not an integer makes toInt throw
            // NumberFormatException.
            val nums = if (race.book.paperNum.isNotBlank()) race.book.paperNum.toInt() else 0
            val questionNums =
                if (race.book.questionNum.isNotBlank())  race.book.questionNum.toInt() else 0
            val hasFinished = if (race.book.process.isNotBlank()) race.book.process.toInt() else 0
            // Example: 5 papers and 120 questions render as 共5套试卷，含120道题, and 3 finished out of 5
            // renders as 已练习：3/5套.
            setPaperSummary(itemView.findViewById<TextView>(R.id.tv_practice_simulate_nums), nums, questionNums)
            setPracticedText(itemView.findViewById(R.id.tv_finish_book), hasFinished, nums)
            // The progress bar uses the paper count as its maximum and the finished count as its
            // progress.
            itemView.findViewById<ProgressBar>(R.id.pb_progress_has_finished).progress = hasFinished
            itemView.findViewById<ProgressBar>(R.id.pb_progress_has_finished).max = nums


        }

    }

    // 单次比赛
    inner class MyRaceViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Defaults from the inflated layout, kept so that statuses other than 0 can undo what the
         * status 0 branch changes on a recycled view.
         */
        private val defaultActionText = itemView.findViewById<TextView>(R.id.tv_race_at_once).text
        private val defaultActionBackground = itemView.findViewById<TextView>(R.id.tv_race_at_once).background
        private val defaultStartingTagVisibility = itemView.findViewById<TextView>(R.id.tv_race_starting_tag).visibility
        private val defaultCardBackground = itemView.findViewById<ConstraintLayout>(R.id.cl_race_no_start).background
        fun bind(holder: RecyclerView.ViewHolder, race: RaceEntity, curStatus: Int) {
            // Status 0 shows a grey button labelled as not started and swaps the card background;
            // no click listener is attached.
            if (curStatus == 0){
                itemView.findViewById<TextView>(R.id.tv_race_at_once).text = "测评尚未开始"
                itemView.findViewById<TextView>(R.id.tv_race_at_once).isClickable = false
                itemView.findViewById<TextView>(R.id.tv_race_at_once).background = ContextCompat.getDrawable(itemView.context, R.drawable.bg_custom_rounded_grey)
                itemView.findViewById<TextView>(R.id.tv_race_starting_tag).visibility = View.GONE
                itemView.findViewById<ConstraintLayout>(R.id.cl_race_no_start).background = ContextCompat.getDrawable(itemView.context, R.mipmap.bg_race_no_start)
                bindTimeRange(race.startTime, race.endTime, itemView)
            }else{
                // Every other status restores the captured defaults before binding, then attaches
                // a listener that sends the race URL, not the book URL, with code 11.
                itemView.findViewById<TextView>(R.id.tv_race_at_once).text = defaultActionText
                itemView.findViewById<TextView>(R.id.tv_race_at_once).background = defaultActionBackground
                itemView.findViewById<TextView>(R.id.tv_race_starting_tag).visibility = defaultStartingTagVisibility
                itemView.findViewById<ConstraintLayout>(R.id.cl_race_no_start).background = defaultCardBackground
                bindTimeRange(race.startTime, race.endTime, itemView)
                itemView.findViewById<TextView>(R.id.tv_race_at_once).setOnClickListener(RaceItemClickListener(holder, race.url, 11))
            }
        }

    }

    //单次比赛---未发布结果成绩
    inner class MyRaceNoPublishHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Only status 3 sets the icon and the submitted-and-waiting message; status 4 keeps
         * whatever the layout or an earlier bind left in those views.
         */
        fun bind(race: RaceEntity, curStatus: Int) {
            itemView.findViewById<TextView>(R.id.tv_race_level_no_publish).text = race.title
            if (curStatus == 3){
                itemView.findViewById<ImageView>(R.id.ig_no_publish).setImageResource(R.mipmap.ic_no_publish)
                itemView.findViewById<TextView>(R.id.tv_msg_no_publish).text = "提交成功，请耐心等待结果公布"
            }
        }
    }
    //单次比赛---已发布结果成绩未上榜
    inner class MyRacePublishedHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(holder: RecyclerView.ViewHolder, race: RaceEntity, curStatus: Int) {
            itemView.findViewById<TextView>(R.id.tv_race_level_no_promote_title).text = race.title
            // Status 5 hides the result tag, message and score and shows the not-published icon
            // and text with its own background; status 7 only changes the message text, and status
            // 6 changes nothing here.
            when(curStatus){
                5 -> {
                    itemView.findViewById<ImageView>(R.id.ig_published_tag).visibility = View.GONE
                    itemView.findViewById<TextView>(R.id.tv_published_no_promote).visibility = View.GONE
                    itemView.findViewById<TextView>(R.id.tv_published_score).visibility = View.GONE
                    itemView.findViewById<ImageView>(R.id.ig_published_icon).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.tv_score_no_publish).visibility = View.VISIBLE
                    itemView.findViewById<ConstraintLayout>(R.id.cl_published_no_promote).background = ContextCompat.getDrawable(itemView.context, R.mipmap.bg_no_publish)
                }
                // 7 未上榜
                7 -> {
                    itemView.findViewById<TextView>(R.id.tv_published_no_promote).text = "很遗憾，您未上榜"
                }
            }
            // The score is formatted on every bind, even when status 5 has hidden its view.
            setPriceText(itemView.findViewById(R.id.tv_published_score), race.score)
            // Only the go-to-list view is clickable here, sending the race URL with code 12.
            itemView.findViewById<TextView>(R.id.tv_go_to_list)
                    .setOnClickListener(RaceItemClickListener(holder, race.url, 12))
        }
    }
    //单次比赛---已发布结果成绩上榜
    inner class MyRaceAwardHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(holder: RecyclerView.ViewHolder, race: RaceEntity, curStatus: Int) {
            itemView.findViewById<TextView>(R.id.tv_race_level_promote).text = race.title
            // Only status 9 changes the message; status 8 keeps the layout's text.
            when (curStatus) {
                9 -> {
                    itemView.findViewById<TextView>(R.id.tv_promote).text = "恭喜，您已上榜"
                }
            }
            setPriceText(itemView.findViewById(R.id.tv_published_score), race.score)
            // The whole card is clickable here, with the same code 12 as the published holder.
            itemView.setOnClickListener(RaceItemClickListener(holder, race.url, 12))

        }
    }
    // 房间测评
    inner class MyRoomRaceHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(race: RaceEntity, curStatus: Int) {
            // Status 0 and 2 set the not-started and ended labels; status 1 keeps the text from
            // the layout or from an earlier bind.
            when(curStatus){
                0 ->{
                    itemView.findViewById<TextView>(R.id.tv_room_race_status).text = "测评尚未开始"
                }
                2 ->{
                    itemView.findViewById<TextView>(R.id.tv_room_race_status).text = "测评已结束"
                }
            }
            bindTimeRange(race.startTime, race.endTime, itemView)
            itemView.findViewById<TextView>(R.id.tv_room_race_address).text = race.address
            itemView.findViewById<TextView>(R.id.tv_room_race_tip).text = race.tip
        }
    }

    /**
     * The holder is stored rather than a position, and its layoutPosition is read at tap time, so
     * the reported position follows later moves of the item.
     */
    inner class RaceItemClickListener constructor(
        private val viewHolder: RecyclerView.ViewHolder,
        url: String?,
        private val status: Int
    ) : View.OnClickListener {
        private val url: String

        /**
         * Passes the adapter, the tapped view, the URL, the holder's current layout position and
         * the status code (10, 11 or 12 as set by the holders) to the registered
         * RaceChildClickListener, then records the click with TrackUtils.
         */
        override fun onClick(v: View) {
            childClickListener.onItemEvent(this@RaceHomePageRecyclerViewAdapter, v,
                url, viewHolder.layoutPosition, status)

            // 自动埋点用法
            TrackUtils.trackViewOnClick(v)
        }

        /**
         * A null URL is stored as an empty string, so onItemEvent never receives null from this
         * listener.
         */
        init {
            this.url = url ?: ""
        }
    }

    /**
     * Example: "85" becomes "85.00"; ".00" (index 2 to 5) is set to 30sp, " 分" (5 to 7) to 25sp,
     * and indices 0 to 6 are black. The integer part keeps the TextView's own size, and a value
     * that already has a dot, such as "12.5", is used as given.
     */
    private fun setPriceText(priceTv: TextView, price: String) {
        var price = price
        if (TextUtils.isEmpty(price)) {
            price = "0.00"
        } else if (!price.contains(".")) {
            price = "$price.00"
        }

        val index = price.indexOf(".")
        val ssb = SpannableStringBuilder(price)
        ssb.setSpan(
            AbsoluteSizeSpan(DensityUtil.spToPx(context, 30f).toInt()),
            index, price.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // The appended text is a space plus one character, so price.length + 2 is exactly its end,
        // and the black span up to price.length + 1 covers the number and the space.
        ssb.append(" 分")
        ssb.setSpan(
            AbsoluteSizeSpan(DensityUtil.spToPx(context, 25f).toInt()),
            price.length,
            price.length.plus(2),
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        ssb.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(context, R.color.black)),
            0,
            price.length.plus(1),
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        priceTv.text = ssb
    }

    /**
     * The prefix has four characters, so the finished count starts at index 4; for 3 of 10 the
     * blue span covers 4 to 5 and the grey span covers "/10套" from 5 to 9.
     */
    private fun setPracticedText(view: TextView, finished: Int, total: Int) {
        val ssb = SpannableStringBuilder("已练习：")
        ssb.append(finished.toString())
            .setSpan(
                ForegroundColorSpan(Color.parseColor("#20b3ff")),
                4, finished.toString().length + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        var length = ssb.length
        val finishedBooks = "/$total" + "套"
        ssb.append(finishedBooks)
            .setSpan(
                ForegroundColorSpan(Color.parseColor("#999999")),
                length, length + finishedBooks.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        view.text = ssb
    }

    /**
     * Each segment records the builder length before appending, so every color span covers only
     * its own segment; "套试卷，含" has five characters and "道题" has two, which is why those offsets
     * are fixed.
     */
    private fun setPaperSummary(view: TextView, nums: Int, questionNums: Int) {
        val ssb = SpannableStringBuilder("共")
        ssb.append(nums.toString())
            .setSpan(
                ForegroundColorSpan(Color.parseColor("#20b3ff")),
                1, nums.toString().length + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        var length = ssb.length
        ssb.append("套试卷，含")
            .setSpan(
                ForegroundColorSpan(Color.parseColor("#333333")),
                length, length + 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        length = ssb.length
        ssb.append(questionNums.toString())
            .setSpan(
                ForegroundColorSpan(Color.parseColor("#20b3ff")),
                length, length + questionNums.toString().length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        length = ssb.length
        ssb.append("道题")
            .setSpan(
                ForegroundColorSpan(Color.parseColor("#333333")),
                length, length + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        view.text = ssb
    }


    /**
     * Must be called before any tap reaches RaceItemClickListener, since childClickListener is
     * lateinit.
     */
    fun setChildClickListener(listener: RaceChildClickListener) {
        this.childClickListener = listener
    }


    /**
     * Expects the formatted times to have the date and the clock time separated by a space. The
     * layouts passed in must contain the duration, date, weekday and time TextViews, which is true
     * for the practice, not-started and room race cards that call this.
     */
    private fun bindTimeRange(startTime: String, endTime: String, view: View) {

        val formattedStartTime = TimeUtils.formatYearMonthDayTime(startTime)
        val startTimeParts = formattedStartTime.split(" ")

        val formattedEndTime = TimeUtils.formatYearMonthDayTime(endTime)
        val endTimeParts = formattedEndTime.split(" ")


        val startTimeDay = TimeUtils.getWeekdayName(startTime)
        val endTimeDay = TimeUtils.getWeekdayName(endTime)

        val duration = TimeUtils.formatDuration(startTime, endTime)
        view.findViewById<TextView>(R.id.tv_duration).text = duration


        // When a formatted time has fewer than two parts, the date, weekday and time views are
        // left unchanged, so a recycled view keeps the previous item's values.
        if (startTimeParts.size >= 2) {
            view.findViewById<TextView>(R.id.tv_start_date).text = startTimeParts[0]
            view.findViewById<TextView>(R.id.tv_start_day).text = startTimeDay
            view.findViewById<TextView>(R.id.tv_start_time).text = startTimeParts[1]
        }

        if (endTimeParts.size >= 2) {
            view.findViewById<TextView>(R.id.tv_end_date).text = endTimeParts[0]
            view.findViewById<TextView>(R.id.tv_end_day).text = endTimeDay
            view.findViewById<TextView>(R.id.tv_end_time).text = endTimeParts[1]
        }
    }

    /**
     * Creates the inflater from the constructor's context; it runs after the property
     * declarations, so inflater is set before any adapter callback.
     */
    init {
        inflater = LayoutInflater.from(context)
    }

}
