/* Replacement for FastBle (com.clj.fastble), not its code: only what the plug-ins call, over android.bluetooth. */
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback {
    public abstract void onScanStarted(boolean success);

    /** Every scan result that passes the scan rule. */
    public void onLeScan(BleDevice bleDevice) {
    }

    /** Each device the first time it is found in this scan. */
    public abstract void onScanning(BleDevice bleDevice);

    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
