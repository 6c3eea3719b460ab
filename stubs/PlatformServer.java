package com.galravio.bysk.stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the vehicle-video platform server, which is not rebuilt here: just enough of it
 * on 127.0.0.1 for the app to run. On the data port (8900) it answers each JSON request in a
 * command frame (0xFD 0xFD, body length at bytes 9-10, body from byte 11, two closing bytes) with
 * the request's session and status 2; a live media request ("real_media") also gets
 * media_address.video_address = "vehicle id_channel". On the video port (8901) it reads the
 * client's "/answer;" command, takes the channel from its video_address and streams, every 40 ms
 * and over again until the link drops, the next packet of the video file (H.264 split at its
 * start codes: type 0 for SPS, PPS and IDR units, 1 for the others) and of the audio file if one
 * was given (type 3 with the given code, 160 bytes for the 4-bit codes 0 and 2, else 320, behind a
 * 4-byte header whose bytes 2-3 hold the length in 16-bit words). Video frame header: channel,
 * data type, encode format (a byte each), timestamp in ms (8 bytes), body length (4 bytes).
 * Stopping it drops every link.
 *
 * Run: java stubs/PlatformServer.java VIDEO.h264 [AUDIO CODE]
 */
public class PlatformServer {
    public static final int DATA_PORT = 8900;
    public static final int VIDEO_PORT = 8901;
    private static final long PACE_MS = 40;

