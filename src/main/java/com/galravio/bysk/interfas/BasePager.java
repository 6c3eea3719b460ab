package com.galravio.bysk.interfas;

import android.view.View;

/**
 * One page of a ViewPager. The adapter runs init() and then initData() once, when the page is
 * first shown.
 */
public abstract class BasePager {
    public abstract View getView();

    public abstract void init();

    public abstract void initData();

    public abstract void onDestroy();
}
