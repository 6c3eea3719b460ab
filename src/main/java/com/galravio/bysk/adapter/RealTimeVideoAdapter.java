/*
 * Pager adapter over a fixed array of pages, each page's one view standing for its position.
 */
package com.galravio.bysk.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.galravio.bysk.interfas.BasePager;

/**
 * Shows each pager's view as one page; the first time a page is shown its init() and then
 * initData() run.
 */
public class RealTimeVideoAdapter extends PagerAdapter {
    private final BasePager[] pagers;
    /**
     * One flag per page, so a page shown again after destroyItem is not initialized twice.
     */
    private final boolean[] initialized;

    public RealTimeVideoAdapter(BasePager[] pagers) {
        this.pagers = pagers;
        this.initialized = new boolean[pagers.length];
    }

    @Override
    public int getCount() {
        return pagers.length;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Pages are keyed by their view, which instantiateItem returns.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        BasePager pager = pagers[position];
        if (!initialized[position]) {
            initialized[position] = true;
            pager.init();
            pager.initData();
        }
        // The page keeps one view, added here and removed in destroyItem.
        container.addView(pager.getView());
        return pager.getView();
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
