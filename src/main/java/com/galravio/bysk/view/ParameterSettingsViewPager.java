/*
 * Inflates the parameter layout once in the constructor and returns it from getView; init,
 * initData and onDestroy do nothing, so the page holds no state beyond that view.
 */
package com.galravio.bysk.view;

import android.app.Activity;
import android.view.View;

import com.galravio.bysk.R;
import com.galravio.bysk.interfas.BasePager;

/**
 * The calibration screen's parameter page: a plain page.
 */
public class ParameterSettingsViewPager extends BasePager {
    private final View mView;

    public ParameterSettingsViewPager(Activity activity) {
        mView = View.inflate(activity, R.layout.pager_parameter_settings, null);
    }

    @Override
    public View getView() {
        return mView;
    }

    @Override
    public void init() {
    }

    @Override
    public void initData() {
    }

    @Override
    public void onDestroy() {
    }
}
