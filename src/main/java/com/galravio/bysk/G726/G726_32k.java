package com.galravio.bysk.G726;

/**
 * ITU-T G.726 decoder at 32 kbit/s: 4-bit codes to 16-bit little-endian PCM. Packing read: raw
 * codes with no per-packet header, the first code in the low nibble of each byte (the
 * "right-justified" order). The state passed in carries over from one packet to the next.
 */
public class G726_32k {
    /** Log of the quantized difference for each code (DQLN). */
    private static final int[] DQLN = {-2048, 4, 135, 213, 273, 323, 373, 425, 425, 373, 323, 273, 213, 135, 4, -2048};
    /** Scale factor multipliers W(I), times 16. */
    private static final int[] WI = {-12, 18, 41, 64, 112, 198, 355, 1122, 1122, 355, 198, 112, 64, 41, 18, -12};
    /** Rate-of-change values F(I), times 512. */
    private static final int[] FI = {0, 0, 0, 0x200, 0x200, 0x200, 0x600, 0xE00, 0xE00, 0x600, 0x200, 0x200, 0x200, 0, 0, 0};

    public static G726_state_s g726_init() {
        return new G726_state_s();
    }

    /**
     * Decodes length bytes of in from offset into out: four bytes (two samples) for each input
     * byte. It returns the number of bytes written.
     */
    public static int decoder(G726_state_s state, byte[] out, byte[] in, int offset, int length) {
        int o = 0;
        for (int i = offset; i < offset + length; i++) {
            for (int code : new int[]{in[i] & 0x0F, in[i] >> 4 & 0x0F}) {
                int pcm = decode(state, code) << 2;
                out[o++] = (byte) pcm;
                out[o++] = (byte) (pcm >> 8);
            }
        }
        return o;
    }

    /** One code to one 14-bit sample. */
    private static int decode(G726_state_s s, int code) {
        int sezi = 0;
        for (int i = 0; i < 6; i++) {
            sezi += fmult(s.b[i] >> 2, s.dq[i]);
        }
        int sei = sezi + fmult(s.a[1] >> 2, s.sr[1]) + fmult(s.a[0] >> 2, s.sr[0]);
        int sez = sezi >> 1;
        int se = sei >> 1;
        int y = stepSize(s);

        // Inverse adaptive quantizer: the log of the difference plus the scale factor, back to linear.
        int dql = DQLN[code] + (y >> 2);
        int dq = 0;
        if (dql >= 0) {
            dq = ((128 + (dql & 127)) << 7) >> (14 - ((dql >> 7) & 15));
        }
        boolean negative = (code & 8) != 0;
        int sr = negative ? se - dq : se + dq;
        int dqsez = sr - se + sez;
        update(s, y, WI[code] << 5, FI[code], negative, dq, sr, dqsez);
        return sr;
    }

    private static int stepSize(G726_state_s s) {
        if (s.ap >= 256) {
            return s.yu;
        }
        int y = s.yl >> 6;
        int dif = s.yu - y;
        int al = s.ap >> 2;
        if (dif > 0) {
            y += (dif * al) >> 6;
        } else if (dif < 0) {
            y += (dif * al + 0x3F) >> 6;
        }
        return y;
    }

    /** Bit length of a non-negative value: 0 for 0, 1 for 1, 2 for 2 and 3, and so on. */
    private static int exponent(int value) {
        return 32 - Integer.numberOfLeadingZeros(value);
    }

    /**
     * A magnitude and sign in the 11-bit floating format (4-bit exponent, 6-bit mantissa, negative
     * values less 0x400). Zero keeps its sign.
     */
    private static int toFloat(boolean negative, int mag) {
        int exp = exponent(mag);
        int f = mag == 0 ? 0x20 : (exp << 6) + ((mag << 6) >> exp);
        return negative ? f - 0x400 : f;
    }

