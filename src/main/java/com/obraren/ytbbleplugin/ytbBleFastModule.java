/*
 * Bridges a uni-app JavaScript layer to a Bluetooth LE printer through the FastBle library. init
 * stores a status callback that is kept alive, and almost every event is sent through it as a JSON
 * object whose "type" code names the event. Searching checks that Bluetooth is on, that fine
 * location is granted and that GPS is on, and only then scans. A successful connection caches the
 * GATT characteristics, optionally raises the MTU and subscribes to notifications after a short
 * delay. Printing streams a hex command in chunks through FlowWrite, which printer notifications
 * pause and resume through static FlowWrite flags and the shared flowLock. init must run before
 * the other calls because it sets the status callback, context and lock, and initBle must run
 * before any scan or connection.
 */
package com.obraren.ytbbleplugin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.clj.fastble.utils.HexUtil;
import com.obraren.ytbbleplugin.callback.WTXWriteCallback;
import com.obraren.ytbbleplugin.utils.FlowWrite;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ytbBleFastModule extends UniDestroyableModule {
    /**
     * Sent back in most replies so the JavaScript side can tell which build of the module
     * answered.
     */
    private String version = "20220106";
    private Activity activity;
    /**
     * Monitor shared by FlowWrite and the cancel, resume and disconnect threads; it is created in
     * init, so the calls that synchronize on it need init to have run.
     */
    private Object flowLock;
    /**
     * The device of the current link; it is set only in onConnectSuccess and cleared by
     * initBleParam on disconnect, on reconnect and on destroy.
     */
    private BleDevice connectingDevice;
    /**
     * The four characteristic fields are filled by getGattService with the first match for each
     * property and reset to null by initBleParam, so discovery starts fresh on each connection.
     */
    private BluetoothGattCharacteristic charactristicNotiy;
    private BluetoothGattCharacteristic charactristicWrite;
    private BluetoothGattCharacteristic charactristicRead;
    private BluetoothGattCharacteristic charactristicWriteWithNotResponse;
    private String TAG = "YinTiBao";
    /**
     * Receives event notifications for the whole session; while it is null, uni_status_callback
     * drops events without a word.
     */
    private UniJSCallback status_changed_callback;
    private Context mContext;
    /**
     * Scan filters taken from searchBlePrinter and read later by setScanRule.
     */
    private String searchMac;
    private String searchName;
    //链接参数设置
    private Boolean isNeedSetMtu = true;//如果发命令数据量很大，需要设置此参数
    private Boolean isNeedOpenNotify = true;//打印前是否需要开启通知
    /**
     * Retry settings handed to BleManager on each connect; connectPrinter overwrites them from its
     * options on every call.
     */
    private int mReConnectCount = 5;
    private long mPerConnectTime = 3000;
    private long mOverTime = 3000;
    /**
     * Budget of extra attempts after a connect timeout, counted down in onConnectFail; only
     * connectPrinter sets it again.
     */
    private int mTimeOutReconnectNums = 3;

    @UniJSMethod(uiThread = false)
    public void init(JSONObject options, UniJSCallback statusCallback){
        Log.i(TAG, "init: ");
        // Stored before anything else so the success event sent below can reach the JavaScript
        // side.
        status_changed_callback = statusCallback;
        mContext = this.mUniSDKInstance.getContext();
        activity = (Activity) mUniSDKInstance.getContext();
        flowLock = new Object();
        //init Ble
        List<BleDevice> connectedDeviceList = BleManager.getInstance().getAllConnectedDevice();
        Log.i(TAG, "init: " + connectedDeviceList.size());
        Log.i(TAG, "初始化 完毕!!");
        JSONObject resultData = new JSONObject();
        resultData.put("code", "0");
        resultData.put("type", "0");
        resultData.put("msg", "BLE初始化成功");
        resultData.put("version", version);
        uni_status_callback(resultData);
    }

    @UniJSMethod(uiThread = false)
    public void retConfig(JSONObject options,UniJSCallback resultCallback){
        // Timeout in milliseconds for later GATT operations, 7000 when the caller leaves it out;
        // it is applied globally to the BleManager singleton.
        int operateTimeout = options.containsKey("operateTimeout") ? options.getIntValue("operateTimeout"): 7000;
        BleManager.getInstance().setOperateTimeout(operateTimeout);
        JSONObject resultData = new JSONObject();
        resultData.put("code", "0");
        resultData.put("msg", "setOperateTimeout sucess");
        resultData.put("version", version);
        resultCallback.invoke(resultData);
    }

    @UniJSMethod(uiThread = false)
    public void initBle(JSONObject options,UniJSCallback resultCallback){
        // Sets up the BleManager singleton; the options and the callback are ignored.
        initBle();
    }

    @UniJSMethod(uiThread = false)
    public void searchBlePrinter(JSONObject options,UniJSCallback resultCallback){
        // Missing keys become empty filters; the scan itself starts only after the permission and
        // GPS checks pass in checkPermissions.
        searchMac = options.containsKey("searchMac") ? options.getString("searchMac"): "";
        searchName = options.containsKey("searchName") ? options.getString("searchName"): "";
       checkPermissions();
    }

    @UniJSMethod(uiThread = false)
    public void connectPrinter(JSONObject options,UniJSCallback resultCallback){
        //获取 打印机地址
        mReConnectCount = options.containsKey("reConnectCount") ? options.getIntValue("reConnectCount"): 5;
        mPerConnectTime = options.containsKey("perConnectTime") ? options.getLongValue("perConnectTime"): 3000;
        mOverTime = options.containsKey("overTime") ? options.getLongValue("overTime"): 3000;
        //蓝牙地址mac
        String resMacAddress = options.getString("address");
        // An absent key means false here, even though the fields start out true, so the MTU change
        // and the subscription after connecting happen only when the caller asks for them.
        isNeedSetMtu = options.containsKey("isNeedSetMtu") ? options.getBoolean("isNeedSetMtu"): false;
        isNeedOpenNotify = options.containsKey("isNeedOpenNotify") ? options.getBoolean("isNeedOpenNotify"): false;
        mTimeOutReconnectNums = options.containsKey("timeOutReconnectNums") ? options.getIntValue("timeOutReconnectNums"): 3;
        //只有在超时连接的情况下，会自动再次重新连接
        //连接数，自动连接间隔时间，总连接超时
        //链接前取消扫描
        try {
            // The scan is stopped first; a failure is only logged so the connection attempt still
            // goes ahead.
            BleManager.getInstance().cancelScan();
        } catch (Exception e) {
            Log.i(TAG, "connectPrinter: try catch"+e.toString());
        }
        Log.i(TAG, "connectPrinter: "+(connectingDevice == null ? "connectingDevice为空" : "connectingDevice存在"));
        try {
            // The previous link is dropped and the cache cleared before dialing, so
            // onConnectSuccess always rediscovers characteristics for the new device.
            if(connectingDevice != null){
                BleManager.getInstance().disconnect(connectingDevice);
            }
        } catch (Exception e) {

        }
        //根据连接的蓝牙地址去连接打印机
        initBleParam();
        // The attempt runs asynchronously; its outcome arrives through bleGattCallback as status
        // events 103, 113, 102 or 109.
        connect(mReConnectCount, mPerConnectTime, mOverTime, resMacAddress);
        //返回请求结果
        JSONObject resultData = new JSONObject();
        // This reply goes to the status callback, not to resultCallback, and it has no type field.
        resultData.put("code", "0");
        resultData.put("msg", "链接请求已发送");
        resultData.put("version", version);
        uni_status_callback(resultData);
    }

    @UniJSMethod(uiThread = false)
    public void setMtu(JSONObject options,UniJSCallback resultCallback){
        // Defaults to 503; the size actually granted, and the packet length derived from it, are
        // reported later as event 110 or 111.
        int mtuNum = options.containsKey("mtu") ? options.getIntValue("mtu"): 503;
        setMtu(mtuNum);
        JSONObject resultData = new JSONObject();
        resultData.put("code", "0");
        resultData.put("msg", "修改MTU请求已发送");
        resultData.put("version", version);
        uni_status_callback(resultData);
    }

    @UniJSMethod(uiThread = false)
    public void printCmdFromHexstring(JSONObject options, UniJSCallback resultCallback){
        final int speed = options.getIntValue("speed");//发送速率
        final String cmd = options.getString("hex_cmd");
        options.getString("model");
        // The caller's package_length wins; otherwise perPackageLength is used, which is 20 until
        // an MTU change succeeds and mtu minus 8 after that.
        int packageLegth = 0;
        if(options.containsKey("package_length")){
            packageLegth = options.getIntValue("package_length");
        }else {
            packageLegth = this.perPackageLength;
        }
        Log.i(TAG, "printCmdFromHexstring: 开始写入 速到:"+ speed+ ";hex length:"+ cmd.length()+"perpkgleng:"+ packageLegth);
        // Writes go to the write-without-response characteristic of the current device, guarded by
        // flowLock so that cancelPrint and the notification handler can pause, resume or stop the
        // stream.
        new FlowWrite(connectingDevice, charactristicWriteWithNotResponse ,flowLock).flowWrite(cmd, packageLegth, speed, new WTXWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                // Sent once per written chunk as event 101, with the packet index and count
                // reported by FlowWrite.
                JSONObject resultData = new JSONObject();
                resultData.put("code", "0");
                resultData.put("type", "101");
                resultData.put("msg", "打印包相关的数据");
                resultData.put("totalPackages", total);
                resultData.put("currentIndex", current);
                // This is the length of the chunk's hex text, not its byte count.
                resultData.put("writeLenght", HexUtil.formatHexString(justWrite, false).length());
                uni_status_callback(resultData);
            }
            @Override
            public void onWriteFailure(BleException exception) {
                Log.i(TAG, "onWriteFailure: " + exception.toString());
                JSONObject resultData = new JSONObject();
                resultData.put("code", "0");
                resultData.put("type", "51");
                resultData.put("msg", "打印失败:"+ exception.getDescription());
                resultData.put("version", version);
                uni_status_callback(resultData);
            }

            @Override
            public void onCancalPrintSuccess() {
                Log.i(TAG, "onCancalPrintSuccess: ");
                JSONObject resultData = new JSONObject();
                resultData.put("code", "0");
                resultData.put("type", "52");
                resultData.put("msg", "已取消打印");
                resultData.put("version", version);
                uni_status_callback(resultData);
            }

            @Override
            public void onParamsError(String msg) {
                Log.i(TAG, "onParamsError: "+msg);
                JSONObject resultData = new JSONObject();
                resultData.put("code", "0");
                resultData.put("type", "53");
                resultData.put("msg", "请求参数错误:"+ msg);
                resultData.put("version", version);
                uni_status_callback(resultData);
            }

        });
        //print cmd from hexstring
        JSONObject resultData = new JSONObject();
        resultData.put("code", "0");
        resultData.put("msg", "开始打印了");
        resultData.put("packageLength", packageLegth);
        resultData.put("speed", speed);
        resultData.put("version", version);
        resultCallback.invoke(resultData);
    }

    @UniJSMethod(uiThread = false)
    public void disconnectPrinter(JSONObject options, UniJSCallback resultCallback){
        try {
            if(connectingDevice != null){
                BleManager.getInstance().disconnect(connectingDevice);
            }
        } catch (Exception e) {
        }
        JSONObject resultData = new JSONObject();
        resultData.put("code", "0");
        resultData.put("msg", "断开请求已发送");
        resultData.put("version", version);
        uni_status_callback(resultData);
    }

    @UniJSMethod(uiThread =false)
    public void queryConnectStatus(JSONObject options,UniJSCallback resultCallback){
        String msg;
        String status;
        // A device counts as connected only if one is cached and BleManager still reports its
        // link; status is "1" for connected and "-1" otherwise.
        if(connectingDevice != null && BleManager.getInstance().isConnected(connectingDevice)){
            msg = "链接正常";
            status = "1";
        }else{
            msg = "链接已断开";
            status= "-1";
        }
        JSONObject resultData = new JSONObject();
        resultData.put("code", "0");
        resultData.put("msg", msg);
        resultData.put("status", status);
        resultData.put("version", version);
        resultCallback.invoke(resultData);
    }

    @UniJSMethod(uiThread =false)
    public void cancelPrint(JSONObject options,UniJSCallback resultCallback){
        // The flag is set on a separate thread so the JavaScript call never blocks waiting for
        // flowLock; notify is called while holding the lock, as Java monitors require, so a thread
        // waiting on flowLock wakes and sees the cancel.
        new Thread() {
            public void run() {
                synchronized (flowLock) {
                    FlowWrite.setCancalPrintFlag(true);
                    flowLock.notify();
                }
            }
        }.start();
        JSONObject resultData = new JSONObject();
        resultData.put("code", "0");
        resultData.put("msg", "取消请求已发送");
        resultData.put("version", version);
        resultCallback.invoke(resultData);
    }

    @UniJSMethod(uiThread =false)
    public void stopSearchPrinter(JSONObject options,UniJSCallback resultCallback){
        BleManager.getInstance().cancelScan();
        JSONObject resultData = new JSONObject();
        resultData.put("code", "0");
        resultData.put("msg", "停止扫描请求已发送");
        resultData.put("version", version);
        resultCallback.invoke(resultData);
    }

    @UniJSMethod(uiThread =false)
    public void openNotification(JSONObject options,UniJSCallback resultCallback){
        String msg = "";
        int status = -1;
        // Subscribing needs a characteristic that was found during connection; status 0 means the
        // request was sent and -1 means there was nothing to subscribe to.
        if(charactristicNotiy != null){
            //连接成功直接进行通知
            openNotification();
            status = 0;
            msg = "订阅请求已发送";
        }else{
            msg = "订阅特征为空";
        }
        JSONObject resultData = new JSONObject();
        resultData.put("code", "0");
        resultData.put("msg", msg);
        resultData.put("status", status);
        resultData.put("version", version);
        resultCallback.invoke(resultData);
    }

    /**
     * Each call pushes the retry count, the retry interval and the overall timeout into the global
     * BleManager settings before connecting by MAC text; the overload below does the same for a
     * BleDevice and is used on reconnects.
     */
    private void connect(int reTryNums, long reTrySingleTime, long reTryTotalTime, String mac) {
        BleManager.getInstance()
                .setReConnectCount(reTryNums, reTrySingleTime)
                .setConnectOverTime(reTryTotalTime)
                .connect(mac, bleGattCallback);
    }

    private void connect(int reTryNums, long reTrySingleTime, long reTryTotalTime, BleDevice bleDevice) {
        BleManager.getInstance()
                .setReConnectCount(reTryNums, reTrySingleTime)
                .setConnectOverTime(reTryTotalTime)
                .connect(bleDevice, bleGattCallback);
    }

    private void initBle(){
        // Binds the library to the application context; the defaults below (1 retry every 5000 ms,
        // a 20000 ms connect limit, a 7000 ms operation limit) hold until connectPrinter or
        // retConfig replace them.
        BleManager.getInstance().init(activity.getApplication());
        BleManager.getInstance()
                .enableLog(false)
                .setReConnectCount(1, 5000)
                .setConnectOverTime(20000)
                .setOperateTimeout(7000);
    }

    /**
     * Walks every service and characteristic in order and keeps the first characteristic that has
     * each property; a single characteristic may fill several roles, for example one with both
     * WRITE and NOTIFY. Fields that are already set are not replaced, which is why initBleParam
     * must clear them first.
     */
    private void getGattService(BleDevice bleDevice)  {
        BluetoothGatt gatt = BleManager.getInstance().getBluetoothGatt(bleDevice);
        List<BluetoothGattService> services = gatt.getServices();
        for(BluetoothGattService service : services){
            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
            for(BluetoothGattCharacteristic chars : characteristics){
                if (charactristicWrite == null && (chars.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                    charactristicWrite = chars;
                }
                if (charactristicRead == null && (chars.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
                    charactristicRead = chars;
                }
                // Either notify or indicate is enough for the notification role.
                if (charactristicNotiy == null && ((chars.getProperties()& BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 || (chars.getProperties()& BluetoothGattCharacteristic.PROPERTY_INDICATE)!= 0)) {
                    charactristicNotiy = chars;
                }
                if (charactristicWriteWithNotResponse == null && (chars.getProperties()& BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                    charactristicWriteWithNotResponse = chars;
                }
            }
        }
    }

    /**
     * Subscribes on the service and UUID of the cached notify characteristic, so it requires a
     * live connectingDevice and a non-null charactristicNotiy.
     */
    private void openNotification(){
        JSONObject resultData = new JSONObject();
        BleManager.getInstance().notify(
                connectingDevice,
                charactristicNotiy.getService().getUuid().toString(),
                charactristicNotiy.getUuid().toString(),
                new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        Log.i(TAG, "onNotifySuccess: ");
                        // The success path fills the object created outside the callback, while
                        // the failure and data paths each build their own.
                        resultData.put("code", "0");
                        resultData.put("type", "108");
                        resultData.put("msg", "特征订阅成功");
                        // The write UUID is sent as empty text when no write-without-response
                        // characteristic was found.
                        resultData.put("w_uuid", charactristicWriteWithNotResponse == null ? "" : charactristicWriteWithNotResponse.getUuid().toString());
                        resultData.put("n_uuid", charactristicNotiy.getUuid().toString());
                        resultData.put("version", version);
                        uni_status_callback(resultData);
                    }
                    @Override
                    public void onNotifyFailure(BleException exception) {
                        Log.i(TAG, "onNotifyFailure: ");
                        JSONObject resultData = new JSONObject();
                        resultData.put("code", "0");
                        resultData.put("type", "105");
                        resultData.put("msg", "订阅失败:"+ exception.toString());
                        resultData.put("ble_address", connectingDevice.getMac());
                        resultData.put("ble_name", connectingDevice.getName());
                        resultData.put("ble_mac", connectingDevice.getMac());
                        resultData.put("version", version);
                        uni_status_callback(resultData);
                    }
                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        //可以在此取数据进行业务校验
                        String noticeHexData = HexUtil.formatHexString(data, false);
                        Log.i(TAG, "onCharacteristicChanged: "+noticeHexData);//收到通知后 获取打印机返回的命令
                        //针对不同的打印机 可以进行判断  什么状态下 可以停止或者继续发送
                        if(TextUtils.equals("aa01",noticeHexData) || TextUtils.equals("5178ae0101001070ff",noticeHexData)  || TextUtils.equals("2221a800010020e0ff",noticeHexData)){
                            Log.i(TAG, "onCharacteristicChanged: 天远 触发流控，停止打印");
                            //发送flag 停止发送，在限制时间量重 ，一直再发送就会报错
                            FlowWrite.setCanWriteFlag(false);
                        }else if (TextUtils.equals("aa00",noticeHexData) || TextUtils.equals("5178ae0101000000ff",noticeHexData)  || TextUtils.equals("2221a80001003090ff",noticeHexData)){
                            Log.i(TAG, "onCharacteristicChanged: 天远 解除流控， 继续打印");
                            //发送flag 结束阻塞，继续发送
                            new Thread() {
                                public void run() {
                                    synchronized (flowLock) {
                                        FlowWrite.setCanWriteFlag(true);
                                        flowLock.notify();//唤醒 阻塞操作
                                    }
                                }
                            }.start();
                        }
                        // Every notification, flow-control or not, is also forwarded as event 100
                        // with its hex text.
                        JSONObject resultData = new JSONObject();
                        resultData.put("code", "0");
                        resultData.put("type", "100");
                        resultData.put("notice", noticeHexData);
                        resultData.put("msg", "收到回复内容:"+ noticeHexData);
                        resultData.put("version", version);
                        uni_status_callback(resultData);
                    }
                });
    }

    private void delayOpenNotification(){
        // The subscription runs 200 ms after connection setup on a Timer thread; cancelling the
        // timer inside the task lets that thread end after this single run.
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                //延时操作
                openNotification();
                timer.cancel();
            }
        };
        timer.schedule(task, 200);
    }

    /**
     * Chunk size for printCmdFromHexstring when the caller gives none; onMtuChanged updates it,
     * for example an MTU of 503 gives 495.
     */
    private int perPackageLength = 20;
    @SuppressLint("MissingPermission")
    private void checkPermissions() {
            BluetoothAdapter adapter= BluetoothAdapter.getDefaultAdapter();
            // A disabled adapter stops the search here with event 107, and no permission check or
            // scan takes place.
            if(!adapter.isEnabled()){
                //蓝牙返回未开启
                Log.i(TAG, "checkPermissions: please_open_blue");
                JSONObject resultData = new JSONObject();
                resultData.put("code", "0");
                resultData.put("type", "107");
                resultData.put("msg", "权限检查失败:蓝牙未开启");
                resultData.put("version", version);
                uni_status_callback(resultData);
                return;
            }

            // Only fine location is checked; if it is granted, onPermissionGranted checks GPS and
            // starts the scan, and if it is not, the denied list is reported as event 107.
            String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
            List<String> permissionDeniedList = new ArrayList<>();
            for (String permission : permissions) {
                int permissionCheck = ContextCompat.checkSelfPermission(mContext, permission);
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    onPermissionGranted(permission);
                } else {
                    permissionDeniedList.add(permission);
                }
            }
            if (!permissionDeniedList.isEmpty()) {
                Log.i(TAG, "checkPermissions: 被拒绝的权限:"+ permissionDeniedList.toString());
                //输出没有权限的返回，未授权
                JSONObject resultData = new JSONObject();
                resultData.put("code", "0");
                resultData.put("type", "107");
                resultData.put("msg", "权限检查失败:" + permissionDeniedList.toString());
                resultData.put("version", version);
                uni_status_callback(resultData);
            }
    }

    @SuppressLint("MissingPermission")
    private void setMtu(int mtuNum){
        BleManager.getInstance().setMtu(connectingDevice, mtuNum, new BleMtuChangedCallback() {
            @Override
            public void onSetMTUFailure(BleException exception) {
                Log.i(TAG, "onSetMTUFailure: ");
                JSONObject resultData = new JSONObject();
                resultData.put("code", "0");
                resultData.put("type", "111");
                resultData.put("msg", "设置MTU失败:"+ exception.toString());
                resultData.put("version", version);
                uni_status_callback(resultData);
            }

            @Override
            public void onMtuChanged(int mtu) {
                Log.i(TAG, "onMtuChanged: "+ mtu);
                // Eight bytes are held back from the granted MTU for each packet; an MTU of 503
                // gives packets of 495, while the initial 20 is used until this runs.
                perPackageLength = mtu-8;
                JSONObject resultData = new JSONObject();
                resultData.put("code", "0");
                resultData.put("type", "110");
                resultData.put("mtu", mtu);
                resultData.put("perPackageLength", perPackageLength);
                resultData.put("msg", "设置MTU成功");
                resultData.put("version", version);
                uni_status_callback(resultData);
            }
        });
    }

    private void onPermissionGranted(String permission) {
        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
                // From Android M on, GPS must be enabled as well; when it is off, event 107 is
                // sent and the break skips the scan.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    boolean isOpen = checkGPSIsOpen();
                    if (!isOpen) {
                        Log.i(TAG, "onPermissionGranted: 当前手机扫描蓝牙需要打开定位功能");
                        JSONObject resultData = new JSONObject();
                        resultData.put("code", "0");
                        resultData.put("type", "107");
                        resultData.put("msg", "权限检查失败:定位未开启");
                        resultData.put("version", version);
                        uni_status_callback(resultData);
                        break;
                    }
                }
                setScanRule();
                startScan();
                break;
        }
    }

    private void setScanRule() {
        // The name filter is set with its first argument true, and the scan ends by itself after
        // 10000 ms, which fires onScanFinished as event 106.
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setDeviceName(true, searchName)
                .setDeviceMac(searchMac)
                .setAutoConnect(false)
                .setScanTimeOut(10000)
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
    }

    private void startScan() {
        BleManager.getInstance().scan(new BleScanCallback() {
            @SuppressLint("MissingPermission")
            @Override
            public void onScanStarted(boolean success) {
                Log.i(TAG, "onScanStarted: "+ success+";主线程："+isMainThread());
                JSONObject resultData = new JSONObject();
                resultData.put("code", "0");
                resultData.put("type", "99");
                resultData.put("msg", "开始扫描结果:"+success);
                resultData.put("version", version);
                uni_status_callback(resultData);
            }
            @SuppressLint("MissingPermission")
            @Override
            public void onLeScan(BleDevice bleDevice) {
                super.onLeScan(bleDevice);
                // Devices with an empty name are skipped; for the rest the MAC address is sent as
                // ble_address, uuid and research_uuid alike.
                if (!TextUtils.isEmpty(bleDevice.getName())) {
                    JSONObject resultData = new JSONObject();
                    resultData.put("code", "0");
                    resultData.put("flag", "1");
                    resultData.put("type", "4");
                    resultData.put("ble_name", bleDevice.getName());
                    resultData.put("ble_address", bleDevice.getMac());
                    resultData.put("uuid", bleDevice.getMac());
                    resultData.put("research_uuid", bleDevice.getMac());
                    resultData.put("msg", "BLE扫描结果返回");
                    resultData.put("version", version);
                    uni_status_callback(resultData);
                }
            }
            @SuppressLint("MissingPermission")
            @Override
            public void onScanning(BleDevice result) {
                if (!TextUtils.isEmpty(result.getName())) {
                }
            }
            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                Log.i(TAG, "onScanFinished: 扫描结束");
                JSONObject resultData = new JSONObject();
                resultData.put("code", "0");
                resultData.put("type", "106");
                resultData.put("msg", "BLE扫描结束了");
                resultData.put("version", version);
                uni_status_callback(resultData);
            }
        });
    }

    private BleGattCallback bleGattCallback = new BleGattCallback() {
        @Override
        public void onStartConnect() {
            Log.i(TAG, "onStartConnect: 开始连接");
            JSONObject resultData = new JSONObject();
            resultData.put("code", "0");
            resultData.put("type", "103");
            resultData.put("msg", "开始连接");
            resultData.put("version", version);
            uni_status_callback(resultData);
        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            Log.i(TAG, "onConnectFail: 连接失败:"+exception.getDescription());
            // Only a timeout, recognized by the exception's description text, triggers a further
            // attempt. With the default budget of 3, the first two timeouts retry with the normal
            // settings, the third retries with double the interval and overTime times
            // reConnectCount (6000 ms and 15000 ms for the defaults), and after that no more
            // retries are made. Event 113 is sent for every failure and carries the remaining
            // budget.
            if("Timeout Exception Occurred!".equals(exception.getDescription())){
                //在连接超时的情况下  需要重新连接
                if(mTimeOutReconnectNums > 1){
                    mTimeOutReconnectNums -= 1;
                    Log.i(TAG, "onConnectFail: reconnect" + mTimeOutReconnectNums);
                    connect(mReConnectCount, mPerConnectTime, mOverTime, bleDevice);
                }else if(mTimeOutReconnectNums == 1){
                    mTimeOutReconnectNums -= 1;
                    Log.i(TAG, "onConnectFail: reconnect" + mTimeOutReconnectNums);
                    connect(mReConnectCount, mPerConnectTime*2, mOverTime*mReConnectCount, bleDevice);
                }
            }
            JSONObject resultData = new JSONObject();
            resultData.put("code", "0");
            resultData.put("type", "113");
            resultData.put("ReconnectNums", mTimeOutReconnectNums);
            resultData.put("msg", "连接失败:"+exception.getDescription());
            resultData.put("version", version);
            uni_status_callback(resultData);
        }

        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
            Log.i(TAG, "onStartConnect: 连接成功");
            // The device is cached before discovery because getGattService and the MTU and
            // notification steps all act on connectingDevice.
            connectingDevice = bleDevice;
            getGattService(connectingDevice);
            JSONObject resultData = new JSONObject();
            // Ready, event 102, needs both a notify and a write-without-response characteristic;
            // otherwise event 109 reports that the link is up but the characteristics are missing,
            // and no MTU or notification step follows.
            if(charactristicNotiy != null && charactristicWriteWithNotResponse != null){
                resultData.put("code", "0");
                resultData.put("type", "102");
                resultData.put("msg", "打印准备就绪");
                resultData.put("ble_address", connectingDevice.getMac());
                resultData.put("ble_name", connectingDevice.getName());
                resultData.put("ble_mac", connectingDevice.getMac());
                resultData.put("version", version);
                uni_status_callback(resultData);
                if(isNeedSetMtu){
                    // Asks for a fixed 503 regardless of any size the caller passed elsewhere.
                    setMtu(503);
                }
                if(isNeedOpenNotify){
                    if(charactristicNotiy != null){
                        delayOpenNotification();
                    }
                }
            }else{
                resultData.put("code", "0");
                resultData.put("type", "109");
                resultData.put("msg", "连接成功,特征扫描失败");
                resultData.put("version", version);
                uni_status_callback(resultData);
            }
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
            Log.i(TAG, "onStartConnect: 连接断开");
            // Any print in progress is cancelled on a separate thread that takes flowLock and
            // wakes the writer, so a stream paused by flow control doesn't stay blocked after the
            // link is gone.
            new Thread() {
                public void run() {
                    synchronized (flowLock) {
                        FlowWrite.setCancalPrintFlag(true);
                        flowLock.notify();
                    }
                }
            }.start();
            // The GATT handle is closed and the cache cleared, so queryConnectStatus reports the
            // link as down and the next connection rediscovers characteristics.
            gatt.close();
            initBleParam();
            JSONObject resultData = new JSONObject();
            resultData.put("code", "0");
            resultData.put("type", "2");
            resultData.put("msg", "连接断开了");
            resultData.put("mac", bleDevice.getMac());
            resultData.put("version", version);
            uni_status_callback(resultData);
        }
    };

    /**
     * Sole path for status events; invokeAndKeepAlive lets the same JavaScript callback fire many
     * times, and any exception it throws is logged and swallowed so that Bluetooth callbacks keep
     * running.
     */
    private void uni_status_callback(JSONObject res){
        if(status_changed_callback != null){
            try {
                status_changed_callback.invokeAndKeepAlive(res);
            } catch (Exception e) {
                Log.i(TAG, "uni_status_callback: "+ e.toString());
            }
        }
    }

    private boolean isMainThread(){
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    private boolean checkGPSIsOpen() {
        // Returns false when the location service is unavailable, which the caller treats the same
        // as GPS being off.
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null)
            return false;
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Clears the device and all four characteristics together; getGattService relies on these
     * being null before it fills them again.
     */
    private void initBleParam(){
        connectingDevice = null;
        charactristicNotiy = null;
        charactristicWrite = null;
        charactristicRead = null;
        charactristicWriteWithNotResponse = null;
    }

    @Override
    public void destroy() {
        // Teardown closes the GATT handle, clears the cache and destroys the BleManager singleton;
        // any failure is only logged, so destroy never throws.
        try{
            if(connectingDevice != null){
                BleManager.getInstance().getBluetoothGatt(connectingDevice).close();
            }
            initBleParam();
            BleManager.getInstance().destroy();
        }catch (Exception e){
            Log.i(TAG, "destroy: "+ e.toString());
        }
        Log.i(TAG, "destroy: ");
    }

}
