package com.galravio.bysk.view;

import android.app.Activity;
import android.view.View;

import com.galravio.bysk.CalibrationActivity;
import com.galravio.bysk.R;
import com.galravio.bysk.interfas.BasePager;

/**
 * The calibration screen's line-adjustment page: its controls pass CalibrationActivity's LEFT,
 * RIGHT, UP, DOWN and NEXT codes to the listener.
 */
public class AdJustLineViewPager extends BasePager implements View.OnClickListener {
    private final View mView;
    private OnSettingOnClickListener onSettingOnClickListener;

    public interface OnSettingOnClickListener {
        void nextOnClickListener(int type);
    }

    public AdJustLineViewPager(Activity activity) {
        mView = View.inflate(activity, R.layout.pager_adjust_line, null);
    }

    public void setOnSettingOnClickListener(OnSettingOnClickListener onSettingOnClickListener) {
        this.onSettingOnClickListener = onSettingOnClickListener;
    }

    @Override
    public View getView() {
        return mView;
    }

    @Override
    public void init() {
        for (int id : new int[]{R.id.adjust_left, R.id.adjust_right, R.id.adjust_up, R.id.adjust_down, R.id.adjust_next}) {
            mView.findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void initData() {
    }

    @Override
    public void onClick(View v) {
        int type = CalibrationActivity.NEXT;
        switch (v.getId()) {
            case R.id.adjust_left:
                type = CalibrationActivity.LEFT;
                break;
            case R.id.adjust_right:
                type = CalibrationActivity.RIGHT;
                break;
            case R.id.adjust_up:
                type = CalibrationActivity.UP;
                break;
            case R.id.adjust_down:
                type = CalibrationActivity.DOWN;
                break;
        }
        if (onSettingOnClickListener != null) {
            onSettingOnClickListener.nextOnClickListener(type);
        }
    }

    @Override
    public void onDestroy() {
    }
}
