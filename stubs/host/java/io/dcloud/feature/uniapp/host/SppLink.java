/*
 * Stand-in for classic-Bluetooth SPP links (part of the uni-app host stand-in), on Robolectric's ShadowBluetoothDevice,
 * which hands all devices one socket: here each SPP printer of a calls file has a socket of its own, reached by its
 * address, and a connect to an address where no SPP printer is fails, as on a phone.
 */
package io.dcloud.feature.uniapp.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@Implements(BluetoothDevice.class)
public class SppLink extends ShadowBluetoothDevice {
    private static final Map<String, BluetoothSocket> printers = new ConcurrentHashMap<>();

    @RealObject
    private BluetoothDevice device;

    /** The socket of the SPP printer at that address, which the printer serves. */
    static BluetoothSocket printerAt(String address) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        printers.put(address, socket);
        return socket;
    }

    @Resetter
    public static void reset() {
        ShadowBluetoothDevice.reset();
        printers.clear();
    }

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = printers.get(device.getAddress());
        if (socket == null) {
            socket = Shadow.newInstanceOf(BluetoothSocket.class);
            shadowOf(socket).setConnectException(new IOException("no SPP printer at " + device.getAddress()));
            socket.close(); // the shadow's connect() throws that exception on a closed socket
        }
        return socket;
    }
}
