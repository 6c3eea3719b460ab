/*
 * Receives a channel and whether it is now shown on screen; MainActivity only logs it.
 */
package com.galravio.bysk.interfas;

public interface OnScreenListener {
    void onScreen(boolean isScreen, int channel);
}
