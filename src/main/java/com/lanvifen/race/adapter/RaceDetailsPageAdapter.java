/*
 * Pages through a given list of fragments with a FragmentPagerAdapter: page i is fragments.get(i),
 * and a null list gives zero pages.
 */
package com.lanvifen.race.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * 比赛详情界面的适配器
 */

public class RaceDetailsPageAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments;

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments == null ? 0 : fragments.size();
    }

    /**
     * Passes a null FragmentManager and leaves fragments null, so getCount reports zero pages.
     */
    protected RaceDetailsPageAdapter() {
        super(null);
    }

    public RaceDetailsPageAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }
}
