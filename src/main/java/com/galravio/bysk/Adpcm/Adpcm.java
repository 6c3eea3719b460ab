package com.galravio.bysk.Adpcm;

/**
 * IMA/DVI 4-bit ADPCM to 16-bit little-endian PCM. Packing read: raw 4-bit codes with no
 * per-packet header (ClientConn has already stripped the 4-byte audio header), the first sample in
 * the high nibble of each byte. The predictor and step index carry over from one packet to the
 * next, so a stream is decoded packet by packet.
 */
public class Adpcm {
    private static final int[] INDEX_TABLE = {-1, -1, -1, -1, 2, 4, 6, 8};

    private static final int[] STEP_TABLE = {
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
            50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
            337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
            2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
            15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};

    private static int predictor = 0;
    private static int index = 0;

    /**
     * Decodes length bytes of in from offset into out: four bytes (two samples) for each input
     * byte.
     */
    public static synchronized void decoder(byte[] in, int offset, int length, byte[] out) {
        int o = 0;
        for (int i = offset; i < offset + length; i++) {
            o = sample(in[i] >> 4 & 0x0F, out, o);
            o = sample(in[i] & 0x0F, out, o);
        }
    }

    private static int sample(int code, byte[] out, int o) {
        int step = STEP_TABLE[index];
        int diff = step >> 3;
        if ((code & 4) != 0) diff += step;
        if ((code & 2) != 0) diff += step >> 1;
        if ((code & 1) != 0) diff += step >> 2;
        predictor += (code & 8) != 0 ? -diff : diff;
        predictor = Math.max(-32768, Math.min(32767, predictor));
        index = Math.max(0, Math.min(88, index + INDEX_TABLE[code & 7]));
        out[o] = (byte) predictor;
        out[o + 1] = (byte) (predictor >> 8);
        return o + 2;
    }
}
