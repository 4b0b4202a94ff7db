package com.lanvifen.race.activity.userhome

import com.lanvifen.race.base.BaseFragment

class UserHomeMainFragment : BaseFragment() {
    override fun getLayoutId(): Int = 0

    companion object {
        const val avatarFileName = "avatar.jpg"
    }
}
