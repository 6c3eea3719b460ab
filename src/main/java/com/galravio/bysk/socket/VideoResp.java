package com.galravio.bysk.socket;

import java.nio.ByteBuffer;

/**
 * A video-port frame read by Decoder. dataType 0 and 1 are video (I and P frames), 3 audio.
 */
public class VideoResp {
    public final int channel;
    public final int dataType;
    public final int encodeFormat;
    public final long timestamp;
    public final byte[] videoByte;

    public VideoResp(BaseMsg msg) {
        channel = msg.head[0] & 0xFF;
        dataType = msg.head[1] & 0xFF;
        encodeFormat = msg.head[2] & 0xFF;
        timestamp = ByteBuffer.wrap(msg.head, 3, 8).getLong();
        videoByte = msg.body;
    }
}
