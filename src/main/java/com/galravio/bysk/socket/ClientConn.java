/*
 * Keeps one TCP connection to a configured host and port, and reconnects after a pause whenever it
 * drops, until stop is called. connect starts a read thread that loops over doConnect. Each
 * successful connect spawns a send thread that drains the mSendItems queue onto the socket, while
 * the read thread decodes incoming messages and hands them to the Listener. The threads share
 * mQuit, the socket reference and the send queue: mQuit blocks a second connect, a null socket
 * ends the send loop, and disconnect clears both. Status changes reach the listener as Connecting,
 * Connected and DisConnected.
 */
package com.galravio.bysk.socket;

import com.blankj.utilcode.util.LogUtils;
import com.galravio.bysk.service.CommandResp;
import com.galravio.bysk.utils.FormatUtil;
import com.galravio.bysk.utils.LogUtil;
import com.galravio.bysk.utils.QuietCloser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;

public class ClientConn {
    private static final String TAG = "ClientConn";

    public static class Configuration {
        public String host; //服务器主机地址
        public int port; //监听端口
        /**
         * Chooses the decoder in recvLoop: true reads video and voice frames, false reads text
         * commands.
         */
        public boolean isVideo = false;
        public boolean printSendDataDetail = true;
        public boolean printRecvDataDetail; //是否打印接收信息
        public int heartBeatInterval = 20; //心跳间隔, 单位秒, 固定值
        /**
         * Seconds between a dropped or failed connection and the next attempt; ReadThread
         * multiplies it by 1000, so the default 10 waits 10000 ms.
         */
        public int reconnectTimeout = 10; //重连超时时间, 单位秒, 固定值
        public int serverResponseTimeout = 20;  //服务器响应超时时长, 单位秒, 固定值//必须是秒
    }

    public interface Listener {
        void onData(String data);

        void onConnectStatus(ClientConn client, int status);

        void onVideo(byte[] data, int channel, int dataType, int encodeFormat);

        void onVoice(byte[] data, int encodeFormat);
    }


    public Listener getListener() {
        return mListener;
    }

    public int getConnectStatus() {
        return mConnectStatus;
    }

    public ClientConn(Listener listener) {
        mListener = listener;
    }

    public void stop() {
        disconnect(true);
    }

    public int sendMsg(byte[] data) {
        // Accepts data only once doConnect has set Connected; while disconnected or connecting it
        // logs and returns -1. A return of 0 means the bytes were queued, not that they reached
        // the socket.
        boolean ok = mConnectStatus != DisConnected && mConnectStatus != Connecting;
        if (ok) {
            return doSendMsg(data);
        } else {
            LogUtil.w(TAG, String.format("Status %d not OK, ignore sendMsg:%s", mConnectStatus, data.toString()));
            return -1;
        }
    }

    private int doSendMsg(byte[] data) {
        SendItem sendItem = new SendItem();
        sendItem.data = data;

        synchronized (mSendItems) {
            mSendItems.add(sendItem);
            // Wakes the send thread early from its 250 ms wait, so the item goes out at once.
            mSendItems.notify();
        }

        return 0;
    }

    public void connect(Configuration config) {
        synchronized (this) {
            // mQuit starts true and only stop sets it back, so a second connect without stop in
            // between throws.
            if (!mQuit) {
                throw new RuntimeException("Already called connect!");
            }
            mQuit = false;
            mConfig = config;
        }

        synchronized (mSendItems) {
            // Data queued before this connect is dropped, and doConnect clears the queue again
            // once the socket is open.
            mSendItems.clear();
        }

        synchronized (this) {
            if (mReadThread != null) {
                // The earlier read thread is told to quit, so only the new one keeps reconnecting.
                mReadThread.quit();
            }
            mReadThread = new ReadThread();
            mReadThread.start();
        }
    }



