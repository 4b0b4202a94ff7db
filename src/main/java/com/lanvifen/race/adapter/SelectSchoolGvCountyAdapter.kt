/*
 * Backs a grid of county names for the school picker with a BaseAdapter. updateCounties swaps in a
 * new county list and refreshes the grid. getView recycles rows through a CountyViewHolder kept in
 * each view's tag, so the TextView is looked up only when a row is first inflated. Count and item
 * come from the same list, and the position is used as the id.
 */
package com.lanvifen.race.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.lanvifen.race.R
import com.lanvifen.race.entity.ProvinceEntity

/**
 *
 * @descprition:选择学校省--县区域--SelectSchoolGvCountyAdapter
 * @file:SelectSchoolGvCountyAdapter
 */
class SelectSchoolGvCountyAdapter(private val mContext: Context) : BaseAdapter() {
    /**
     * Starts empty, so the grid shows nothing until updateCounties receives a non-empty list.
     */
    private var mCounties = ArrayList<ProvinceEntity.CityEntity.CountyEntity>()


    fun updateCounties(list: List<ProvinceEntity.CityEntity.CountyEntity>) {
        // An empty list is ignored and the counties already shown stay in place. A non-empty list
        // is cast and kept as the same list object rather than copied.
        if (list.isNotEmpty()) {
            mCounties = list as ArrayList<ProvinceEntity.CityEntity.CountyEntity>
            notifyDataSetChanged()
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var countyViewHolder: CountyViewHolder
        val service = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        var result = convertView
        // Only a fresh row is inflated and given a holder. A recycled row reuses the holder stored
        // in its tag.
        if (convertView == null) {
            result = service.inflate(R.layout.item_search_school_gridview, parent, false)
            countyViewHolder = CountyViewHolder()
            countyViewHolder.setDistrictView(result.findViewById(R.id.tvDistrict))
            result.tag = countyViewHolder
        } else {
            countyViewHolder = convertView.tag as CountyViewHolder
        }
        val districtView = countyViewHolder.getDistrictView()
        districtView?.text = mCounties[position].countyName
        return result!!
    }

    override fun getItem(position: Int): Any {
        return mCounties[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return mCounties.size
    }

    inner class CountyViewHolder {
        private var districtView: TextView? = null

        fun getDistrictView(): TextView? {
            return districtView
        }

        fun setDistrictView(districtView: TextView?) {
            this.districtView = districtView
        }
    }

}
