/*
 * Bridges JavaScript calls from a Weex page to a Bluetooth printer through the AutoReplyPrint
 * native library, which is reached over JNA. `init` checks the Bluetooth adapter, location
 * services and runtime permissions. `searchBlePrinter` enumerates devices on a worker thread and
 * streams matches to a kept-alive callback, and `connectPrinter` cancels that search and opens an
 * SPP port whose handle every later call shares. Most asynchronous methods answer twice: first
 * with flag "0" through `invokeAndKeepAlive`, then with flag "1" from the worker thread.
 * `flag_is_writing` refuses overlapping print jobs, and the native port-closed event and `destroy`
 * both clear the handle through `ClosePort`.
 */
package com.xyz.autoprinterv5;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.caysn.autoreplyprint.AutoReplyPrint;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

/**
 * One printer connection is held per module instance; extending `DestroyableModule` makes Weex
 * call `destroy()` when the instance goes away.
 */
public class PrinterV5WXModule_old extends WXSDKEngine.DestroyableModule {
    /**
     * Echoed as "version" in every reply so the page can tell which build answered.
     */
    private String version = "2020100701";
    private String TAG = "YinTiBao";
    /**
     * Kept so the discovery thread can report each device and `connectPrinter` can send the final
     * reply that releases it.
     */
    private JSCallback ble_search_callback;
    private JSCallback ble_connect_callback;
    /**
     * Shared with the native enumeration, where a value of 1 stops the search; the initial 0
     * reference lets `connectPrinter` run before any search without a null check.
     */
    private IntByReference ble_search_cancel = new IntByReference(0);

    //标记打印机当前工作状态： 0表示空闲 1表示打印机正在工作 拒绝接收其它指令
    private int flag_is_writing = 0;

    /**
     * Called by the native close event, by `connectPrinter` before reconnecting and by `destroy`;
     * setting the handle to NULL makes repeated calls harmless.
     */
    private void ClosePort() {
        Log.i(TAG, "监听到 打印机 断开了");

        if (printerHandle != Pointer.NULL) {
            AutoReplyPrint.INSTANCE.CP_Port_Close(printerHandle);
            printerHandle = Pointer.NULL;
        }
        // Clearing the busy flag here stops a print that was cut off by a disconnect from blocking
        // every later print request.
        flag_is_writing = 0;
    }

    /**
     * NULL means not connected, and each print, status and battery method checks it first. Worker
     * threads, the close callback and the JS-called methods all read or write it.
     */
    private Pointer printerHandle = Pointer.NULL;

    //监听打印机
    AutoReplyPrint.CP_OnPortClosedEvent_Callback closed_callback = new AutoReplyPrint.CP_OnPortClosedEvent_Callback() {
        @Override
        public void CP_OnPortClosedEvent(Pointer handle, Pointer context) {
            // Kept in a field so that `destroy` can unregister the same listener instance.
            PrinterV5WXModule_old.this.ClosePort();
        }
    };

