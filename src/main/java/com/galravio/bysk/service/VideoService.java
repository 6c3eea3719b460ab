/*
 * Streams video from the server over up to four socket connections, handed to clients through the
 * DataBinder returned by onBind. init must run before start: it stores the callback and builds one
 * shared configuration and the connections. Each start queues a command and connects the next
 * connection in turn. When a connection reports Connected it sends the oldest queued command.
 * Decoded video frames go straight to the callback, while text data and voice are dropped here.
 * closeSocket empties the queue, rewinds to the first connection and stops them all.
 */
package com.galravio.bysk.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.blankj.utilcode.util.ObjectUtils;
import com.galravio.bysk.BuildConfig;
import com.galravio.bysk.interfas.OnVideoCallBack;
import com.galravio.bysk.socket.ClientConn;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

public class VideoService extends Service {
    private static final String TAG = "VideoService";
    public Binder iBinder = new DataBinder();
    private OnVideoCallBack mCallBack;
    //创建ClientConn
    private ClientConn[] clientConns = new ClientConn[4];
    /**
     * One configuration object is shared by all four connections; isVideo makes each of them
     * decode video frames instead of text commands.
     */
    private ClientConn.Configuration configuration;

    /**
     * Set when any connection reaches Connected; closeSocket does not reset it.
     */
    public boolean isPlay = false;

    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    public class DataBinder extends Binder {
        public VideoService getService() { // 获取service对象
            return VideoService.this;
        }

    }

    public void init(OnVideoCallBack callBack) {
        mCallBack = callBack;
        //创建connection
        configuration = new ClientConn.Configuration();
        configuration.host = DataService.serverHost();
        configuration.port = BuildConfig.VIDEO_PORT;
        configuration.isVideo = true;

        for (int i = 0; i < clientConns.length; i++) {
            clientConns[i] = new ClientConn(listener);
        }

    }

    private ClientConn.Listener listener = new ClientConn.Listener() {
        @Override
        public void onData(String data) {

        }

        @Override
        public void onConnectStatus(ClientConn client, int status) {
            if (status == ClientConn.Connected) {
                isPlay = true;
                // This lock is on the anonymous listener, not the service; start() and closeSocket()
                // take it too. Each newly connected client takes the oldest queued command, so
                // commands go out in the order start() was called.
                synchronized (this) {
                    for (int i = 0; i < clientConns.length; i++) {
                        if (ObjectUtils.equals(client, clientConns[i])) {
                            if (sendList.size() > 0) {
                                clientConns[i].sendMsg(sendList.remove(0).getBytes(StandardCharsets.UTF_8));
                            }
                        }
                    }
                }
            }
            Log.i(TAG, "onConnectStatus: " + client + "----" + status);
        }

        @Override
        public void onVideo(byte[] data, int channel, int dataType, int encodeFormat) {
            // Called on the connection's read thread; a null callback here means init was never
            // called.
            mCallBack.onVideo(data, channel, dataType, encodeFormat);

        }

        @Override
        public void onVoice(byte[] data, int encodeFormat) {

        }

    };

    /**
     * Index of the connection the next start will use; each start advances it by one and
     * closeSocket puts it back to 0.
     */
    private int currentClient = 0;
    private LinkedList<String> sendList = new LinkedList<>();

    public void start(int channel, String commandString) {
        // A command such as "play" goes out as "/play;", encoded as UTF-8 when sent.
        String sendMsg = "/" + commandString + ";";
        Log.d(TAG, "start: " + sendMsg);
        // Queued before connecting, so a connection that comes up at once still finds it.
        synchronized (listener) {
            sendList.add(sendMsg);
        }

        // Each call uses a different connection, since ClientConn.connect throws if one is
        // connected twice without stop in between.
        clientConns[currentClient++].connect(configuration);
    }


    public void closeSocket() {
        synchronized (listener) {
            // The queue is emptied before stopping, so a connection that reports Connected
            // meanwhile finds no stale command to send.
            sendList.clear();
        }
        currentClient = 0;
        for (ClientConn clientConn : clientConns) {
            if (clientConn!=null)
                clientConn.stop();
        }
    }
}
