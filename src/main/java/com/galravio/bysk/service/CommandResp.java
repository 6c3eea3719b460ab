package com.galravio.bysk.service;

import com.galravio.bysk.socket.BaseMsg;

import java.nio.charset.StandardCharsets;

/**
 * A command frame's JSON body as text.
 */
public class CommandResp {
    public final String commandStr;

    public CommandResp(BaseMsg msg) {
        commandStr = new String(msg.body, StandardCharsets.UTF_8);
    }
}
