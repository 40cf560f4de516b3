/*
 * Exposes a Bluetooth thermal printer to uni-app JavaScript: scanning for printers, connecting to
 * one, reading its print width, checking its state and printing an image file. Each JS method
 * answers at once through its own callback. Later progress from the printer SDK is pushed as
 * JSONObject events through the callback stored by init(), each tagged with a numeric type (1-4
 * scan, 5-10 connection, 11-13 printing). init() must therefore run before the other methods,
 * since their SDK listeners call that stored callback. The SDK is reached through the VsonPtBlue
 * singleton, and the print width through the static VsonPtConfig.ptDot.
 */
package com.obraren.vsonprinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.pritarel.ptlib.impl.PtBleScanCallBack;
import com.pritarel.ptlib.impl.PtConnectCallBack;
import com.pritarel.ptlib.impl.PtDataTransitCallBack;
import com.pritarel.ptlib.impl.PtStateCheckCallBack;
import com.pritarel.ptlib.printer.VsonPtBlue;
import com.pritarel.ptlib.printer.VsonPtConfig;
import com.pritarel.ptlib.printer.VsonPtUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.List;

public class VsonPrintModule extends UniModule {

    /**
     * Set by init() and always fired with invokeAndKeepAlive, so the same JS function receives
     * every later event; calling init() again replaces it.
     */
    private UniJSCallback status_changed_callback;
    /**
     * Copied into most replies and events as the version field.
     */
    private String version = "2021051901";
    private String TAG = "YinTiBao";

    /**
     * Does no Bluetooth work; it only stores the event callback and sends one kept-alive reply
     * with status 1 through it.
     */
    @UniJSMethod(uiThread = false)
    public void init(JSONObject options, UniJSCallback status_changed_callback) {

        Log.i(TAG,"init: " );

        //初始化
        this.status_changed_callback = status_changed_callback;

        JSONObject ret = new JSONObject();

        Log.i(TAG,"初始化 完毕!!" );

        ret.put("code", "0");
        ret.put("flag", "0");
        ret.put("status", "1");
        ret.put("type",0);
        ret.put("msg", "权限检查正常");
        ret.put("version", version);

        Log.i(TAG,"init: 开始返回" );

        this.status_changed_callback.invokeAndKeepAlive(ret);
    }