    private void doConnect(String host, int port) {
        InputStream in = null;
        OutputStream out = null;

        try {
            LogUtil.i("ClientConn", "Start connect to " + host + ":" + port + "...");
            mConnectStatus = Connecting;
            // The listener is called on the read thread for each status change.
            mListener.onConnectStatus(this, Connecting);
            mSocket = new Socket(host, port);
            mSocket.setTcpNoDelay(true);

            out = mSocket.getOutputStream();
            /*推送数据的*/
            in = mSocket.getInputStream();
            // The queue is cleared before Connected is reported, so anything the listener queues
            // from its Connected callback survives and is the first thing sent.
            synchronized (mSendItems) {
                mSendItems.clear();
            }

            LogUtil.i("ClientConn", "Connect to " + host + ":" + port + " OK!");
            mConnectStatus = Connected;
            mListener.onConnectStatus(this, Connected);

            final OutputStream sendStream = out;
            // The send thread lives only for this socket. When its loop ends it calls
            // disconnect(false), which closes the socket and makes the blocked read in recvLoop
            // fail, ending this attempt without setting mQuit.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    //启动发送线程
                    try {
                        sendLoop(sendStream, host, port);
                    } catch (SocketException e) {
                        if (mSocket != null) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        disconnect(false);
                    }

                    LogUtil.i(TAG, Thread.currentThread().getName() + " thread exited");
                }
            }, "808Send").start();

            // Blocks this thread until the decoder returns null or a read throws; either way the
            // finally block reports DisConnected and ReadThread decides whether to retry.
            recvLoop(in);
        } catch (SocketException e) {
            if (mConnectStatus <= Connected || mSocket != null) {
                LogUtil.w(TAG, "socket error" + e);
            }
        } catch (Exception e) {
            LogUtil.w(TAG, "recvError" + e);
            e.printStackTrace();
        } finally {
            mConnectStatus = DisConnected;
            synchronized (this) {
                QuietCloser.close(mSocket, in, out);
                // Nulling mSocket also ends sendLoop, which checks it on every pass.
                mSocket = null;
            }
            mListener.onConnectStatus(this, mConnectStatus);
        }
    }

    private void sendLoop(OutputStream out, String host, int port) throws IOException {
        // Waits at most 250 ms per pass, so mQuit and the socket are rechecked even when nothing
        // is queued.
        while (!mQuit && mSocket != null) {
            SendItem item = null;
            synchronized (mSendItems) {
                try {
                    mSendItems.wait(250);
                } catch (InterruptedException e) {

                }
                if (!mSendItems.isEmpty()) {
                    item = mSendItems.remove(0);
                }
            }
            if (item == null) {
                continue;
            }

            try {
                // A failed write is swallowed: the item is lost and the loop carries on until the
                // socket is gone.
                out.write(item.data);
                out.flush();
            } catch (Exception e) {

            }
        }
    }

    /**
     * 截取byte指定长度
     */
    private byte[] subBytes(byte[] src, int begin, int count) {
        byte[] bs = new byte[count];
        // With begin 4 and count 320, bytes 4 through 323 of src are copied.
        System.arraycopy(src, begin, bs, 0, count);
        return bs;
    }

    /**
     * 读取数据头中的长度字段, 数据不足4字节时返回-1
     */
    private static int payloadLength(byte[] data) {
        if (data.length < 4) {
            return -1;
        }
        // Bytes 2 and 3 form a little-endian 16-bit value: data[2]=0x40 and data[3]=0x01 give 64 +
        // 256 = 320.
        return (0xFF & data[2]) + ((0xFF & data[3]) << 8);
    }

    private void recvLoop(InputStream realIn) throws Exception {
        BufferedInputStream in = new BufferedInputStream(realIn);
        Decoder decoder = new Decoder();
        CommDecoder decoderComm = new CommDecoder();
        while (!mQuit) {
            BaseMsg msg = null;
            if (mConfig.isVideo) {
                msg = decoder.decodeMsg(in);
                if (msg != null) {
                    final VideoResp resp = new VideoResp(msg);
                    LogUtils.d("VideoResp:" + resp.toString());
                    // A message with an empty payload is skipped but does not end the loop.
                    if (resp.videoByte.length > 0) {
                        // For channels above 127 the channel argument carries the timestamp
                        // divided by 1000 instead of the channel, so a timestamp of 5000 passes 5.
                        if (resp.channel > 127) {
                            // Type 3 goes to onVideo and type 5 to onVoice, each losing its 4-byte
                            // header when the header length matches; every other type goes to
                            // onVideo unchanged.
                            if (resp.dataType == 3) {
                                int audioLength = payloadLength(resp.videoByte);
                                // The header is stripped only when the stated length times two
                                // plus four equals the whole buffer. A length of 160 with 324
                                // bytes leaves the last 320 bytes, while any mismatch passes the
                                // buffer on whole.
                                if (audioLength >= 0 && audioLength * 2 + 4 == resp.videoByte.length) {
                                    mListener.onVideo(subBytes(resp.videoByte, 4, resp.videoByte.length - 4), (int) (resp.timestamp / 1000), resp.dataType, resp.encodeFormat);
                                } else {
                                    mListener.onVideo(resp.videoByte, (int) (resp.timestamp / 1000), resp.dataType, resp.encodeFormat);
                                }
                            } else if (resp.dataType == 5) {
                                int voiceLength = payloadLength(resp.videoByte);
                                if (voiceLength >= 0 && voiceLength * 2 + 4 == resp.videoByte.length) {
                                    mListener.onVoice(subBytes(resp.videoByte, 4, resp.videoByte.length - 4), resp.encodeFormat);
                                } else {
                                    mListener.onVoice(resp.videoByte, resp.encodeFormat);
                                }
                            } else {
                                mListener.onVideo(resp.videoByte, (int) (resp.timestamp / 1000), resp.dataType, resp.encodeFormat);
                            }
                        } else {
                            if (resp.dataType == 3) {
                                int audioLength = payloadLength(resp.videoByte);
                                if (audioLength >= 0 && audioLength * 2 + 4 == resp.videoByte.length) {
                                    mListener.onVideo(subBytes(resp.videoByte, 4, resp.videoByte.length - 4), resp.channel, resp.dataType, resp.encodeFormat);
                                } else {
                                    mListener.onVideo(resp.videoByte, resp.channel, resp.dataType, resp.encodeFormat);
                                }
                            } else if (resp.dataType == 5) {
                                int voiceLength = payloadLength(resp.videoByte);
                                if (voiceLength >= 0 && voiceLength * 2 + 4 == resp.videoByte.length) {
                                    mListener.onVoice(subBytes(resp.videoByte, 4, resp.videoByte.length - 4), resp.encodeFormat);
                                } else {
                                    mListener.onVoice(resp.videoByte, resp.encodeFormat);
                                }
                            } else {
                                mListener.onVideo(resp.videoByte, resp.channel, resp.dataType, resp.encodeFormat);
                            }
                        }
                    }
                }
            } else {
                msg = decoderComm.decodeMsg(in);
                if (msg != null) {
                    final CommandResp resp = new CommandResp(msg);
                    if (resp.commandStr.length() > 0) {
                        mListener.onData(resp.commandStr);
                    }
                }
            }

            // A null message from either decoder ends the receive loop and with it this connection
            // attempt.
            if (msg == null) {
                //断开连接
                break;
            }
        }
    }

    /**
     * Bytes kept between splitByte calls when a frame is incomplete or follows another frame;
     * disconnect discards them.
     */
    private byte[] commandTempData;

    private void disconnect(boolean exit) {
        LogUtil.i(TAG, "disconnect :" + exit);

        synchronized (this) {
            // exit is true only from stop and ends reconnecting for good. From the send thread it
            // is false and only closes the socket, so ReadThread retries after its pause.
            if (exit) {
                mQuit = true;
                if (mReadThread != null) {
                    mReadThread.quit();
                    mReadThread = null;
                }
            }
            commandTempData = null;
            Socket old_sock = mSocket;
            mSocket = null;
            QuietCloser.close(old_sock);
            this.notifyAll();
        }

        synchronized (mSendItems) {
            mSendItems.clear();
            // Wakes a waiting sendLoop so it sees the null socket without waiting out its 250 ms.
            mSendItems.notifyAll();
        }
    }


    /**
     * 对收到的JSON数据拆包
     */
    private void splitString(String str) {
        // Splits back-to-back JSON objects: "{a}{b}{c}" splits to "{a", "b", "c}", and restoring
        // the lost braces gives "{a}", "{b}", "{c}". A string without "}{" is delivered whole.
        if (!str.contains("}{")) {
            mListener.onData(str);
        } else {
            String[] strs = str.split("\\}\\{");
            for (int i = 0; i < strs.length; i++) {
                String newStr;
                if (i == 0) {
                    newStr = strs[i] + "}";
                } else if (i == strs.length - 1) {
                    newStr = "{" + strs[i];
                } else {
                    newStr = "{" + strs[i] + "}";
                }
                mListener.onData(newStr);
            }
        }
    }

    /**
     * 对收到的byte数据拆包
     * 4.
     * Type Hex
     * 0  ① Head1 DecF
     * ② Head2 DecF
     * 1
     * ③ Cmd H 0/1
     * ④Cmd L H 0/1
     * 3
     * Len(N) H 0/1
     * L H 0/1
     * Data field (n bytes)  n  Data field
     */
    private void splitByte(byte[] originalValue) {
        if (originalValue == null) {
            return;
        }
        byte[] bytes;

        //将上一包粘包存下的内容拿过来
        if (null != commandTempData) {
            //有上次没拼完的包
            bytes = new byte[originalValue.length + commandTempData.length];
            System.arraycopy(commandTempData, 0, bytes, 0, commandTempData.length);
            System.arraycopy(originalValue, 0, bytes, commandTempData.length, originalValue.length);
        } else {
            bytes = new byte[originalValue.length];
            System.arraycopy(originalValue, 0, bytes, 0, originalValue.length);
        }

        commandTempData = null;//重置粘包数据
        byte headMsg1 = bytes[0];
        byte headMsg2 = bytes[1];
        // A frame starts with two 0xFD bytes and needs more than 10 bytes so that the length bytes
        // at 9 and 10 exist; anything else is kept whole for the next call.
        if ((headMsg1 & 0xFF) == 0xFD && (headMsg2 & 0xFF) == 0xFD && bytes.length > 10) {
            byte len_h = bytes[9];
            byte len_l = bytes[10];
            int len = FormatUtil.byteToInt(len_h, len_l);
            // The whole frame is the payload length plus 13: a length of 20 means a 33-byte frame,
            // so 40 buffered bytes yield one frame and leave 7 for later.
            int entireLength = len + 12 + 1;
            byte[] validByte = null;
            if (entireLength > bytes.length) {
                //有粘包，保留起来下次进来的时候再处理
                commandTempData = new byte[bytes.length];
                System.arraycopy(bytes, 0, commandTempData, 0, bytes.length);
                // Too short, so everything is kept and nothing is delivered until more bytes
                // arrive.
                return;
            } else if (entireLength < bytes.length) {
                //为一包数据+粘包
                validByte = new byte[entireLength];
                commandTempData = new byte[bytes.length - entireLength];
                System.arraycopy(bytes, 0, validByte, 0, entireLength);
                System.arraycopy(bytes, entireLength, commandTempData, 0, bytes.length - entireLength);
            } else if (entireLength == bytes.length) {
                //正常一包完整的
                validByte = new byte[bytes.length];
                System.arraycopy(bytes, 0, validByte, 0, bytes.length);
            }
            if (null != validByte) {
                byte[] valid = new byte[len];
                // The payload starts at offset 11, just after the length bytes, and is decoded
                // with the platform default charset.
                System.arraycopy(validByte, 11, valid, 0, len);
                String str = new String(valid);
                mListener.onData(str);
                // Only one frame is delivered per call; leftover bytes wait in commandTempData for
                // the next call, even if they already hold a complete frame.
                if (null != commandTempData) {
                    LogUtils.d("剩余数据量:" + commandTempData.length);
                }
                LogUtils.i("接收到数据:" + str);
            }
        } else {
            commandTempData = new byte[bytes.length];
            System.arraycopy(bytes, 0, commandTempData, 0, bytes.length);
        }
    }

    private Configuration mConfig;
    private Socket mSocket;
    private ReadThread mReadThread;
    private Listener mListener;

    private int mMsgSequence = 1;
    private boolean mQuit = true;
    /**
     * Written by the read thread and read by sendMsg on other threads; it holds one of the three
     * constants below.
     */
    int mConnectStatus = DisConnected;

    public static final int DisConnected = 0;
    public static final int Connecting = 1;
    public static final int Connected = 2;

    /**
     * Counts every ReadThread created, giving each one a number for its log lines.
     */
    private static int sReadThreadNumber = 0;

    /**
     * Outgoing data shared by sendMsg callers and the send thread; its own monitor guards every
     * access and carries the wake-ups.
     */
    private final ArrayList<SendItem> mSendItems = new ArrayList<SendItem>();

    static final class SendItem {
        byte[] data;
    }

    private final class ReadThread extends Thread {
        /**
         * Set by quit and checked before each connect attempt and before the retry wait, so a quit
         * thread stops after its current attempt.
         */
        private boolean mThreadExit;
        private int mThreadNumber;

        ReadThread() {
            super("808Read");
            mThreadNumber = sReadThreadNumber++;
        }

        public void quit() {
            LogUtil.d(TAG, "read thread quit called");
            mThreadExit = true;
        }

        @Override
        public void run() {
            LogUtil.i(TAG, Thread.currentThread().getName() + " threadName " + mThreadNumber + " enter");
            while (!mQuit) {
                if (mThreadExit) {
                    break;
                }
                // Blocks for the whole life of one connection attempt.
                doConnect(mConfig.host, mConfig.port);

                //连接断开,隔一段时间继续连接
                if (!mQuit && !mThreadExit) {
                    synchronized (this) {
                        LogUtil.i(TAG, "retry connect after " + mConfig.reconnectTimeout + " secs ");
                        try {
                            // Waits on this thread object for the reconnect pause; the default of
                            // 10 seconds becomes 10000 ms.
                            this.wait(mConfig.reconnectTimeout * 1000);
                        } catch (InterruptedException e) {
                            //nothing
                        }
                    }
                }
            }
            LogUtil.i(TAG, Thread.currentThread().getName() + " thread " + mThreadNumber + " exited as quited");
        }
    }
}
