package com.lanvifen.race.adapter

import android.view.View

typealias RaceChildClickListener = RaceItemClickListener

/**
 * Both checkPos and position are passed, so a handler can compare the earlier choice with the new
 * one.
 */
interface RaceItemClickListener {
    /**
     * @param adapter 适配器
     * @param checkPos 显示上次选中的位置
     * @param position 用户选择的位置
     */
    fun onItemEvent(adapter: RaceHomePageRecyclerViewAdapter, view: View, instanceId: String, checkPos: Int, position: Int)
}
