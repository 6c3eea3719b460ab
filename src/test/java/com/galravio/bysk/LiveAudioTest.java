package com.galravio.bysk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;
import android.widget.ToggleButton;

import com.galravio.bysk.Adpcm.Adpcm;
import com.galravio.bysk.G726.G726_32k;
import com.galravio.bysk.G726.G726_state_s;
import com.galravio.bysk.view.RealTimeVideoPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The test tones are 0.2 s of 400 Hz at 8000 Hz, encoded once with ffmpeg: tone400.ima as
 * adpcm_ima_ssi (first sample in the high nibble), tone400.g726 as g726le at 32 kbit/s.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveAudioTest extends StandInTest {
    /**
     * A copy-on-write list, because buffers can be added from whichever thread plays audio while
     * the test thread reads them.
     */
    private final List<byte[]> written = new CopyOnWriteArrayList<>();
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> written.add(data);

    @Before
    public void listen() {
        ShadowAudioTrack.addAudioDataListener(listener);
    }

    @After
    public void stopListening() {
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    static byte[] resource(String name) throws IOException {
        // Loads a resource from the classpath root; for a missing name, getResourceAsStream
        // returns null and the read fails.
        return LiveAudioTest.class.getResourceAsStream("/" + name).readAllBytes();
    }

    /** The share of 16-bit PCM's energy at the frequency (Goertzel): 1 for a pure tone of whole cycles. */
    static double toneShare(byte[] pcm, double frequency) {
        // The coefficient 2cos(2πf/8000) fixes the rate at 8000 Hz. At 400 Hz one cycle spans 20
        // samples, so 0.2 s (1600 samples) holds 80 whole cycles.
        double coefficient = 2 * Math.cos(2 * Math.PI * frequency / 8000), s1 = 0, s2 = 0, energy = 0;
        int n = pcm.length / 2;
        for (int i = 0; i < n; i++) {
            // Each sample is a little-endian signed 16-bit value: the low byte is masked, and the
            // high byte keeps its sign.
            double x = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
            double s0 = x + coefficient * s1 - s2;
            s2 = s1;
            s1 = s0;
            energy += x * x;
        }
        // The Goertzel power at the frequency, doubled and divided by n times the total energy,
        // gives 1 when all the energy sits in that tone.
        return 2 * (s1 * s1 + s2 * s2 - coefficient * s1 * s2) / (n * energy);
    }

    @Test
    public void adpcmOnTheVoiceChannelPlaysTheTone() throws Exception {
        // The default server is replaced by one that serves the ADPCM tone as audio, with code 0.
        server.stop();
        startServer(resource("tone400.ima"), 0);
        MainActivity activity = open();
        activity.findViewById(R.id.realtime_play1).performClick();
        activity.findViewById(R.id.toggle_voice1).performClick();
        // Each write is expected to be 160 input bytes decoded to 640. Five writes make 3200
        // bytes, or 1600 samples, which covers the whole 0.2 s tone.
        await(() -> written.size() >= 5);
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        for (byte[] data : written.subList(0, 5)) {
            assertEquals(160 * 4, data.length);
            pcm.write(data);
        }
        assertTrue(toneShare(pcm.toByteArray(), 400) > 0.9);
    }

    @Test
    public void decodersGiveBackTheTone() throws Exception {
        byte[] adpcm = resource("tone400.ima");
        // Four-bit ADPCM gives two 16-bit samples per byte, so the output needs four bytes per
        // input byte. G.726 at 32 kbit/s and 8000 Hz is also four bits per sample, hence the same
        // factor of 4 below.
        byte[] pcm = new byte[adpcm.length * 4];
        Adpcm.decoder(adpcm, 0, adpcm.length, pcm);
        assertTrue(toneShare(pcm, 400) > 0.9);

        byte[] g726 = resource("tone400.g726");
        assertEquals(g726.length * 4, G726_32k.decoder(G726_32k.g726_init(), pcm, g726, 0, g726.length));
        assertTrue(toneShare(pcm, 400) > 0.9);
        // Packet by packet, with the state carried over, gives the same samples.
        byte[] pieces = new byte[pcm.length];
        G726_state_s state = G726_32k.g726_init();
        // Decoding 160-byte packets with one state carried through places each 640-byte output at
        // four times the packet offset. The joined result must match the one-shot decode.
        for (int i = 0; i < g726.length; i += 160) {
            byte[] part = new byte[640];
            G726_32k.decoder(state, part, g726, i, 160);
            System.arraycopy(part, 0, pieces, i * 4, 640);
        }
        assertArrayEquals(pcm, pieces);
    }

    @Test
    public void voiceIsForOnePlayingChannelAndG711WaitsForFiftyPackets() throws Exception {
        // The platform's A-law decoder stands in as a copy of its input.
        ShadowMediaCodec.addDecoder("audio/g711-alaw", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        MainActivity activity = open();
        RealTimeVideoPager pager = ReflectionHelpers.getField(activity, "realTimeVideoPager");
        byte[] g726 = resource("tone400.g726");
        activity.findViewById(R.id.realtime_play1).performClick();
        // Before the voice toggle is on, a packet for channel 0 writes nothing. After it, one
        // packet becomes one buffer four times its length.
        pager.content(3, 0, g726, 2);
        assertTrue("voice off", written.isEmpty());
        activity.findViewById(R.id.toggle_voice1).performClick();
        pager.content(3, 0, g726, 2);
        assertEquals(1, written.size());
        assertEquals(g726.length * 4, written.get(0).length);
        activity.findViewById(R.id.toggle_code).performClick();
        assertTrue("the code toggle leaves the voice on", ((ToggleButton) activity.findViewById(R.id.toggle_voice1)).isChecked());

        // Turning on channel 1's voice turns off channel 0's. So neither the muted channel 0 nor
        // channel 1, which was never played, adds a buffer.
        activity.findViewById(R.id.toggle_voice2).performClick();
        assertFalse(((ToggleButton) activity.findViewById(R.id.toggle_voice1)).isChecked());
        pager.content(3, 0, g726, 2);
        pager.content(3, 1, g726, 2);
        assertEquals("channel 0 muted, channel 1 not playing", 1, written.size());

        written.clear();
        activity.findViewById(R.id.toggle_voice1).performClick();
        for (int i = 0; i < 50; i++) {
            pager.content(3, 0, new byte[]{(byte) i}, 1);
        }
        Thread.sleep(200);
        assertTrue("still gathering", written.isEmpty());
        // The 51st packet releases all of them, and the last buffer holds that packet's byte, 50.
        pager.content(3, 0, new byte[]{50}, 1);
        await(() -> written.size() == 51);
        assertEquals(50, written.get(50)[0]);

        // Leaving the screen ends the decoding thread and releases the audio output.
        controller.destroy();
        Thread.sleep(100);
        // Once the decoding thread has ended, a packet sent now stays queued in mVoiceList, and
        // the audio track is found released.
        pager.content(3, 0, new byte[]{51}, 1);
        Thread.sleep(100);
        assertEquals(1, pager.mVoiceList.size());
        assertEquals(AudioTrack.STATE_UNINITIALIZED, ((AudioTrack) ReflectionHelpers.getField(pager, "audioTrack")).getState());
    }
}
