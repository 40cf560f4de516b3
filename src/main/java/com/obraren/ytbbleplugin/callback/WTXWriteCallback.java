/*
 * Callbacks that FlowWrite reports to: one per packet sent, a BLE write failure, a cancel, or bad
 * arguments.
 */
package com.obraren.ytbbleplugin.callback;

import com.clj.fastble.exception.BleException;

public abstract class WTXWriteCallback {
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);

    public abstract void onCancalPrintSuccess();

    public abstract void onParamsError(String msg);
}
