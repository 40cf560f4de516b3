/*
 * Listener for a printer connection: connecting and bonding progress, failure and disconnect, then
 * reports of battery, paper, temperature and power state.
 */
package com.pritarel.ptlib.impl;

public interface PtConnectCallBack {
    void onConnecting();

    void onStartBoundDevice();

    void onBoundStateChange(int state);

    void onBoundFail();

    void onConnectFail();

    void onDisconnected();

    void onConnectSuccess(String deviceName);

    void onPtElectricityChange(boolean charging, int electricity);

    void onPaperStateChange(boolean noPaper);

    void onHighTempStateChange(boolean highTemp);

    void onLowPowerStateChange(boolean lowPower);

    void onPrintingStateCheckError(int errorCode, int electricity);
}
