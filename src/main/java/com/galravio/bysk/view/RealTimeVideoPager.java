/*
 * Shows four live video channels in a two-by-two grid and plays audio for at most one of them.
 * Each TextureView gets its own MediaCodecUtil once its surface is available, and content()
 * receives frames from outside, sizes a channel's view on its first frame after a reset and hands
 * video to that channel's decoder. Audio for a channel whose voice and play toggles are both on is
 * either decoded inline and written to a shared AudioTrack, or queued for a background thread that
 * feeds a G.711 A-law MediaCodec. Double taps and pinches flip isScreen and call screen(), which
 * animates one channel to full size by zeroing the layout weights of the others, and back again.
 * init() must run before initData(), because the latter uses the view arrays, and onDestroy() ends
 * the audio thread through a shared flag.
 */
package com.galravio.bysk.view;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewpager.widget.ViewPager;

import com.blankj.utilcode.util.ThreadUtils;
import com.galravio.bysk.Adpcm.Adpcm;
import com.galravio.bysk.G726.G726_32k;
import com.galravio.bysk.G726.G726_state_s;
import com.galravio.bysk.MainActivity;
import com.galravio.bysk.R;
import com.galravio.bysk.interfas.BasePager;
import com.galravio.bysk.interfas.OnScreenListener;
import com.galravio.bysk.utils.AnimatorUtils;
import com.galravio.bysk.utils.CommonUtil;
import com.galravio.bysk.utils.LogUtil;
import com.galravio.bysk.utils.MediaCodecUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 整个界面，显示四个视频界面
 */
