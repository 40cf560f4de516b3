/* Replacement for FastBle (com.clj.fastble), not its code: only what the plug-ins call, over android.bluetooth. */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleMtuChangedCallback {
    public abstract void onSetMTUFailure(BleException exception);

    public abstract void onMtuChanged(int mtu);
}
