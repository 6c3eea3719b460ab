package com.galravio.bysk.socket;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads video-port frames: a 15-byte header (channel, data type, encode format, one byte each, the
 * timestamp in ms as 8 bytes and the body length as 4 bytes, both big-endian), then the body.
 */
public class Decoder {
    private static final int HEAD_LENGTH = 15;

    /**
     * Blocks until a whole frame has arrived. Returns null at the end of the stream.
     */
    public BaseMsg decodeMsg(InputStream in) throws IOException {
        DataInputStream din = new DataInputStream(in);
        byte[] head = new byte[HEAD_LENGTH];
        try {
            din.readFully(head);
            byte[] body = new byte[ByteBuffer.wrap(head, 11, 4).getInt()];
            din.readFully(body);
            return new BaseMsg(head, body);
        } catch (EOFException e) {
            return null;
        }
    }
}
