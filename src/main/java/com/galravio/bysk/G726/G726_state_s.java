package com.galravio.bysk.G726;

/**
 * What the G.726 decoder carries from one code to the next (ITU-T G.726 names).
 */
public class G726_state_s {
    /** Locked (yl) and unlocked (yu) quantizer scale factors. */
    int yl = 34816, yu = 544;
    /** Short- and long-term averages of F(I), speed control and tone detect. */
    int dms, dml, ap, td;
    /** Pole (a) and zero (b) predictor coefficients. */
    int[] a = new int[2], b = new int[6];
    /** Signs of the last two dq + sez. */
    int[] pk = new int[2];
    /** The last six quantized differences and two reconstructed samples, in floating format. */
    int[] dq = {32, 32, 32, 32, 32, 32}, sr = {32, 32};
}