    //    初始化函数
    @JSMethod(uiThread = true)
    public void init(JSONObject options, JSCallback callback) {

        Log.i(TAG, "searchBlePrinter: ");
        // Every early return below sends status "-1" with a "msg", and only the final success path
        // sends status "1".
        JSONObject resultJB = new JSONObject();

        //开启蓝牙适配器
        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device with no adapter skips the enable step and goes on to the location and
        // permission checks.
        if (mAdapter != null) {
            if (!mAdapter.isEnabled()) {
                // `enable()` returns false when the request cannot be started, and `init` then
                // stops with status "-1".
                if (!mAdapter.enable()) {
                    Log.i(TAG, "无法启用蓝牙适配器");
                    resultJB.put("code", "0");
                    resultJB.put("flag", "0");
                    resultJB.put("status", "-1");
                    resultJB.put("msg", "无法启用蓝牙适配器");
                    resultJB.put("version", version);
                    callback.invoke(resultJB);
                    return;
                }
            }
        }

        // Location services are checked only when the Weex context is an Activity; with both GPS
        // and network providers off, `init` fails.
        if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity) {
            //检查定位服务是否开启
            LocationManager locationManager = (LocationManager) mWXSDKInstance.getContext().getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean networkEnabled = locationManager
                        .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                if (!gpsEnabled && !networkEnabled) {
                    Log.i(TAG, "请先开启位置权限");
                    resultJB.put("code", "0");
                    resultJB.put("flag", "0");
                    resultJB.put("status", "-1");
                    resultJB.put("msg", "请先开启位置权限");
                    resultJB.put("version", version);
                    callback.invoke(resultJB);
                    return;
                }
            }
        }


        // Status "1" requires fine location, camera and external-storage write to all be granted
        // (see `hasAllPermissions`).
        if (hasAllPermissions()) {
            Log.i(TAG, "初始化 完毕!!");
            resultJB.put("code", "0");
            resultJB.put("flag", "0");
            resultJB.put("status", "1");
            resultJB.put("version", version);
            callback.invoke(resultJB);
        } else {
            Log.i(TAG, "请检查位置、相机、读写权限是否开启！");
            resultJB.put("code", "0");
            resultJB.put("flag", "0");
            resultJB.put("status", "-1");
            resultJB.put("msg", "请检查位置、相机、读写权限是否开启！");
            resultJB.put("version", version);
            callback.invoke(resultJB);
        }
    }

    /**
     * 搜索到的打印机通过回调返回：
     * {
     *   ble_name:"",
     *   ble_address:""
     * }
     */
