/* Replacement for FastBle (com.clj.fastble), not its code: only what the plug-ins call, over android.bluetooth. */
package com.clj.fastble.exception;

public class BleException {
    public static final int ERROR_CODE_TIMEOUT = 100;
    public static final int ERROR_CODE_GATT = 101;
    public static final int ERROR_CODE_OTHER = 102;

    private final int code;
    private final String description;

    public BleException(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public static BleException timeout() {
        return new BleException(ERROR_CODE_TIMEOUT, "Timeout Exception Occurred!");
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "BleException { code=" + code + ", description='" + description + "'}";
    }
}
