package com.galravio.bysk.socket;

import com.galravio.bysk.utils.FormatUtil;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads command frames: 0xFD 0xFD, header up to byte 10 with the body length big-endian at bytes 9
 * and 10, the JSON body from byte 11, then two closing bytes (length + 13 bytes in all).
 */
public class CommDecoder {
    public static final int HEAD_LENGTH = 11;
    public static final int TAIL_LENGTH = 2;

    /**
     * Blocks until a whole frame has arrived, however it was split, skipping bytes before the
     * 0xFD 0xFD start. Returns null at the end of the stream.
     */
    public BaseMsg decodeMsg(InputStream in) throws IOException {
        DataInputStream din = new DataInputStream(in);
        byte[] head = new byte[HEAD_LENGTH];
        try {
            int matched = 0;
            while (matched < 2) {
                int b = din.readUnsignedByte();
                matched = b == 0xFD ? matched + 1 : 0;
            }
            head[0] = head[1] = (byte) 0xFD;
            din.readFully(head, 2, HEAD_LENGTH - 2);
            byte[] body = new byte[FormatUtil.byteToInt(head[9], head[10])];
            din.readFully(body);
            din.readFully(new byte[TAIL_LENGTH]);
            return new BaseMsg(head, body);
        } catch (EOFException e) {
            return null;
        }
    }
}