    /**
     * 搜索热敏
     *
     * @param options
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void searchBlePrinter(JSONObject options, UniJSCallback callback) {
        JSONObject ret = new JSONObject();

        // Scan results go only to the stored event callback; the callback passed here receives
        // just the immediate reply at the end.
        Log.i(TAG,"searchBlePrinter: 开始执行了");
        //使用vson的sdk
        VsonPtBlue.getInstance().startScanDevice(new PtBleScanCallBack() {
            //过滤蓝牙设备，只连接自己热敏打印机设备
            @Override
            public boolean isTargetBtPt(String deviceName) {
                /**
                 * 判断蓝牙设备名称是否是安卓热敏
                 */
                Log.i(TAG, "isTargetBtPt: deviceName:" + deviceName);
                // Unnamed devices are rejected before the name rule is applied, since
                // isNeedTargetBtPt cannot take null.
                if (TextUtils.isEmpty(deviceName)) return false;
                return isNeedTargetBtPt(deviceName);
            }

            // Scan events share the shape code 0, flag 1, a type number, msg and version; only
            // type 4 adds ble_name and ble_address.
            @Override
            public void onLeScanning() {
                JSONObject ret = new JSONObject();
                ret.put("code", 0);
                ret.put("flag", 1);
                ret.put("type", 1);
                ret.put("msg", "扫描设备中，请勿操作");
                ret.put("version", version);

                Log.i(TAG,"onLeScanning: 扫描设备中，请勿操作...");

                status_changed_callback.invokeAndKeepAlive(ret);
            }

            @Override
            public void onScanCancel() {
                JSONObject ret = new JSONObject();
                ret.put("code", 0);
                ret.put("flag", 1);
                ret.put("type", 2);
                ret.put("msg", "扫描取消");
                ret.put("version", version);


                Log.i(TAG,"onScanCancel: 扫描取消");

                status_changed_callback.invokeAndKeepAlive(ret);
            }

            @Override
            public void onScanFinish(List<String> list) {
                JSONObject ret = new JSONObject();
                ret.put("code", 0);
                ret.put("flag", 1);
                ret.put("type", 3);
                ret.put("msg", "扫描结束");
                ret.put("version", version);


                Log.i(TAG,"onScanFinish: 扫描结束");

                status_changed_callback.invokeAndKeepAlive(ret);
            }

            //这里可以打印蓝牙的地址和设备名称
            @Override
            public void onFindNewDevice(BluetoothDevice bluetoothDevice) {
                Log.i(TAG,"onFindNewDevice发现设备:" + bluetoothDevice.getAddress() + ";name:" + bluetoothDevice.getName());
                JSONObject ret = new JSONObject();
                ret.put("code", 0);
                ret.put("flag", 1);
                ret.put("type", 4);
                ret.put("ble_name", bluetoothDevice.getName());
                ret.put("ble_address", bluetoothDevice.getAddress());
                ret.put("msg", "发现新设备");
                ret.put("version", version);

                Log.i(TAG,"onScanFinish: 发现新设备");

                status_changed_callback.invokeAndKeepAlive(ret);

            }
        });


        // Sent right after the scan is requested, before any device is found; flag 0 marks this
        // immediate reply, while flag 1 marks the asynchronous events above.
        Log.i(TAG,"searchBlePrinter: " );
        //返回响应
        ret.put("code", 0);
        ret.put("flag", "0");
        ret.put("msg", "扫描被点击了");
        ret.put("version", version);

        callback.invoke(ret);
    }

    /**
     * 根据蓝牙地址，链接蓝牙
     *
     * @param address
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void connectPrinter(JSONObject address, UniJSCallback callback) {
        //返回值
        JSONObject ret = new JSONObject();


        final String ble_address = address.getString("ble_address");

        // checkBluetoothAddress accepts only the upper-case colon form, such as 00:11:22:AA:BB:CC,
        // so a lower-case address is refused here.
        if (!BluetoothAdapter.checkBluetoothAddress(ble_address)) {
            ret.put("code", -1);
            ret.put("msg", "蓝牙地址不正确");
            ret.put("version", version);
            callback.invoke(ret);
            return;
        }
        String deviceName = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ble_address).getName();

        // A device whose name is not yet known (empty or null) is still let through; only a known
        // name that fails isNeedTargetBtPt is refused.
        if (!TextUtils.isEmpty(deviceName) && !isNeedTargetBtPt(deviceName)) {
            ret.put("code", -1);
            ret.put("msg", "获取蓝牙名字失败");
            ret.put("version", version);

            callback.invoke(ret);
            return;
        }


        // Passes the application context of the hosting instance to the SDK rather than the page
        // context.
        VsonPtBlue.getInstance().doConnect(mWXSDKInstance.getContext().getApplicationContext(), ble_address, new PtConnectCallBack() {
            @Override
            public void onConnecting() {

                // Connection events carry ble_address and, unlike scan events, no version field.
                JSONObject ret = new JSONObject();
                ret.put("code", 0);
                ret.put("flag", 1);
                ret.put("type", 5);
                ret.put("msg", "链接中");
                ret.put("ble_address", ble_address);

                Log.i(TAG,"onConnecting: 连接中...");

                status_changed_callback.invokeAndKeepAlive(ret);
            }

            @Override
            public void onStartBoundDevice() {
                JSONObject ret = new JSONObject();
                ret.put("code", 0);
                ret.put("flag", 1);
                ret.put("type", 6);
                ret.put("msg", "开始绑定");
                ret.put("ble_address", ble_address);


                Log.i(TAG,"onStartBoundDevice: 开始绑定...");

                status_changed_callback.invokeAndKeepAlive(ret);
            }

            // Bond progress is only logged; JS hears of bonding only through types 6 and 7.
            @Override
            public void onBoundStateChange(int state) {
                // 设备绑定状态改变
                switch (state) {
                    case BluetoothDevice.BOND_BONDING:
                        Log.i(TAG, "配对开始，提示用户");
                        break;
                    case BluetoothDevice.BOND_NONE:
                        Log.i(TAG, "取消配对");
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        Log.i(TAG, "完成配对");
                        break;
                }
            }

            @Override
            public void onBoundFail() {
                JSONObject ret = new JSONObject();
                ret.put("code", 0);
                ret.put("flag", 1);
                ret.put("type", 7);
                ret.put("msg", "绑定失败");
                ret.put("ble_address", ble_address);

                Log.i(TAG,"onBoundFail: 绑定失败...");

                status_changed_callback.invokeAndKeepAlive(ret);
            }

            @Override
            public void onConnectFail() {

                JSONObject ret = new JSONObject();
                ret.put("code", 0);
                ret.put("flag", 1);
                ret.put("type", 8);
                ret.put("msg", "连接失败");
                ret.put("ble_address", ble_address);

                Log.i(TAG,"onConnectFail: 连接失败...");

                status_changed_callback.invokeAndKeepAlive(ret);
            }

            @Override
            public void onDisconnected() {
                JSONObject ret = new JSONObject();
                ret.put("code", 0);
                ret.put("flag", 1);
                ret.put("type", 9);
                ret.put("msg", "断开连接");
                ret.put("ble_address", ble_address);

                status_changed_callback.invokeAndKeepAlive(ret);

                Log.i(TAG,"onConnectFail: 断开连接...");
            }

            @Override
            public void onConnectSuccess(String deviceName) {
                Log.i("Vson->","onConnectSuccess--->-->" + deviceName);
                // The name check only changes the log line; type 10 is sent to JS either way.
                if (isNeedTargetBtPt(deviceName)) {
                    Log.i("Vson->","已连接");
                } else {
                    Log.i("Vson->","连接-->失败");
                }
                JSONObject ret = new JSONObject();
                ret.put("code", 0);
                ret.put("flag", 1);
                ret.put("ble_address", ble_address);
                ret.put("ble_name", deviceName);
                ret.put("type", 10);
                ret.put("msg", "已连接");

                status_changed_callback.invokeAndKeepAlive(ret);
            }

            // This and the battery, paper, temperature and low-power callbacks below only log and
            // never send anything to JS.
            @Override
            public void onPtElectricityChange(boolean charging, int electricity) {
                if (charging)
                    Log.i(TAG,"onPtElectricityChange: 充电中:" + charging + "，电量：" + electricity + "%");
                else
                    Log.i(TAG,"onPtElectricityChange: 充电中:" + charging + "，电量：" + electricity + "%");
            }

            @Override
            public void onPaperStateChange(boolean noPaper) {
                Log.i(TAG,"onPaperStateChange: " + (noPaper ? "缺纸" : "有纸"));
            }

            @Override
            public void onHighTempStateChange(boolean highTemp) {
                Log.i(TAG,"onPaperStateChange: " + (highTemp ? "过热" : "过热解除"));
            }

            @Override
            public void onLowPowerStateChange(boolean lowPower) {
                // Only the change to low power is logged; a recovery is ignored.
                if(lowPower){
                    Log.i(TAG,"onLowPowerStateChange: " + (lowPower ? "电量低" : "电量恢复"));
                }
            }

            @Override
            public void onPrintingStateCheckError(int errorCode, int electricity) {
                // Error codes other than 1, 2 and 345 are ignored.
                switch (errorCode) {
                    case 1:
                        Log.i(TAG,"onPrintingStateCheckError:" + "打印中，不能启动新任务 ");
                        break;

                    case 2:
                        Log.i(TAG,"onPrintingStateCheckError" + "打印中，非准确电量：" + electricity);
                        break;

                    case 345:
                        Log.i(TAG,"onPrintingStateCheckError 打印中，安卓不支持查询");
                        break;
                }
            }
        });
        //返回值
        ret.put("code", 0);
        // Means only that the connection was requested; the outcome arrives later as events of
        // types 5 to 10.
        ret.put("msg", "蓝牙连接已请求");
        ret.put("version", version);

        callback.invoke(ret);
    }

    /**
     * Accepts a name that contains '#', is exactly 18 characters long and starts with "95". For
     * example, "95ABCDEF#123456789" (2+6+1+9 = 18) passes, while the same name with one digit
     * fewer fails on length. The name must not be null; isTargetBtPt and connectPrinter test for
     * empty names before calling.
     */
    private boolean isNeedTargetBtPt(String deviceName) {
        return deviceName.contains("#") && deviceName.length() == 18 && deviceName.startsWith("95");
    }

    /**
     * 获取打印机分辨率
     *
     * @param options
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void getPrinterResolution(JSONObject options, UniJSCallback callback) {
        JSONObject ret = new JSONObject();
        ret.put("flag", 1);

        // A non-positive ptDot is reported the same way as a lost connection, so a resolution of 0
        // or less is never returned.
        if (!VsonPtBlue.getInstance().isHasConnected() || VsonPtConfig.ptDot <= 0) {
            ret.put("code", -1);
            ret.put("msg", "打印机已断开");
        } else {
            ret.put("code", 0);
            ret.put("resolution", VsonPtConfig.ptDot);
        }

        callback.invoke(ret);
    }


    /**
     * 根据path,传输图片打印
     *
     * @param options
     * @param jsCallback
     */
    @UniJSMethod(uiThread = false)
    public void printImageFromPath(final JSONObject options, final UniJSCallback jsCallback) {

        String image_path = options.getString("image_path");

        //数据返回
        JSONObject ret = new JSONObject();

        if(TextUtils.isEmpty(image_path)){
            ret.put("code",-1);
            ret.put("flag",0);
            ret.put("msg","图片地址不能为空");
            ret.put("version", version);

            jsCallback.invoke(ret);
            return;
        }

        final String img_path =  image_path.startsWith("file://") ? image_path.substring(7) : image_path;
        // The density index defaults to 1 when the option is absent; a value that is present goes
        // to the SDK unchecked.
        int tempNongDuIndex = 1;
        if(options.containsKey("nong_du_index")){
            tempNongDuIndex = options.getIntValue("nong_du_index");
        }

        final int nong_du_index = tempNongDuIndex;

        Log.i(TAG,"printImageFromPath: img_path:" + img_path);
        Log.i(TAG,"printImageFromPath: nong_du_index:" + nong_du_index);

        // The image is read only after the SDK reports the printer ready. onStateNg reports
        // failure through the event callback, not through jsCallback.
        VsonPtBlue.getInstance().doPrinterCheck(new PtStateCheckCallBack() {
            @Override
            public void onStateOk() {
                // decodeFile yields null for a missing or undecodable file; that failure becomes
                // the second answer on jsCallback.
                Bitmap mPrintBitmap = BitmapFactory.decodeFile(img_path);
                if (mPrintBitmap == null) {
                    JSONObject ret = new JSONObject();
                    ret.put("code", -1);
                    ret.put("flag", 1);
                    ret.put("msg", "图片读取失败");
                    ret.put("version", version);
                    jsCallback.invoke(ret);
                    return;
                }
                Bitmap mBinaryPrintBitmap;

                // Scales to exactly ptDot pixels wide and keeps the aspect ratio with integer
                // division: with ptDot 384, a 768x1000 image becomes 384 by 384*1000/768 = 500
                // pixels.
                if (VsonPtConfig.ptDot == mPrintBitmap.getWidth()) {
                    mBinaryPrintBitmap = mPrintBitmap;
                } else {
                    mBinaryPrintBitmap = Bitmap.createScaledBitmap(mPrintBitmap, VsonPtConfig.ptDot, VsonPtConfig.ptDot * mPrintBitmap.getHeight() / mPrintBitmap.getWidth(), true);
                }

                // Converting the bitmap into printer rows and sending them run on a separate
                // thread, so onStateOk answers JS without waiting for printing to finish.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        byte[][] result = VsonPtUtil.getPPicDataLarge(mBinaryPrintBitmap, 0);
                        // The number of rows is logged as the height, and the length of the first
                        // row as the width.
                        Log.i("ytb", "height:" + result.length + "; widht:" + result[0].length);

                        // Transfer progress arrives as events of types 11 (prepare), 12
                        // (transiting) and 13 (finished).
                        VsonPtBlue.getInstance().printFinalPicture(1, nong_du_index, 0, VsonPtConfig.calculationSkipNumAtPrintEnd(10.0f), result, new PtDataTransitCallBack() {
                            @Override
                            public void onPrepare() {
                                JSONObject ret = new JSONObject();
                                ret.put("code", 0);
                                ret.put("flag", 1);
                                ret.put("type", 11);
                                ret.put("msg", "准备开始");
                                ret.put("version", version);
                                status_changed_callback.invokeAndKeepAlive(ret);
                            }

                            @Override
                            public void onTransiting() {
                                JSONObject ret = new JSONObject();
                                ret.put("code", 0);
                                ret.put("flag", 1);
                                ret.put("type", 12);
                                ret.put("msg", "传输中");
                                ret.put("version", version);
                                status_changed_callback.invokeAndKeepAlive(ret);
                            }

                            @Override
                            public void onFinish() {
                                JSONObject ret = new JSONObject();
                                ret.put("code", 0);
                                ret.put("flag", 1);
                                ret.put("type", 13);
                                ret.put("msg", "打印结束");
                                ret.put("version", version);
                                status_changed_callback.invokeAndKeepAlive(ret);
                                Log.e("Test-->>", "打印结束--->>>");
                            }
                        });


                    }
                }).start();
                //可以打印
                JSONObject ret = new JSONObject();
                // Second answer on jsCallback, meaning the image was loaded and the print thread
                // started.
                ret.put("code", 0);
                ret.put("flag", 1);
                ret.put("msg", ":");
                ret.put("version", version);
                jsCallback.invoke(ret);
            }

            @Override
            public void onStateNg() {
                //打印机报错
                JSONObject ret = new JSONObject();
                ret.put("code", -1);
                ret.put("flag", 1);
                ret.put("msg", "打印失败, 打印机状态不对");
                ret.put("version", version);
                status_changed_callback.invokeAndKeepAlive(ret);
            }
        });

        //返回值
        ret.put("code", 0);
        // Sent with invokeAndKeepAlive so that the same jsCallback can still deliver the second
        // answer from onStateOk or from the image-read failure.
        ret.put("flag", 0);
        ret.put("msg", "将要开始打印");
        ret.put("version", version);

        //返回值，打印机检查后还会再返回
        jsCallback.invokeAndKeepAlive(ret);

    }

    /**
     * 查询链接状态
     *
     * @param options
     * @param jsCallback
     */
    @JSMethod(uiThread = false)
    public void queryConnectStatus(JSONObject options, JSCallback jsCallback) {
        JSONObject ret = new JSONObject();

        // Like printImageFromPath, this first answers with a kept-alive flag 0 reply, then answers
        // again on the same callback with status 1 or -1 once the SDK state check completes.
        VsonPtBlue.getInstance().doPrinterCheck(new PtStateCheckCallBack() {
            @Override
            public void onStateOk() {
                //可以打印
                JSONObject ret = new JSONObject();
                ret.put("code", 0);
                ret.put("flag", 1);
                ret.put("status", 1);
                ret.put("msg", "OK");
                ret.put("version", version);
                jsCallback.invoke(ret);
            }

            @Override
            public void onStateNg() {
                //打印机报错
                JSONObject ret = new JSONObject();
                ret.put("code", -1);
                ret.put("flag", 1);
                ret.put("status", -1);
                ret.put("msg", "非正常状态");
                ret.put("version", version);
                jsCallback.invoke(ret);
            }
        });

        //返回值
        ret.put("code", 0);
        ret.put("flag", 0);
        ret.put("msg", "开始状态查询");
        ret.put("version", version);
        jsCallback.invokeAndKeepAlive(ret);

    }

}
