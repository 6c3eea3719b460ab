/*
 * Receives a text message: a JSON answer, or a disconnect notice.
 */
package com.galravio.bysk.interfas;

public interface OnDataCallBack {
    void onData(String data);
}
