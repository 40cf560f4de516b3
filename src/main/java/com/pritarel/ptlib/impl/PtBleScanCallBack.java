package com.pritarel.ptlib.impl;

import android.bluetooth.BluetoothDevice;

import java.util.List;

/**
 * Receives the events of one BLE printer scan.
 */
public interface PtBleScanCallBack {
    /** Whether a device of this name is a printer to list. */
    boolean isTargetBtPt(String deviceName);

    void onLeScanning();

    void onScanCancel();

    /** The scan ended; the list holds "name@address" of each printer found. */
    void onScanFinish(List<String> list);

    void onFindNewDevice(BluetoothDevice bluetoothDevice);
}