    /** Every request read on either port, in order: the JSON of the data port, the commands of the video port. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final List<byte[]> videoPackets;
    private final List<byte[]> audioPackets = new ArrayList<>();
    private final int audioCode;
    private final List<ServerSocket> servers = new CopyOnWriteArrayList<>();
    private final List<Thread> acceptors = new CopyOnWriteArrayList<>();
    private final List<Socket> links = new CopyOnWriteArrayList<>();

    public PlatformServer(byte[] video, byte[] audio, int audioCode) {
        this.videoPackets = splitNalUnits(video);
        this.audioCode = audioCode;
        int size = audioCode == 0 || audioCode == 2 ? 160 : 320;
        for (int i = 0; audio != null && i + size <= audio.length; i += size) {
            byte[] packet = new byte[size + 4];
            packet[1] = 1;
            packet[2] = (byte) (size / 2);
            packet[3] = (byte) (size / 2 >> 8);
            System.arraycopy(audio, i, packet, 4, size);
            audioPackets.add(packet);
        }
    }

    public static void main(String[] args) throws IOException {
        byte[] audio = args.length > 2 ? Files.readAllBytes(Paths.get(args[1])) : null;
        new PlatformServer(Files.readAllBytes(Paths.get(args[0])), audio, args.length > 2 ? Integer.parseInt(args[2]) : 0).start();
        System.out.println("platform stand-in on 127.0.0.1:" + DATA_PORT + " and :" + VIDEO_PORT);
    }

    public void start() throws IOException {
        listen(DATA_PORT, false);
        listen(VIDEO_PORT, true);
    }

    public void stop() {
        for (ServerSocket server : servers) {
            close(server);
        }
        for (Socket link : links) {
            close(link);
        }
        // A listening socket is released only once its blocked accept() has returned.
        for (Thread acceptor : acceptors) {
            try {
                acceptor.join();
            } catch (InterruptedException ignored) {
            }
        }
        servers.clear();
        links.clear();
        acceptors.clear();
    }

    private void listen(int port, final boolean video) throws IOException {
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        servers.add(server);
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    final Socket link = server.accept();
                    links.add(link);
                    new Thread(() -> {
                        try {
                            if (video) {
                                stream(link);
                            } else {
                                answer(link);
                            }
                        } catch (IOException | InterruptedException e) {
                            // The link dropped or the stand-in stopped.
                        } finally {
                            close(link);
                        }
                    }).start();
                } catch (IOException e) {
                    // Closed by stop().
                }
            }
        });
        acceptors.add(acceptor);
        acceptor.start();
    }

    private void answer(Socket link) throws IOException {
        DataInputStream in = new DataInputStream(link.getInputStream());
        DataOutputStream out = new DataOutputStream(link.getOutputStream());
        while (true) {
            byte[] head = new byte[11];
            in.readFully(head);
            byte[] body = new byte[((head[9] & 0xFF) << 8) | (head[10] & 0xFF)];
            in.readFully(body);
            in.readFully(new byte[2]);
            String request = new String(body, StandardCharsets.UTF_8);
            received.add(request);
            System.out.println("data: " + request);
            String reply = "{\"session\":\"" + field(request, "\"session\":\"([^\"]*)\"") + "\",\"status\":2";
            if ("real_media".equals(field(request, "\"cmd\":\"([^\"]*)\""))) {
                reply += ",\"media_address\":{\"video_address\":\"" + field(request, "\"vehicle\":\\{[^}]*\"id\":\"([^\"]*)\"")
                        + "_" + field(request, "\"channel\":(\\d+)") + "\"}";
            }
            byte[] replyBody = (reply + "}").getBytes(StandardCharsets.UTF_8);
            byte[] frame = new byte[replyBody.length + 13];
            frame[0] = frame[1] = (byte) 0xFD;
            frame[9] = (byte) (replyBody.length >> 8);
            frame[10] = (byte) replyBody.length;
            System.arraycopy(replyBody, 0, frame, 11, replyBody.length);
            out.write(frame);
            out.flush();
        }
    }

    private void stream(Socket link) throws IOException, InterruptedException {
        InputStream in = link.getInputStream();
        StringBuilder command = new StringBuilder();
        int b;
        while ((b = in.read()) != ';') {
            if (b < 0) {
                throw new EOFException();
            }
            command.append((char) b);
        }
        received.add(command + ";");
        System.out.println("video: " + command + ";");
        int channel = Integer.parseInt(field(command.toString(), "\"video_address\":\"[^\"]*_(\\d+)\""));
        DataOutputStream out = new DataOutputStream(link.getOutputStream());
        long startTime = System.currentTimeMillis();
        for (int i = 0; ; i++) {
            byte[] nal = videoPackets.get(i % videoPackets.size());
            int nalType = nal[nal[2] == 1 ? 3 : 4] & 0x1F;
            send(out, channel, nalType == 5 || nalType == 7 || nalType == 8 ? 0 : 1, 0, startTime, nal);
            if (!audioPackets.isEmpty()) {
                send(out, channel, 3, audioCode, startTime, audioPackets.get(i % audioPackets.size()));
            }
            out.flush();
            Thread.sleep(PACE_MS);
        }
    }

    private static void send(DataOutputStream out, int channel, int dataType, int encodeFormat, long startTime, byte[] body) throws IOException {
        out.writeByte(channel);
        out.writeByte(dataType);
        out.writeByte(encodeFormat);
        out.writeLong(System.currentTimeMillis() - startTime);
        out.writeInt(body.length);
        out.write(body);
    }

    /** The NAL units of an H.264 byte stream, each with its start code (00 00 01 or 00 00 00 01). */
    private static List<byte[]> splitNalUnits(byte[] video) {
        List<Integer> starts = new ArrayList<>();
        for (int i = 0; i + 3 <= video.length; i++) {
            if (video[i] == 0 && video[i + 1] == 0 && video[i + 2] == 1) {
                starts.add(i > 0 && video[i - 1] == 0 ? i - 1 : i);
                i += 2;
            }
        }
        starts.add(video.length);
        List<byte[]> units = new ArrayList<>();
        for (int i = 0; i + 1 < starts.size(); i++) {
            units.add(java.util.Arrays.copyOfRange(video, starts.get(i), starts.get(i + 1)));
        }
        return units;
    }

    private static String field(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group(1) : "";
    }

    private static void close(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
