package com.galravio.bysk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.ToggleButton;


import com.blankj.utilcode.util.UtilsFileProvider;
import com.galravio.bysk.bean.User;
import com.galravio.bysk.bean.Vehicle;
import com.galravio.bysk.service.DataService;
import com.galravio.bysk.service.VideoService;
import com.galravio.bysk.stubs.PlatformServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Runs the stand-in platform server on 127.0.0.1 and hosts the app's screens on it as Android
 * would: the services created and bound, the H.264 decoder recording what it is fed.
 */
public abstract class StandInTest {
    /** A short H.264 stream: SPS, PPS, IDR (type-0 packets), then two P slices (type 1). */
    static final byte[][] NAL_UNITS = {
            {0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1E, 0x11}, {0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80},
            {0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x21, 0x12}, {0, 0, 0, 1, 0x41, (byte) 0x9A, 0x22}, {0, 0, 0, 1, 0x41, (byte) 0x9A, 0x44}};
    /**
     * Passed to the screens as extras; their ids u1 and v7 appear in the expected requests and
     * video addresses.
     */
    static final User USER = new User("u1", "driver");
    static final Vehicle VEHICLE = new Vehicle("v7", "bus");

    protected PlatformServer server;
    protected DataService dataService;
    protected VideoService videoService;
    /**
     * Kept from the last launch so a test can destroy the screen it opened.
     */
    protected ActivityController<? extends Activity> controller;
    /** What each video decoder was fed, by the thread that fed it. */
    protected final Map<Thread, List<byte[]>> decoded = new ConcurrentHashMap<>();

    @Before
    public void startStandIn() throws Exception {
        // Android creates the manifest's providers at start; this one initialises utilcodex.
        Robolectric.buildContentProvider(UtilsFileProvider.class).create();
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> {
            byte[] frame = new byte[in.remaining()];
            in.get(frame);
            decoded.computeIfAbsent(Thread.currentThread(), t -> new CopyOnWriteArrayList<>()).add(frame);
        }));
        // Every test starts with a server that serves the NAL units as video and no audio.
        startServer(null, 0);
    }

    @After
    public void stopStandIn() {
        server.stop();
        // Only launch sets dataService, so tests that never open a screen skip these calls.
        if (dataService != null) {
            dataService.onDestroy();
            videoService.closeSocket();
        }
        ShadowMediaCodec.clearCodecs();
    }

    protected void startServer(byte[] audio, int audioCode) throws Exception {
        // The served video is the NAL units joined end to end, start codes included.
        ByteArrayOutputStream video = new ByteArrayOutputStream();
        for (byte[] unit : NAL_UNITS) {
            video.write(unit);
        }
        server = new PlatformServer(video.toByteArray(), audio, audioCode);
        server.start();
    }

    protected <T extends Activity> T launch(Class<T> screen) {
        Application app = RuntimeEnvironment.getApplication();
        dataService = bind(app, DataService.class);
        videoService = bind(app, VideoService.class);
        Intent intent = new Intent(app, screen).putExtra("userInfo", USER).putExtra("vehicleInfo", VEHICLE);
        // setup takes the screen through its start-up lifecycle until it is visible.
        ActivityController<T> started = Robolectric.buildActivity(screen, intent).setup();
        controller = started;
        return started.get();
    }

    private static <S extends Service> S bind(Application app, Class<S> type) {
        S service = Robolectric.buildService(type).create().get();
        // The binder from onBind(null) is what any bindService for this intent will receive.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), new ComponentName(app, type), service.onBind(null));
        return service;
    }

    static final int[] TEXTURES = {R.id.fragment_real_time_video_first_sv, R.id.fragment_real_time_video_second_sv,
            R.id.fragment_real_time_video_third_sv, R.id.fragment_real_time_video_fourth_sv};
    static final int[] PLAY_ICONS = {R.id.realtime_play1, R.id.realtime_play2, R.id.realtime_play3, R.id.realtime_play4};
    static final int[] PLAY_TOGGLES = {R.id.toggle_play1, R.id.toggle_play2, R.id.toggle_play3, R.id.toggle_play4};

    /** Opens MainActivity with its four surfaces made available, as the display would. */
    protected MainActivity open() {
        MainActivity activity = launch(MainActivity.class);
        for (int id : TEXTURES) {
            TextureView view = activity.findViewById(id);
            // Each texture listener is told that a 320 by 240 surface is ready, which a channel
            // needs before it decodes.
            view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        }
        return activity;
    }

    static boolean playing(MainActivity activity, int channel) {
        // A channel counts as playing only when its play icon is gone and its play toggle is
        // checked.
        return activity.findViewById(PLAY_ICONS[channel]).getVisibility() == View.GONE
                && ((ToggleButton) activity.findViewById(PLAY_TOGGLES[channel])).isChecked();
    }

    /** Whether the stand-in has read a request that holds all these parts. */
    protected boolean received(String... parts) {
        for (String request : server.received) {
            // A single request must hold every part; parts spread over several requests do not
            // match.
            boolean all = true;
            for (String part : parts) {
                all &= request.contains(part);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is ten seconds in nanoseconds. Each pass idles the main looper so posted
        // work runs, and the 20 ms sleep lets other threads progress.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
