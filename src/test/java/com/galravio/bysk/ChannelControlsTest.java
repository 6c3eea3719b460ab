/*
 * Checks the first video frame's gestures on MainActivity. A tap shows its control bar for a
 * limited time. A double tap or a finger spread enlarges the frame over the layout, and the
 * reverse gesture brings back all four frames. A channel's info text clears itself after a delay.
 */
package com.galravio.bysk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galravio.bysk.view.RealTimeVideoPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ChannelControlsTest extends StandInTest {
    private MainActivity activity;

    /**
     * Advances the main looper's clock, so delayed posts such as hiding the bar run without
     * waiting in real time.
     */
    private void idleFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Weights of frames 0-3, then rows 1 and 2. */
    private String weights() {
        int[] ids = {R.id.fragment_real_time_video_first_rl, R.id.fragment_real_time_video_second_rl, R.id.fragment_real_time_video_third_rl,
                R.id.fragment_real_time_video_fourth_rl, R.id.fragment_real_time_video_ll1, R.id.fragment_real_time_video_ll2};
        StringBuilder weights = new StringBuilder();
        for (int id : ids) {
            // Weights are cast to int: "100010" reads as frame 0 and row 1 taking all the space,
            // and "111111" as every frame and both rows sharing it.
            weights.append((int) ((LinearLayout.LayoutParams) activity.findViewById(id).getLayoutParams()).weight);
        }
        return weights.toString();
    }

    /**
     * Builds a touch event with one finger per x value, all at y = 100, each pointer id matching
     * its index.
     */
    private static MotionEvent touch(int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 100;
        }
        return MotionEvent.obtain(0, 0, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void tapsDoubleTapsPinchesAndInfo() throws Exception {
        activity = open();
        activity.findViewById(R.id.realtime_play1).performClick();
        await(() -> playing(activity, 0));
        View texture = activity.findViewById(R.id.fragment_real_time_video_first_sv);
        View bar = activity.findViewById(R.id.layout_control1);

        texture.performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The bar is shown right after the tap and is gone once 5000 ms of looper time have
        // passed.
        idleFor(5000);
        assertEquals(View.GONE, bar.getVisibility());

        // Real time, not only looper time, passes before each pair of taps, keeping the pair apart
        // from earlier taps.
        Thread.sleep(600);
        texture.performClick();
        texture.performClick();
        assertEquals("100010", weights());
        assertEquals("true 0", ShadowLog.getLogsForTag("onScreen").get(0).msg);
        idleFor(1000);
        Thread.sleep(600);
        texture.performClick();
        texture.performClick();
        idleFor(1000);
        assertEquals("111111", weights());

        // The second finger goes down at pointer index 1, as the shifted action encodes. The gap
        // between the fingers grows from 300 to 450 to 700, which must enlarge frame 0.
        texture.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        texture.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 400));
        texture.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 500));
        texture.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 700));
        assertEquals("100010", weights());
        idleFor(1000);
        // Moving the fingers to 100 and 500 narrows the gap from 700 to 400, which after idling
        // restores all four frames.
        texture.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 500));
        idleFor(1000);
        assertEquals("111111", weights());

        RealTimeVideoPager pager = ReflectionHelpers.getField(activity, "realTimeVideoPager");
        // Index 1 writes to the second info view, real_time_info2, and after 3000 ms that view is
        // empty again.
        pager.setInfo(1, "x");
        TextView info = activity.findViewById(R.id.real_time_info2);
        assertEquals("x", info.getText().toString());
        idleFor(3000);
        assertEquals("", info.getText().toString());
    }
}
