/*
 * Stand-in for a BLE thermal printer (part of the uni-app host stand-in), on Robolectric's Bluetooth shadows:
 * it shows in LE scans under its name and address, accepts GATT connections (after ignoring the first "busy" ones),
 * offers one service with a write-without-response (or, with "writeNoResponse": false, a write) and a notify
 * characteristic, keeps what is written, and once a print has written more than a few packets it notifies "aa01"
 * (stop), then "aa00" (go on) "pause" ms later (300 by default; 0: at once).
 */
package io.dcloud.feature.uniapp.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.os.SystemClock;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

final class BlePrinter implements UniAppHost.Device {
    private static final int PACKETS_BEFORE_FLOW_CONTROL = 3;

    private final UniAppHost host;
    private final String name;
    private final BluetoothDevice device;
    private final BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb"),
            BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic write;
    private final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb"),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    private final Set<ScanCallback> seenBy = new HashSet<>();
    private final List<BluetoothGatt> waiting = new ArrayList<>();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final long pause;
    private int busy;
    private BluetoothGatt connected;
    private BluetoothGattCallback client;
    private int packets;
    private long goOnAt;

    BlePrinter(UniAppHost host, JSONObject spec) {
        this.host = host;
        name = spec.getString("name");
        busy = spec.getIntValue("busy");
        pause = spec.containsKey("pause") ? spec.getLongValue("pause") : 300;
        write = new BluetoothGattCharacteristic(UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb"),
                Boolean.FALSE.equals(spec.getBoolean("writeNoResponse")) ? BluetoothGattCharacteristic.PROPERTY_WRITE
                        : BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(spec.getString("address"));
        shadowOf(device).setName(name);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(notify);
            shadowOf(gatt).setGattCallback(new Recorder(gatt, shadowOf(gatt).getGattCallback()));
            waiting.add(gatt);
        });
    }

    @Override
    public void tick() {
        Devices.advertise(device, name, seenBy);
        for (BluetoothGatt gatt : new ArrayList<>(waiting)) {
            waiting.remove(gatt);
            if (busy > 0) {
                busy--;
                continue;
            }
            connected = gatt;
            packets = 0;
            goOnAt = 0;
            shadowOf(gatt).notifyConnection(device.getAddress());
        }
        if (packets > PACKETS_BEFORE_FLOW_CONTROL && goOnAt == 0) {
            goOnAt = SystemClock.uptimeMillis() + pause;
            send(new byte[] {(byte) 0xaa, 0x01});
        }
        if (goOnAt > 0 && goOnAt != Long.MAX_VALUE && SystemClock.uptimeMillis() >= goOnAt) {
            goOnAt = Long.MAX_VALUE;
            send(new byte[] {(byte) 0xaa, 0x00});
        }
    }

    private void send(byte[] value) {
        notify.setValue(value);
        // The notification reaches the app's callback on the thread that ticks the device. Android
        // instead delivers onCharacteristicChanged on a Binder thread of its own.
        client.onCharacteristicChanged(connected, notify, value);
    }

    @Override
    public void close() {
        host.print("DEVICE " + name + " received " + UniAppHost.hex(received.toByteArray()));
    }

    /** Passes the GATT callbacks on to the phone's app, keeping what the printer receives. */
    private final class Recorder extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback app;

        Recorder(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (g == connected) {
                client = app;
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = shadowOf(gatt).getLatestWrittenBytes();
            received.write(value, 0, value.length);
            packets++;
            app.onCharacteristicWrite(g, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }
    }
}
