/*
 * Shows schools in a SuperBaseAdapter list that uses one row layout. Both overrides cast each item
 * to SchoolEntity? and hand off to helpers, so the data list is expected to hold SchoolEntity
 * objects or nulls.
 */
package com.lanvifen.race.adapter

import android.content.Context
import com.lanvifen.race.R
import com.lanvifen.race.entity.SchoolEntity
import com.superrecycleview.superlibrary.adapter.BaseViewHolder
import com.superrecycleview.superlibrary.adapter.SuperBaseAdapter

class SelectSchoolRvSchoolAdapter(
    private val mContext: Context,
    mData: List<*>
) : SuperBaseAdapter<Any?>(mContext, mData) {


    override fun convert(
        holder: BaseViewHolder?,
        o: Any?,
        position: Int
    ) {
        convertSchool(
            holder,
            o as SchoolEntity?,
            position
        )
    }

    protected fun convertSchool(
        holder: BaseViewHolder?,
        entity: SchoolEntity?,
        position: Int
    ) {
        // A null holder skips binding, and a null entity passes a null name to setText.
        holder?.setText(
            R.id.tvSchool,
            entity?.schoolName
        )
    }

    override fun getItemViewLayoutId(
        position: Int,
        o: Any?
    ): Int {
        return getSchoolLayoutId(
            position,
            o as SchoolEntity?
        )
    }

    protected fun getSchoolLayoutId(
        position: Int,
        entity: SchoolEntity?
    ): Int {
        // Every position gets the same layout, so the list has a single view type.
        return R.layout.item_stu_select_school
    }

}
