/* Replacement for FastBle (com.clj.fastble), not its code: only what the plug-ins call, over android.bluetooth. */
package com.clj.fastble;

import android.annotation.SuppressLint;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Callbacks reach the main thread, as FastBle's do. */
@SuppressLint("MissingPermission")
public class BleManager {
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final BleManager INSTANCE = new BleManager();

    private Application context;
    private BluetoothAdapter adapter;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private int reConnectCount = 0;
    private long reConnectInterval = 5000;
    private long connectOverTime = 10000;
    private long operateTimeout = 5000;
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    private ScanCallback scanning;
    private BleScanCallback scanCallback;
    private Runnable scanTimeout;
    private final List<BleDevice> scanned = new ArrayList<>();

    public static BleManager getInstance() {
        return INSTANCE;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static void postDelayed(Runnable runnable, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMs);
    }

    private static void cancel(Runnable runnable) {
        if (runnable != null) {
            new Handler(Looper.getMainLooper()).removeCallbacks(runnable);
        }
    }

    public void init(Application app) {
        context = app;
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public BleManager enableLog(boolean enable) {
        return this;
    }

    /** Retries of a connection that fails, count times, interval ms apart; a timeout is not retried. */
    public BleManager setReConnectCount(int count, long interval) {
        reConnectCount = Math.max(count, 0);
        reConnectInterval = Math.max(interval, 0);
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        connectOverTime = time;
        return this;
    }

    public BleManager setOperateTimeout(int timeout) {
        operateTimeout = timeout;
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    // ---- scan ----

    public void scan(BleScanCallback callback) {
        if (adapter == null || !adapter.isEnabled() || adapter.getBluetoothLeScanner() == null || scanning != null) {
            post(() -> callback.onScanStarted(false));
            return;
        }
        scanned.clear();
        scanCallback = callback;
        scanning = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BleDevice device = new BleDevice(result.getDevice());
                if (!matches(device)) {
                    return;
                }
                post(() -> {
                    if (scanCallback != callback) {
                        return;
                    }
                    callback.onLeScan(device);
                    for (BleDevice known : scanned) {
                        if (known.getMac().equals(device.getMac())) {
                            return;
                        }
                    }
                    scanned.add(device);
                    callback.onScanning(device);
                });
            }
        };
        adapter.getBluetoothLeScanner().startScan(scanning);
        post(() -> callback.onScanStarted(true));
        if (scanRule.getScanTimeOut() > 0) {
            scanTimeout = this::cancelScan;
            postDelayed(scanTimeout, scanRule.getScanTimeOut());
        }
    }

    private boolean matches(BleDevice device) {
        String mac = scanRule.getDeviceMac();
        if (!TextUtils.isEmpty(mac) && !mac.equalsIgnoreCase(device.getMac())) {
            return false;
        }
        String[] names = scanRule.getDeviceNames();
        if (names == null || names.length == 0 || (names.length == 1 && TextUtils.isEmpty(names[0]))) {
            return true;
        }
        String name = device.getName();
        for (String wanted : names) {
            if (name != null && (scanRule.isFuzzy() ? name.contains(wanted) : name.equals(wanted))) {
                return true;
            }
        }
        return false;
    }

    /** Stops the scan; its callback then gets onScanFinished with the devices found. */
    public void cancelScan() {
        if (scanning == null) {
            return;
        }
        cancel(scanTimeout);
        if (adapter.getBluetoothLeScanner() != null) {
            adapter.getBluetoothLeScanner().stopScan(scanning);
        }
        scanning = null;
        BleScanCallback callback = scanCallback;
        scanCallback = null;
        List<BleDevice> found = new ArrayList<>(scanned);
        post(() -> callback.onScanFinished(found));
    }

    // ---- connections ----

    public BluetoothGatt connect(String mac, BleGattCallback callback) {
        return connect(new BleDevice(adapter.getRemoteDevice(mac)), callback);
    }

    public BluetoothGatt connect(BleDevice device, BleGattCallback callback) {
        if (adapter == null || !adapter.isEnabled()) {
            post(() -> callback.onConnectFail(device, new BleException("Bluetooth is off")));
            return null;
        }
        return new Connection(device, callback).connect();
    }

    public void disconnect(BleDevice device) {
        Connection connection = connections.get(device.getMac());
        if (connection != null) {
            connection.active = true;
            connection.gatt.disconnect();
        }
    }

    public boolean isConnected(BleDevice device) {
        Connection connection = connections.get(device.getMac());
        return connection != null && connection.connected;
    }

