package com.galravio.bysk.socket;

/**
 * One frame as read from a stream: its header bytes and its body.
 */
public class BaseMsg {
    public final byte[] head;
    public final byte[] body;

    public BaseMsg(byte[] head, byte[] body) {
        this.head = head;
        this.body = body;
    }
}