//    *   uiThread: true 表示不启动一个新的线程，并且在 UI 线程中执行代码，uiThread: false 表示将启动新一线程。
    @JSMethod(uiThread = false)
    public void searchBlePrinter(JSONObject options, JSCallback callback) {

        //监听打印机
        AutoReplyPrint.INSTANCE.CP_Port_AddOnPortClosedEvent(closed_callback, Pointer.NULL);
        this.ble_search_callback = callback;
        // A fresh cancel flag is made for each search, so `connectPrinter` cancels the most recent
        // enumeration only.
        IntByReference pIsCancel = new IntByReference(0);
        ble_search_cancel = pIsCancel;

        new Thread(new Runnable() {
            @Override
            public void run() {
                AutoReplyPrint.CP_OnBluetoothDeviceDiscovered_Callback bluetoothDeviceDiscovered = new AutoReplyPrint.CP_OnBluetoothDeviceDiscovered_Callback() {
                    @Override
                    public void CP_OnBluetoothDeviceDiscovered(String deviceName, String deviceAddress, Pointer privateData) {

                        Log.i(TAG, "ble_device_name:" + deviceName + ";" + "ble_device_address:" + deviceAddress);
                        // Names shorter than eight characters are dropped before `substring(0,
                        // 8)`, which would otherwise throw; an empty name falls into the same
                        // check.
                        if (deviceName.equals("") || deviceName.length() < 8) {
                            return;
                        }
                        String subName = deviceName.substring(0, 8);
                        String finalStr = deviceName.substring(deviceName.length() - 2);
                        // Only names with the eight-character prefix are reported, and a trailing
                        // "LE" rejects them. For example, prefix + "-A1 LE" is skipped while
                        // prefix + "-A1" is sent.
                        if (subName.equals("Yintibao") && !finalStr.equals("LE")) {
                            JSONObject resultJB = new JSONObject();
                            resultJB.put("code", 0);
                            resultJB.put("flag", "1");
                            resultJB.put("ble_name", deviceName);
                            resultJB.put("ble_address", deviceAddress);
                            resultJB.put("version", version);
                            // Kept alive so that each match reaches the page as its own flag "1"
                            // reply.
                            ble_search_callback.invokeAndKeepAlive(resultJB);
                        }
                    }
                };
                // Blocks this worker for up to 12000 ms or until `pIsCancel` becomes 1.
                AutoReplyPrint.INSTANCE.CP_Port_EnumBtDevice(1000 * 12, pIsCancel, bluetoothDeviceDiscovered, Pointer.NULL);
            }
        }).start();

        Log.i(TAG, "searchBlePrinter: ");
        JSONObject resultJB = new JSONObject();
        resultJB.put("code", 0);
        resultJB.put("flag", "0");
        resultJB.put("version", version);
        // Immediate acknowledgement that the search has started; device replies follow
        // asynchronously.
        callback.invokeAndKeepAlive(resultJB);
    }

    @JSMethod(uiThread = false)//options中含有ble_address
    public void connectPrinter(JSONObject options, JSCallback callback) {
        //释放搜索异步回调函数
        try {
            // `invoke`, not `invokeAndKeepAlive`, sends code "-1" as the last message on the
            // search callback and releases it. Any exception is only logged so the connection
            // attempt still proceeds.
            if (ble_search_callback != null) {
                JSONObject resultJB = new JSONObject();
                resultJB.put("code", "-1");
                resultJB.put("version", version);
                ble_search_callback.invoke(resultJB);
            }
        } catch (Exception e) {
            Log.i(TAG, "搜异步回调函数 释放失败");
        }
        //结束搜索，其回调已释放
        ble_search_cancel.setValue(1);

        Log.i(TAG, "connectPrinter");
        JSONObject resultJB = new JSONObject();
        resultJB.put("code", 0);
        resultJB.put("flag", "0");
        resultJB.put("version", version);
        // Acknowledges the request before the blocking open; the real result arrives later with
        // flag "1".
        callback.invokeAndKeepAlive(resultJB);

        String strBtAddress = options.getString("ble_address");
        new Thread(new Runnable() {
            @Override
            public void run() {
                //先关闭已连接的打印机
                ClosePort();
                // The previous port is closed first so its handle is not overwritten while still
                // open.
                printerHandle = AutoReplyPrint.INSTANCE.CP_Port_OpenBtSpp(strBtAddress, 1);
                Log.i(TAG, "蓝牙连接结果:" + printerHandle);
                JSONObject resultJB = new JSONObject();
                // Code "-1" means the open returned NULL and the module stays disconnected.
                resultJB.put("code", printerHandle == Pointer.NULL ? "-1" : "0");
                resultJB.put("flag", "1");
                resultJB.put("version", version);
                callback.invoke(resultJB);
            }
        }).start();
    }

    //    options中 hex_cmd
    @JSMethod(uiThread = false)
    public void printCmdFromHexstring(JSONObject options, JSCallback callback) {

        // Code "-100" tells the page there is no connection; the busy flag is left untouched.
        if (printerHandle == Pointer.NULL) {
            Log.i(TAG, "printCmdFromHexstring: " + "打印机 断开");
            JSONObject resultJB = new JSONObject();
            resultJB.put("code", "-100");
            resultJB.put("version", version);
            callback.invoke(resultJB);
            return;
        }
        int is_reset_writing = 0;

        if (options.containsKey("is_reset_writing")) {
            is_reset_writing = options.getIntValue("is_reset_writing");
        }
        // Sending `is_reset_writing` = 1 lets the page clear a busy flag that was never reset, for
        // example after a lost final reply.
        if (is_reset_writing == 1) {
            flag_is_writing = 0;
        }
        // A busy refusal still carries code "0", so the page must read `is_writing` = "1" to tell
        // it apart from success.
        if (flag_is_writing == 1) {
            JSONObject resultJB = new JSONObject();
            resultJB.put("code", "0");
            resultJB.put("flag", "1");
            resultJB.put("is_writing", "1");//1 表示打印机正在工作 拒绝接收其它指令
            resultJB.put("version", version);
            callback.invoke(resultJB);
            return;
        }
        // The flag is set before the buffer is cleared, and every later exit path resets it to 0.
        flag_is_writing = 1;
        AutoReplyPrint.INSTANCE.CP_Printer_ClearPrinterBuffer(printerHandle);

        String hex_cmd = options.getString("hex_cmd");

        // The pattern needs at least one hex digit, so empty strings, spaces and a "0x" prefix are
        // all rejected with code "-200".
        if (hex_cmd == null || !hex_cmd.matches("[0-9A-Fa-f]+")) {
            flag_is_writing = 0;
            JSONObject resultJB = new JSONObject();
            resultJB.put("code", "-200");
            resultJB.put("msg", hex_cmd == null || hex_cmd.isEmpty() ? "指令字符串为空" : "指令字符串不是十六进制");
            resultJB.put("version", version);
            callback.invoke(resultJB);
            return;
        }
        JSONObject resultJB = new JSONObject();
        resultJB.put("code", "0");
        resultJB.put("flag", "0");
        resultJB.put("version", version);
        callback.invokeAndKeepAlive(resultJB);

        new Thread(new Runnable() {
            @Override
            public void run() {
                int len = hex_cmd.length();
                // Example: "1B4" has length 3, so `byteNum` = ceil(1.5) = 2; "1B" gives 0x1B, and
                // "4" is padded to "04" and gives 0x04.
                int byteNum = (int) Math.ceil(len / 2f);
                Log.i(TAG, "hex_str 长度:" + len + "; byte数组长度:" + byteNum);
                byte[] bytes_cmd = new byte[byteNum];
                for (int i = 0; i < len; i = i + 2) {
                    // 奇数长度时最后一段只有一个字符，补0
                    String temp_str = hex_cmd.substring(i, Math.min(i + 2, len));
                    if (temp_str.length() == 1) {
                        temp_str = "0" + temp_str;
                    }
                    // `parseInt` yields 0–255 and the cast keeps the low 8 bits, so "FF" is stored
                    // as the byte 0xFF (−1 as a signed Java byte).
                    bytes_cmd[i / 2] = (byte) Integer.parseInt(temp_str, 16);
                }
                String code = "0";
                Log.i(TAG, "开始 打印图片了");
                // The job succeeds only if the write reports exactly `byteNum` bytes within 1000
                // ms; a short write returns "-1".
                if (AutoReplyPrint.INSTANCE.CP_Port_Write(printerHandle, bytes_cmd, byteNum, 1000) == byteNum) {
                    code = "0";
                    Log.i(TAG, "printCmdFromHexstring: cmd 执行成功");

                } else {
                    code = "-1";
                }
                // The flag is cleared before the final reply so the page can queue its next
                // command as soon as it hears back.
                flag_is_writing = 0;//打印机 可接收命令
                JSONObject resultJB = new JSONObject();
                resultJB.put("code", code);
                resultJB.put("flag", "1");
                resultJB.put("is_writing", "0");//0 表示打印机 可接收指令
                resultJB.put("version", version);
                callback.invoke(resultJB);
            }
        }).start();
    }

    @JSMethod(uiThread = false)
    public void printImageFromPath(JSONObject options, JSCallback callback) {

        // Same guard, reset option and busy refusal as in `printCmdFromHexstring`.
        if (printerHandle == Pointer.NULL) {
            Log.i(TAG, "printImageFromPath: " + "打印机 断开");
            JSONObject resultJB = new JSONObject();
            resultJB.put("code", "-100");
            resultJB.put("version", version);
            callback.invoke(resultJB);
            return;
        }

        int is_reset_writing = 0;
        if (options.containsKey("is_reset_writing")) {
            is_reset_writing = options.getIntValue("is_reset_writing");
        }
        if (is_reset_writing == 1) {
            flag_is_writing = 0;
        }

        if (flag_is_writing == 1) {
            JSONObject resultJB = new JSONObject();
            resultJB.put("code", "0");
            resultJB.put("flag", "1");
            resultJB.put("is_writing", "1");//1 表示打印机正在工作 拒绝接收其它指令
            resultJB.put("version", version);
            callback.invoke(resultJB);
            return;
        }

        flag_is_writing = 1;

        String path = options.getString("image_path");
        if (path != null && path.indexOf("file://") == 0) {
            path = path.substring(7);
        }
        Log.i(TAG, "图片地址: " + path);
        // Copied into a local variable that is never reassigned so the worker thread can capture
        // it.
        String image_path = path;

        JSONObject resultJB = new JSONObject();
        resultJB.put("code", "0");
        resultJB.put("flag", "0");
        resultJB.put("version", version);
        callback.invokeAndKeepAlive(resultJB);

        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap img = BitmapFactory.decodeFile(image_path);
                // `decodeFile` returns null for a missing or undecodable file; the busy flag is
                // then cleared and code "-1" is sent.
                if (img == null) {
                    flag_is_writing = 0;
                    JSONObject resultJB = new JSONObject();
                    resultJB.put("code", "-1");
                    resultJB.put("flag", "1");
                    resultJB.put("is_writing", "0");
                    resultJB.put("msg", "图片读取失败");
                    resultJB.put("version", version);
                    callback.invoke(resultJB);
                    return;
                }

                // Prints the bitmap at its full pixel width and height. Code "0" is sent once this
                // call returns, without inspecting its outcome.
                AutoReplyPrint.CP_Pos_PrintRasterImageFromData_Helper.PrintRasterImageFromBitmap(
                        printerHandle,
                        img.getWidth(),
                        img.getHeight(),
                        img, 2,
                        0);

                flag_is_writing = 0;//标记 打印机 可接收命令

                JSONObject resultJB = new JSONObject();
                resultJB.put("code", "0");
                resultJB.put("flag", "1");
                resultJB.put("is_writing", "0");//0 表示打印机 可接收指令
                resultJB.put("version", version);
                callback.invoke(resultJB);
            }
        }).start();
    }

    @JSMethod(uiThread = false)
    public void queryConnectStatus(JSONObject options, JSCallback callback) {
        // Status 1 only means a handle is held; the link itself is not probed.
        int status = printerHandle == Pointer.NULL ? 0 : 1;
        String status_str = status == 1 ? "连接正常" : "已断开";
        Log.i(TAG, "打印机连接状态:" + status_str);
        JSONObject resultJB = new JSONObject();
        resultJB.put("code", "0");
        resultJB.put("flag", "1");
        resultJB.put("status", status);
        resultJB.put("version", version);
        callback.invoke(resultJB);
    }

    @JSMethod(uiThread = false)
    public void disconnectPrinter(JSONObject options, JSCallback callback) {
        // Closes the port directly rather than through `ClosePort`, so `flag_is_writing` keeps its
        // current value.
        if (printerHandle != Pointer.NULL) {
            AutoReplyPrint.INSTANCE.CP_Port_Close(printerHandle);
            printerHandle = Pointer.NULL;
        }
        JSONObject resultJB = new JSONObject();
        resultJB.put("code", "0");
        resultJB.put("flag", "1");
        resultJB.put("version", version);
        callback.invoke(resultJB);
    }

    @JSMethod(uiThread = false)
    public void queryBatteryLevel(JSONObject options, JSCallback callback) {
        // Same "-100" no-connection reply as the print methods.
        if (printerHandle == Pointer.NULL) {
            Log.i(TAG, "printCmdFromHexstring: " + "打印机 断开");
            JSONObject resultJB = new JSONObject();
            resultJB.put("code", "-100");
            resultJB.put("version", version);
            callback.invoke(resultJB);
            return;
        }
        JSONObject resultJB = new JSONObject();
        resultJB.put("code", "0");
        resultJB.put("flag", "0");
        resultJB.put("version", version);
        callback.invokeAndKeepAlive(resultJB);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Waits up to 3000 ms, and the library's return value is passed through as
                // "battery" without any check.
                int battery_level = AutoReplyPrint.INSTANCE.CP_Proto_QueryBatteryLevel(printerHandle, 1000 * 3);
                Log.i(TAG, "剩余电量:" + battery_level);
                JSONObject resultJB = new JSONObject();
                resultJB.put("code", "0");
                resultJB.put("flag", "1");
                resultJB.put("battery", battery_level);
                resultJB.put("version", version);
                callback.invoke(resultJB);
            }
        }).start();
    }

    private boolean hasAllPermissions() {
        // Below Android 6.0, permissions are granted at install time, so the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Context ctx = mWXSDKInstance.getContext();
            return (ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                    (ctx.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) &&
                    (ctx.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        }
        return true;
    }

    /**
     * The port-closed listener is removed before the port is closed, so this shutdown does not
     * also fire the close callback.
     */
    @Override
    public void destroy() {
        // 注销端口关闭监听
        AutoReplyPrint.INSTANCE.CP_Port_RemoveOnPortClosedEvent(closed_callback);
        // 关闭已连接的打印机
        ClosePort();
    }
}
