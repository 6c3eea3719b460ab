package com.galravio.bysk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import android.widget.ToggleButton;

import com.galravio.bysk.utils.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends StandInTest {
    @Test
    public void playIconsOpenTheirOwnChannels() throws Exception {
        MainActivity activity = open();
        activity.findViewById(R.id.realtime_play1).performClick();
        activity.findViewById(R.id.realtime_play4).performClick();
        // Two channels mean two decoder threads, and each must be fed every served unit.
        await(() -> decoded.size() == 2 && decoded.values().stream().allMatch(frames -> frames.size() >= NAL_UNITS.length)
                && playing(activity, 0) && playing(activity, 3));
        assertTrue(received("\"cmd\":\"real_media\"", "\"channel\":0"));
        assertTrue(received("\"cmd\":\"real_media\"", "\"channel\":3"));
        for (List<byte[]> frames : decoded.values()) {
            for (int i = 0; i < NAL_UNITS.length; i++) {
                assertArrayEquals(NAL_UNITS[i], frames.get(i));
            }
        }
        // With channels 0 and 3 playing, the first frame is expected to be half the screen width
        // less 5 pixels.
        assertEquals(CommonUtil.getScreenWidth(activity) / 2 - 5, activity.findViewById(TEXTURES[0]).getLayoutParams().width);
        assertFalse(playing(activity, 1) || playing(activity, 2));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.realtime_play2).getVisibility());

        server.stop();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // After the link drops, channel 0 shows its play icon again and channel 3's play toggle is
        // unchecked.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.realtime_play1).getVisibility());
        assertFalse(((ToggleButton) activity.findViewById(R.id.toggle_play4)).isChecked());

        startServer(null, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Frames that come while the channel has no surface are dropped; it decodes once the surface comes.
        TextureView first = activity.findViewById(TEXTURES[0]);
        first.getSurfaceTextureListener().onSurfaceTextureDestroyed(new SurfaceTexture(0));
        activity.findViewById(R.id.realtime_play1).performClick();
        await(() -> received("\"video_address\":\"v7_0\"", "};") && playing(activity, 0));
        // The decoder count is taken while the surface is gone, so a larger count afterwards shows
        // decoding began only when the surface returned.
        int decoders = decoded.size();
        first.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        await(() -> decoded.size() > decoders);
    }

    @Test
    public void onlyAStatusTwoMediaAnswerOpensItsFoldedChannel() throws Exception {
        MainActivity activity = open();
        // With the media session mapped to 1, neither the status-1 answer nor the status-2 answer
        // for the register session may start anything. Only the last answer opens channel 1, and
        // it does so with exactly one "/" request.
        dataService.typeMap.put("media", 1);
        activity.onData("{\"session\":\"media\",\"status\":1,\"media_address\":{\"video_address\":\"v7_8\"}}");
        activity.onData("{\"session\":\"register\",\"status\":2,\"media_address\":{\"video_address\":\"v7_8\"}}");
        activity.onData("{\"session\":\"media\",\"status\":2,\"media_address\":{\"video_address\":\"v7_9\"}}");
        await(() -> playing(activity, 1));
        assertEquals(1, server.received.stream().filter(request -> request.startsWith("/")).count());
        assertFalse(playing(activity, 0));
    }
}
