/*
 * Shows a race list that mixes header rows and race rows, telling them apart only by the entity's
 * title. A non-blank title makes a header that shows just that title, and a null or blank title
 * makes a race row. getLayoutForItem and bindItem both go through getTitleType, so the chosen
 * layout and the bound views always agree. Race rows show the stage name, start and end dates with
 * weekday and time, a status label and two optional tags. clearNewTag edits one entity's flag and
 * requests a rebind, so bindItem then hides the new tag.
 */
package com.lanvifen.race.adapter

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.lanvifen.race.R
import com.lanvifen.race.entity.RaceCenterModifyEntity
import com.lanvifen.race.utils.TimeUtils
import com.superrecycleview.superlibrary.adapter.BaseViewHolder
import com.superrecycleview.superlibrary.adapter.SuperBaseAdapter
import kotlinx.android.synthetic.main.item_race_new_layout.view.*

class RaceCenterNewAdapter(mContext: Context) : SuperBaseAdapter<RaceCenterModifyEntity>(mContext) {

    // Used for colour lookups in the status branches.
    private var context = mContext

    override fun convert(viewHolder: BaseViewHolder, item: RaceCenterModifyEntity, position: Int) {
        bindItem(viewHolder, item, position)
    }

    override fun getItemViewLayoutId(viewType: Int, item: RaceCenterModifyEntity): Int {
        return getLayoutForItem(viewType, item)
    }

    protected fun bindItem(viewHolder: BaseViewHolder, item: RaceCenterModifyEntity, position: Int) {

        when (getTitleType(item.title)) {
            0 -> {
                (viewHolder.getView(R.id.tv_item_race_title) as TextView?)?.text = item.title
            }
            1 -> {
                // Expects the formatted string to contain a space between date and time: index 0
                // is the date and index 1 is the time.
                val from =
                    TimeUtils.formatYearMonthDayTime(item.startTime).split(" ")
                val last =
                    TimeUtils.formatYearMonthDayTime(item.endTime).split(" ")
                val dateStartTime = TimeUtils.getWeekdayName(item.startTime)
                val dateEndTime = TimeUtils.getWeekdayName(item.endTime)

                viewHolder.itemView.apply {
                    tv_race_stageName.text = item.stageName
                    tv_race_start_date.text = "${from[0]} $dateStartTime"
                    tv_race_start_hour.text = from[1]
                    tv_race_end_date.text = "${last[0]} $dateEndTime"
                    tv_race_end_hour.text = last[1]

                    // Status codes 0, 2 and 4 are waiting states shown in grey, and 1, 3 and 5 are
                    // actions shown in orange. A null or other code matches no branch and leaves
                    // the label's text and colour as they were.
                    when (item.status?.toInt()) {
                        0 -> {
                            tv_item_race_status.text = "练习尚未开始"
                            tv_item_race_status.setTextColor(
                                ContextCompat.getColor(this@RaceCenterNewAdapter.context, R.color.custom_text_color_6)
                            )
                        }
                        1 -> {
                            tv_item_race_status.text = "开始练习"
                            tv_item_race_status.setTextColor(
                                ContextCompat.getColor(this@RaceCenterNewAdapter.context, R.color.textOrange)
                            )
                        }
                        2 -> {
                            tv_item_race_status.text = "测评尚未开始"
                            tv_item_race_status.setTextColor(
                                ContextCompat.getColor(this@RaceCenterNewAdapter.context, R.color.custom_text_color_6)
                            )
                        }
                        3 -> {
                            tv_item_race_status.text = "开始测评"
                            tv_item_race_status.setTextColor(
                                ContextCompat.getColor(tv_item_race_status.context, R.color.textOrange)
                            )
                        }
                        4 -> {
                            tv_item_race_status.text = "测评结果待公布"
                            tv_item_race_status.setTextColor(
                                ContextCompat.getColor(this@RaceCenterNewAdapter.context, R.color.custom_text_color_6)
                            )
                        }
                        5 -> {
                            tv_item_race_status.text = "查看榜单"
                            tv_item_race_status.setTextColor(
                                ContextCompat.getColor(tv_item_race_status.context, R.color.textOrange)
                            )
                        }
                    }

                    // Flags are compared as strings: only "1" shows a tag, and any other value,
                    // including null, hides it.
                    if (item.machine == "1") {
                        tv_race_room_race_tag.visibility = View.VISIBLE
                    } else {
                        tv_race_room_race_tag.visibility = View.GONE
                    }

                    if (item.new == "1") {
                        tv_race_new_tag.visibility = View.VISIBLE
                    } else {
                        tv_race_new_tag.visibility = View.GONE
                    }
                }
            }
        }
    }

    fun clearNewTag(position: Int) {
        if (position >= itemCount) return
        // Adapter position is taken as one ahead of the data index, so position 3 updates
        // mData[2]; the guard returns for positions at or beyond itemCount.
        val entity = mData[position - 1]
        entity.new = "0"
        mData[position - 1] = entity
        // Rebinds the row, where new no longer being "1" hides the new tag.
        notifyItemChanged(position)
    }

    protected fun getLayoutForItem(viewType: Int, item: RaceCenterModifyEntity?): Int {
        // viewType is ignored; a null item has a null title and so gets the race layout.
        return when (getTitleType(item?.title)) {
            1 -> {
                R.layout.item_race_new_layout
            }
            else -> {
                R.layout.item_race_head_layout
            }
        }
    }

    private fun getTitleType(title: String?): Int {
        // Returns 1 for null, empty or whitespace-only titles, and 0 otherwise.
        return if (title.isNullOrBlank()) 1 else 0
    }

    override fun setOnItemClickListener(onItemClickListener: SuperBaseAdapter.OnItemClickListener?) {
        // Only delegates to the base adapter.
        super.setOnItemClickListener(onItemClickListener)
    }
}
