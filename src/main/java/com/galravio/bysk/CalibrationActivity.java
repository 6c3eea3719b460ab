/*
 * Shows a calibration screen that pairs a two-page pager with a live H.264 view fed through two
 * bound services. initData binds the video and data services, builds a video decoder tied to the
 * SurfaceView's lifecycle, and sets up an A-law audio decoder and an AudioTrack. Once the data
 * service connects, the activity registers the user and asks for live media. onData parses the
 * incoming JSON, and for a session of type 1 with status 2 it folds the channel number and starts
 * the video service. Packets delivered to onVideo go through content into playVideo, and onDestroy
 * unbinds both services and releases the codecs and the track.
 */
package com.galravio.bysk;

import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galravio.bysk.adapter.RealTimeVideoAdapter;
import com.galravio.bysk.bean.User;
import com.galravio.bysk.bean.Vehicle;
import com.galravio.bysk.interfas.BasePager;
import com.galravio.bysk.interfas.OnDataCallBack;
import com.galravio.bysk.interfas.OnVideoCallBack;
import com.galravio.bysk.service.DataService;
import com.galravio.bysk.service.VideoService;
import com.galravio.bysk.utils.LogUtil;
import com.galravio.bysk.view.AdJustLineViewPager;
import com.galravio.bysk.view.CustomViewPager;
import com.galravio.bysk.view.ParameterSettingsViewPager;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class CalibrationActivity extends AppCompatActivity implements OnDataCallBack, OnVideoCallBack {
    private CustomViewPager mPlaybackViewPager;
    private BasePager[] pagers;// 存放层次对象对应的集合
    private ParameterSettingsViewPager parameterSettingsViewPager;
    private AdJustLineViewPager adJustLineViewPager;

    private SurfaceView mCalibrationSv;
    private Vehicle mVehicle;
    private User mUser;
    private AudioTrack audioTrack;

    /**
     * Direction codes compared against the type passed to the adjust-line listener; only LEFT is
     * acted on here.
     */
    public final static int LEFT = 1;
    public final static int RIGHT = 2;
    public final static int UP = 3;
    public final static int DOWN = 4;
    public final static int NEXT = 5;
    /**
     * Reads the user and vehicle from the userInfo and vehicleInfo extras before initData, because
     * the data connection uses both later; the pager shows parameter settings first and the
     * adjust-line page second.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibration);
        mPlaybackViewPager = findViewById(R.id.calibration_viewpager);
        mCalibrationSv = findViewById(R.id.calibration_sv);

        Bundle bundle = getIntent().getExtras();
        mUser = (User) bundle.getSerializable("userInfo");
        mVehicle = (Vehicle) bundle.getSerializable("vehicleInfo");
        parameterSettingsViewPager = new ParameterSettingsViewPager(this);
        adJustLineViewPager = new AdJustLineViewPager(this);
        pagers = new BasePager[]{parameterSettingsViewPager, adJustLineViewPager};
        mPlaybackViewPager.setAdapter(new RealTimeVideoAdapter(pagers));
        adJustLineViewPager.setOnSettingOnClickListener(new AdJustLineViewPager.OnSettingOnClickListener() {
            @Override
            public void nextOnClickListener(int type) {
                // Only LEFT gets a response, a short toast; other codes are ignored.
                if(type == LEFT){
                    Toast.makeText(CalibrationActivity.this,"test",Toast.LENGTH_SHORT).show();
                }
            }
        });
        initData();
    }
    /**
     * Both stay null until their connection reports in and become null again after a disconnect,
     * so any code using them relies on the binding having completed.
     */
    private DataService dataService;
    private VideoService videoService;
    private ServiceConnection dataConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            dataService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Starts the link with this activity and onDisconnect, then posts a HEARTBEAT message
            // one minute later (1000 * 60 = 60000 ms); onDestroy removes it if it is still
            // pending.
            dataService = ((DataService.DataBinder)service).getService();
            dataService.start(CalibrationActivity.this,onDisconnect);
            handler.sendEmptyMessageDelayed(HEARTBEAT,1000 * 60);
            // Registration runs on a separate thread, off the main thread where this callback
            // arrives, and nothing waits for it before the media request below is sent.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    dataService.register(mUser);
                }
            }).start();
            // The media request is skipped if either extra was missing, so no video is asked for
            // in that case.
            if(mUser!=null&&mVehicle!=null){
                dataService.realMediaReq(mUser,mVehicle, 2, 1,1);
                Log.i("mUser",new Gson().toJson(mUser)+"-"+new Gson().toJson(mVehicle));
            }
        }
    };

    private ServiceConnection videoConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            videoService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Hands the service this activity, which implements OnVideoCallBack.
            videoService = ((VideoService.DataBinder)service).getService();
            videoService.init(CalibrationActivity.this);
        }
    };

    /**
     * Message code posted once, a minute after the data service connects, and removed again in
     * onDestroy.
     */
    private final static int HEARTBEAT = 1888;
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case HEARTBEAT:
                    break;
            }
        }
    };


    private void initData(){
        // The video service is bound first, so it is there when the data link's media answer
        // starts it.
        bindService(new Intent(this,VideoService.class),videoConnection, Service.BIND_AUTO_CREATE);
        bindService(new Intent(this,DataService.class),dataConnection, Service.BIND_AUTO_CREATE);
        // The decoder expects AVC at 960x720 and is configured against the surface only once that
        // surface exists, so frames render straight to the SurfaceView.
        final MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, VIDEO_WIDTH,
                VIDEO_HEIGHT);
        try {
            mMediaCodec = MediaCodec.createDecoderByType(MIME_TYPE);
            mMcVoice = MediaCodec.createDecoderByType("audio/g711-alaw");
            mCalibrationSv.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    mMediaCodec.configure(mediaFormat, holder.getSurface(), null, 0);
                    mMediaCodec.start();
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    // If stop throws, the field is cleared so that onDestroy skips releasing it.
                    try {
                        mMediaCodec.stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                        mMediaCodec = null;
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A-law audio at 8000 Hz with one channel, decoded without a surface.
        final MediaFormat voiceFormat = MediaFormat.createAudioFormat("audio/g711-alaw", 8000, 1);
        mMcVoice.configure(voiceFormat, null, null, 0);
        mMcVoice.start();
        // The track's buffer is four times the platform minimum for 8 kHz mono 16-bit PCM, and the
        // track is put into the playing state at once in streaming mode.
        final int buffSize = AudioTrack.getMinBufferSize(8000,
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT)*4;
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT, buffSize, AudioTrack.MODE_STREAM);
        audioTrack.play();
    }
    /**
     * Builds and shows a dialog whose title and message come from string resource ids, with
     * connect and cancel buttons wired to the two listeners; the dialog that was shown is
     * returned.
     */
    public AlertDialog showAlert(int title,int msg,DialogInterface.OnClickListener onPositiveListener,DialogInterface.OnClickListener onNegativeListener){
        AlertDialog alertDialog = new AlertDialog.Builder(CalibrationActivity.this)
                .setTitle(getResources().getText(title))
                .setMessage(getResources().getText(msg))
                .setPositiveButton(getResources().getText(R.string.connect) , onPositiveListener)
                .setNegativeButton(getResources().getText(R.string.cancel) , onNegativeListener)
                .show();
        return alertDialog;
    }

    /**
     * Given to the data service as its disconnect callback, and the data string is not read. The
     * alert is posted to the UI thread because dialogs must be shown there. Connect restarts the
     * service with this same callback, and cancel ends the process with System.exit.
     */
    private OnDataCallBack onDisconnect = new OnDataCallBack() {
        @Override
        public void onData(String data) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAlert(R.string.video_disconnected, R.string.video_reconnected, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dataService.start(CalibrationActivity.this,onDisconnect);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            System.exit(0);
                        }
                    });
                }
            });
        }
    };
    /**
     * Text of the last chunk or chunks that failed to parse, or null after a successful parse.
     */
    private String errStr = null;

    @Override
    public void onData(String data) {
        LogUtil.i("接收到数据:"+data);
        // A chunk that failed to parse is kept and placed in front of the next one, so JSON split
        // across reads is parsed once the rest arrives. A chunk that opens an object of its own is
        // not joined, so a malformed one before it is dropped.
        if(errStr != null && !data.startsWith("{")){
            data = errStr + data;
        }
        Map<String, Object> map = null;
        try {
            map = new Gson().fromJson(data, new TypeToken<HashMap<String, Object>>() {
            }.getType());
            errStr = null;
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            // On failure the whole joined text is kept until a parse succeeds or a new object starts.
            errStr = data;
        }
        // The map stays null after a parse failure, and Gson also returns null for empty input, so
        // nothing further runs until a whole object parses.
        if(map == null){
            return;
        }
        // The reply's session id looks up a type in the service's typeMap; an unknown session
        // counts as type 0 and never starts video.
        int type = dataService.typeMap.get(map.get("session")) == null?0:dataService.typeMap.get(map.get("session"));
        // Gson turns JSON numbers into Double when the target is Map<String, Object>, hence the
        // double cast and the comparison with 2.
        double status = (double) map.get("status");
        if(type == 1 && status == 2){
            // Nested JSON objects come back as LinkedTreeMap. The video_address value is split on
            // underscores and its second part is parsed as the channel number, so an address with
            // fewer than two parts throws here.
            LinkedTreeMap linkedTreeMap = (LinkedTreeMap) map.get("media_address");
            String videoAddress = (String)linkedTreeMap.get("video_address");
            String[] split = videoAddress.split("_");
            int num = Integer.parseInt(split[1]);
            // Channels fold into the range 0-3: 9 becomes 1, 5 becomes 1, and 2 stays 2.
            if(num>7)
                num = num - 8;
            else if(num>3)
                num = num - 4;
            // The full joined JSON is passed along with the folded channel, and the session id is
            // kept afterwards.
            videoService.start(num,data);
            session = (String) map.get("session");
            LogUtil.i("onDataChnnel",num+"");
        }
    }
    /**
     * Session id of the last reply that started video.
     */
    private String session;
    @Override
    public void onVideo(byte[] data, int channel, int packetType, int encodeFormat) {
        // Same folding as in onData, so 6 becomes 2 and 10 becomes 2.
        if(channel>7)
            channel = channel - 8;
        else if(channel>3)
            channel = channel - 4;
        // 20 is passed as carId.
        content(packetType,channel,20, data);
        LogUtil.i("channel",channel+"");
    }

    // 只有类型为0的数据包送入视频解码
    public void content(int videoType, long channel, int carId, byte[] data){
        if(videoType==0) {
            try {
                // Each frame blocks the calling thread for 58 ms before it is queued.
                Thread.sleep(58);
                // While the surface is gone the decoder is stopped, and the frame is dropped here.
                playVideo(mMediaCodec, data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * These are fields reused across playVideo calls rather than locals, and each call overwrites
     * them.
     */
    private ByteBuffer[] inputBuffers;
    /**
     * Created in initData, started when the surface appears, stopped when it goes, and set to null
     * if stopping fails.
     */
    private MediaCodec mMediaCodec;
    private static final String MIME_TYPE = "video/avc"; // H.264 Advanced Video
    private static final int VIDEO_WIDTH = 960;
    private static final int VIDEO_HEIGHT = 720;
    private int inputBufferIndex;
    private ByteBuffer inputBuffer;
    private int outputBufferIndex;
    private MediaCodec.BufferInfo bufferInfo;

    private MediaCodec mMcVoice;

    /**
     * Feeds one packet and then drains output without blocking. With a timeout of 0, a packet is
     * dropped when no input buffer is free, but any output that is ready is still released.
     */
    public void playVideo(MediaCodec mc, byte[] videobuffer) {
        inputBuffers = mc.getInputBuffers();
        inputBufferIndex = mc.dequeueInputBuffer(0);
        if (inputBufferIndex >= 0) {
            inputBuffer = inputBuffers[inputBufferIndex];
            //向输入缓冲区写入有效原始数据，并提交到解码器中进行解码处理
            inputBuffer.clear();
            inputBuffer.put(videobuffer, 0, videobuffer.length);
            // The presentation time is wall-clock microseconds.
            mc.queueInputBuffer(inputBufferIndex, 0, videobuffer.length, System.currentTimeMillis() * 1000, 0);
        }
        bufferInfo = new MediaCodec.BufferInfo();
        outputBufferIndex = mc.dequeueOutputBuffer(bufferInfo, 0);
        // Each ready output buffer is released with render set to true, which draws it to the
        // configured surface; the loop ends at the first negative index, for example when nothing
        // more is ready.
        while (outputBufferIndex >= 0) {
                //对outputbuffer的处理完后，调用这个函数把buffer重新返回给codec类。
                //调用这个api之后，SurfaceView才有图像
            mc.releaseOutputBuffer(outputBufferIndex, true);
            outputBufferIndex = mc.dequeueOutputBuffer(bufferInfo, 0);
        }
    }




    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both services were bound in initData and are released here together, with the decoders,
        // the audio track and the pending heartbeat.
        unbindService(dataConnection);
        unbindService(videoConnection);
        handler.removeMessages(HEARTBEAT);
        // The video decoder may have been cleared in surfaceDestroyed, so it is released only if
        // it is still set.
        if (mMediaCodec != null) {
            mMediaCodec.release();
        }
        mMcVoice.release();
        audioTrack.release();
    }
}
