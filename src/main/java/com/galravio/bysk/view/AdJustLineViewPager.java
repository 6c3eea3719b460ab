/*
 * Inflates the adjustment layout once in the constructor and hands it out through getView. The
 * five buttons do nothing until init attaches their click handlers. The listener is read at click
 * time, so it may be set before or after init.
 */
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
public class AdJustLineViewPager extends BasePager {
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
        // ids and types are parallel arrays: the button at index i reports types[i], so both must
        // keep the same order and length.
        int[] ids = {R.id.adjust_left, R.id.adjust_right, R.id.adjust_up, R.id.adjust_down, R.id.adjust_next};
        int[] types = {CalibrationActivity.LEFT, CalibrationActivity.RIGHT, CalibrationActivity.UP, CalibrationActivity.DOWN, CalibrationActivity.NEXT};
        for (int i = 0; i < ids.length; i++) {
            // Each pass needs its own final copy of the code, because the anonymous listener
            // captures it and runs long after the loop has moved on.
            final int type = types[i];
            mView.findViewById(ids[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener set, a click is dropped rather than failing.
                    if (onSettingOnClickListener != null) {
                        onSettingOnClickListener.nextOnClickListener(type);
                    }
                }
            });
        }
    }

    @Override
    public void initData() {
    }

    @Override
    public void onDestroy() {
    }
}
