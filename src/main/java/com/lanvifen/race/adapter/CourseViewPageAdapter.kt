/*
 * Pages through a fixed list of prebuilt views: each page adds the view at its position to the
 * container and uses that view itself as the page key, then removes it again when the page is
 * destroyed.
 */
package com.lanvifen.race.adapter

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import java.util.ArrayList

class CourseViewPageAdapter(private val mData: ArrayList<View>) : PagerAdapter() {

    override fun isViewFromObject(view: View, `object`: Any) = view == `object`

    override fun getCount() = mData.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        //一个Item中的视图内容
        container.addView(mData[position])
        return mData[position]
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(mData[position])
    }

}
