package com.lanvifen.race.adapter

import android.view.View

/**
 *
 * @descprition:学生选择学校

 */
class StuSelectSchoolPageAdapter(mViewList: List<View>) :
    CommonViewPageAdapter(mViewList) {

}
