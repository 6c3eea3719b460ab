package com.galravio.bysk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.AudioTrack;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalibrationActivityTest extends StandInTest {

    @Test
    public void playsChannelTwoAndReconnectsAfterTheLinkDrops() throws Exception {
        CalibrationActivity activity = launch(CalibrationActivity.class);
        SurfaceView surfaceView = activity.findViewById(R.id.calibration_sv);
        // Each registered callback is told the surface exists, which playback needs before it can
        // start.
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surfaceView.getHolder());
        }
        // One decoder thread must have taken at least the first three units (SPS, PPS and IDR)
        // before the byte-exact comparison below.
        await(() -> !decoded.isEmpty() && decoded.values().iterator().next().size() >= 3);
        assertTrue(received("\"cmd\":\"register\"", "\"id\":\"u1\""));
        assertTrue(received("\"cmd\":\"real_media\"", "\"channel\":2"));
        assertTrue(received("/{", "\"video_address\":\"v7_2\"", "};"));
        List<byte[]> frames = decoded.values().iterator().next();
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(NAL_UNITS[i], frames.get(i));
        }

        activity.findViewById(R.id.adjust_left).performClick();
        assertEquals("test", ShadowToast.getTextOfLatestToast());

        // Stopping the server drops the link; the dialog that follows is answered only after a
        // fresh server is up, so the reconnect has somewhere to go.
        server.stop();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        startServer(null, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A malformed chunk does not hold back the answers after it.
        activity.onData("{\"session\":\"a\",\"status\":1}{\"session\":\"b\",\"status\":1}");
        // A request for channel 3 made after reconnecting must reach the server, and the answer
        // carries v7_3.
        dataService.realMediaReq(USER, VEHICLE, 3, 1, 1);
        await(() -> received("\"video_address\":\"v7_3\"", "};"));

        // Leaving the screen releases its audio output.
        controller.destroy();
        assertEquals(AudioTrack.STATE_UNINITIALIZED, ((AudioTrack) ReflectionHelpers.getField(activity, "audioTrack")).getState());
    }
}