    /** Product of a predictor coefficient and a value in floating format. */
    private static int fmult(int an, int srn) {
        int anmag = an > 0 ? an : (-an) & 0x1FFF;
        int anexp = exponent(anmag) - 6;
        int anmant = anmag == 0 ? 32 : anexp >= 0 ? anmag >> anexp : anmag << -anexp;
        int wanexp = anexp + ((srn >> 6) & 0xF) - 13;
        int wanmant = (anmant * (srn & 0x3F) + 0x30) >> 4;
        int product = wanexp >= 0 ? (wanmant << wanexp) & 0x7FFF : wanmant >> -wanexp;
        return ((an ^ srn) < 0) ? -product : product;
    }

    /** mag is the magnitude of the quantized difference, negative its sign. */
    private static void update(G726_state_s s, int y, int wi, int fi, boolean negative, int mag, int sr, int dqsez) {
        int pk0 = dqsez < 0 ? 1 : 0;

        // Transition detector: a large difference while a tone was detected resets the predictor.
        int ylint = s.yl >> 15;
        int thr1 = (32 + ((s.yl >> 10) & 0x1F)) << ylint;
        int thr2 = ylint > 9 ? 31 << 10 : thr1;
        boolean tr = s.td != 0 && mag > (thr2 + (thr2 >> 1)) >> 1;

        // Quantizer scale factor adaptation.
        s.yu = Math.max(544, Math.min(5120, y + ((wi - y) >> 5)));
        s.yl += s.yu + ((-s.yl) >> 6);

        int a2p = 0;
        if (tr) {
            s.a[0] = s.a[1] = 0;
            java.util.Arrays.fill(s.b, 0);
        } else {
            int pks1 = pk0 ^ s.pk[0];
            a2p = s.a[1] - (s.a[1] >> 7);
            if (dqsez != 0) {
                int fa1 = pks1 != 0 ? s.a[0] : -s.a[0];
                if (fa1 < -8191) {
                    a2p -= 0x100;
                } else if (fa1 > 8191) {
                    a2p += 0xFF;
                } else {
                    a2p += fa1 >> 5;
                }
                if ((pk0 ^ s.pk[1]) != 0) {
                    a2p = a2p <= -12160 ? -12288 : a2p >= 12416 ? 12288 : a2p - 0x80;
                } else {
                    a2p = a2p <= -12416 ? -12288 : a2p >= 12160 ? 12288 : a2p + 0x80;
                }
            }
            s.a[1] = a2p;
            s.a[0] -= s.a[0] >> 8;
            if (dqsez != 0) {
                s.a[0] += pks1 == 0 ? 192 : -192;
            }
            int a1ul = 15360 - a2p;
            s.a[0] = Math.max(-a1ul, Math.min(a1ul, s.a[0]));
            for (int i = 0; i < 6; i++) {
                s.b[i] -= s.b[i] >> 8;
                if (mag != 0) {
                    s.b[i] += negative == (s.dq[i] < 0) ? 128 : -128;
                }
            }
        }

        System.arraycopy(s.dq, 0, s.dq, 1, 5);
        s.dq[0] = toFloat(negative, mag);
        s.sr[1] = s.sr[0];
        s.sr[0] = sr == 0 ? 0x20 : toFloat(sr < 0, Math.min(Math.abs(sr), 0x7FFF));
        s.pk[1] = s.pk[0];
        s.pk[0] = pk0;

        // Tone detector and speed control.
        s.td = !tr && a2p < -11776 ? 1 : 0;
        s.dms += (fi - s.dms) >> 5;
        s.dml += ((fi << 2) - s.dml) >> 7;
        if (tr) {
            s.ap = 256;
        } else if (y < 1536 || s.td != 0 || Math.abs((s.dms << 2) - s.dml) >= (s.dml >> 3)) {
            s.ap += (0x200 - s.ap) >> 4;
        } else {
            s.ap += (-s.ap) >> 4;
        }
    }
}
