/*
 * Binds course entries into rows of a single layout for a SuperBaseAdapter list. Each bind loads
 * the cover image, fills title, learner count and start date, then picks one of three price
 * displays: purchased, free or paid. setCostVisible(true) runs first on every bind to reset the
 * three price views, so a recycled row never keeps the previous item's arrangement before the
 * chosen branch adjusts it. The image load needs the stored context to be an Activity.
 */
package com.lanvifen.race.adapter

import android.app.Activity
import android.content.Context
import android.graphics.Paint
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.lanvifen.race.ImageLoader2
import com.lanvifen.race.R
import com.lanvifen.race.entity.CourseItemEntity
import com.lanvifen.race.utils.TimeUtils
import com.superrecycleview.superlibrary.adapter.BaseViewHolder
import com.superrecycleview.superlibrary.adapter.SuperBaseAdapter
import java.text.SimpleDateFormat
import java.util.Locale

class CourseListAdapter(context: Context) : SuperBaseAdapter<CourseItemEntity>(context) {

    /**
     * Kept from the constructor so bindCourse can cast it to Activity and check isFinishing before
     * starting an image load.
     */
    private var context: Context? = context

    override fun convert(viewHolder: BaseViewHolder?, item: CourseItemEntity?, position: Int) {
        bindCourse(viewHolder, item, position)
    }

    override fun getItemViewLayoutId(viewType: Int, item: CourseItemEntity?): Int {
        return getCourseLayoutId(viewType, item)
    }

    protected fun bindCourse(viewHolder: BaseViewHolder?, item: CourseItemEntity?, position: Int) {
        // The base adapter's convert passes a nullable holder and item; if either is null the row
        // is left as it was.
        if (item == null || viewHolder == null) {
            return
        }
        val activity = (context as Activity)
        // Skips the image request once the activity is finishing; the text fields are still
        // filled.
        if (!activity.isFinishing) {
            ImageLoader2.with(activity)
                    .load(item.publicizeImg)
                    .placeholder(R.mipmap.ic_course_placeholder)
                    .apply(RequestOptions()
                            .transform(CenterCrop(), RoundedCorners(20)))
                    .into(viewHolder.itemView.findViewById<AppCompatImageView>(R.id.course_iv_item))
        }
        viewHolder.itemView.findViewById<AppCompatTextView>(R.id.course_tv_title).text = item.title
        viewHolder.itemView.findViewById<AppCompatTextView>(R.id.course_tv_people).text = "${item.joinNum}人正在学习"
        // The date pattern shows only month and day, with Chinese unit characters, in the CHINA
        // locale.
        val formatTimestamp = TimeUtils.formatTimestamp(item.startTime, SimpleDateFormat("MM月dd日", Locale.CHINA))
        viewHolder.itemView.findViewById<AppCompatTextView>(R.id.course_tv_time).text = "$formatTimestamp 开课"
        setCostVisible(viewHolder.itemView, true)
        if (item.isPurchased) {
            viewHolder.itemView.findViewById<AppCompatTextView>(R.id.course_tv_state).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<AppCompatTextView>(R.id.course_tv_state).text = "已购买"
            viewHolder.itemView.findViewById<AppCompatTextView>(R.id.course_tv_state).setTextColor(ContextCompat.getColor(viewHolder.itemView.context, R.color.custom_text_color_6))
        } else {
            // A blank value or any value that parses to zero counts as free, so "0" and "0.00"
            // both get the free label; a purchased course never reaches this check.
            if (item.currentCost.isBlank() || 0.0 == item.currentCost.toDouble()) {
                viewHolder.itemView.findViewById<AppCompatTextView>(R.id.course_tv_state).visibility = View.VISIBLE
                viewHolder.itemView.findViewById<AppCompatTextView>(R.id.course_tv_state).text = "免费"
                viewHolder.itemView.findViewById<AppCompatTextView>(R.id.course_tv_state).setTextColor(ContextCompat.getColor(viewHolder.itemView.context, R.color.FF2121))
            } else {
                // Switches to the paid layout, with the state label gone and both price views
                // visible.
                setCostVisible(viewHolder.itemView, false)
                viewHolder.itemView.findViewById<AppCompatTextView>(R.id.course_tv_cur_cost).text = "￥${item.currentCost}"
                if (item.originCost.isBlank() || 0.0 == item.originCost.toDouble()) {
                    // INVISIBLE rather than GONE keeps the original-price view's space in the
                    // layout when there is no original price.
                    viewHolder.itemView.findViewById<AppCompatTextView>(R.id.course_tv_origin_cost).visibility = View.INVISIBLE
                } else {
                    viewHolder.itemView.findViewById<AppCompatTextView>(R.id.course_tv_origin_cost).text = "原价：￥${item.originCost}"
                    // Adds strike-through to the existing paint flags; for example, currentCost
                    // "19.9" and originCost "29.9" show "￥19.9" beside a struck "原价：￥29.9".
                    viewHolder.itemView.findViewById<AppCompatTextView>(R.id.course_tv_origin_cost).paint.flags = viewHolder.itemView.findViewById<AppCompatTextView>(R.id.course_tv_origin_cost).paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
                }
            }
        }
    }


    /**
     * 展示优惠|原价
     */
    private fun setCostVisible(view: View, visibility: Boolean) {
        // true shows only the state label, with the current price INVISIBLE and the original price
        // GONE; false hides the label and shows both prices.
        if (visibility) {
            view.findViewById<AppCompatTextView>(R.id.course_tv_state).visibility = View.VISIBLE
            view.findViewById<AppCompatTextView>(R.id.course_tv_cur_cost).visibility = View.INVISIBLE
            view.findViewById<AppCompatTextView>(R.id.course_tv_origin_cost).visibility = View.GONE
        } else {
            view.findViewById<AppCompatTextView>(R.id.course_tv_state).visibility = View.GONE
            view.findViewById<AppCompatTextView>(R.id.course_tv_cur_cost).visibility = View.VISIBLE
            view.findViewById<AppCompatTextView>(R.id.course_tv_origin_cost).visibility = View.VISIBLE
        }
    }

    protected fun getCourseLayoutId(viewType: Int, item: CourseItemEntity?): Int {
        // Ignores viewType and item, so every row uses the same layout.
        return R.layout.home_course_item
    }

}
