/*
 * Checks the transport rules below the screens. The command decoder reassembles frames that arrive
 * a byte at a time. The video link strips an audio header only when its stated length fits.
 * Requests issued before DataService starts are sent in order once the link is up.
 */
package com.galravio.bysk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galravio.bysk.service.CommandResp;
import com.galravio.bysk.service.DataService;
import com.galravio.bysk.socket.ClientConn;
import com.galravio.bysk.socket.CommDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class NetworkRulesTest extends StandInTest {

    @Test
    public void commandFramesSplitAcrossReadsAreReadWhole() throws Exception {
        byte[] frames = {9, (byte) 0xFD, (byte) 0xFD, 0, 0, 0, 0, 0, 0, 0, 0, 2, '{', '}', 0, 0,
                (byte) 0xFD, (byte) 0xFD, 0, 0, 0, 0, 0, 0, 0, 0, 3, '[', '1', ']', 0, 0};
        // Every read returns at most one byte, so each frame is split across many reads.
        InputStream oneByteAtATime = new ByteArrayInputStream(frames) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        CommDecoder decoder = new CommDecoder();
        assertEquals("{}", new CommandResp(decoder.decodeMsg(oneByteAtATime)).commandStr);
        assertEquals("[1]", new CommandResp(decoder.decodeMsg(oneByteAtATime)).commandStr);
        // After the two frames the stream is at its end, and the decoder then returns null.
        assertNull(decoder.decodeMsg(oneByteAtATime));
    }

    @Test
    public void audioHeaderIsStrippedOnlyWhenItsLengthFitsAndHighChannelsTakeTheTimestamp() throws Exception {
        List<String> delivered = new CopyOnWriteArrayList<>();
        ClientConn conn = new ClientConn(new ClientConn.Listener() {
            public void onData(String data) {
            }

            public void onConnectStatus(ClientConn client, int status) {
            }

            public void onVideo(byte[] data, int channel, int dataType, int encodeFormat) {
                delivered.add(channel + ":" + dataType + ":" + data.length);
            }

            public void onVoice(byte[] data, int encodeFormat) {
            }
        });
        try (ServerSocket platform = new ServerSocket(0)) {
            ClientConn.Configuration configuration = new ClientConn.Configuration();
            configuration.host = "127.0.0.1";
            configuration.port = platform.getLocalPort();
            configuration.isVideo = true;
            conn.connect(configuration);
            try (Socket link = platform.accept()) {
                DataOutputStream out = new DataOutputStream(link.getOutputStream());
                // Bytes 2-3 give the body length in 16-bit words: 2 fits 4 bytes after the header, 9 does not.
                for (byte[] frame : new byte[][]{{1, 3, 0, 0, 1, 2, 0, 7, 7, 7, 7}, {1, 3, 0, 0, 1, 9, 0, 7, 7, 7, 7}, {(byte) 200, 0, 0, 5, 5, 5, 5}}) {
                    out.write(frame, 0, 3);
                    out.writeLong(frame[0] == 1 ? 0 : 1500);
                    out.writeInt(frame.length - 3);
                    out.write(frame, 3, frame.length - 3);
                }
                await(() -> delivered.size() == 3);
            }
        } finally {
            // stop runs in finally, so the connection is stopped even when the await fails.
            conn.stop();
        }
        // The first body has 8 bytes: 2 words are 4 bytes, which fit after the 4-byte header, so 4
        // bytes are delivered. The second claims 9 words, or 18 bytes, which do not fit, so all 8
        // stay. The third frame arrives on channel 1 as type 0 with its 4 bytes.
        assertEquals("[1:3:4, 1:3:8, 1:0:4]", delivered.toString());
    }

    @Test
    public void requestsMadeBeforeTheLinkIsUpAreSentInOrderOnceItIs() throws Exception {
        DataService service = Robolectric.buildService(DataService.class).create().get();
        List<String> answers = new CopyOnWriteArrayList<>();
        // Both requests are made before start, so they must be held and then sent in their
        // original order.
        service.register(USER);
        service.realMediaReq(USER, VEHICLE, 2, 1, 1);
        // Both callbacks add to the same list, so two answers mean that register and the media
        // request were both answered.
        service.start(answers::add, answers::add);
        try {
            await(() -> answers.size() == 2);
        } finally {
            service.onDestroy();
        }
        assertTrue(server.received.get(0).contains("\"cmd\":\"register\""));
        assertTrue(server.received.get(1).contains("\"cmd\":\"real_media\""));
        assertTrue(answers.get(1).contains("\"video_address\":\"v7_2\""));
        // After both answers, typeMap holds exactly one entry, with value 1.
        assertArrayEquals(new Object[]{1}, service.typeMap.values().toArray());
    }
}