@SuppressWarnings("ALL")
public class RealTimeVideoPager extends BasePager implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, View.OnTouchListener,
        ScaleGestureDetector.OnScaleGestureListener {

    private static final String TAG = "RealTimeVideoPager";
    public static final int WHAT_INFO = 1000;
    public static final int WHAT_HINT = 2000;

    private TextureView mSvFirst, mSvSecond, mSvThird, mSvFourth;

    private TextureView[] surfaceViews;

    private boolean[] isFrist = new boolean[]{true, true, true, true};

    private AppCompatImageView mImgFirst, mImgSecond, mImgThird, mImgFourth;
    private AppCompatImageView[] imageViewBg;

    private volatile MediaCodec mMcScreen;

    private LinearLayout mLlScreen;
    private LinearLayout[] mLyoutHorizontal = new LinearLayout[2];
    private TextView[] mInfoTv = new TextView[4];
    private ImageView[] mPlayIv = new ImageView[4];

    private LinearLayout[] mLyoutControl = new LinearLayout[4];

    private RelativeLayout[] mLyoutSurfaceFrame = new RelativeLayout[4];

    private ToggleButton[] mToggleVoice = new ToggleButton[4];
    private ToggleButton[] mTogglePlay = new ToggleButton[4];
    private ToggleButton[] mToggleCode = new ToggleButton[4];
    private ImageView mVoiceIv;
    private Activity mActivity;
    private ViewPager mVideoViewPager;
    /**
     * True while one channel is shown full size. Double taps, pinches and defultBackground flip
     * it, and content reads it to choose sizing type 20 (full screen) or 1 (grid cell).
     */
    private volatile boolean isScreen = false;
    /**
     * Channel last passed to screen(); defultBackground replays the double tap on this channel's
     * view to leave full screen.
     */
    private int screenChannel = -1;

    /**
     * Per-channel flags indexed 0 to 3. content plays audio for a channel only when both its
     * isVoice and isPlay entries are true.
     */
    private boolean[] isPlay = new boolean[4];
    private boolean[] isVoice = new boolean[4];
    private boolean[] isCode = new boolean[4];
    private int frameRate = 15;
    private static final String MIME_TYPE = "video/avc";
    private MediaCodec mMcVoice;
    private OnScreenListener onScreenListener;
    private static final int VIDEO_HEIGHT = 240;
    private static final int VIDEO_WIDTH = 320;
    /**
     * Per-channel vertical gap between the video view and the top of its frame. setWidthHeight and
     * screen write it, and the shrink animation in screen starts from it.
     */
    private int[] top = new int[]{0, 0, 0, 0};
    private View mView;

    private MediaCodec.BufferInfo bufferInfo;
    private int inputBufferIndex;
    private ByteBuffer inputBuffer;
    private ByteBuffer[] inputBuffers;
    private int outputBufferIndex;

    public static boolean realTimeIsOnResume = false;

    /**
     * Inflates the layout once. The scale detector reports pinches to this object's onScale, and
     * it gets its events from onTouch.
     */
    public RealTimeVideoPager(Activity activity, OnScreenListener onScreenListener) {
        this.mActivity = activity;
        this.onScreenListener = onScreenListener;
        mView = View.inflate(mActivity, R.layout.fragment_real_time_viewpager, null);
        mScaleGestureDetector = new ScaleGestureDetector(mActivity, this);
    }

    @Override
    public View getView() {
        return mView;
    }

    @Override
    @SuppressLint("NewApi")
    public void init() {
        // Resolves all views and wires the listeners. It must run before initData and before any
        // frame reaches content, because both index into the arrays filled here.
        mLyoutHorizontal[0] = mView.findViewById(R.id.fragment_real_time_video_ll1);
        mLyoutHorizontal[1] = mView.findViewById(R.id.fragment_real_time_video_ll2);

        mSvFirst = mView.findViewById(R.id.fragment_real_time_video_first_sv);
        mSvSecond = mView.findViewById(R.id.fragment_real_time_video_second_sv);
        mSvThird = mView.findViewById(R.id.fragment_real_time_video_third_sv);
        mSvFourth = mView.findViewById(R.id.fragment_real_time_video_fourth_sv);

        mImgFirst = mView.findViewById(R.id.fragment_real_time_video_first_img);
        mImgSecond = mView.findViewById(R.id.fragment_real_time_video_second_img);
        mImgThird = mView.findViewById(R.id.fragment_real_time_video_third_img);
        mImgFourth = mView.findViewById(R.id.fragment_real_time_video_fourth_img);
        mLyoutSurfaceFrame[0] = mView.findViewById(R.id.fragment_real_time_video_first_rl);
        mLyoutSurfaceFrame[1] = mView.findViewById(R.id.fragment_real_time_video_second_rl);
        mLyoutSurfaceFrame[2] = mView.findViewById(R.id.fragment_real_time_video_third_rl);
        mLyoutSurfaceFrame[3] = mView.findViewById(R.id.fragment_real_time_video_fourth_rl);
        mLlScreen = mView.findViewById(R.id.fragment_real_time_video_screen_ll);

        mLyoutControl[0] = mView.findViewById(R.id.layout_control1);
        mLyoutControl[1] = mView.findViewById(R.id.layout_control2);
        mLyoutControl[2] = mView.findViewById(R.id.layout_control3);
        mLyoutControl[3] = mView.findViewById(R.id.layout_control4);

        mToggleVoice[0] = mView.findViewById(R.id.toggle_voice1);
        mToggleVoice[1] = mView.findViewById(R.id.toggle_voice2);
        mToggleVoice[2] = mView.findViewById(R.id.toggle_voice3);
        mToggleVoice[3] = mView.findViewById(R.id.toggle_voice4);

        mTogglePlay[0] = mView.findViewById(R.id.toggle_play1);
        mTogglePlay[1] = mView.findViewById(R.id.toggle_play2);
        mTogglePlay[2] = mView.findViewById(R.id.toggle_play3);
        mTogglePlay[3] = mView.findViewById(R.id.toggle_play4);

        mToggleCode[0] = mView.findViewById(R.id.toggle_code);
        mToggleCode[1] = mView.findViewById(R.id.toggle_code);
        mToggleCode[2] = mView.findViewById(R.id.toggle_code);
        mToggleCode[3] = mView.findViewById(R.id.toggle_code);

        mInfoTv[0] = mView.findViewById(R.id.real_time_info1);
        mInfoTv[1] = mView.findViewById(R.id.real_time_info2);
        mInfoTv[2] = mView.findViewById(R.id.real_time_info3);
        mInfoTv[3] = mView.findViewById(R.id.real_time_info4);

        mPlayIv[0] = mView.findViewById(R.id.realtime_play1);
        mPlayIv[1] = mView.findViewById(R.id.realtime_play2);
        mPlayIv[2] = mView.findViewById(R.id.realtime_play3);
        mPlayIv[3] = mView.findViewById(R.id.realtime_play4);

        // Surface clicks drive the double-tap full-screen toggle in onClick. The same views also
        // get the touch listener below, which feeds pinch gestures to the scale detector.
        mSvFirst.setOnClickListener(this);
        mSvSecond.setOnClickListener(this);
        mSvThird.setOnClickListener(this);
        mSvFourth.setOnClickListener(this);

        mPlayIv[0].setOnClickListener(onPlayClick);
        mPlayIv[1].setOnClickListener(onPlayClick);
        mPlayIv[2].setOnClickListener(onPlayClick);
        mPlayIv[3].setOnClickListener(onPlayClick);
        surfaceViews = new TextureView[]{mSvFirst, mSvSecond, mSvThird, mSvFourth};
        imageViewBg = new AppCompatImageView[]{mImgFirst, mImgSecond, mImgThird, mImgFourth};
        for (int i = 0; i < 4; i++) {
            mTogglePlay[i].setOnClickListener(onToggleClick);
            mToggleVoice[i].setOnClickListener(onToggleClick);
            mToggleCode[i].setOnClickListener(onToggleClick);
            surfaceViews[i].setOnTouchListener(this);
            // Each cell starts on the placeholder image. setWidthHeight removes it when video
            // arrives, and defWidthHeight puts it back.
            imageViewBg[i].setBackgroundResource(R.mipmap.def_video_400);
        }
    }

    /**
     * Keeps isVoice, isPlay and isCode in step with the toggle the user clicked. A channel whose
     * play toggle is switched on gets its view tag cleared, so its next frame resizes the view.
     */
    private View.OnClickListener onToggleClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean checked = ((ToggleButton) v).isChecked();
            // Stays 0 when the clicked view matches no voice or play toggle, so the timer check at
            // the end then looks at channel 0.
            int channel = 0;
            for (int i = 0; i < 4; i++) {
                // Switching one voice toggle on switches all the others off, so audio plays for at
                // most one channel. Play and code toggles leave the voice toggles alone.
                if (!checked) {
                    if (v.getId() == mToggleVoice[i].getId()) {
                        isVoice[i] = checked;
                        channel = i;
                    }
                } else if (Arrays.asList(mToggleVoice).contains(v)) {
                    if (v.getId() != mToggleVoice[i].getId()) {
                        isVoice[i] = false;
                        mToggleVoice[i].setChecked(false);
                    } else {
                        isVoice[i] = checked;
                        channel = i;
                    }
                }
                if (v.getId() == mTogglePlay[i].getId()) {
                    isPlay[i] = checked;
                    channel = i;
                    if (isPlay[channel]) {
                        // A null tag tells content that this view needs sizing again, so the next
                        // video frame for the channel goes through setWidthHeight.
                        surfaceViews[channel].setTag(null);
                    }
                }
                if (v.getId() == mToggleCode[i].getId()) {
                    isCode[i] = checked;
                }
            }
            // While the resolved channel is playing, the control bar hide timer restarts. The
            // message's what is the channel, and handlerControl hides that bar after 5000 ms.
            if (isPlay[channel]) {
                handlerControl.removeMessages(channel);
                handlerControl.sendEmptyMessageDelayed(channel, 5000);
            }
        }
    };

    /**
     * 根据控件获取到索引直接播放视频
     */
    private View.OnClickListener onPlayClick = new View.OnClickListener() {
        // Kept across clicks, so it is -1 only until the first click on one of the four play
        // icons.
        int index = -1;

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.realtime_play1:
                    index = 0;
                    break;
                case R.id.realtime_play2:
                    index = 1;
                    break;
                case R.id.realtime_play3:
                    index = 2;
                    break;
                case R.id.realtime_play4:
                    index = 3;
                    break;
            }
            if (index == -1) {
                return;
            }
            // Clearing the tag makes the first frame of the opened stream size the view. The cast
            // requires the hosting activity to be MainActivity.
            surfaceViews[index].setTag(null);
            ((MainActivity) mActivity).openVideo(index);
        }
    };

    /**
     * Synchronized so that a channel gets at most one decoder. A call while a decoder already
     * exists, or with a null surface, does nothing.
     */
    private synchronized void startCoder(Surface surface, int channel) {
        if (surface != null && mediaCodecUtils[channel] == null) {
            mediaCodecUtils[channel] = new MediaCodecUtil(surface);
            mediaCodecUtils[channel].startCodec();
        }
    }

    private MediaCodecUtil mMcFirst, mMcSecond, mMcThird, mMcFourth;
    /**
     * One decoder slot per channel, null while that channel's surface is unavailable. content and
     * clearVideoData both skip null slots.
     */
    private MediaCodecUtil[] mediaCodecUtils;
    /**
     * Hands packets for encodeFormat 1 or 3 from content, on the caller's thread, to the decoding
     * thread started in initData. Both threads touch it, hence the concurrent queue.
     */
    public ConcurrentLinkedQueue<byte[]> mVoiceList = new ConcurrentLinkedQueue<>();
    /**
     * Decoder state for G726_32k, created at the end of initData and carried from packet to packet
     * for encodeFormat 2.
     */
    G726_state_s mBitstream_state_s;
    private MediaCodec.BufferInfo audioBufferInfo;
    // a counter for decoding input buffer: 对解码器输入缓存计数
    private int audioInputBufferIndex;
    // an input buffer for decoding: 解码器输入缓存
    private ByteBuffer audioInputBuffer;
    // an input buffers array for decoding : 解码器输入缓存数组
    private ByteBuffer[] audioInputBuffers;

    // a counter for decoding output buffer：对解码器输出缓存计数
    private int audioOutputBufferIndex;
    // an output buffer for decoding: 解码器输出缓存
    private ByteBuffer audioOutputBuffer;
    // an output buffers array for decoding : 解码器输出缓存数组
    private ByteBuffer[] audioOutputBuffers;
    private byte[] audioPcmData;

    @Override
    @SuppressLint("NewApi")
    public void initData() {
        // The array initializer copies the current values of the four fields, which are still
        // null, so every slot starts empty and later decoder assignments change only the array.
        mediaCodecUtils = new MediaCodecUtil[]{mMcFirst, mMcSecond, mMcThird, mMcFourth};
        // A-law decoder input at 8000 Hz with two channels. Input buffers may hold up to 102400
        // bytes, well above one packet.
        MediaFormat voiceFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_G711_ALAW, 8000, 2);
        voiceFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 102400);
        try {
            mMcVoice = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_G711_ALAW);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mMcVoice.configure(voiceFormat, null, null, 0);
        mMcVoice.start();
        for (int i = 0; i < mediaCodecUtils.length; i++) {
            int finalI = i;
            // finalI captures the loop index, so each listener starts and stops the decoder for
            // its own channel only.
            surfaceViews[i].setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    Log.d(TAG, "onSurfaceTextureAvailable: ");
                    // The decoder draws into a Surface, so the view's SurfaceTexture is wrapped
                    // before being passed to startCoder.
                    Surface surface1 = new Surface(surface);
                    startCoder(surface1, finalI);
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                    Log.d(TAG, "onSurfaceTextureSizeChanged: ");
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    Log.d(TAG, "onSurfaceTextureDestroyed: ");
                    stopCoder(finalI);
                    // Returning false tells TextureView not to release the SurfaceTexture itself;
                    // the decoder for the channel has already been stopped on the line above.
                    return false;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                    Log.d(TAG, "onSurfaceTextureUpdated: ");
                }
            });
        }

        int minBufferSize = AudioTrack.getMinBufferSize(8000,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The stream buffer is four times the platform minimum for 8 kHz mono 16-bit PCM.
        int bufferSize = 4 * minBufferSize;
        AudioFormat format_output = new AudioFormat.Builder()
                .setSampleRate(8000)
                .setChannelMask(AudioFormat.CHANNEL_OUT_DEFAULT)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .build();
        // MODE_STREAM means sound comes only from write calls, made inline in content for
        // encodeFormat 0 and 2 and by playAudio for the queued formats. play() is called once
        // here, so writes play as soon as they are made.
        audioTrack = new AudioTrack(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build(),
                format_output,
                bufferSize,
                AudioTrack.MODE_STREAM,
                1);
        audioTrack.play();

        // Decoding thread for queued G.711 packets. It runs until onDestroy, then releases the
        // decoder, and polls nothing until isDecodeAudio is set.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Spins on the two volatile flags. Nothing is polled until isDecodeAudio is set,
                // and each pass decodes at most one packet, followed by the 16 ms sleep inside
                // playAudio.
                while (!isDestroyed) {
                    if (isDecodeAudio && !mVoiceList.isEmpty()) {
                        byte[] poll = mVoiceList.poll();
                        playAudio(mMcVoice, poll);
                    }
                }
                // Reached only after onDestroy sets isDestroyed, so the decoder is released on the
                // same thread that used it.
                mMcVoice.release();
            }
        }).start();
        mBitstream_state_s = G726_32k.g726_init();
    }

    /**
     * 停止该通道的解码
     *
     * @param channel
     */
    private void stopCoder(int channel) {
        if (mediaCodecUtils[channel] != null) {
            mediaCodecUtils[channel].stopCodec();
            mediaCodecUtils[channel] = null;
        }
    }

    private AudioTrack audioTrack;
    /**
     * Set once the queue holds more than 50 packets, that is on the 51st. Nothing in this class
     * clears it, so from then on packets are decoded as they arrive behind that backlog.
     */
    private volatile boolean isDecodeAudio = false;
    /**
     * Written by onDestroy on the UI thread and read by the decoding thread, hence volatile.
     */
    private volatile boolean isDestroyed = false;

    /**
     * 返回帧数据，帧数据回调
     *
     * @param type    0、1 视频  3 音频
     * @param channel 通道
     * @param data    数据
     * @param encodeFormat 编码类型
     */
    public void content(final int type, final long channel, byte[] data, int encodeFormat) {
        // channel must be 0 to 3 after the cast to int. UI changes are posted with runOnUiThread,
        // so the caller need not be on the UI thread.
        switch (type) {
            case 0:
            case 1:
                // A null tag means the view has not been sized since its last reset.
                // setWidthHeight stores false once sizing has run, which stops later frames from
                // resizing it again.
                if (surfaceViews[(int) channel].getTag() == null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mTogglePlay[(int) channel].setChecked(true);
                        }
                    });
                    // Type 20 fills the screen width and type 1 fills a grid cell. Both give a
                    // height-to-width ratio of 120/176 = 240/352 ≈ 0.68.
                    setWidthHeight(surfaceViews[(int) channel], imageViewBg[(int) channel], isScreen ? 20 : 1);
                }
                // Until the channel's surface is available it has no decoder, and the frame is dropped.
                if (mediaCodecUtils[(int) channel] == null) {
                    break;
                }
                // Each case passes the whole packet (offset 0, full length) and the caller's
                // format code to the channel's own decoder.
                switch ((int) channel) {
                    case 0:
                        mediaCodecUtils[0].onFrame2(data, 0, data.length, encodeFormat);
                        break;
                    case 1:
                        mediaCodecUtils[1].onFrame2(data, 0, data.length, encodeFormat);
                        break;
                    case 2:
                        mediaCodecUtils[2].onFrame2(data, 0, data.length, encodeFormat);
                        break;
                    case 3:
                        mediaCodecUtils[3].onFrame2(data, 0, data.length, encodeFormat);
                        break;
                }
                break;
            case 3:
                if (isVoice[(int) channel] && isPlay[(int) channel]) {
                    // This output buffer is four times the packet length: the two 4-bit codecs give
                    // four PCM bytes per input byte. For a code other than 0 or 2 it stays
                    // zero-filled and is written as silence.
                    byte[] temp = new byte[data.length * 4];
                    // Codes 1 and 3 go through the queue and the hardware A-law decoder. Code 0
                    // goes through Adpcm and code 2 through G726_32k, both inline on this thread.
                    if (encodeFormat == 3 || encodeFormat == 1) {
                        mVoiceList.add(data);
                        if (mVoiceList.size() > 50) {
                            if (!isDecodeAudio) {
                                Log.d(TAG, "content: isDecodeAudio");
                                isDecodeAudio = true;
                            }
                        }
                    } else {
                        if (encodeFormat == 0) {
                            Adpcm.decoder(data, 0, data.length, temp);
                        } else if (encodeFormat == 2) {
                            G726_32k.decoder(mBitstream_state_s, temp, data, 0, data.length);
                        }
                        // With the byte[] overload in MODE_STREAM this write blocks until the
                        // whole buffer is accepted, so the calling thread is held for as long as
                        // the buffer takes to drain.
                        audioTrack.write(temp, 0, temp.length);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Drops frames waiting in each live decoder's mVideoList. Channels without a decoder are
     * skipped.
     */
    public void clearVideoData() {
        for (int i = 0; i < mediaCodecUtils.length; i++) {
            if (mediaCodecUtils[i] != null) {
                mediaCodecUtils[i].mVideoList.clear();
            }
        }
    }

    /**
     * 音频的硬解码
     *
     * @param mMcVoice
     * @param voice
     */
    public void playAudio(MediaCodec mMcVoice, byte[] voice) {
        // Feeds one packet to the decoder and then drains every output buffer that is ready into
        // the AudioTrack. The zero timeouts keep both calls from waiting.
        audioInputBuffers = mMcVoice.getInputBuffers();
        audioInputBufferIndex = mMcVoice.dequeueInputBuffer(0);
        // If no input buffer is free, the packet, already taken off the queue, is not fed, and
        // only the pending output is drained.
        if (audioInputBufferIndex >= 0) {
            audioInputBuffer = audioInputBuffers[audioInputBufferIndex];
            ((Buffer) audioInputBuffer).clear();
            audioInputBuffer.put(voice, 0, voice.length);
            // The presentation time is the wall clock in microseconds; MediaCodec expects
            // microseconds, hence the factor 1000.
            mMcVoice.queueInputBuffer(audioInputBufferIndex, 0, voice.length,
                    System.currentTimeMillis() * 1000, 0);
        }

        audioOutputBuffers = mMcVoice.getOutputBuffers();
        audioBufferInfo = new MediaCodec.BufferInfo();
        audioOutputBufferIndex = mMcVoice.dequeueOutputBuffer(audioBufferInfo, 0);
        // Loops until dequeueOutputBuffer returns a negative code (try again, format or buffer
        // change), so one call can write several PCM chunks.
        while (audioOutputBufferIndex >= 0) {
            audioPcmData = new byte[audioBufferInfo.size];
            audioOutputBuffer = audioOutputBuffers[audioOutputBufferIndex];
            audioOutputBuffer.get(audioPcmData);
            ((Buffer) audioOutputBuffer).clear();
            audioTrack.write(audioPcmData, 0, audioPcmData.length);
            mMcVoice.releaseOutputBuffer(audioOutputBufferIndex, true);
            audioOutputBufferIndex = mMcVoice.dequeueOutputBuffer(audioBufferInfo, 0);
        }
        // Sleeping 16 ms caps the decoding thread at about 60 packets per second.
        SystemClock.sleep(16);
    }

    /**
     * 导致断网，断线的时候进行恢复
     *
     * @param index
     */
    private void defWidthHeight(int index) {
        // Runs on the UI thread because callers such as defultBackground may not be on it. It
        // restores the centred, full-width, wrap-height layout, the placeholder image and the play
        // icon.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (surfaceViews != null) {
                    surfaceViews[index].setTranslationY(0);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    surfaceViews[index].setLayoutParams(layoutParams);
                    imageViewBg[index].setBackgroundResource(R.mipmap.def_video_400);
                    mPlayIv[index].setVisibility(View.VISIBLE);
                    // A null tag makes the next frame for this channel size the view again through
                    // content.
                    surfaceViews[index].setTag(null);
                }
            }
        });
    }

    /**
     * 用于拉伸显示，一个是分屏的情况下，一个是点击去全屏的情况下
     *
     * @param surfaceView
     * @param type
     */
    private void setWidthHeight(final TextureView surfaceView, final AppCompatImageView imageViewBg, int type) {
        // Picks a video aspect ratio from type. An unlisted type keeps 1 by 1, a square, and the
        // shown callers pass only 1 or 20.
        double width = 1, height = 1;//变形
        LogUtil.i("setWidthHeight:" + type);
        switch (type) {//根据视频比例设置布局的宽度和高度
            case 0:
            case 1:
                width = 176.0;
                height = 120.0;
                break;
            case 2:
                width = 352.0;
                height = 120.0;
                break;
            case 18:
                width = 320.0;
                height = 240.0;
                break;
            case 4:
            case 5:
                width = 213.3;
                height = 120.0;
                break;
            case 6:
                width = 192.0;
                height = 108.0;
                break;
            case 3:
            case 20:
                width = 352.0;
                height = 240.0;
                break;
            case 19:
                width = 240.0;
                height = 160.0;
                break;
        }
        final double finalVideoWidth = width;
        final double finalVideoHeight = height;
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
                // Example with a screen width of 1080 and type 20 (352 by 240): width 1075, height
                // (int)(1080 × 240/352) = 736, centred in the frame.
                if (type == 20) {
                    layoutParams.width = CommonUtil.getScreenWidth(mActivity) - 5;
                    layoutParams.height = (int) (CommonUtil.getScreenWidth(mActivity) * (finalVideoHeight / finalVideoWidth));
                    ((RelativeLayout.LayoutParams) layoutParams).addRule(RelativeLayout.CENTER_IN_PARENT);
                } else if (type == 21) {
                    // Type 21 collapses the view to one pixel square.
                    layoutParams.width = 1;
                    layoutParams.height = 1;
                } else {
                    // Example with a screen width of 1080 and type 1: width 540 − 5 = 535, height
                    // (int)(540 × 120/176) = 368. The integer halving happens before the multiply.
                    layoutParams.width = CommonUtil.getScreenWidth(mActivity) / 2 - 5;//留边
                    layoutParams.height = (int) (CommonUtil.getScreenWidth(mActivity) / 2 * (finalVideoHeight / finalVideoWidth));
                }
                surfaceView.setLayoutParams(layoutParams);
                surfaceView.setVisibility(View.VISIBLE);
                for (int i = 0; i < surfaceViews.length; i++) {
                    if (surfaceView.equals(surfaceViews[i])) {
                        mPlayIv[i].setVisibility(View.GONE);
                        // Example: a frame 500 px tall holding a 368 px view gives top = (500 −
                        // 368) / 2 = 66. screen() later uses this as the start of the shrink
                        // animation.
                        top[i] = (mLyoutSurfaceFrame[i].getHeight() - layoutParams.height) / 2;//求出距离顶部的边距
                    }
                }
                surfaceView.setBackground(null);
                imageViewBg.setBackground(null);
                // false, unlike null, marks the view as sized, so content stops calling this
                // method for the channel until a reset clears the tag.
                surfaceView.setTag(false);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Setting isDestroyed lets the decoding thread leave its loop and release the A-law
        // decoder. The AudioTrack is released here.
        realTimeIsOnResume = false;
        isDestroyed = true;
        audioTrack.release();
        LogUtil.e("onDestroy");
    }

    @Override
    public synchronized void onClick(View v) {
        // The last tap time is stored under the view's id key, apart from the keyless tag that
        // content uses as its sizing flag, so the two do not disturb each other.
        Long startTime = (Long) v.getTag(v.getId());
        Long endTime = System.currentTimeMillis();
        v.setTag(v.getId(), endTime);
        int index = -1;
        switch (v.getId()) {
            case R.id.fragment_real_time_video_first_sv:
                index = 0;
                break;
            case R.id.fragment_real_time_video_second_sv:
                index = 1;
                break;
            case R.id.fragment_real_time_video_third_sv:
                index = 2;
                break;
            case R.id.fragment_real_time_video_fourth_sv:
                index = 3;
                break;
        }
        // A single tap on a playing channel shows or hides its control bar and restarts the 5000
        // ms auto-hide.
        if (index != -1 && isPlay[index]) {
            mLyoutControl[index].setVisibility(mLyoutControl[index].getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            handlerControl.removeMessages(index);
            handlerControl.sendEmptyMessageDelayed(index, 5000);
        }
        if (startTime == null) {
            return;
        }
        // Example: a tap at 1000 ms then another at 1300 ms gives a gap of 300, which is at most
        // 500 and counts as a double tap; a gap of 501 does not.
        if ((endTime - startTime) > 500) {
            return;
        }
        // 双击切换全屏
        v.setTag(v.getId(), null);
        isScreen = !isScreen;
        screen(index);
    }

    /**
     * 是否需要全屏显示
     *
     * @param index
     */
    private void screen(final int index) {
        // A request made while an animation runs is ignored; isAnimation is cleared in each
        // onAnimationEnd.
        if (isAnimation) {
            return;
        }
        isAnimation = true;
        screenChannel = index;
        // The listener hears the new full-screen state before the animation starts.
        onScreenListener.onScreen(isScreen, screenChannel);
        mPlayIv[index].setVisibility(View.GONE);
        // The height of the channel's frame is the animation's end point in both directions.
        int toBottom = mLyoutSurfaceFrame[index].getHeight();
        if (isScreen) {
            // The current top is saved before enlarging, because it becomes the start of the later
            // shrink.
            top[index] = surfaceViews[index].getTop();//取得距离边界的top
            AnimatorUtils.screen(surfaceViews[index], mActivity, top[index], toBottom, index, new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // After enlarging, the view is centred horizontally with no left margin, so it
                    // sits in the frame that now fills the screen.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surfaceViews[index].getLayoutParams();
                    layoutParams.leftMargin = 0;
                    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    surfaceViews[index].requestLayout();
                    if (!isPlay[index]) {
                        mPlayIv[index].setVisibility(View.VISIBLE);
                    }
                    isAnimation = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            //其他布局的权重设置为0
            for (int i = 0; i < 4; i++) {
                if (i != index) {
                    LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) mLyoutSurfaceFrame[i].getLayoutParams();
                    layoutParams1.weight = 0;
                    mLyoutSurfaceFrame[i].setLayoutParams(layoutParams1);
                }
                // Rows hold channels 0–1 and 2–3. Example for index 2: frames 0, 1 and 3 get
                // weight 0, and row 0 gets weight 0, so row 1 and frame 2 take all the space.
                int j = i / 2;
                if (j != index / 2) {
                    LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) mLyoutHorizontal[j].getLayoutParams();
                    layoutParams1.weight = 0;
                    mLyoutHorizontal[j].setLayoutParams(layoutParams1);
                }
            }
        } else {
            //点击播放的时候保存top的值，点击暂停的时候获取top的值，如果有点击了全屏，那就不用重新获取top值，不然获取的top就是0.以下同理
            if (!isPlay[index]) {
                top[index] = surfaceViews[index].getTop();
            }
            // A playing channel shrinks from its saved top; a stopped one starts from 0.
            AnimatorUtils.small(surfaceViews[index], mActivity, isPlay[index] ? top[index] : 0, toBottom, index, new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    surfaceViews[index].setTranslationY(0);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    // 0.6818182 is the 240/352 ratio used by setWidthHeight. A zero top leaves the
                    // view at wrap-content size instead of the grid-cell size.
                    if (top[index] != 0) {
                        layoutParams.width = CommonUtil.getScreenWidth(mActivity) / 2 - 5;//留边
                        layoutParams.height = (int) (CommonUtil.getScreenWidth(mActivity) / 2 * 0.6818182f);
                    }
                    surfaceViews[index].setLayoutParams(layoutParams);
                    // Every frame and both rows go back to weight 1, restoring the even two-by-two
                    // grid.
                    for (int i = 0; i < 4; i++) {
                        LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) mLyoutHorizontal[i / 2].getLayoutParams();
                        layoutParams1.weight = 1;
                        mLyoutHorizontal[i / 2].setLayoutParams(layoutParams1);
                        LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) mLyoutSurfaceFrame[i].getLayoutParams();
                        layoutParams2.weight = 1;
                        mLyoutSurfaceFrame[i].setLayoutParams(layoutParams2);
                    }
                    if (!isPlay[index]) {
                        mPlayIv[index].setVisibility(View.VISIBLE);
                    }
                    isAnimation = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
    }

    private boolean isAnimation = false;

    /**
     * A message's what is the channel; after the delay set in setInfo, that channel's info text is
     * cleared.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mInfoTv[msg.what % 4].setText("");
        }
    };

    /**
     * A message's what is the channel; after the delay, that channel's control bar is hidden.
     */
    public Handler handlerControl = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mLyoutControl[msg.what % 4].setVisibility(View.GONE);
        }
    };

    /**
     * Shows text for 3000 ms. Removing the pending message first makes a new text restart the full
     * delay rather than being cleared early.
     */
    public void setInfo(int channel, String info) {
        mInfoTv[channel].setText(info);
        handler.removeMessages(channel);
        handler.sendEmptyMessageDelayed(channel, 3000);
    }

    public void setVisibility(boolean isVisibility) {
    }

    /**
     * 用于断线重连，让所有的视频播放状态为默认值
     */
    public void defultBackground() {
        // Resets all four channels to their placeholder, unplayed state. controlPlay clears isPlay
        // first, so the clicks below do not show a control bar.
        for (int i = 0; i < 4; i++) {
            defWidthHeight(i);
            controlPlay(i, false);
        }
        if (isScreen) {
            // The two calls come within milliseconds of each other, far inside the 500 ms window,
            // so the second takes the double-tap path, flips isScreen back and shrinks the
            // channel.
            onClick(surfaceViews[screenChannel]);
            onClick(surfaceViews[screenChannel]);//两次点击，是由于上面点击全屏的时候，已经有了一次点击事件了，下面只需要让所有的布局恢复就好
        }
    }

    /**
     * 设置index的播放关闭状态
     *
     * @param index
     * @param state
     */
    public void controlPlay(int index, boolean state) {
        // setChecked changes the toggle without a click, so onToggleClick does not run; isPlay is
        // set here directly.
        isPlay[index] = state;
        if (mTogglePlay[index] != null) {
            mTogglePlay[index].setChecked(state);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int channel = 0;
        for (int i = 0; i < 4; i++) {
            if (!isChecked) {
                if (buttonView.getId() == mToggleVoice[i].getId()) {
                    isVoice[i] = isChecked;
                    channel = i;
                }
            } else {
                if (buttonView.getId() != mToggleVoice[i].getId()) {
                    isVoice[i] = false;
                    mToggleVoice[i].setChecked(false);
                } else {
                    isVoice[i] = isChecked;
                    channel = i;
                }
            }
            if (buttonView.getId() == mTogglePlay[i].getId()) {
                isPlay[i] = isChecked;
                channel = i;
            }
        }
        if (isPlay[channel]) {
            surfaceViews[channel].setTag(null);
            handlerControl.removeMessages(channel);
            handlerControl.sendEmptyMessageDelayed(channel, 5000);
        }
    }

    private ScaleGestureDetector mScaleGestureDetector;
    /**
     * Channel whose surface was touched last; onTouch sets it before each event reaches the scale
     * detector.
     */
    private int touchIndex = -1;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.fragment_real_time_video_first_sv:
                touchIndex = 0;
                break;
            case R.id.fragment_real_time_video_second_sv:
                touchIndex = 1;
                break;
            case R.id.fragment_real_time_video_third_sv:
                touchIndex = 2;
                break;
            case R.id.fragment_real_time_video_fourth_sv:
                touchIndex = 3;
                break;
        }
        mScaleGestureDetector.onTouchEvent(event);
        return false;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float scaleFactor = detector.getScaleFactor();
        LogUtil.e("scaleFactor:" + scaleFactor);
        if (touchIndex == -1) {
            // With no channel known there is nothing to enlarge, so any full-screen state is
            // dropped.
            isScreen = false;
        }
        // Pinching outward by more than 2% enlarges the touched channel; pinching inward by more
        // than 2% while full screen shrinks it back.
        if (scaleFactor > 1.02 && !isScreen) {
            isScreen = true;
            screen(touchIndex);
            // Returning true marks the event handled, so the detector measures the next factor
            // from here.
            return true;
        }
        if (scaleFactor < 0.98 && isScreen) {
            isScreen = false;
            screen(touchIndex);
        }
        // Returning false lets the detector keep building the factor from the last handled event,
        // so a slow pinch can still pass a threshold.
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        LogUtil.i("aaaa:" + detector.getCurrentSpan());
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }
}
