/*
 * Keeps one Bluetooth printer link for the app: it opens an RFCOMM socket to a given address on an
 * executor thread, then turns that thread into a read loop that posts framed replies to a
 * main-looper Handler for parsing. Outgoing commands are only queued by writeBytes, and a separate
 * writer thread frames each one as AA AA, length, payload and two 0x55 bytes. Print rows and OTA
 * packets share printData and go out one per step through continuePrinting and sendCurrentPage.
 * Each data packet write posts the next step, while printer replies set or clear the sending pause
 * and the busy and finishing flags. Status, chip details and dot width are copied into static
 * VsonPtConfig fields, and a separate path runs a BLE scan that reports named devices through
 * PtBleScanCallBack.
 */
package com.pritarel.ptlib.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.pritarel.ptlib.impl.PtBleScanCallBack;
import com.pritarel.ptlib.impl.PtConnectCallBack;
import com.pritarel.ptlib.impl.PtDataTransitCallBack;
import com.pritarel.ptlib.impl.PtOtaTransitCallBack;
import com.pritarel.ptlib.impl.PtStateCheckCallBack;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public class VsonPtBlue {
    /**
     * Shared instance created lazily by getInstance; doFinishExit sets it back to null, so the
     * next getInstance call builds a new object with fresh state.
     */
    private static VsonPtBlue instance = null;
    /**
     * Runs the blocking connect, the read loop and the write loop; closeSocket(true) shuts it down
     * and nulls it, so startConnect and the retry path create a new pool when it is null.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();
    private Context context;
    private BluetoothSocket socket; // 蓝牙串口连接
    private String deviceName; // 设备名称
    private String macAddress; // 打印机MAC地址
    /**
     * Static flag that turns true only in handleResponse, when a 01 reply with more than nine
     * fields arrives over the open socket; isHasConnected reports it, and disconnect and
     * startLeScan clear it.
     */
    private static boolean connected = false; // 是否已经连接

    public static final int defaultOne = 1;
    /**
     * Connect timeout in milliseconds for an already bonded device; startConnect uses 40000 for
     * unbonded ones, and connectTimeoutRunnable compares against this value to tell the two cases
     * apart.
     */
    public static final int DEFAULT_CONNECT_TIME = 10000;
    /**
     * Cleared by doPrinterCheck and set by an ac reply; stateCheckRunnable disconnects if it is
     * still false after 5 seconds.
     */
    private boolean stateChecked; // 是否收到状态检测响应
    private boolean chargeFlag; // 是否在充电
    private boolean otaStarted; // 是否收到OTA指令响应
    private boolean scanning; // 是否正在扫描

    private ScanFilter.Builder scanFilterBuilder;
    private ScanSettings.Builder scanSettingsBuilder;
    private BluetoothAdapter bluetoothAdapter;
    private List<ScanFilter> scanFilters;
    private List<String> scannedDevices;
    /**
     * Start of the current series of connect attempts; connectDevice retries a failed connect only
     * while less than 30 seconds (unbonded) or 8 seconds (bonded) have passed since it.
     */
    private long connectStartTime = 0;
    private ScanCallback scanCallback;
    private BluetoothAdapter.LeScanCallback legacyScanCallback;

    public enum ConnectState {CONNECTED, FREE}

    /**
     * Socket-level state: CONNECTED once socket.connect returns in connectDevice, FREE after
     * startConnect or closeSocket. writeBytes queues nothing unless it is CONNECTED, and it turns
     * CONNECTED before the connected flag does.
     */
    private static ConnectState connectState = ConnectState.FREE; // 连接状态

    private int pageStatus; // 打印状态
    private boolean lowPower; // 是否低电量
    private boolean highTemp; // 是否高温
    private boolean paperState; // 是否在纸到位

    /**
     * Outgoing packets, one per row: sendCurrentPage sends printData[sentOffset / linesPerPacket],
     * so each row stands for linesPerPacket lines; holds either built print rows or OTA packets as
     * given.
     */
    private byte[][] printData; // 待打印数据
    /**
     * In print jobs this holds the sum of row heights computed in printFinalPicture and is sent as
     * the total in the start command; for OTA it is the packet count.
     */
    private int totalPages;     // 待打印总量
    /**
     * Progress counted in lines, not rows; sendCurrentPage advances it by linesPerPacket, and a5,
     * a4 and 81 replies overwrite it so sending resumes where the printer says.
     */
    private int sentOffset;     // 已发送的行偏移量
    private int pageIndex;      // 已发送的页码
    /**
     * True while a job is being sent; cleared by a 04 00 finish, by the finish path in
     * applyDeviceInfo and by disconnect. While set, the non-forced status query, print,
     * electricity, state-check and OTA commands post error 345 instead of writing.
     */
    private boolean busy;        // 正在打印
    /**
     * Set by sendPageRunnable once every row is queued and a forced status query goes out;
     * continuePrinting does nothing while it is set, and a later 01 reply with page status 0 ends
     * the job.
     */
    private boolean finishing;  // 打印完成状态
    /**
     * Pause flag: while true, continuePrinting and sendCurrentPage queue nothing. It is set by
     * replies a5 (next index 0), a4, a7, 80 with argument 0 and 81, and by blocking flags in a 01
     * reply; a8, resendRunnable and each new job clear it.
     */
    private boolean sending;     // 暂停发送，等待打印机响应

    /**
     * Printable dots per line, 384 until a 01 reply supplies the printer value; printFinalPicture
     * divides the row pixel bits by it to get linesPerPacket.
     */
    private int dotWidth = 384; // 打印点宽度
    private boolean otaMode = false; // OTA升级模式

    private PtBleScanCallBack scanCallBack;
    private PtConnectCallBack connectCallBack;
    private PtDataTransitCallBack dataCallBack;
    private PtStateCheckCallBack stateCallBack;
    private PtOtaTransitCallBack otaCallBack;

    /**
     * Sent as the last byte of the start command; printFinalPicture picks it from its mode
     * argument.
     */
    private int dataPerPage = 39;
    private int defaultDataPerPage = 39;
    /**
     * Lines carried by one packet; derived in printFinalPicture and forced to 1 by sendOtaPerData,
     * so each OTA packet is one row.
     */
    private int linesPerPacket = 4; // 每包的行数

    private int chipType; // 芯片类型
    private int chipVersion; // 芯片版本

    // region 串口相关变量
    private boolean delayEnabled; // 是否在发包后延迟
    /**
     * Pause after each data packet write when delayEnabled is set; setChipVersion changes it to 20
     * or 10 for chip type 1 on API 30 and above, otherwise it stays 5.
     */
    private int delayMs = 5; // 延迟时间（毫秒）
    /**
     * Write loop flag: runWriteQueue sets it and keeps polling while it is true; closeSocket
     * clears it, which is how the writer thread is stopped.
     */
    private volatile boolean writing; // 是否正在写入
    /**
     * Read loop flag: connectDevice keeps reading the input stream while it is true; closeSocket
     * clears it.
     */
    private volatile boolean reading; // 是否正在读取
    /**
     * Filled by writeBytes from any thread and drained in order by runWriteQueue; each new print
     * or OTA job clears it, so packets still queued from before are dropped.
     */
    private Queue<byte[]> writeQueue = new LinkedBlockingQueue<byte[]>();
    private volatile OutputStream outputStream; // 输出流（发送数据）
    // endregion

    // region 消息类型
    private static final int msgConnectFail = 1;
    private static final int msgConnectSuccess = 2;
    private static final int msgDataReceived = 4;
    private static final int msgPrepare = 5;
    private static final int msgTransiting = 6;
    private static final int msgFinish = 8;
    private static final int msgStateNg = 9;
    private static final int msgStateOk = 10;
    private static final int msgElectricity = 11;
    private static final int msgPaperState = 12; // 纸张状态
    private static final int msgHighTemp = 13;
    private static final int msgLowPower = 14;
    private static final int msgDisconnected = 15;
    private static final int msgPrintingError = 16;
    private static final int msgOtaOrder = 17; // OTA升级命令
    private static final int msgOtaSuccess = 18; // OTA升级成功
    /**
     * Every callback to the app is delivered here on the main looper, and frames from the read
     * thread arrive as msgDataReceived, so within this class handleResponse runs on the main
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case msgConnectFail: // 连接失败
                    if (connectCallBack != null) {
                        connectCallBack.onConnectFail();
                    }
                    break;
                case msgConnectSuccess: // 连接成功
                    if (connectCallBack != null) {
                        connectCallBack.onConnectSuccess(deviceName);
                    }
                    break;

                case msgDataReceived: // 接收到数据
                    // Frame layout: bytes 0 and 1 are AA AA (checked by the read loop), byte 2 is
                    // the payload length and the payload follows. Example: AA AA 02 07 01 55 55
                    // gives dataLength 2 and response {"07", "01"}.
                    byte[] bytes = (byte[]) msg.obj;
                    if (bytes == null || bytes.length < 5) {
                        break;
                    }
                    // Masked so a length byte above 0x7F reads as 128 to 255 instead of a negative
                    // number.
                    int dataLength = bytes[2] & 0xFF;
                    if (dataLength == 0 || dataLength + 3 > bytes.length) { // 长度与收到的字节不符（如分段到达）的回复不解析
                        break;
                    }
                    String[] response = new String[dataLength];
                    // Each payload byte becomes two lowercase hex digits, which is the form
                    // handleResponse compares and parses.
                    for (int i = 3; i < dataLength + 3; i++) {
                        response[i - 3] = String.format("%02x", bytes[i]);
                    }
                    handleResponse(response);
                    break;

                case msgPrepare:
                    if (dataCallBack != null) {
                        dataCallBack.onPrepare();
                    }
                    break;

                case msgTransiting:
                    if (dataCallBack != null) {
                        dataCallBack.onTransiting();
                    }
                    break;

                case msgFinish:
                    if (dataCallBack != null) {
                        dataCallBack.onFinish();
                    }
                    // Drops the static bitmap held for the job and asks for garbage collection
                    // once the app has been told the job finished.
                    VsonPtConfig.printBitmap = null;
                    System.gc();
                    break;

                case msgStateNg: // 状态异常
                    if (stateCallBack != null) {
                        stateCallBack.onStateNg();
                    }
                    break;

                case msgStateOk: // 状态ok
                    if (stateCallBack != null) {
                        stateCallBack.onStateOk();
                    }
                    break;

                case msgElectricity: // 电量
                    if (connectCallBack != null) {
                        connectCallBack.onPtElectricityChange(msg.arg1 == 1, msg.arg2);
                    }
                    break;

                case msgPaperState: // 纸张状态
                    if (connectCallBack != null) {
                        connectCallBack.onPaperStateChange(paperState);
                    }
                    break;

                case msgHighTemp: // 高温状态
                    if (connectCallBack != null) {
                        connectCallBack.onHighTempStateChange(highTemp);
                    }
                    break;

                case msgLowPower: // 低电量状态
                    if (connectCallBack != null) {
                        connectCallBack.onLowPowerStateChange(lowPower);
                    }
                    break;

                case msgDisconnected: // 连接断开
                    if (connectCallBack != null) {
                        connectCallBack.onDisconnected();
                    }
                    break;

                case msgPrintingError: // 打印中报错
                    int errorCode;
                    // Printer codes are mapped before reaching the app: 4 becomes 1, 6 becomes 2,
                    // 345 (posted locally when a command is refused while busy) passes through,
                    // and anything else becomes defaultOne; arg2 passes unchanged and is -1 when
                    // the ad reply lacks it.
                    switch (msg.arg1) {
                        case 4:
                            errorCode = 1;
                            break;
                        case 6:
                            errorCode = 2;
                            break;
                        case 345:
                            errorCode = 345;
                            break;
                        default:
                            errorCode = defaultOne;
                            break;
                    }

                    if (connectCallBack != null) {
                        connectCallBack.onPrintingStateCheckError(errorCode, msg.arg2);
                    }
                    break;

                case msgOtaOrder: // OTA升级命令
                    if (otaCallBack != null) {
                        otaCallBack.onPtOtaOrderReceived(msg.arg1 == 1);
                    }
                    break;

                case msgOtaSuccess: // OTA升级成功
                    if (otaCallBack != null) {
                        otaCallBack.onPtOtaSuccess();
                    }
                    break;

                default:
                    break;
            }
        }
    };

    // 发送页数据到打印机
    private Runnable sendPageRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted 2 seconds after the last packet is queued. If every row was sent, it marks
            // the job finishing and forces a status query whose 01 reply closes the job in
            // applyDeviceInfo; otherwise it resumes sending. Example: 10 rows at 4 lines each
            // count as all sent once sentOffset reaches 40.
            if (sending || printData == null) return;
            if (sentOffset / linesPerPacket >= printData.length) {
                finishing = true;
                sendStatusCommand(true);
            } else {
                busy = true;
                continuePrinting();
            }
        }
    };

    /**
     * Re-polls status while a finishing job still reports a non-zero page status; applyDeviceInfo
     * posts it 1 second after such a reply. It does nothing once the job has left finishing, the
     * link has dropped or sending is paused.
     */
    private Runnable statusRunnable = new Runnable() {
        @Override
        public void run() {
            if (!finishing || !isHasConnected() || sending) return;
            sendStatusCommand(true);
        }
    };

    // 重新发送
    private Runnable resendRunnable = new Runnable() {
        // Resumes a paused transfer from the current sentOffset. It is scheduled 500 ms after an
        // a5 reply with next index 0, 100 ms after an a4 reply and at once after an 81 reply, and
        // it does nothing if something else already cleared the pause.
        @Override
        public void run() {
            if (!sending) return;
            sending = false;
            continuePrinting();
        }
    };

    // 连接超时检测
    private long connectTimeout = DEFAULT_CONNECT_TIME;
    /**
     * Fires connectTimeout ms after startConnect unless connectDevice removed it on success. A
     * timeout other than the default means the device was unbonded, so the app gets onBoundFail;
     * otherwise a plain connect failure is posted.
     */
    private Runnable connectTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (connectState != ConnectState.CONNECTED) {
                closeSocket(true);
                if (connectTimeout != DEFAULT_CONNECT_TIME) {
                    if (connectCallBack != null) {
                        connectCallBack.onBoundFail();
                    }
                } else {
                    handler.sendEmptyMessage(msgConnectFail);
                }
            }
        }
    };

    /**
     * Created and registered once by doConnect and unregistered in doFinishExit; a null value
     * means no receiver is registered.
     */
    private BroadcastReceiver connectReceiver = null;

    /**
     * Posted 5 seconds after doPrinterCheck sends 0xac; if no ac reply has arrived by then, the
     * link is closed and onStateNg is reported.
     */
    private Runnable stateCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (!stateChecked) {
                disconnect();
                handler.sendEmptyMessage(msgStateNg);
            }
        }
    };

    /**
     * Posted 3 seconds after checkOtaOrder; if no 80 reply has arrived by then, it reports false
     * through onPtOtaOrderReceived.
     */
    private Runnable otaTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!otaStarted && otaCallBack != null) {
                otaCallBack.onPtOtaOrderReceived(false);
            }
        }
    };

    public VsonPtBlue() {
        // A new object has no adapter yet, so this fetches the default one; it is null on hardware
        // without Bluetooth, and startConnect and updatePtType fetch it again when null.
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
    }

    // endregion

    // region -------------- 公共API -------------

    private void connectByMac(String macAddress, PtConnectCallBack callBack) {
        // Stores the callback and address before connecting; any runtime exception from
        // startConnect becomes a plain connect failure message.
        if (TextUtils.isEmpty(macAddress)) {
            return;
        }
        connectCallBack = callBack;
        try {
            this.macAddress = macAddress;
            startConnect();
        } catch (Exception e) {
            System.err.println("connect-error-->" + e.toString());
            handler.sendEmptyMessage(msgConnectFail);
        }
    }

    /**
     * 开始连接
     */
    private void startConnect() {
        // Returns without any callback when there is no address, a socket already exists (a
        // connect or link is in progress) or a scan is running.
        if (!TextUtils.isEmpty(macAddress) && socket == null && !scanning) { // 连接
            if (bluetoothAdapter == null) bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(macAddress);

            // Callbacks are posted to the main thread: an unbonded device gets onStartBoundDevice,
            // any other gets onConnecting.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (macAddress != null && device.getBondState() != BluetoothDevice.BOND_BONDED) { // 未绑定
                        if (connectCallBack != null) {
                            connectCallBack.onStartBoundDevice();
                        }
                    } else {
                        if (connectCallBack != null) {
                            connectCallBack.onConnecting();
                        }
                    }
                }
            });

            connectState = ConnectState.FREE;
            // Unbonded devices get 40000 ms and bonded ones DEFAULT_CONNECT_TIME; the value also
            // selects the retry window in connectDevice and the failure callback in
            // connectTimeoutRunnable.
            connectTimeout = device.getBondState() != BluetoothDevice.BOND_BONDED ? 40000 : DEFAULT_CONNECT_TIME;
            connectStartTime = System.currentTimeMillis();
            if (executor == null) executor = Executors.newCachedThreadPool();

            try {
                // socket.connect blocks, so the socket is only created here and connected on the
                // executor; if creating it fails, the failure is reported at once.
                BluetoothSocket connSocket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
                if (connSocket != null) {
                    Log.d("Vson->", "--prepare to connect: " + macAddress);
                    // The timeout is armed before the connect thread starts, so a connect that
                    // hangs is closed by connectTimeoutRunnable.
                    handler.postDelayed(connectTimeoutRunnable, connectTimeout); // 超时检测
                    socket = connSocket;
                    executor.execute(() -> connectDevice(device));
                } else {
                    closeSocket(true);
                    handler.sendEmptyMessage(msgConnectFail);
                }
            } catch (IOException e) {
                closeSocket(true);
                handler.sendEmptyMessage(msgConnectFail);
            }
        }
    }

    /**
     * 连接设备
     *
     * @param device 目标设备
     */
    private void connectDevice(BluetoothDevice device) {
        // Runs on an executor thread. After a successful connect, the same thread becomes the read
        // loop and stays in it until closeSocket clears reading or a read fails; a failed connect
        // either retries or leaves reporting to connectTimeoutRunnable.
        try {
            stopDiscovery();
            socket.connect();
            handler.removeCallbacks(connectTimeoutRunnable);
            connectState = ConnectState.CONNECTED;
        } catch (Exception e) {
            // The retry test below allows another attempt only within 30 seconds (unbonded,
            // timeout 40000) or 8 seconds (bonded) of connectStartTime. Example: a bonded connect
            // failing after 3 s retries 500 ms later with a new socket; one failing at 9 s just
            // returns, and the pending 10 s timeout reports the failure.
            System.err.println(((System.currentTimeMillis() - connectStartTime) + "--pair---->>" + e.toString() + "--" + connectTimeout));
            // 在时限内连接失败则重试
            if (connectTimeout > DEFAULT_CONNECT_TIME && (System.currentTimeMillis() - connectStartTime) < 30000
                    || connectTimeout == DEFAULT_CONNECT_TIME && (System.currentTimeMillis() - connectStartTime) < 8000.0f) {
                // closeSocket(false) stops the loops and closes the failed socket but keeps the
                // executor, which the retry needs.
                closeSocket(false);
                try {
                    socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
                } catch (IOException ex) {
                    closeSocket(true);
                    handler.sendEmptyMessage(msgConnectFail);
                    return;
                }

                if (socket != null) {
                    // The retry waits 500 ms on the main handler and then goes back to the
                    // executor, recreating the pool if a full close has nulled it in the meantime.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (executor == null) {
                                executor = Executors.newCachedThreadPool();
                            }
                            executor.execute(() -> connectDevice(device));
                        }
                    }, 500);
                } else {
                    handler.removeCallbacks(connectTimeoutRunnable);
                    handler.sendEmptyMessage(msgConnectFail);
                }
            }
            return;
        }

        // 连接成功
        InputStream inputStream;
        try {
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
        } catch (IOException e) {
            closeSocket(true);
            handler.sendEmptyMessage(msgConnectFail);
            return;
        }
        reading = false;

        if (connectState == ConnectState.CONNECTED && inputStream != null) {
            // Starts the writer thread unless one is already running, then queues the status
            // query; its 01 reply is what sets connected and triggers onConnectSuccess.
            if (!writing && executor != null) executor.execute(this::writeQueueAsync);
            sendStatusCommand(false);
            // Two seconds later, if no status reply has set connected while this read loop is
            // still running, the link is treated as failed.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!connected && reading) {
                        closeSocket(true);
                        handler.sendEmptyMessage(msgConnectFail);
                    }
                }
            }, 2000);

            reading = true;
            // Polls available() without blocking and reads just what is there, so each chunk read
            // is handed on as one frame.
            while (reading) {
                try {
                    int bytesAvailable = inputStream.available();
                    if (bytesAvailable > 0) {
                        byte[] buffer = new byte[bytesAvailable];
                        int bytesRead = inputStream.read(buffer);
                        // Only chunks of more than 5 bytes that start with AA AA are forwarded;
                        // the handler also drops a chunk whose length byte exceeds what arrived.
                        if (bytesRead > 5 && buffer[0] == (byte) 0xAA && buffer[0] == buffer[1]) {
                            Message message = Message.obtain();
                            message.what = msgDataReceived;
                            message.obj = buffer;
                            handler.sendMessage(message);
                        }
                    }

                } catch (IOException e) {
                    // A read error closes the link through disconnect, which also notifies the app
                    // if the status reply had confirmed the link.
                    disconnect();
                    break;
                }
            }

            // Closes the socket after the loop ends, whether it stopped because of the flag or an
            // error.
            if (socket != null) {
                try {
                    socket.close();
                    socket = null;
                } catch (IOException e) {
                    socket = null;
                }
            }
        } else {
            closeSocket(true);
            handler.sendEmptyMessage(msgConnectFail);
        }
    }

    /**
     * 停止旧的搜索
     */
    private void stopDiscovery() {
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
        }
    }

    /**
     * Creates the shared instance on first use, checking again inside a class-level lock before
     * constructing it.
     */
    public static VsonPtBlue getInstance() {
        if (instance == null) {
            synchronized (VsonPtBlue.class) {
                if (instance == null) {
                    instance = new VsonPtBlue();
                }
            }
        }
        return instance;
    }

    /**
     * Entry point for connecting. The address must pass checkBluetoothAddress, which accepts only
     * upper-case, colon-separated hex, or an IllegalArgumentException is thrown. If already
     * confirmed connected to the same address, it only re-queries status; for another address it
     * disconnects first.
     */
    public void doConnect(Context context, String macAddress, PtConnectCallBack callBack) {
        if (TextUtils.isEmpty(macAddress)) {
            throw new IllegalArgumentException("mac address is null or empty!");
        }

        if (!BluetoothAdapter.checkBluetoothAddress(macAddress)) {
            throw new IllegalArgumentException("mac address is not correct! make sure it's upper case!");
        }

        if (!TextUtils.isEmpty(this.macAddress) && connected) {
            if (macAddress.equals(this.macAddress)) {
                sendStatusCommand(false);
                return;
            } else {
                disconnect();
            }
        }

        // The receiver is registered only on the first call, with that call's context; later calls
        // reuse it.
        if (connectReceiver == null) {
            connectReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (action != null) {
                        switch (action) {
                            // Reacts only while the status reply has confirmed the link and only
                            // to the printer's own address, so other devices dropping do not close
                            // it.
                            case BluetoothDevice.ACTION_ACL_DISCONNECTED: // 只看打印机自己的断开
                                if (isHasConnected() && device != null && device.getAddress().equals(VsonPtBlue.this.macAddress)) {
                                    disconnect();
                                }
                                break;

                            case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                                // Bond state changes are forwarded for any device, not just the
                                // printer.
                                if (connectCallBack != null) {
                                    connectCallBack.onBoundStateChange(device.getBondState());
                                }
                                break;
                        }
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            context.registerReceiver(connectReceiver, intentFilter);
            this.context = context; // 注销时用注册时的 context
        }

        connectByMac(macAddress, callBack);
    }

    /**
     * Sends 0xac and waits up to 5 seconds for an ac reply, which reports onStateOk; without a
     * connection it reports onStateNg at once. While a job is busy, it posts error 345 and keeps
     * the previous callback.
     */
    public void doPrinterCheck(PtStateCheckCallBack stateCheckCallBack) {
        if (busy) {
            Message message = Message.obtain();
            message.what = msgPrintingError;
            message.arg1 = 345;
            handler.sendMessage(message);
            return;
        }

        stateChecked = false;
        stateCallBack = stateCheckCallBack;
        if (!TextUtils.isEmpty(macAddress) && isHasConnected()) {
            // Removing the runnable first restarts the 5 second window when a check is repeated.
            handler.removeCallbacks(stateCheckRunnable);
            writeBytes(new byte[]{(byte) 0xac});
            handler.postDelayed(stateCheckRunnable, 5000);
        } else {
            if (stateCheckCallBack != null) {
                stateCheckCallBack.onStateNg();
            }
        }
    }

    /**
     * Tears everything down: clearing the address first keeps disconnect from calling
     * doDisReconnect, then the executor is stopped and the receiver unregistered; any exception is
     * swallowed.
     */
    public void doFinishExit() {
        try {
            this.macAddress = null;
            this.disconnect();
            instance = null;
            // 释放资源
            sentOffset = 0;
            printData = null;

            if (executor != null && !executor.isShutdown()) {
                executor.shutdownNow();
            }
            if (connectReceiver != null && context != null) {
                context.unregisterReceiver(connectReceiver);
                connectReceiver = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Full close: stops both loops and the executor, calls onDisconnected only if the link had
     * been confirmed, resets the printer info in VsonPtConfig and clears the connected, finishing
     * and busy flags; printData and sentOffset are kept.
     */
    public void disconnect() {
        closeSocket(true);
        if (connected) {
            handler.sendEmptyMessage(msgDisconnected);
        }

        VsonPtConfig.reSetCurrentPtInfo();
        connected = false;
        finishing = false;
        busy = false;

        if (!TextUtils.isEmpty(macAddress)) {
            doDisReconnect();
        }
    }

    public void doDisReconnect() {
        if (!TextUtils.isEmpty(macAddress) && isHasConnected()) {
        }
    }

    public boolean isHasConnected() {
        return connected;
    }

    // 加入发送队列
    private boolean writeBytes(byte[] bytes) {
        // Only queues; the writer thread frames and sends. When the socket is not connected, it
        // posts a connect failure and returns false, and the callers in this class ignore that
        // result.
        if (connectState != ConnectState.CONNECTED) {
            handler.sendEmptyMessage(msgConnectFail);
            return false;
        }
        writeQueue.add(bytes);
        return true;
    }

    // 查询打印机状态，打印中且非强制时报错
    private void sendStatusCommand(boolean force) {
        // Queries status with byte 0x01, and applyDeviceInfo parses the 01 reply. force skips the
        // busy check, which sendPageRunnable and statusRunnable need because busy is still set at
        // the end of a job.
        if (busy && !force) {
            Message message = Message.obtain();
            message.what = msgPrintingError;
            message.arg1 = 345;
            handler.sendMessage(message);
            return;
        }
        writeBytes(new byte[]{(byte) 0x01});
    }

    /**
     * 解析打印机响应
     *
     * @param response 响应数组
     */
    public void handleResponse(String[] response) {
        // Dispatches on the first hex string of a payload. Multi-byte numbers arrive low byte
        // first and are rebuilt by joining the hex strings in reverse order, e.g. response[1] =
        // "10" and response[2] = "02" give "0210" = 528.
        if (response == null) return;

        // Status reply: only one with more than nine fields counts, and it is what marks the link
        // connected.
        if ("01".equals(response[0]) && response.length > 9) {
            connected = true;
            applyDeviceInfo(response);
            updatePtType();

        } else if (response.length == 2 && "07".equals(response[0])) {
            if ("01".equals(response[1])) {
            } else if ("00".equals(response[1])) {
            }
        } else if ("a5".equals(response[0])) { // 打印中state，多种状态
            // a5: the printer reports the next index, the line offset and the page index. A
            // non-zero next index resumes sending 100 ms later unless the job is finishing; zero
            // pauses and arms a 500 ms resend. The reply is ignored while already paused.
            if (sending) {
                return;
            }
            int nextIdx = Integer.parseInt(response[2] + response[1], 16);
            sentOffset = Integer.parseInt(response[4] + response[3], 16);
            pageIndex = Integer.parseInt(response[5], 16);
            handler.removeCallbacks(sendPageRunnable);
            handler.removeCallbacks(statusRunnable);
            if (nextIdx > 0 && !finishing) {
                sending = false;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (sentOffset == 0) {
                            handler.sendEmptyMessage(msgTransiting);
                        }
                        continuePrinting();
                    }
                }, 100);
            } else if (nextIdx == 0) {
                if (!sending) {
                    handler.removeCallbacks(resendRunnable);
                    handler.postDelayed(resendRunnable, 500);
                }
                sending = true;
            }
            busy = true;
            finishing = false;
        } else if ("a4".equals(response[0])) {
            if (sending) return;
            sentOffset = Integer.parseInt(response[2] + response[1], 16);
            pageIndex = Integer.parseInt(response[3], 16);
            finishing = false;
            sending = true;
            busy = true;
            delayEnabled = true;
            handler.removeCallbacks(resendRunnable);
            handler.removeCallbacks(sendPageRunnable);
            handler.removeCallbacks(statusRunnable);
            handler.postDelayed(resendRunnable, 100);
        } else if ("a7".equals(response[0])) {
            if (sending) return;
            sending = true;
        } else if ("a8".equals(response[0])) {
            if (!sending) return;
            finishing = false;
            busy = true;
            sending = false;
            continuePrinting();
        } else if ("04".equals(response[0])) { // 打印完成
            if ("00".equals(response[1])) {
                if (sending && sentOffset != 0) {
                    handler.sendEmptyMessage(msgFinish);
                    printData = null;
                    sentOffset = 0;
                    busy = false;
                    sending = false;
                    pageIndex = 0;
                    if (VsonPtConfig.doPrintSavedLabelPic) {
                        VsonPtConfig.reSetPtLabelPrintFinishOrExitEdit();
                    }
                    System.gc();
                }
                pageStatus = 0;
                sentOffset = 0;
            }
        } else if ("ac".equals(response[0])) { // 检测打印机状态
            stateChecked = true;
            handler.removeCallbacks(stateCheckRunnable);
            VsonPtConfig.ptDot = dotWidth;
            handler.sendEmptyMessage(msgStateOk);
        } else if ("ad".equals(response[0])) {
            Message msg = Message.obtain();
            msg.what = msgPrintingError;
            msg.arg1 = Integer.parseInt(response[1], 16);
            msg.arg2 = response.length != 3 ? -1 : Integer.parseInt(response[2], 16);
            handler.sendMessage(msg);
        } else if ("06".equals(response[0])) { // 电量
            Message incMessage = Message.obtain();
            incMessage.what = msgElectricity;
            incMessage.arg1 = Integer.parseInt(response[1], 16);
            incMessage.arg2 = Integer.parseInt(response[2], 16);
            handler.sendMessage(incMessage);

        } else if ("d1".equals(response[0])) { // 纸张状态
            Message incMessage = Message.obtain();
            incMessage.what = msgPaperState;
            incMessage.arg1 = Integer.parseInt(response[1], 16);
            paperState = incMessage.arg1 == 1;
            handler.sendMessage(incMessage);

            if (paperState) {
                return;
            }
            finishing = false;
            continuePrinting();

        } else if ("d2".equals(response[0])) { // 高温状态
            Message incMessage = Message.obtain();
            incMessage.what = msgHighTemp;
            incMessage.arg1 = Integer.parseInt(response[1], 16);
            highTemp = incMessage.arg1 == 1;
            handler.sendMessage(incMessage);

            if (highTemp) { // 高温
                return;
            }
            finishing = false;
            continuePrinting();

        } else if ("d3".equals(response[0])) {
            Message incMessage = Message.obtain();
            incMessage.what = msgLowPower;
            incMessage.arg1 = Integer.parseInt(response[1], 16);
            lowPower = incMessage.arg1 == 1;
            handler.sendMessage(incMessage);
        } else {
            // 80 answers checkOtaOrder: it cancels the 3 second timeout; an argument of 0 pauses
            // sending, and any other value leaves it released.
            if ("80".equals(response[0])) {
                otaStarted = true;
                handler.removeCallbacks(otaTimeoutRunnable);
                Message incMessage = Message.obtain();
                incMessage.what = msgOtaOrder;
                incMessage.arg1 = Integer.parseInt(response[1], 16);
                sending = incMessage.arg1 == 0;
                handler.sendMessage(incMessage);
            } else if ("81".equals(response[0])) { // ota开始
                // 81: a four-byte offset, low byte first, becomes both sentOffset and pageIndex,
                // and sending restarts from it at once. Example: fields 00 02 00 00 give
                // "00000200" = 512, so with one row per packet, row 512 goes next.
                sentOffset = pageIndex = Integer.parseInt(response[4] + response[3] + response[2] + response[1], 16);
                finishing = false;
                sending = true;
                busy = true;
                delayEnabled = true;
                handler.removeCallbacks(resendRunnable);
                handler.removeCallbacks(sendPageRunnable);
                handler.removeCallbacks(statusRunnable);
                handler.post(resendRunnable);
            } else if ("82".equals(response[0])) {
                // Only the exact two-field reply 82 82 counts as OTA success.
                if (response.length == 2 && "82".equals(response[1])) { // 升级成功
                    Message msg = Message.obtain();
                    msg.what = msgOtaSuccess;
                    handler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Drives the transfer one packet at a time: while rows remain and sending is not paused, it
     * queues one through sendCurrentPage. The writer thread calls back here after each packet
     * longer than 23 bytes or of exactly 16, which chains the whole job. Once all rows are sent,
     * print jobs schedule sendPageRunnable in 2 s, while OTA writes the bytes 0x82 0x82 (-126 as
     * signed bytes).
     */
    public void continuePrinting() {
        if (finishing) return;
        finishing = false;
        boolean contains = printData != null && sentOffset / linesPerPacket < printData.length;

        if (printData != null && contains) {
            if (sending) return;
            sendCurrentPage();
        } else if (!sending) {
            if (printData != null && !contains) {
                handler.removeCallbacks(sendPageRunnable);
                handler.removeCallbacks(statusRunnable);
                if (!otaMode) {
                    handler.postDelayed(sendPageRunnable, 2000);
                } else {
                    writeBytes(new byte[]{-126, -126});
                }
            }
        }
    }

    /**
     * Requests the 06 reply with byte 0x06; refused with error 345 while busy.
     */
    public void getElectricity() {
        if (busy) {
            Message message = Message.obtain();
            message.what = msgPrintingError;
            message.arg1 = 345;
            handler.sendMessage(message);
            return;
        }
        writeBytes(new byte[]{(byte) 0x06});
    }

    /**
     * 解析打印机信息
     *
     * @param response
     */
    private void applyDeviceInfo(String[] response) {
        // Parses the 01 status reply: fields 1-2 and 3-4 are low-byte-first numbers (the second is
        // the dot width), field 5 is the page status, and fields 6 to 9 are 0/1 values for
        // lowPower, highTemp, chargeFlag and paperState. Chip type and version are read only with
        // exactly 12 fields, the OTA flag only with exactly 13.
        int labelW = Integer.parseInt(response[2] + response[1], 16);
        dotWidth = Integer.parseInt(response[4] + response[3], 16);
        pageStatus = Integer.parseInt(response[5], 16);
        lowPower = Integer.parseInt(response[6], 16) == 1;
        highTemp = Integer.parseInt(response[7], 16) == 1;
        chargeFlag = Integer.parseInt(response[8], 16) == 1;
        paperState = Integer.parseInt(response[9], 16) == 1;

        VsonPtConfig.ptDot = dotWidth;
        VsonPtConfig.ptAddress = macAddress;

        if (response.length == 12) {
            int ptChip = Integer.parseInt(response[10], 16);
            int ptChipVer = Integer.parseInt(response[11], 16);
            setChipVersion(ptChip, ptChipVer);
            VsonPtConfig.ptChip = ptChip;
            VsonPtConfig.ptVersion = ptChipVer;
        }

        if (response.length == 13) {
            VsonPtConfig.supportPtOta = Integer.parseInt(response[12], 16) == 1;
        }
        // Outside a finishing job, onConnectSuccess follows 200 ms later, so every such status
        // reply, including re-queries, reports success again.
        if (!finishing) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    VsonPtConfig.ptDot = dotWidth;
                    handler.sendEmptyMessage(msgConnectSuccess);
                }
            }, 200);
        }
        // Any of highTemp, chargeFlag or paperState pauses sending and reports the flag, skipping
        // the page-status handling below.
        if (highTemp || chargeFlag || paperState) {
            sending = true;
            finishing = false;
            if (highTemp) {
                Message message = Message.obtain();
                message.what = msgHighTemp;
                message.arg1 = Integer.parseInt(response[7], 16);
                handler.sendMessage(message);
            }

            if (paperState) {
                Message message = Message.obtain();
                message.what = msgPaperState;
                message.arg1 = Integer.parseInt(response[9], 16);
                handler.sendMessage(message);
            }
            return;
        }

        if (lowPower) {
            Message message = Message.obtain();
            message.what = msgLowPower;
            message.arg1 = Integer.parseInt(response[6], 16);
            handler.sendMessage(message);
        }

        // Page status 0: a finishing job is closed here; a job with progress resends 0x04 and, 500
        // ms later, the start command from the saved offset; a new job reports onPrepare and sends
        // the start command at once.
        if (pageStatus == 0) {
            if (finishing) {
                finishing = false;
                handler.sendEmptyMessage(msgFinish);
                sentOffset = 0;
                busy = false; // 重置打印状态
                printData = null;
                if (VsonPtConfig.doPrintSavedLabelPic) {
                    VsonPtConfig.reSetPtLabelPrintFinishOrExitEdit();
                }
                pageIndex = 0;
                System.gc();
                return;
            }

            if (printData == null) {
                return;
            }

            if (sentOffset != 0) {
                sendPrintCommand();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!otaMode) {
                            sendStartCommand(totalPages, sentOffset, pageIndex, dataPerPage);
                        }
                    }
                }, 500);
            } else {
                handler.sendEmptyMessage(msgPrepare);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!otaMode) {
                            sendStartCommand(totalPages, sentOffset, pageIndex, dataPerPage);
                        }
                    }
                });
            }
        } else {
            // Non-zero page status: without data, only 0x04 is sent; a finishing job polls again
            // in 1 s; otherwise the start command is sent again.
            if (printData == null) {
                sendPrintCommand();
                return;
            }

            if (finishing) {
                handler.removeCallbacks(statusRunnable);
                handler.postDelayed(statusRunnable, 1000);
                return;
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!otaMode) {
                        sendStartCommand(totalPages, sentOffset, pageIndex, dataPerPage);
                    }
                }
            });
        }
    }

    // 发送OTA升级数据包
    public void sendOtaPerData(byte[][] value, PtDataTransitCallBack callBack) {
        // Starts an OTA transfer: each row is one packet sent as given, earlier queued packets are
        // dropped, and sending starts through scheduleNextPage; without a confirmed link it
        // disconnects instead.
        printData = value;
        totalPages = value.length;
        linesPerPacket = 1;
        dataCallBack = callBack;

        sending = false;
        otaMode = true;
        writeQueue.clear();

        if (isHasConnected()) {
            scheduleNextPage();
        } else {
            disconnect();
        }
    }

    /**
     * 打印发送页的框架
     *
     * @param value    打印数据
     * @param callBack 发送数据回调
     */
    public void printFinalPicture(int copies, int mode, int labelSpace, int feedHeight, byte[][] value, PtDataTransitCallBack callBack) {
        // Builds the print rows and starts a job; returns silently while busy. Modes 0, 1 and 2
        // give 24, 32 and defaultDataPerPage lines per page, minus 5 when doPrintPic is set, and
        // any other mode is used as the value itself. Example: mode 1 with doPrintPic gives 27.
        if (busy) {
            return;
        }
        int temp = VsonPtConfig.doPrintPic ? 5 : 0;
        switch (mode) {
            case 0:
                dataPerPage = 24 - temp;
                break;

            case 1:
                dataPerPage = 32 - temp;
                break;

            case 2:
                dataPerPage = defaultDataPerPage - temp;
                break;

            default:
                dataPerPage = mode;
                break;
        }

        // 每行的字节数
        int pageSize = value[0].length;
        // Each row holds a 4-byte header and then pixel bytes, and linesPerPacket = pixel bytes *
        // 8 / dotWidth. Example: 196-byte rows at 384 dots give 192 * 8 / 384 = 4; a 4-byte row
        // would give 0, so it is dropped here.
        if (pageSize == 4) {
            return;
        }

        // 计算每包的行数
        linesPerPacket = (pageSize - 4) * 8 / dotWidth;
        int totalPages = copies * value.length;
        int skipPages = copies > 1 ? labelSpace : 0;
        int feedPages = VsonPtConfig.PT_LABEL_TYPE == VsonPtConfig.LabelPaperType.continuous ? feedHeight : 0;
        // Rows to send = copies times source rows, minus labelSpace when printing more than one
        // copy, plus feedHeight blank rows on continuous paper. Example: 2 copies of 10 rows,
        // labelSpace 1 and feedHeight 3 give 22 rows.
        int savePrintRows = totalPages - skipPages + feedPages;

        printData = new byte[savePrintRows][pageSize];

        int startHeight = 0;
        for (int i = 0; i < printData.length; i++) {
            for (int j = 0; j < pageSize; j++) {
                if (j == 0) {
                    // Row header: byte 0 is 0x03 and bytes 1-2 hold the running height low byte
                    // first, where each source row adds its own byte 3. Example: a height of 300
                    // is "012c", stored as 0x2C then 0x01.
                    String heightHex = String.format("%04x", startHeight);
                    byte low_byte = (byte) (Integer.parseInt(heightHex.substring(2, 4), 16) & 0xff);
                    byte high_byte = (byte) (Integer.parseInt(heightHex.substring(0, 2), 16) & 0xff);

                    printData[i][0] = (byte) 0x03;
                    printData[i][1] = low_byte;
                    printData[i][2] = high_byte;
                    startHeight += value[i % value.length][3];

                    // The last feedPages rows are feed rows: byte 3 is 0x01 and the rest stays
                    // zero. Other rows get j = 3, so the copy line below takes byte 3 and every
                    // later byte from the source row chosen by i modulo its length.
                    if (i >= printData.length - feedPages) {
                        printData[i][3] = 0x01;
                        j = 4;
                    } else {
                        j = 3;
                    }
                }
                if (i < printData.length - feedPages) printData[i][j] = value[i % value.length][j];
            }
        }

        // totalPages receives the summed height, which the start command sends as its total.
        this.totalPages = startHeight;
        dataCallBack = callBack;
        sending = false;
        otaMode = false;
        writeQueue.clear();

        // Sends 0x04, then 300 ms later a status query whose 01 reply makes applyDeviceInfo send
        // the start command.
        if (isHasConnected()) {
            sendPrintCommand();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendStatusCommand(false);
                }
            }, 300);
        } else {
            disconnect();
        }
    }

    /**
     * Sends the OTA order: 0x80, the type byte, then the address and the length as four bytes
     * each, high byte first, unlike the low-byte-first fields elsewhere. Example: address 0x12000
     * becomes 00 01 20 00. An 80 reply must arrive within 3 seconds.
     */
    public void checkOtaOrder(int type, long updateAddress, long updateLength, PtOtaTransitCallBack otaTransitCallBack) {
        if (busy) {
            Message message = Message.obtain();
            message.what = msgPrintingError;
            message.arg1 = 345;
            handler.sendMessage(message);
            return;
        }
        otaStarted = false;
        otaCallBack = otaTransitCallBack;
        String addressHex = String.format("%08x", updateAddress);
        String lengthHex = String.format("%08x", updateLength);
        writeBytes(new byte[]{(byte) 0x80, (byte) (type & 0xFF),
                (byte) (Integer.parseInt(addressHex.substring(0, 2), 16) & 0xff),
                (byte) (Integer.parseInt(addressHex.substring(2, 4), 16) & 0xff),
                (byte) (Integer.parseInt(addressHex.substring(4, 6), 16) & 0xff),
                (byte) (Integer.parseInt(addressHex.substring(6, 8), 16) & 0xff),
                (byte) (Integer.parseInt(lengthHex.substring(0, 2), 16) & 0xff),
                (byte) (Integer.parseInt(lengthHex.substring(2, 4), 16) & 0xff),
                (byte) (Integer.parseInt(lengthHex.substring(4, 6), 16) & 0xff),
                (byte) (Integer.parseInt(lengthHex.substring(6, 8), 16) & 0xff)});
        // Removing the runnable first means only the latest order is timed.
        handler.removeCallbacks(otaTimeoutRunnable);
        handler.postDelayed(otaTimeoutRunnable, 3000);
    }


    // 发送开始打印指令
    private void sendStartCommand(int totalPages, int offset, int pageIndex, int dataPerPage) {
        // Start command: 0x02, total and offset as the low then high bytes of their four-digit hex
        // form, page index, paper type (2 for gap labels when supported, else 1) and dataPerPage.
        // Gap labels add the tag height and the tag interval times 10, e.g. 2.5 becomes 25.
        // Returns early when no job data is held.
        if (printData == null) return;
        boolean gapLabel = VsonPtConfig.supportPrintLabel && VsonPtConfig.PT_LABEL_TYPE == VsonPtConfig.LabelPaperType.gap;
        int paperType = gapLabel ? 2 : 1;
        String totalHex = String.format("%04x", totalPages);
        String offsetHex = String.format("%04x", offset);
        String pageIndexHex = String.format("%02x", pageIndex);
        String paperTypeHex = String.format("%02x", paperType);
        String dataPerPageHex = String.format("%02x", dataPerPage);
        String tagHeightHex = String.format("%02x", VsonPtConfig.PT_TAG_HEIGHT);
        String tagIntervalHex = String.format("%02x", (int) (VsonPtConfig.PT_TAG_INTERVAL * 10.0f));
        byte[] bytes;
        if (gapLabel) {
            bytes = new byte[10];
            bytes[8] = (byte) (Integer.parseInt(tagHeightHex, 16) & 0xff);
            bytes[9] = (byte) (Integer.parseInt(tagIntervalHex, 16) & 0xff);
        } else {
            bytes = new byte[8];
        }
        bytes[0] = (byte) 0x02;
        bytes[1] = (byte) (Integer.parseInt(totalHex.substring(2, 4), 16) & 0xff);
        bytes[2] = (byte) (Integer.parseInt(totalHex.substring(0, 2), 16) & 0xff);
        bytes[3] = (byte) (Integer.parseInt(offsetHex.substring(2, 4), 16) & 0xff);
        bytes[4] = (byte) (Integer.parseInt(offsetHex.substring(0, 2), 16) & 0xff);
        bytes[5] = (byte) (Integer.parseInt(pageIndexHex, 16) & 0xff);
        bytes[6] = (byte) (Integer.parseInt(paperTypeHex, 16) & 0xff); // 纸张类型
        bytes[7] = (byte) (Integer.parseInt(dataPerPageHex, 16) & 0xff);
        writeBytes(bytes);
    }


    // 打印中：发送页信息到打印机
    private void sendCurrentPage() {
        // Queues the packet for the current offset unless there is no data, the paper, temperature
        // or charging flag is set, or sending is paused. The final OTA packet has its trailing
        // zero bytes cut, so for example a row 05 00 07 00 00 is sent as 05 00 07.
        if (printData == null) return;
        if (paperState) return;
        if (highTemp) return; // 高温
        if (chargeFlag) return;
        if (sending) return;
        busy = true;

        if (otaMode && sentOffset == printData.length - 1) {
            // 最后一包去掉末尾的0
            int packet = sentOffset / linesPerPacket;
            int last = printData[packet].length;
            for (int t = printData[packet].length - 1; t > 0; t--) {
                if (printData[packet][t] != 0) {
                    last = t;
                    break;
                }
            }
            byte[] trimmed = Arrays.copyOf(printData[packet], last + 1);
            writeBytes(trimmed);
        } else {
            writeBytes(printData[sentOffset / linesPerPacket]);
        }
        // Adding linesPerPacket moves the row index sentOffset / linesPerPacket on by exactly one.
        sentOffset += linesPerPacket;
    }

    /**
     * 发送打印命令
     */
    private void sendPrintCommand() {
        // Writes byte 0x04 unless a job is busy, in which case error 345 is posted instead.
        if (busy) {
            Message message = Message.obtain();
            message.what = msgPrintingError;
            message.arg1 = 345;
            handler.sendMessage(message);
            return;
        }
        writeBytes(new byte[]{(byte) 0x04});
    }

    // 开始发送数据
    private void scheduleNextPage() {
        // Cancels any pending end-of-job runnables. Unless finishing, it clears the pause and, 100
        // ms later, reports onTransiting if nothing has been sent yet and starts the chain in
        // continuePrinting.
        handler.removeCallbacks(sendPageRunnable);
        handler.removeCallbacks(statusRunnable);
        if (!finishing) {
            sending = false;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (sentOffset == 0) {
                        handler.sendEmptyMessage(msgTransiting);
                    }
                    continuePrinting();
                }
            }, 100);
        }
    }

    private void writeQueueAsync() {
        runWriteQueue();
    }

    /**
     * 写线程：循环发送队列中的数据
     */
    private void runWriteQueue() {
        // Writer thread loop: it polls the queue without blocking until closeSocket clears writing
        // or the executor is nulled, and any write error disconnects. It needs outputStream, so it
        // is started only after the socket streams are obtained.
        if (executor == null || outputStream == null) return;

        writing = true;
        while (writing && executor != null) {
            byte[] bytes = writeQueue.poll();
            if (bytes == null) {
                continue;
            }

            try {
                // 组包：AA AA + 长度 + 数据
                byte[] sendData = new byte[bytes.length + 5];
                // Frame: AA AA, one length byte, the payload, then two 0x55 bytes, since sendData
                // is five bytes longer than the payload. Example: payload 01 is written as AA AA
                // 01 01 55 55.
                sendData[0] = (byte) 0xAA;
                sendData[1] = (byte) 0xAA;
                sendData[2] = (byte) bytes.length;
                for (int i = 3; i < bytes.length + 3; i++) {
                    sendData[i] = bytes[i - 3];
                }
                // 末尾填充0x55
                for (int i = bytes.length + 3; i < sendData.length; i++) {
                    sendData[i] = 0x55;
                }
                outputStream.write(sendData);
                outputStream.flush();

                // Command payloads built in this class are 1 to 10 bytes long, so only data rows
                // pass this test; each such write optionally sleeps delayMs and then asks for the
                // next packet.
                if (bytes.length > 23 || bytes.length == 16) {
                    try {
                        if (delayEnabled && delayMs > 0) {
                            Thread.sleep(delayMs);
                        }
                        handler.post(this::continuePrinting); // 发送状态只在处理打印机回复的主线程上修改
                    } catch (InterruptedException e) {
                    }
                }

            } catch (Exception e) {
                disconnect();
                break;
            }
        }

        // On exit, the stream is flushed, closed and set to null, so a later connection must
        // obtain a new one.
        if (outputStream != null) {
            try {
                outputStream.flush();
                outputStream.close();
            } catch (IOException e) {
                outputStream = null;
            }
        }
        outputStream = null;
    }

    // endregion

    /**
     * 关闭连接，释放资源
     */
    public void closeSocket(boolean destroy) {
        // Stops the read and write loops through their flags, clears the label and OTA support
        // flags and marks the socket FREE. destroy also shuts the executor down, interrupting its
        // threads, and nulls it so the next connect creates a new one; the connectDevice retry
        // path passes false to keep it.
        writing = false;
        reading = false;
        VsonPtConfig.supportPrintLabel = false;
        VsonPtConfig.supportPtOta = false;
        connectState = ConnectState.FREE;
        if (socket != null) {
            try {
                socket.close();
                socket = null;
            } catch (IOException e) {
                socket = null;
            }
        }

        if (destroy && executor != null) {
            executor.shutdownNow();
        }

        if (destroy) executor = null;
        System.gc();
    }

    /**
     * Same as disconnect, but any exception is logged instead of thrown.
     */
    public void disConnectBle() {
        try {
            Log.e("Test-->>", "disConnectBle--->>>");
            disconnect();
        } catch (Exception e) {
            System.err.println("--->" + e.toString());
        }
        System.gc();
    }

    // region 打印芯片类型相关
    // 根据芯片版本设置某些功能的支持
    private void setChipVersion(int chip, int version) {
        // Version 0x30 or above enables label printing. On API 30 and above, the post-write delay
        // is on, and chip type 1 uses 20 ms, or 10 ms from version 0x30. Below API 30, chip type 1
        // from version 0x30 has the delay off, and every other case keeps delayEnabled as it was.
        chipType = chip;
        chipVersion = version;
        VsonPtConfig.supportPrintLabel = version >= 0x30;
        // Android 11 设置发包延迟处理
        if (Build.VERSION.SDK_INT >= 30) {
            delayEnabled = true;

            if (chip == 1) {
                delayMs = 20;
            }
        }

        // 针对可打印标签的版本的芯片做特殊处理
        if (version >= 0x30) {
            if (chip == 1) {
                delayEnabled = false;

                if (Build.VERSION.SDK_INT >= 30) {
                    delayEnabled = true;
                    delayMs = 10;
                }
            }
        }
    }


    /**
     * Reads the device name and stores the part before the first '#' as ptType, or the whole name
     * when there is no '#'. Example: "ABC#12" gives "ABC".
     */
    private void updatePtType() {
        if (TextUtils.isEmpty(macAddress)) return;

        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(macAddress);
        deviceName = device.getName();
        VsonPtConfig.ptType = !TextUtils.isEmpty(deviceName) && deviceName.contains("#") ?
                deviceName.split("#")[0] : deviceName;
    }

    /**
     * Ignored while a scan runs; otherwise the scan starts on a new thread with the given
     * callback.
     */
    public void startScanDevice(PtBleScanCallBack callBack) {
        if (scanning) return;
        scanCallBack = callBack;
        new Thread(new Runnable() {
            @Override
            public void run() {
                startLeScan();
            }
        }).start();
    }


    /**
     * One filter built with no criteria, so every advertiser matches; created once and reused.
     */
    private List<ScanFilter> buildScanFilters() {
        if (scanFilters == null) {
            scanFilters = new ArrayList<>();
            scanFilterBuilder = new ScanFilter.Builder();
            scanFilters.add(scanFilterBuilder.build());
        }
        return scanFilters;
    }

    /**
     * Balanced scan mode, plus aggressive matching and all-matches callbacks on API 23 and above;
     * the builder is kept, and a new ScanSettings is built from it on each call.
     */
    private ScanSettings buildScanSettings() {
        if (scanSettingsBuilder == null) {
            ScanSettings.Builder builder = new ScanSettings.Builder();
            // 设置扫描模式
            builder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // 设置匹配模式
                builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // 设置蓝牙LE扫描回调类型
                builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
            }
            scanSettingsBuilder = builder;
        }
        return scanSettingsBuilder.build();
    }


    /**
     * Starting a scan first closes the current printer link. When Bluetooth is off, it returns
     * without any callback; when the LE scanner is not available yet, it retries every 500 ms.
     * When a callback is set, a 6 second timeout ends the scan with onScanFinish, and any
     * exception also reports onScanFinish with the devices found so far.
     */
    private void startLeScan() {
        try {

            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled())  return;
            scanning = false;
            if (scannedDevices == null) {
                scannedDevices = new ArrayList<>();
            } else {
                scannedDevices.clear();
            }

            disconnect();
            connected = false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (scanCallback == null) {
                    scanCallback = new ScanCallback() {
                        @Override
                        public void onScanResult(int callbackType, final ScanResult result) {
                            onDeviceFound(result.getDevice());
                        }
                    };
                }

                // 扫描器不可用时稍后重试
                if (bluetoothAdapter.getBluetoothLeScanner() == null) {
                    stopDiscovery();
                    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startLeScan();
                        }
                    }, 500);
                    return;
                }

                scanning = true;
                // scanning is set just before startScan, so results that arrive at once are
                // accepted by onDeviceFound.
                bluetoothAdapter.getBluetoothLeScanner().startScan(buildScanFilters(), buildScanSettings(), scanCallback);
                if (scanCallBack != null) {
                    scanCallBack.onLeScanning();
                }
            } else {
                scanning = true;
                if (legacyScanCallback == null) {
                    legacyScanCallback = new BluetoothAdapter.LeScanCallback() {
                        @Override
                        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                            onDeviceFound(device);
                        }
                    };
                }
                bluetoothAdapter.startLeScan(legacyScanCallback);
                if (scanCallBack != null) {
                    scanCallBack.onLeScanning();
                }
            }

            if (scanCallBack != null) handler.postDelayed(() -> onScanTimeout(), 6000);
        } catch (Exception e) {
            System.err.println("--->" + e.toString());
            scanning = false;
            if (scanCallBack != null) {
                scanCallBack.onScanFinish(scannedDevices);
            }
        }
    }

    /**
     * Ends a still-running scan after the timeout; stopScan reports onScanCancel first, and then
     * onScanFinish receives the list.
     */
    private void onScanTimeout() {
        if (!scanning) return;
        stopScan();
        if (scanCallBack != null) {
            scanCallBack.onScanFinish(scannedDevices);
        }
    }

    /**
     * Called on scanner threads for each result. Devices without a name or address, or rejected by
     * isTargetBtPt, are skipped; the rest are added once to the list as name@address on the main
     * thread, while onFindNewDevice is called for every sighting.
     */
    private void onDeviceFound(BluetoothDevice device) {
        if (!scanning) {
            stopScan();
            return;
        }

        if (device == null) {
            return;
        }

        String name = device.getName();
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(device.getAddress())) {
            return;
        }

        if (!scanning) {
            return;
        }

        // 自定义符合搜索要求的设备名称
        if (!(scanCallBack == null || scanCallBack.isTargetBtPt(name))) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!scanning) return;
                String dType = name + "@" + device.getAddress();
                if (!scannedDevices.contains(dType)) {
                    scannedDevices.add(dType);
                }
                if (scanCallBack != null) {
                    scanCallBack.onFindNewDevice(device);
                }
            }
        });
    }

    /**
     * Stops the scan through whichever scanner API started it, cancels discovery and reports
     * onScanCancel; nothing happens when the adapter is off.
     */
    private void stopScan() {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (bluetoothAdapter.getBluetoothLeScanner() != null && scanCallback != null) {
                    bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                }
            } else {
                bluetoothAdapter.stopLeScan(legacyScanCallback);
            }
            stopDiscovery();
            if (scanCallBack != null) {
                scanCallBack.onScanCancel();
            }
            scanning = false;
        }

    }

}
