/* Replacement for FastBle (com.clj.fastble), not its code: only what the plug-ins call, over android.bluetooth. */
package com.clj.fastble.scan;

public class BleScanRuleConfig {
    private String[] deviceNames = null;
    private String deviceMac = null;
    private boolean fuzzy = false;
    private long scanTimeOut = 10000;

    public String[] getDeviceNames() {
        return deviceNames;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public boolean isFuzzy() {
        return fuzzy;
    }

    public long getScanTimeOut() {
        return scanTimeOut;
    }

    public static class Builder {
        private final BleScanRuleConfig config = new BleScanRuleConfig();

        public Builder setDeviceName(boolean fuzzy, String... names) {
            config.fuzzy = fuzzy;
            config.deviceNames = names;
            return this;
        }

        public Builder setDeviceMac(String mac) {
            config.deviceMac = mac;
            return this;
        }

        /** Only FastBle's scanAndConnect reads it, which this replacement does not offer. */
        public Builder setAutoConnect(boolean autoConnect) {
            // The flag is dropped here and never reaches the config, whereas FastBle's builder
            // stores it there.
            return this;
        }

        public Builder setScanTimeOut(long timeOut) {
            config.scanTimeOut = timeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            return config;
        }
    }
}
