/* Stand-ins for the devices a calls file names (part of the uni-app host stand-in): each kind is a plain stand-in. */
package io.dcloud.feature.uniapp.host;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

final class Devices {
    private Devices() {
    }

    static UniAppHost.Device create(UniAppHost host, JSONObject spec) {
        switch (String.valueOf(spec.getString("kind"))) {
            default:
                throw new IllegalArgumentException("unknown device kind " + spec.getString("kind"));
        }
    }

    /** Answers an intent that no Activity of the app takes, as a device's app would; false if none does. */
    static boolean answer(UniAppHost host, List<UniAppHost.Device> devices, Activity from, Intent intent) {
        return false;
    }
}
