/*
 * Stand-in for a Vson classic-Bluetooth thermal printer (part of the uni-app host stand-in), on Robolectric's
 * Bluetooth shadows: bonded, shown in LE scans under its name and address, and on the SPP socket it reads frames
 * AA AA len data.. 55 55 and answers in the same framing: 01 (status) with its device info (its dot width, page status 0,
 * no low power, heat, charging or paper-out), ac (state check) with ac, 02 (start) with a5 giving the next line
 * index; data rows (03 ...) need no answer and are kept. With "fragment" it sends each answer in two pieces, 100 ms
 * apart; with "drop" its Bluetooth link (ACL) drops that many ms after the start, as a device's going out of range.
 */
package io.dcloud.feature.uniapp.host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;
import android.os.SystemClock;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadow.api.Shadow;

final class VsonPrinter implements UniAppHost.Device {
    private final UniAppHost host;
    private final String name;
    private final int dots;
    private final boolean fragment;
    private long dropAt;
    private final BluetoothDevice device;
    private final Set<ScanCallback> seenBy = new HashSet<>();
    private final ByteArrayOutputStream rows = new ByteArrayOutputStream();
    private volatile boolean on = true;

    VsonPrinter(UniAppHost host, JSONObject spec) {
        this.host = host;
        name = spec.getString("name");
        dots = spec.containsKey("dots") ? spec.getIntValue("dots") : 384;
        fragment = spec.getBooleanValue("fragment");
        dropAt = spec.containsKey("drop") ? SystemClock.uptimeMillis() + spec.getLongValue("drop") : 0;
        device = Devices.bonded(name, spec.getString("address"));
        Devices.serveSpp(device, this::serve);
    }

    @Override
    public void tick() {
        Devices.advertise(device, name, seenBy);
        if (dropAt > 0 && SystemClock.uptimeMillis() >= dropAt) {
            dropAt = 0;
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
    }

    /** One long-lived thread reads what the phone writes and answers it. */
    private void serve(BluetoothSocket socket) {
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        InputStream in = shadow.getOutputStreamSink();
        OutputStream out = shadow.getInputStreamFeeder();
        try {
            while (on) {
                if (in.available() < 3) {
                    Thread.sleep(2);
                    continue;
                }
                if (in.read() != 0xAA || in.read() != 0xAA) {
                    continue;
                }
                byte[] data = new byte[in.read()];
                int got = 0;
                while (got < data.length) {
                    got += Math.max(in.read(data, got, data.length - got), 0);
                }
                in.read();
                in.read();
                byte[] answer = answer(data);
                if (answer != null) {
                    while (socket.getInputStream().available() > 0) {
                        Thread.sleep(2);
                    }
                    byte[] frame = new byte[answer.length + 5];
                    frame[0] = (byte) 0xAA;
                    frame[1] = (byte) 0xAA;
                    frame[2] = (byte) answer.length;
                    System.arraycopy(answer, 0, frame, 3, answer.length);
                    frame[frame.length - 2] = 0x55;
                    frame[frame.length - 1] = 0x55;
                    int first = fragment ? frame.length / 2 : frame.length;
                    out.write(frame, 0, first);
                    out.flush();
                    if (first < frame.length) {
                        Thread.sleep(100);
                        out.write(frame, first, frame.length - first);
                        out.flush();
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            // the phone closed the connection
        }
    }

    private byte[] answer(byte[] data) {
        switch (data[0]) {
            case 0x01:
                return new byte[] {0x01, (byte) (dots / 8), 0, (byte) dots, (byte) (dots >> 8), 0, 0, 0, 0, 0};
            case (byte) 0xac:
                return new byte[] {(byte) 0xac};
            case 0x02:
                int offset = (data[3] & 0xFF) | (data[4] & 0xFF) << 8;
                return new byte[] {(byte) 0xa5, (byte) (offset + 1), (byte) ((offset + 1) >> 8), data[3], data[4], data[5]};
            case 0x03:
                rows.write(data, 0, data.length);
                return null;
            default:
                return null;
        }
    }

    @Override
    public void close() {
        on = false;
        host.print("DEVICE " + name + " received " + UniAppHost.hex(rows.toByteArray()));
    }
}
