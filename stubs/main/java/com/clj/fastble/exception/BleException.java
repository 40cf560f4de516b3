/* Replacement for FastBle (com.clj.fastble), not its code: only what the plug-ins call, over android.bluetooth. */
package com.clj.fastble.exception;

public class BleException {
    private final String description;

    public BleException(String description) {
        this.description = description;
    }

    /** The plug-in tells a connect timeout by this description. */
    public static BleException timeout() {
        return new BleException("Timeout Exception Occurred!");
    }

    /** The device answered a GATT operation with a failing status. */
    public static BleException gatt(int status) {
        return new BleException("GATT status " + status);
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return description;
    }
}
