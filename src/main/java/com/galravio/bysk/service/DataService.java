package com.galravio.bysk.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.galravio.bysk.BuildConfig;
import com.galravio.bysk.bean.User;
import com.galravio.bysk.bean.Vehicle;
import com.galravio.bysk.interfas.OnDataCallBack;
import com.galravio.bysk.socket.ClientConn;
import com.galravio.bysk.socket.CommDecoder;
import com.galravio.bysk.utils.LogUtil;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;

/**
 * Bound service that hands itself out through DataBinder and owns the data link: one connection
 * to the data port that carries JSON requests and answers in command frames.
 */
public class DataService extends Service {
    private static final String TAG = "DataService";
    public Binder iBinder = new DataBinder();
    /**
     * Request type of each session sent, by session; 1 for live media requests.
     */
    public Map<String, Integer> typeMap = Collections.synchronizedMap(new HashMap<String, Integer>());
    private OnDataCallBack mDataCallBack;
    private OnDataCallBack mOnDisconnect;
    private volatile boolean isConnected = false;
    // Frames asked for while the link is not up, sent in order once it is.
    private final LinkedList<byte[]> pendingList = new LinkedList<>();

    /**
     * The platform server's host, from the system property bysk.host; both services read it.
     */
    public static String serverHost() {
        return System.getProperty("bysk.host", "203.0.113.10");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    public class DataBinder extends Binder {
        public DataService getService() {
            return DataService.this;
        }
    }

    private ClientConn.Listener listener = new ClientConn.Listener() {
        @Override
        public void onData(String data) {
            mDataCallBack.onData(data);
        }

        @Override
        public void onConnectStatus(ClientConn client, int status) {
            LogUtil.i(TAG, "onConnectStatus: " + status);
            if (status == ClientConn.Connected) {
                isConnected = true;
                sendPending();
            } else if (status == ClientConn.DisConnected && isConnected) {
                // Only a link that was up counts as lost, not a failed attempt to connect.
                isConnected = false;
                mOnDisconnect.onData("disconnected");
            }
        }

        @Override
        public void onVideo(byte[] data, int channel, int dataType, int encodeFormat) {
        }

        @Override
        public void onVoice(byte[] data, int encodeFormat) {
        }
    };

    private final ClientConn clientConn = new ClientConn(listener);

    /**
     * Connects to the data port; called again after a drop, it connects anew. Every command
     * received goes to data, and a drop of a link that was up to onDisconnect.
     */
    public void start(OnDataCallBack data, OnDataCallBack onDisconnect) {
        mDataCallBack = data;
        mOnDisconnect = onDisconnect;
        ClientConn.Configuration configuration = new ClientConn.Configuration();
        configuration.host = serverHost();
        configuration.port = BuildConfig.DATA_PORT;
        clientConn.stop();
        clientConn.connect(configuration);
    }

    public void register(User user) {
        Map<String, Object> request = request("register");
        request.put("user", user);
        send(request);
    }

    /**
     * Asks for live media of one channel of the vehicle; the answer's session is typed 1.
     */
    public void realMediaReq(User user, Vehicle vehicle, int channel, int dataType, int streamType) {
        Map<String, Object> request = request("real_media");
        request.put("user", user);
        request.put("vehicle", vehicle);
        request.put("channel", channel);
        request.put("data_type", dataType);
        request.put("stream_type", streamType);
        typeMap.put((String) request.get("session"), 1);
        send(request);
    }

    private Map<String, Object> request(String cmd) {
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("session", UUID.randomUUID().toString());
        request.put("cmd", cmd);
        return request;
    }

    /**
     * Puts the JSON in a command frame: 0xFD 0xFD, the body length at bytes 9 and 10, the body,
     * and two closing bytes; the bytes that the platform does not read are zero.
     */
    private synchronized void send(Map<String, Object> request) {
        byte[] body = new Gson().toJson(request).getBytes(StandardCharsets.UTF_8);
        byte[] frame = new byte[CommDecoder.HEAD_LENGTH + body.length + CommDecoder.TAIL_LENGTH];
        frame[0] = frame[1] = (byte) 0xFD;
        frame[9] = (byte) (body.length >> 8);
        frame[10] = (byte) body.length;
        System.arraycopy(body, 0, frame, CommDecoder.HEAD_LENGTH, body.length);
        pendingList.add(frame);
        if (isConnected) {
            sendPending();
        }
    }

    private synchronized void sendPending() {
        while (!pendingList.isEmpty() && clientConn.sendMsg(pendingList.peek()) == 0) {
            pendingList.remove();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clientConn.stop();
    }
}
