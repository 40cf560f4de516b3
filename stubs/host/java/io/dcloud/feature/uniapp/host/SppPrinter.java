/*
 * Stand-in for a classic-Bluetooth receipt printer driven through AutoReplyPrint (part of the uni-app host stand-in),
 * on Robolectric's Bluetooth shadows: bonded, it keeps what is written on the SPP socket and answers the replacement's
 * battery query (1F 42) with its battery level.
 */
package io.dcloud.feature.uniapp.host;

import android.bluetooth.BluetoothSocket;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

final class SppPrinter implements UniAppHost.Device {
    private final UniAppHost host;
    private final String name;
    private final int battery;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile boolean on = true;

    SppPrinter(UniAppHost host, JSONObject spec) {
        this.host = host;
        name = spec.getString("name");
        battery = spec.containsKey("battery") ? spec.getIntValue("battery") : 100;
        Devices.serveSpp(Devices.bonded(name, spec.getString("address")), this::serve);
    }

    /** One long-lived thread reads what the phone writes and answers the battery query. */
    private void serve(BluetoothSocket socket) {
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        InputStream in = shadow.getOutputStreamSink();
        OutputStream out = shadow.getInputStreamFeeder();
        int last = -1;
        try {
            while (on) {
                if (in.available() == 0) {
                    Thread.sleep(2);
                    continue;
                }
                int b = in.read();
                synchronized (received) {
                    received.write(b);
                }
                if (last == 0x1F && b == 0x42) {
                    out.write(battery);
                    out.flush();
                }
                last = b;
            }
        } catch (IOException | InterruptedException e) {
            // the phone closed the connection
        }
    }

    @Override
    public void close() {
        on = false;
        synchronized (received) {
            host.print("DEVICE " + name + " received " + UniAppHost.hex(received.toByteArray()));
        }
    }

}
