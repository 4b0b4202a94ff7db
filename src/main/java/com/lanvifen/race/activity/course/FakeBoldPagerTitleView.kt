/*
 * Extends the color-transition pager title so its text paint becomes fake bold after a and plain
 * again after b. The parent's handling runs first in both.
 */
package com.lanvifen.race.activity.course

import android.content.Context
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView

class FakeBoldPagerTitleView(context: Context) : ColorTransitionPagerTitleView(context) {

    override fun a(index: Int, totalCount: Int) {
        super.a(index, totalCount)
        paint.isFakeBoldText = true
    }

    override fun b(index: Int, totalCount: Int) {
        super.b(index, totalCount)
        paint.isFakeBoldText = false
    }
}
