/*
 * Feeds a RecyclerView whose first row is a fixed title and whose other rows are recommended
 * courses, so adapter position p shows items[p - 1] and the count is always one more than the list
 * size. Course rows bind the cover, title, start date, price and participant count. A click on a
 * course row opens the course detail screen for that row's course. setItems only replaces the list
 * contents; the view refreshes only when a notify call is made elsewhere.
 */
package com.lanvifen.race.adapter

import android.content.Intent
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.lanvifen.autotrack.TrackUtils
import com.lanvifen.race.ImageLoader2
import com.lanvifen.race.R
import com.lanvifen.race.activity.course.CourseDetailActivity
import com.lanvifen.race.entity.CourseItemEntity
import com.lanvifen.race.utils.TimeUtils
import java.text.SimpleDateFormat
import java.util.Locale

class RecommendCourseAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object

    /**
     * Backing list that setItems copies into; onBindViewHolder and the click listener both index
     * it with position minus one.
     */
    private val items: MutableList<CourseItemEntity> = arrayListOf()

    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // View type 0 is the title row, which is inflated without any binding; every other type
        // gets a course row.
        return if (viewType == 0) {
            val view: View = LayoutInflater.from(group.context).inflate(R.layout.recommend_coure_title, group, false)
            RecommendHolder(view)
        } else RecommendCourseHolder(LayoutInflater.from(group.context).inflate(R.layout.home_course_item, group, false))
    }

    override fun getItemCount(): Int {
        return items.size + 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is RecommendCourseHolder) {
            // The title holder at position 0 is skipped, so position 1 binds items[0].
            holder.bind(items[position - 1])
        }
    }

    fun setItems(list: List<CourseItemEntity>) {
        items.clear()
        items.addAll(list)
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) 0 else 1
    }

    class RecommendHolder(itemView: View) : RecyclerView.ViewHolder(itemView)


    inner class RecommendCourseHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(bean: CourseItemEntity) {
            ImageLoader2.with(itemView.context)
                    .load(bean.publicizeImg)
                    .placeholder(R.mipmap.ic_course_placeholder)
                    .transform(RoundedCorners(20)).into(itemView.findViewById<AppCompatImageView>(R.id.course_iv_item))
            itemView.findViewById<AppCompatTextView>(R.id.course_tv_title).text = bean.title
            // The date pattern shows month and day with Chinese unit characters in the CHINA
            // locale.
            itemView.findViewById<AppCompatTextView>(R.id.course_tv_time).text = "${
            TimeUtils.formatTimestamp(bean.startTime, SimpleDateFormat("MM月dd号", Locale.CHINA))
            } 开课"
            // Only the exact string "0" counts as free here; "0.00" is shown as a price. The early
            // return comes after the original-price view is hidden.
            if (bean.currentCost == "0") {
                itemView.findViewById<AppCompatTextView>(R.id.course_tv_cur_cost).text = "免费"
                itemView.findViewById<AppCompatTextView>(R.id.course_tv_origin_cost).visibility = View.INVISIBLE
                itemView.findViewById<AppCompatTextView>(R.id.course_tv_people).text = "已有${bean.joinNum}人参加"
                return
            }
            itemView.findViewById<AppCompatTextView>(R.id.course_tv_cur_cost).text = ("￥" + bean.currentCost)
            // As with currentCost, only the exact string "0" hides the original price.
            if (bean.originCost == "0")
                itemView.findViewById<AppCompatTextView>(R.id.course_tv_origin_cost).visibility = View.INVISIBLE
            else {
                // The explicit VISIBLE is needed because a recycled holder may have had this view
                // hidden by a free row or a zero-original-price row.
                itemView.findViewById<AppCompatTextView>(R.id.course_tv_origin_cost).visibility = View.VISIBLE
                itemView.findViewById<AppCompatTextView>(R.id.course_tv_origin_cost).text = "￥${bean.originCost}"
                // For example, currentCost "9.9" and originCost "19.9" show "￥9.9" and a struck
                // "￥19.9".
                itemView.findViewById<AppCompatTextView>(R.id.course_tv_origin_cost).paintFlags = itemView.findViewById<AppCompatTextView>(R.id.course_tv_origin_cost).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            }


            itemView.findViewById<AppCompatTextView>(R.id.course_tv_people).text = "已有${bean.joinNum}人参加"

        }

        init {
            // Set once per holder; the course id is read at click time from layoutPosition - 1, so
            // it follows whichever course the holder currently shows.
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val intentCourseDetail = Intent(itemView.context, CourseDetailActivity::class.java)
                    // NEW_TASK lets the start succeed when itemView's context is not an Activity.
                    intentCourseDetail.flags=Intent.FLAG_ACTIVITY_NEW_TASK
                    intentCourseDetail.putExtra("courseID", items[layoutPosition - 1].id)
                    itemView.context.startActivity(intentCourseDetail)
                    TrackUtils.trackViewOnClick(v)
                }
            })

        }
    }

}
