/*
 * Listener for an OTA update: whether the order was accepted, then success.
 */
package com.pritarel.ptlib.impl;

public interface PtOtaTransitCallBack {
    void onPtOtaOrderReceived(boolean accepted);

    void onPtOtaSuccess();
}
