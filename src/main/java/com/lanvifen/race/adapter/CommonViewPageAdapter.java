/*
 * Shows a fixed list of prebuilt views as ViewPager pages. When the pager asks for a page, the
 * view at that position is added to the container and returned as the page key; when the pager
 * destroys the page, the view is removed.
 */
package com.lanvifen.race.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * 通用适配器
 */

public class CommonViewPageAdapter extends PagerAdapter {
    private List<View> views;
    public CommonViewPageAdapter(List<View> views) {
        this.views = views;
    }


    @Override
    public int getCount() {
        // A null list gives zero pages, so the pager never calls instantiateItem and views.get is
        // never reached.
        return this.views == null ? 0 : views.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // The key returned from instantiateItem is the view itself, so a plain identity check
        // matches a page to its view.
        return view == object;
    }

    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = views.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

}
