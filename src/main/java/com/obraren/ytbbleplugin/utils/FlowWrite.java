/*
 * Sends a hex command to a BLE characteristic in packets on a new thread, one packet at a time,
 * each write awaited before the next. The two static flags are shared by every instance.
 * setCanWriteFlag(false) pauses the writer before its next packet until the flag returns to true
 * and the lock is notified. setCancalPrintFlag(true) stops it there with onCancalPrintSuccess.
 * Each WTXWriteCallback method is called on the writing thread.
 */
package com.obraren.ytbbleplugin.utils;

import android.bluetooth.BluetoothGattCharacteristic;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.obraren.ytbbleplugin.callback.WTXWriteCallback;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

// 流控写入: 分包依次写入, 打印机要求暂停时在 lock 上等待, 可取消
public class FlowWrite {
    private static volatile boolean canWriteFlag = true;
    private static volatile boolean cancalPrintFlag = false;

    private final BleDevice bleDevice;
    private final BluetoothGattCharacteristic characteristic;
    private final Object lock;

    public FlowWrite(BleDevice bleDevice, BluetoothGattCharacteristic characteristic, Object lock) {
        this.bleDevice = bleDevice;
        this.characteristic = characteristic;
        this.lock = lock;
    }

    public static void setCanWriteFlag(boolean canWrite) {
        canWriteFlag = canWrite;
    }

    public static void setCancalPrintFlag(boolean cancal) {
        cancalPrintFlag = cancal;
    }

    public void flowWrite(String hex, int packageLength, int speed, WTXWriteCallback callback) {
        // Reset for every job, so a pause or cancel left from the previous job does not carry
        // over.
        canWriteFlag = true;
        cancalPrintFlag = false;
        new Thread(() -> write(hex, packageLength, speed, callback), "FlowWrite").start();
    }

    private void write(String hex, int packageLength, int speed, WTXWriteCallback callback) {
        // The text must be non-empty, of even length and hex digits only, or nothing is sent.
        if (hex == null || hex.isEmpty() || hex.length() % 2 != 0 || !hex.matches("[0-9a-fA-F]+")) {
            callback.onParamsError("hex_cmd 不是十六进制字符串");
            return;
        }
        if (bleDevice == null || characteristic == null || packageLength <= 0) {
            callback.onParamsError("打印机未连接或分包长度无效");
            return;
        }
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        // Packets are rounded up, e.g. 10 bytes with packageLength 4 gives 3 packets of 4, 4 and 2
        // bytes.
        int total = (data.length + packageLength - 1) / packageLength;
        String service = characteristic.getService().getUuid().toString();
        String uuid = characteristic.getUuid().toString();
        for (int current = 1; current <= total; current++) {
            try {
                synchronized (lock) {
                    // Loops so that a wake-up with the flag still false waits again.
                    while (!canWriteFlag && !cancalPrintFlag) {
                        lock.wait();
                    }
                }
                // Cancel is checked only between packets; a packet already being written is
                // awaited first.
                if (cancalPrintFlag) {
                    callback.onCancalPrintSuccess();
                    return;
                }
                byte[] packet = Arrays.copyOfRange(data, (current - 1) * packageLength, Math.min(data.length, current * packageLength));
                // The array lets the anonymous callback hand back the failure; the latch blocks
                // this thread until either callback runs.
                BleException[] failure = new BleException[1];
                CountDownLatch written = new CountDownLatch(1);
                BleManager.getInstance().write(bleDevice, service, uuid, packet, false, new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int c, int t, byte[] justWrite) {
                        written.countDown();
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        failure[0] = exception;
                        written.countDown();
                    }
                });
                written.await();
                if (failure[0] != null) {
                    callback.onWriteFailure(failure[0]);
                    return;
                }
                callback.onWriteSuccess(current, total, packet);
                // speed is the pause in ms after each packet, the last one included.
                Thread.sleep(speed);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
