/* Stand-ins for the devices a calls file names (part of the uni-app host stand-in): each kind is a plain stand-in. */
package io.dcloud.feature.uniapp.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

final class Devices {
    private Devices() {
    }

    static UniAppHost.Device create(UniAppHost host, JSONObject spec) {
        switch (String.valueOf(spec.getString("kind"))) {
            case "ble-printer":
                return new BlePrinter(host, spec);
            case "vson-printer":
                return new VsonPrinter(host, spec);
            case "spp-printer":
                return new SppPrinter(host, spec);
            case "camera":
                return new Camera(spec.getIntValue("width"), spec.getIntValue("height"));
            default:
                throw new IllegalArgumentException("unknown device kind " + spec.getString("kind"));
        }
    }

    /** Answers an intent that no Activity of the app takes, as a device's app would; false if none does. */
    static boolean answer(List<UniAppHost.Device> devices, Activity caller, Intent intent) {
        for (UniAppHost.Device device : devices) {
            if (device instanceof Camera && MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
                ((Camera) device).capture(caller, intent);
                return true;
            }
        }
        return false;
    }

    /** Shows the device in every LE scan once, as an advertisement with its complete local name. */
    static void advertise(BluetoothDevice device, String name, Set<ScanCallback> seenBy) {
        Set<ScanCallback> scans = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
        seenBy.retainAll(scans);
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        byte[] adv = new byte[5 + text.length];
        adv[0] = 2;
        adv[1] = 0x01;
        adv[2] = 0x06;
        adv[3] = (byte) (text.length + 1);
        adv[4] = 0x09;
        System.arraycopy(text, 0, adv, 5, text.length);
        for (ScanCallback scan : new ArrayList<>(scans)) {
            if (seenBy.add(scan)) {
                scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                        new ScanResult(device, ScanRecord.parseFromBytes(adv), -50, SystemClock.elapsedRealtimeNanos()));
            }
        }
    }

    /**
     * The SPP printer at the device's address serves its own socket (SppLink), on one long-lived thread (the socket's
     * pipes break when a thread on either side ends).
     */
    static void serveSpp(BluetoothDevice device, Consumer<BluetoothSocket> serve) {
        BluetoothSocket socket = SppLink.printerAt(device.getAddress());
        Thread link = new Thread(() -> serve.accept(socket), device.getName());
        link.setDaemon(true);
        link.start();
    }

    /** A classic-Bluetooth device paired with the phone. */
    static BluetoothDevice bonded(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return device;
    }

    /** The camera app: takes a photo of its size into the intent's EXTRA_OUTPUT and answers RESULT_OK. */
    static final class Camera implements UniAppHost.Device {
        private final int width;
        private final int height;

        Camera(int width, int height) {
            this.width = width;
            this.height = height;
        }

        void capture(Activity caller, Intent intent) {
            Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.rgb(90, 140, 200));
            Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (OutputStream out = caller.getContentResolver().openOutputStream(output)) {
                photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(caller).receiveResult(intent, Activity.RESULT_OK, new Intent());
        }
    }
}
