package com.galravio.bysk.utils;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * One channel's H.264 decoder drawing on its surface. startCodec() starts it with a thread that
 * feeds it the frames that onFrame2 queues in mVideoList; stopCodec() ends both.
 */
public class MediaCodecUtil {
    private static final String MIME_TYPE = "video/avc";
    private static final int VIDEO_WIDTH = 320;
    private static final int VIDEO_HEIGHT = 240;
    public ConcurrentLinkedQueue<byte[]> mVideoList = new ConcurrentLinkedQueue<>();
    private final Surface mSurface;
    private MediaCodec mCodec;
    private volatile boolean isRunning = false;

    public MediaCodecUtil(Surface surface) {
        mSurface = surface;
    }

    public void startCodec() {
        try {
            mCodec = MediaCodec.createDecoderByType(MIME_TYPE);
        } catch (Exception e) {
            LogUtil.e("no decoder for " + MIME_TYPE + ": " + e);
            return;
        }
        mCodec.configure(MediaFormat.createVideoFormat(MIME_TYPE, VIDEO_WIDTH, VIDEO_HEIGHT), mSurface, null, 0);
        mCodec.start();
        isRunning = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (isRunning) {
                    byte[] frame = mVideoList.poll();
                    if (frame == null) {
                        SystemClock.sleep(5);
                    } else {
                        decode(frame);
                    }
                }
                // The codec is released on this thread, so a frame being decoded is never cut off.
                mCodec.stop();
                mCodec.release();
            }
        }, "MediaCodecUtil").start();
    }

    /**
     * Queues a copy of length bytes of buf from offset. The encode format is not needed by the
     * H.264 decoder.
     */
    public void onFrame2(byte[] buf, int offset, int length, int encodeFormat) {
        mVideoList.add(Arrays.copyOfRange(buf, offset, offset + length));
    }

    private void decode(byte[] frame) {
        // A frame that finds no free input buffer within 100 ms is dropped.
        int inputIndex = mCodec.dequeueInputBuffer(100000);
        if (inputIndex >= 0) {
            ByteBuffer inputBuffer = mCodec.getInputBuffer(inputIndex);
            inputBuffer.clear();
            inputBuffer.put(frame);
            mCodec.queueInputBuffer(inputIndex, 0, frame.length, System.nanoTime() / 1000, 0);
        }
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        int outputIndex = mCodec.dequeueOutputBuffer(bufferInfo, 0);
        while (outputIndex >= 0) {
            mCodec.releaseOutputBuffer(outputIndex, true);
            outputIndex = mCodec.dequeueOutputBuffer(bufferInfo, 0);
        }
    }

    public void stopCodec() {
        isRunning = false;
    }
}
