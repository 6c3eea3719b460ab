/*
 * Receives one video-port frame body with its channel, data type and encode format.
 */
package com.galravio.bysk.interfas;

public interface OnVideoCallBack {
    void onVideo(byte[] data, int channel, int dataType, int encodeFormat);
}