    public List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> devices = new ArrayList<>();
        for (Connection connection : connections.values()) {
            if (connection.connected) {
                devices.add(connection.device);
            }
        }
        return devices;
    }

    public BluetoothGatt getBluetoothGatt(BleDevice device) {
        Connection connection = connections.get(device.getMac());
        return connection == null ? null : connection.gatt;
    }

    private BluetoothGattCharacteristic characteristic(Connection connection, String service, String characteristic) {
        if (connection == null || connection.gatt.getService(UUID.fromString(service)) == null) {
            return null;
        }
        return connection.gatt.getService(UUID.fromString(service)).getCharacteristic(UUID.fromString(characteristic));
    }

    /** Enables notifications (the characteristic's CCCD); each new value reaches the callback. */
    public void notify(BleDevice device, String service, String characteristic, BleNotifyCallback callback) {
        Connection connection = connections.get(device.getMac());
        BluetoothGattCharacteristic notify = characteristic(connection, service, characteristic);
        BluetoothGattDescriptor cccd = notify == null ? null : notify.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (cccd == null || !connection.gatt.setCharacteristicNotification(notify, true)) {
            post(() -> callback.onNotifyFailure(new BleException("no notify characteristic")));
            return;
        }
        connection.notifyCallbacks.put(notify.getUuid(), callback);
        cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!connection.gatt.writeDescriptor(cccd)) {
            connection.notifyCallbacks.remove(notify.getUuid());
            post(() -> callback.onNotifyFailure(new BleException("could not enable notifications")));
        }
    }

    public void setMtu(BleDevice device, int mtu, BleMtuChangedCallback callback) {
        Connection connection = connections.get(device.getMac());
        if (connection == null) {
            post(() -> callback.onSetMTUFailure(new BleException("not connected")));
            return;
        }
        connection.mtuCallback = callback;
        if (!connection.gatt.requestMtu(mtu)) {
            connection.mtuCallback = null;
            post(() -> callback.onSetMTUFailure(new BleException("could not request the MTU")));
        }
    }

    /** Writes the data as one packet (this replacement does not split); a write not answered in the operate timeout fails. */
    public void write(BleDevice device, String service, String characteristic, byte[] data, boolean split, BleWriteCallback callback) {
        if (split) {
            throw new IllegalArgumentException("split writes are not offered by this replacement");
        }
        Connection connection = connections.get(device.getMac());
        BluetoothGattCharacteristic write = characteristic(connection, service, characteristic);
        if (write == null) {
            post(() -> callback.onWriteFailure(new BleException("no write characteristic")));
            return;
        }
        Runnable timeout = () -> {
            if (connection.writeCallback == callback) {
                connection.writeCallback = null;
                callback.onWriteFailure(BleException.timeout());
            }
        };
        connection.writeCallback = callback;
        connection.writeTimeout = timeout;
        write.setValue(data);
        if (!connection.gatt.writeCharacteristic(write)) {
            connection.writeCallback = null;
            post(() -> callback.onWriteFailure(new BleException("could not write")));
            return;
        }
        if (connection.writeCallback == callback) {
            postDelayed(timeout, operateTimeout);
        }
    }

    public void destroy() {
        cancelScan();
        for (Connection connection : connections.values()) {
            connection.gatt.disconnect();
            connection.gatt.close();
        }
        connections.clear();
    }

    /** One device's GATT connection, from the first attempt to its disconnection. */
    private final class Connection extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback callback;
        final Map<UUID, BleNotifyCallback> notifyCallbacks = new ConcurrentHashMap<>();
        BluetoothGatt gatt;
        volatile boolean connected;
        volatile boolean active;
        volatile boolean failed;
        int retries;
        Runnable timeout;
        volatile BleMtuChangedCallback mtuCallback;
        volatile BleWriteCallback writeCallback;
        Runnable writeTimeout;

        Connection(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        BluetoothGatt connect() {
            post(callback::onStartConnect);
            timeout = () -> fail(BleException.timeout());
            postDelayed(timeout, connectOverTime);
            return attempt();
        }

        private BluetoothGatt attempt() {
            gatt = device.getDevice().connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
            return gatt;
        }

        private void fail(BleException exception) {
            if (connected || failed) {
                return;
            }
            failed = true;
            cancel(timeout);
            gatt.disconnect();
            gatt.close();
            post(() -> callback.onConnectFail(device, exception));
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (g != gatt || failed) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                post(() -> {
                    if (!failed && !g.discoverServices()) {
                        fail(BleException.gatt(status));
                    }
                });
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (connected) {
                    connected = false;
                    connections.remove(device.getMac(), this);
                    g.close();
                    post(() -> callback.onDisConnected(active, device, g, status));
                } else if (retries < reConnectCount) {
                    retries++;
                    g.close();
                    postDelayed(() -> {
                        if (!failed) {
                            attempt();
                        }
                    }, reConnectInterval);
                } else {
                    fail(BleException.gatt(status));
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (g != gatt || failed) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail(BleException.gatt(status));
                return;
            }
            cancel(timeout);
            connected = true;
            connections.put(device.getMac(), this);
            post(() -> callback.onConnectSuccess(device, g, status));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            characteristic.setValue(value);
            BleNotifyCallback notify = notifyCallbacks.get(characteristic.getUuid());
            if (notify != null) {
                post(() -> notify.onCharacteristicChanged(value));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            BleNotifyCallback notify = notifyCallbacks.get(descriptor.getCharacteristic().getUuid());
            if (notify == null || !CLIENT_CHARACTERISTIC_CONFIG.equals(descriptor.getUuid())) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                post(notify::onNotifySuccess);
            } else {
                notifyCallbacks.remove(descriptor.getCharacteristic().getUuid());
                post(() -> notify.onNotifyFailure(BleException.gatt(status)));
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            BleMtuChangedCallback mtuChanged = mtuCallback;
            mtuCallback = null;
            if (mtuChanged == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                post(() -> mtuChanged.onMtuChanged(mtu));
            } else {
                post(() -> mtuChanged.onSetMTUFailure(BleException.gatt(status)));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            BleWriteCallback write = writeCallback;
            writeCallback = null;
            if (write == null) {
                return;
            }
            cancel(writeTimeout);
            byte[] value = characteristic.getValue();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                post(() -> write.onWriteSuccess(1, 1, value));
            } else {
                post(() -> write.onWriteFailure(BleException.gatt(status)));
            }
        }
    }
}
