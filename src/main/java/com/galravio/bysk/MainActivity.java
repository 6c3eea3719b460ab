/*
 * Starts with the user and vehicle from its intent, shows one page of channels and binds the data
 * and video services. Once the data service is bound it connects and registers the user. A tap
 * sends a live media request, and an answer with status 2 starts that channel's video connection.
 * Each video frame then goes to the pager under its channel folded into 0..3, and a lost data link
 * resets the channels and offers to connect again.
 */
package com.galravio.bysk;

import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import com.galravio.bysk.adapter.RealTimeVideoAdapter;
import com.galravio.bysk.bean.User;
import com.galravio.bysk.bean.Vehicle;
import com.galravio.bysk.interfas.BasePager;
import com.galravio.bysk.interfas.OnDataCallBack;
import com.galravio.bysk.interfas.OnScreenListener;
import com.galravio.bysk.interfas.OnVideoCallBack;
import com.galravio.bysk.service.DataService;
import com.galravio.bysk.service.VideoService;
import com.galravio.bysk.utils.LogUtil;
import com.galravio.bysk.view.CustomViewPager;
import com.galravio.bysk.view.RealTimeVideoPager;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

/**
 * Start screen: the four live channels of RealTimeVideoPager, joined to the data and video
 * services as CalibrationActivity joins its one channel.
 */
public class MainActivity extends AppCompatActivity implements OnDataCallBack, OnVideoCallBack, OnScreenListener {
    private RealTimeVideoPager realTimeVideoPager;
    private User mUser;
    private Vehicle mVehicle;
    /**
     * Null until the bound service connects, and again once it disconnects.
     */
    private DataService dataService;
    private VideoService videoService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CustomViewPager viewPager = new CustomViewPager(this);
        setContentView(viewPager);
        // Either extra may be absent and leave its field null; openVideo then marks the channel
        // but sends no request.
        mUser = (User) getIntent().getSerializableExtra("userInfo");
        mVehicle = (Vehicle) getIntent().getSerializableExtra("vehicleInfo");
        realTimeVideoPager = new RealTimeVideoPager(this, this);
        viewPager.setAdapter(new RealTimeVideoAdapter(new BasePager[]{realTimeVideoPager}));
        // Both calls return at once; each service arrives later through its ServiceConnection, and
        // BIND_AUTO_CREATE creates it if it is not running.
        bindService(new Intent(this, VideoService.class), videoConnection, Service.BIND_AUTO_CREATE);
        bindService(new Intent(this, DataService.class), dataConnection, Service.BIND_AUTO_CREATE);
    }

    private ServiceConnection dataConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            dataService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Connects the data link, with this activity receiving every answer and onDisconnect
            // hearing of a drop.
            dataService = ((DataService.DataBinder) service).getService();
            dataService.start(MainActivity.this, onDisconnect);
            // onServiceConnected runs on the main thread, so the register request is built and
            // sent on another; if the link is not yet up, send queues the frame until it is.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    dataService.register(mUser);
                }
            }).start();
        }
    };

    private ServiceConnection videoConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            videoService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            videoService = ((VideoService.DataBinder) service).getService();
            videoService.init(MainActivity.this);
        }
    };

    /**
     * Marks the channel whose play icon was tapped as playing and asks for its live media; the
     * answer opens its video.
     */
    public void openVideo(int index) {
        realTimeVideoPager.controlPlay(index, true);
        if (mUser != null && mVehicle != null) {
            // The channel goes out as tapped, before folding, with the last two arguments fixed at
            // 1; realMediaReq types the session 1, which onData checks.
            dataService.realMediaReq(mUser, mVehicle, index, 1, 1);
        }
    }

    /**
     * A lost data link returns every channel to idle and closes the video connections, so that
     * channels can be opened again, then offers to reconnect.
     */
    private OnDataCallBack onDisconnect = new OnDataCallBack() {
        @Override
        public void onData(String data) {
            // The reset and the dialog run on the main thread, where views and dialogs must be
            // handled.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    realTimeVideoPager.defultBackground();
                    videoService.closeSocket();
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle(R.string.video_disconnected)
                            .setMessage(R.string.video_reconnected)
                            .setPositiveButton(R.string.connect, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Calls start again, which stops the old connection before
                                    // opening a new one.
                                    dataService.start(MainActivity.this, onDisconnect);
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancel ends the whole process, not only this screen.
                                    System.exit(0);
                                }
                            })
                            .show();
                }
            });
        }
    };

    /**
     * The answer to a live media request (type 1) with status 2 opens a video connection for the
     * channel after the underscore of its video_address.
     */
    @Override
    public void onData(String data) {
        LogUtil.i("接收到数据:" + data);
        Map<String, Object> map;
        try {
            // With Object values, Gson reads every JSON number as a Double.
            map = new Gson().fromJson(data, new TypeToken<HashMap<String, Object>>() {
            }.getType());
        } catch (JsonSyntaxException e) {
            LogUtil.e("not JSON: " + data);
            return;
        }
        // Sessions not sent by realMediaReq, such as register, have no type and are ignored.
        Integer type = dataService.typeMap.get(map.get("session"));
        // status arrives as a Double, so 2 is compared as 2.0.
        if (type != null && type == 1 && (double) map.get("status") == 2) {
            String videoAddress = (String) ((Map) map.get("media_address")).get("video_address");
            // The channel is the piece after the first underscore, up to any next one, then
            // folded: a video_address ending in _9 opens channel 1. The whole answer goes to the
            // video service.
            videoService.start(fold(Integer.parseInt(videoAddress.split("_")[1])), data);
        }
    }

    @Override
    public void onVideo(byte[] data, int channel, int dataType, int encodeFormat) {
        realTimeVideoPager.content(dataType, fold(channel), data, encodeFormat);
    }

    /**
     * Folds channels into 0..3 as CalibrationActivity does: 9 becomes 1, 5 becomes 1.
     */
    private static int fold(int channel) {
        // Traced: 11 is over 7 and gives 3, 6 is over 3 and gives 2, and 0 to 3 pass unchanged.
        return channel > 7 ? channel - 8 : channel > 3 ? channel - 4 : channel;
    }

    @Override
    public void onScreen(boolean isScreen, int channel) {
        LogUtil.i("onScreen", isScreen + " " + channel);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding lets each service stop once no client is bound to it; the pager's own
        // onDestroy runs last.
        unbindService(dataConnection);
        unbindService(videoConnection);
        realTimeVideoPager.onDestroy();
    }
}
