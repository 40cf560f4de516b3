/*
 * Turns the asynchronous Android Wi-Fi Direct API into blocking static calls. A private Looper
 * thread receives every framework callback. Each listener stores its result in a volatile field
 * and then increments a counter. Each blocking wrapper records the counter, issues its request,
 * then polls every millisecond until the counter grows, a timeout passes, or the handler, manager
 * or Wi-Fi become invalid. InitHandlerAndManager must succeed before the other calls do anything.
 * ConnectDevice chains enabling Wi-Fi, peer discovery, connecting and polling the connection
 * state, and DisconnectDevice cancels negotiation and removes the group.
 */
package com.lvrenyang.nzio;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * All members are static, so every caller in the process shares one handler, one channel and one
 * set of callback results.
 */
public class NZWiFiP2PDeviceManager {

    private static final String TAG = "NZWiFiP2PDeviceManager";
    /**
     * These three are set together by CreateManager and cleared by DestoryManager; IsManagerValid
     * requires all three to be non-null.
     */
    private static WifiManager mWifiManager = null;
    private static WifiP2pManager mWifiP2pManager = null;
    private static WifiP2pManager.Channel mChannel = null;

    //互斥锁，防止多线程同时调用同一段代码，造成打开关闭等状态混乱的问题
    private static Lock mInitLocker = new ReentrantLock();
    //以下字段由 Looper 线程写入，调用线程轮询读取
    private static volatile Handler mHandler = null;

    /**
     * Latest connection info from the Looper thread; a caller records the count before requesting
     * and treats any increase as the reply, so even a reply equal to the previous info is
     * detected.
     */
    private static volatile WifiP2pInfo mWifiP2pInfo = null;
    private static volatile int mWifiP2pInfoUpdatedCount = 0;

    /**
     * Same record-then-poll pattern as the connection info, for group info.
     */
    private static volatile WifiP2pGroup mWifiP2pGroup = null;
    private static volatile int mWifiP2pGroupUpdatedCount = 0;

    /**
     * Same pattern for the peer list; it holds the collection taken from the last
     * WifiP2pDeviceList delivered.
     */
    private static volatile Collection<WifiP2pDevice> mWifiP2pDeviceList = null;
    private static volatile int mWifiP2pDeviceListUpdatedCount = 0;

    /**
     * Each action listener has a count and a result pair; the count tells a waiter that the
     * callback arrived, and the flag tells whether the framework accepted the request.
     */
    private static volatile int mDiscoverPeersActionCallbackCount = 0;
    private static volatile boolean mDiscoverPeersActionCallbackResult = false;

    private static volatile int mConnectActionCallbackCount = 0;
    private static volatile boolean mConnectActionCallbackResult = false;

    private static volatile int mCancelConnectActionCallbackCount = 0;
    private static volatile boolean mCancelConnectActionCallbackResult = false;

    private static volatile int mRemoveGroupActionCallbackCount = 0;
    private static volatile boolean mRemoveGroupActionCallbackResult = false;

    /**
     * Only logs; losing the channel does not clear mChannel, so IsManagerValid still reports true
     * afterwards.
     */
    private static WifiP2pManager.ChannelListener mChannelListener = new WifiP2pManager.ChannelListener() {
        public void onChannelDisconnected() {
            Log.i(TAG, "onChannelDisconnected");
        }
    };

    private static WifiP2pManager.ConnectionInfoListener mConnectionInfoListener = new WifiP2pManager.ConnectionInfoListener() {
        // Runs on the handler's Looper thread because the channel was initialized with that
        // Looper.
        public void onConnectionInfoAvailable(WifiP2pInfo info) {
            mWifiP2pInfo = info;
            mWifiP2pInfoUpdatedCount++;
        }
    };

    private static WifiP2pManager.GroupInfoListener mGroupInfoListener = new WifiP2pManager.GroupInfoListener() {
        public void onGroupInfoAvailable(WifiP2pGroup group) {
            mWifiP2pGroup = group;
            mWifiP2pGroupUpdatedCount++;
        }
    };

    private static WifiP2pManager.PeerListListener mPeerListListener = new WifiP2pManager.PeerListListener() {
        public void onPeersAvailable(WifiP2pDeviceList peers) {
            // Replaces the whole stored collection on every reply rather than merging with earlier
            // replies.
            mWifiP2pDeviceList = peers.getDeviceList();
            mWifiP2pDeviceListUpdatedCount++;
        }
    };

    private static WifiP2pManager.ActionListener mDiscoverPeersActionListener = new WifiP2pManager.ActionListener() {
        public void onSuccess() {
            // The result is written before the count is incremented, so a poller that sees the new
            // count reads the flag from this callback.
            mDiscoverPeersActionCallbackResult = true;
            mDiscoverPeersActionCallbackCount++;
            // onSuccess means discovery was started, not that any peer was found; peers are read
            // later through requestPeers.
            Log.i(TAG, "Start Discover Peers");
        }

        public void onFailure(int reason) {
            mDiscoverPeersActionCallbackResult = false;
            mDiscoverPeersActionCallbackCount++;
            // Only the log keeps the reason code; callers see just false.
            Log.i(TAG, "Failed To Start Discover Peers reasonCode:" + reason);
        }
    };

    private static WifiP2pManager.ActionListener mConnectActionListener = new WifiP2pManager.ActionListener() {
        public void onSuccess() {
            // Success here only means the connect request was accepted; the group forms later and
            // is seen through connection info.
            mConnectActionCallbackResult = true;
            mConnectActionCallbackCount++;
            Log.i(TAG, "Start Connect");
        }

        public void onFailure(int reason) {
            mConnectActionCallbackResult = false;
            mConnectActionCallbackCount++;
            Log.i(TAG, "Failed To Start Connect reasonCode:" + reason);
        }
    };

    private static WifiP2pManager.ActionListener mCancelConnectActionListener = new WifiP2pManager.ActionListener() {
        // Same count-after-result order as the other action listeners, used by
        // WifiP2pManager_CancelConnect.
        public void onSuccess() {
            mCancelConnectActionCallbackResult = true;
            mCancelConnectActionCallbackCount++;
            Log.i(TAG, "Start Cancel Connect");
        }

        public void onFailure(int reason) {
            mCancelConnectActionCallbackResult = false;
            mCancelConnectActionCallbackCount++;
            Log.i(TAG, "Failed To Start Cancel Connect reasonCode:" + reason);
        }
    };

    private static WifiP2pManager.ActionListener mRemoveGroupActionListener = new WifiP2pManager.ActionListener() {
        // Counterpart for removeGroup, used by WifiP2pManager_Disconnect.
        public void onSuccess() {
            mRemoveGroupActionCallbackResult = true;
            mRemoveGroupActionCallbackCount++;
            Log.i(TAG, "Start Disconnect");
        }

        public void onFailure(int reason) {
            mRemoveGroupActionCallbackResult = false;
            mRemoveGroupActionCallbackCount++;
            Log.i(TAG, "Failed To Start Disconnect reasonCode:" + reason);
        }
    };

    /**
     * Starts a thread that creates a Handler on its own Looper, then waits up to 10 s for mHandler
     * to appear. If a handler already exists, the thrown exception is caught and the method still
     * returns true through IsHandlerValid.
     */
    private static boolean CreateHandler() {
        try {
            if (null != mHandler) {
                throw new Exception("handle alerady exist");
            }
            //使用一个专门的线程运行 Looper，接收 WifiP2pManager 的回调
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // prepare must come before new Handler(), because the no-argument Handler
                    // binds to the current thread's Looper; loop() then blocks this thread until
                    // the Looper is quit.
                    Looper.prepare();
                    mHandler = new Handler();
                    Looper.loop();
                }
            }).start();
            long startTime = System.currentTimeMillis();
            long timeDelay = 10000; //10s超时
            // Busy-waits in 1 ms steps; the volatile field makes the other thread's write visible
            // here.
            while (System.currentTimeMillis() - startTime < timeDelay) {
                if (null != mHandler) {
                    break;
                }
                Thread.sleep(1);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return IsHandlerValid();
    }

    /**
     * Quitting the Looper ends loop() and lets the thread finish; setting mHandler to null makes
     * every running poll loop stop at its next validity check.
     */
    private static void DestoryHandler() {
        if (null != mHandler) {
            try {
                mHandler.getLooper().quit();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            mHandler = null;
        }
    }

    private static boolean IsHandlerValid() {
        return null != mHandler;
    }

    /**
     * The channel is tied to the handler thread's Looper, so callbacks run there and not on the
     * calling thread, which may be blocked in a poll loop. If mHandler is null, getLooper throws,
     * the exception is caught, and the method returns false.
     */
    private static boolean CreateManager(Context context) {
        try {
            mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            mWifiP2pManager = (WifiP2pManager) context.getApplicationContext().getSystemService(Context.WIFI_P2P_SERVICE);
            mChannel = mWifiP2pManager.initialize(context.getApplicationContext(), mHandler.getLooper(), mChannelListener);
            Log.i(TAG, "Init Success. mWifiManager:" + mWifiManager + " mWifiP2pManager:" + mWifiP2pManager + " mChannel:" + mChannel);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return IsManagerValid();
    }

    /**
     * Only drops the references; the channel itself is not closed here.
     */
    private static void DestoryManager() {
        try {
            mWifiManager = null;
            mWifiP2pManager = null;
            mChannel = null;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static boolean IsManagerValid() {
        return (null != mWifiManager) && (null != mWifiP2pManager) && (null != mChannel);
    }

    /**
     * The lock serializes setup. The handler is built before the manager because the channel needs
     * the handler's Looper. Parts that are already valid are kept, so repeated calls do no new
     * work.
     */
    public static boolean InitHandlerAndManager(Context context) {
        mInitLocker.lock();
        if (!IsHandlerValid()) {
            CreateHandler();
        }
        if (!IsManagerValid()) {
            CreateManager(context);
        }
        mInitLocker.unlock();
        return IsHandlerValid() && IsManagerValid();
    }

    /**
     * The manager is cleared before the handler, so pollers fail their validity checks before the
     * Looper stops.
     */
    public static void UninitHandlerAndManager() {
        mInitLocker.lock();
        DestoryManager();
        DestoryHandler();
        mInitLocker.unlock();
    }

    /**
     * Returns false when mWifiManager is null, because the NullPointerException is caught.
     */
    private static boolean IsWiFiEnabled() {
        boolean result = false;
        try {
            result = (WifiManager.WIFI_STATE_ENABLED == mWifiManager.getWifiState());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    private static boolean IsWiFiEnabling() {
        boolean result = false;
        try {
            result = (WifiManager.WIFI_STATE_ENABLING == mWifiManager.getWifiState());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Asks for Wi-Fi only when it is neither enabled nor enabling, and waits only when
     * setWifiEnabled accepts the request. The return value is the state at the end, not whether
     * the request was made.
     */
    private static boolean EnableWiFi() {
        try {
            if (!IsWiFiEnabled() && !IsWiFiEnabling()) {
                if (mWifiManager.setWifiEnabled(true)) {
                    long startTime = System.currentTimeMillis();
                    long timeDelay = 20000; //20s超时
                    boolean enabling = false; //刚请求时状态可能仍是未开启，开启中之后又回到未开启才算失败
                    while (System.currentTimeMillis() - startTime < timeDelay) {
                        // Trace: just after the request the state is disabled and enabling is
                        // false, so the loop keeps waiting. Once ENABLING is seen, the flag is
                        // set. If the state later falls back to disabled, the loop stops early; if
                        // it reaches ENABLED, it stops with success.
                        if (enabling && !(IsWiFiEnabled() || IsWiFiEnabling())) {
                            break;
                        }
                        enabling = enabling || IsWiFiEnabling();
                        if (IsWiFiEnabled()) {
                            break;
                        }
                        Thread.sleep(1);
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return IsWiFiEnabled();
    }

    /**
     * Blocks up to 10 s for one connection-info reply and returns it, or null on timeout, on
     * invalid state, or when Wi-Fi is off.
     */
    private static WifiP2pInfo WifiP2pManager_RequestConnectionInfo() {
        WifiP2pInfo result = null;
        try {
            if (IsHandlerValid() && IsManagerValid() && IsWiFiEnabled()) {
                // The count is recorded before the request, so a reply that arrives before the
                // loop starts still counts.
                int updatedCount = mWifiP2pInfoUpdatedCount;
                mWifiP2pManager.requestConnectionInfo(mChannel, mConnectionInfoListener);
                long startTime = System.currentTimeMillis();
                long timeDelay = 10000; //10s超时
                while (System.currentTimeMillis() - startTime < timeDelay) {
                    if (mWifiP2pInfoUpdatedCount > updatedCount) {
                        result = mWifiP2pInfo;
                        break;
                    }
                    // Stops early if another thread uninitializes or Wi-Fi turns off, instead of
                    // waiting out the full 10 s.
                    if (!IsHandlerValid() || !IsManagerValid() || !IsWiFiEnabled()) {
                        break;
                    }
                    Thread.sleep(1);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Connected means a group has formed and the group owner's address is known; a missing reply
     * counts as not connected.
     */
    private static boolean IsConnectionConnected() {
        boolean result = false;
        try {
            WifiP2pInfo info = WifiP2pManager_RequestConnectionInfo();
            if (null != info) {
                result = info.groupFormed && (info.groupOwnerAddress != null);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Each pass issues a fresh connection-info request that can itself block up to 10 s, so the
     * timeDelay check only runs between requests and the total wait can exceed timeDelay.
     */
    private static boolean WaitConnectionConnected(int timeDelay) {
        boolean result = false;
        try {
            if (IsHandlerValid() && IsManagerValid() && IsWiFiEnabled()) {
                long startTime = System.currentTimeMillis();
                while (System.currentTimeMillis() - startTime < timeDelay) {
                    if (IsConnectionConnected()) {
                        result = true;
                        break;
                    }
                    if (!IsHandlerValid() || !IsManagerValid() || !IsWiFiEnabled()) {
                        break;
                    }
                    Thread.sleep(1);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns true at once when no connection exists. Otherwise it polls until the connection is
     * gone, and the final re-query decides the result, even after a timeout.
     */
    private static boolean WaitConnectionDisconnected(int timeDelay) {
        if (IsConnectionConnected()) {
            try {
                long startTime = System.currentTimeMillis();
                while (System.currentTimeMillis() - startTime < timeDelay) {
                    if (!IsConnectionConnected()) {
                        break;
                    }
                    if (!IsHandlerValid() || !IsManagerValid() || !IsWiFiEnabled()) {
                        break;
                    }
                    Thread.sleep(1);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return !IsConnectionConnected();
    }

    //Connect() 只是向人家的设备发出了连接的请求，
    //真正要联接到人家的设备还要等待 mConnectionInfoListener 的通知结果
    private static boolean WifiP2pManager_Connect(String address) {
        // Blocks up to 10 s for the connect callback and returns its success flag; the result is
        // false on timeout, on invalid state or on an exception.
        boolean result = false;
        try {
            if (IsHandlerValid() && IsManagerValid() && IsWiFiEnabled()) {
                WifiP2pConfig config = new WifiP2pConfig();
                // The address is compared with WifiP2pDevice.deviceAddress values from the peer
                // list, so it must use the same format.
                config.deviceAddress = address;
                int actionCallbackCount = mConnectActionCallbackCount;
                mWifiP2pManager.connect(mChannel, config, mConnectActionListener);
                long startTime = System.currentTimeMillis();
                long timeDelay = 10000; //10s超时
                while (System.currentTimeMillis() - startTime < timeDelay) {
                    if (mConnectActionCallbackCount > actionCallbackCount) {
                        result = mConnectActionCallbackResult;
                        break;
                    }
                    if (!IsHandlerValid() || !IsManagerValid() || !IsWiFiEnabled()) {
                        break;
                    }
                    Thread.sleep(1);
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    private static boolean WifiP2pManager_CancelConnect() {
        boolean result = false;
        try {
            if (IsHandlerValid() && IsManagerValid() && IsWiFiEnabled()) {
                // A failure, for example when nothing is being negotiated, only yields false;
                // DisconnectDevice ignores it.
                int actionCallbackCount = mCancelConnectActionCallbackCount;
                mWifiP2pManager.cancelConnect(mChannel, mCancelConnectActionListener);
                long startTime = System.currentTimeMillis();
                long timeDelay = 10000; //10s超时
                while (System.currentTimeMillis() - startTime < timeDelay) {
                    if (mCancelConnectActionCallbackCount > actionCallbackCount) {
                        result = mCancelConnectActionCallbackResult;
                        break;
                    }
                    if (!IsHandlerValid() || !IsManagerValid() || !IsWiFiEnabled()) {
                        break;
                    }
                    Thread.sleep(1);
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    private static boolean WifiP2pManager_Disconnect() {
        boolean result = false;
        try {
            if (IsHandlerValid() && IsManagerValid() && IsWiFiEnabled()) {
                // removeGroup tears down the current group whether this device is the owner or a
                // client.
                int actionCallbackCount = mRemoveGroupActionCallbackCount;
                mWifiP2pManager.removeGroup(mChannel, mRemoveGroupActionListener);
                long startTime = System.currentTimeMillis();
                long timeDelay = 10000; //10s超时
                while (System.currentTimeMillis() - startTime < timeDelay) {
                    if (mRemoveGroupActionCallbackCount > actionCallbackCount) {
                        result = mRemoveGroupActionCallbackResult;
                        break;
                    }
                    if (!IsHandlerValid() || !IsManagerValid() || !IsWiFiEnabled()) {
                        break;
                    }
                    Thread.sleep(1);
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    private static Collection<WifiP2pDevice> WifiP2pManager_RequestPeers() {
        Collection<WifiP2pDevice> result = null;
        try {
            if (IsHandlerValid() && IsManagerValid() && IsWiFiEnabled()) {
                // Returns the collection from the next peer-list reply, or null on timeout or
                // invalid state.
                int updatedCount = mWifiP2pDeviceListUpdatedCount;
                mWifiP2pManager.requestPeers(mChannel, mPeerListListener);
                long startTime = System.currentTimeMillis();
                long timeDelay = 10000; //10s超时
                while (System.currentTimeMillis() - startTime < timeDelay) {
                    if (mWifiP2pDeviceListUpdatedCount > updatedCount) {
                        result = mWifiP2pDeviceList;
                        break;
                    }
                    if (!IsHandlerValid() || !IsManagerValid() || !IsWiFiEnabled()) {
                        break;
                    }
                    Thread.sleep(1);
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A null or empty address never matches, so the result is false even when peers exist.
     */
    private static boolean IsPeerRequested(String deviceAddress) {
        boolean result = false;
        try {
            Collection<WifiP2pDevice> items = WifiP2pManager_RequestPeers();
            if (null != items) {
                Iterator<WifiP2pDevice> iter = items.iterator();
                while (iter.hasNext()) {
                    WifiP2pDevice device = iter.next();
                    if (null != deviceAddress && !deviceAddress.isEmpty()) {
                        if (deviceAddress.equals(device.deviceAddress)) {
                            result = true;
                            break;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Re-requests the peer list on each pass; with each request able to wait 10 s, the total time
     * can exceed timeDelay.
     */
    private static boolean WaitPeerRequested(String deviceAddress, int timeDelay) {
        boolean result = false;
        try {
            if (IsHandlerValid() && IsManagerValid() && IsWiFiEnabled()) {
                long startTime = System.currentTimeMillis();
                while (System.currentTimeMillis() - startTime < timeDelay) {
                    if (IsPeerRequested(deviceAddress)) {
                        result = true;
                        break;
                    }
                    if (!IsHandlerValid() || !IsManagerValid() || !IsWiFiEnabled()) {
                        break;
                    }
                    Thread.sleep(1);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    private static boolean WifiP2pManager_DiscoverPeers() {
        boolean result = false;
        try {
            if (IsHandlerValid() && IsManagerValid() && IsWiFiEnabled()) {
                // Only starts a scan; the found peers are read by the requestPeers polling in
                // WaitPeerRequested.
                int actionCallbackCount = mDiscoverPeersActionCallbackCount;
                mWifiP2pManager.discoverPeers(mChannel, mDiscoverPeersActionListener);
                long startTime = System.currentTimeMillis();
                long timeDelay = 10000; //10s超时
                while (System.currentTimeMillis() - startTime < timeDelay) {
                    if (mDiscoverPeersActionCallbackCount > actionCallbackCount) {
                        result = mDiscoverPeersActionCallbackResult;
                        break;
                    }
                    if (!IsHandlerValid() || !IsManagerValid() || !IsWiFiEnabled()) {
                        break;
                    }
                    Thread.sleep(1);
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    private static WifiP2pGroup WifiP2pManager_RequestGroupInfo() {
        WifiP2pGroup result = null;
        try {
            if (IsHandlerValid() && IsManagerValid() && IsWiFiEnabled()) {
                // Group info can be null when no group exists; that reply still increments the
                // counter, so null is returned as a real answer.
                int updatedCount = mWifiP2pGroupUpdatedCount;
                mWifiP2pManager.requestGroupInfo(mChannel, mGroupInfoListener);
                long startTime = System.currentTimeMillis();
                long timeDelay = 10000; //10s超时
                while (System.currentTimeMillis() - startTime < timeDelay) {
                    if (mWifiP2pGroupUpdatedCount > updatedCount) {
                        result = mWifiP2pGroup;
                        break;
                    }
                    if (!IsHandlerValid() || !IsManagerValid() || !IsWiFiEnabled()) {
                        break;
                    }
                    Thread.sleep(1);
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * True only when a group exists and its owner's address equals the given non-empty address.
     */
    private static boolean IsGroupOwnerDevice(String deviceAddress) {
        boolean result = false;
        try {
            WifiP2pGroup group = WifiP2pManager_RequestGroupInfo();
            if (null != group) {
                WifiP2pDevice device = group.getOwner();
                if (null != device) {
                    if (null != deviceAddress && !deviceAddress.isEmpty()) {
                        if (deviceAddress.equals(device.deviceAddress)) {
                            result = true;
                        }
                    }
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * True when the address is among the clients of the current group, which the framework lists
     * when this device is the group owner.
     */
    private static boolean IsGroupClientDevice(String deviceAddress) {
        boolean result = false;
        try {
            WifiP2pGroup group = WifiP2pManager_RequestGroupInfo();
            if (null != group) {
                Collection<WifiP2pDevice> items = group.getClientList();
                if (null != items) {
                    Iterator<WifiP2pDevice> iter = items.iterator();
                    while (iter.hasNext()) {
                        WifiP2pDevice device = iter.next();
                        if (null != deviceAddress && !deviceAddress.isEmpty()) {
                            if (deviceAddress.equals(device.deviceAddress)) {
                                result = true;
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Every check throws inside the try as an early exit, so any failure returns false. timeDelay
     * is in milliseconds and is used twice, once for discovery and once for connection, on top of
     * the internal 10 s request waits.
     */
    public static boolean ConnectDevice(String deviceAddress, int timeDelay) {
        boolean result = false;
        try {
            if (!IsHandlerValid()) {
                throw new Exception("Invalid Handler");
            }
            if (!IsManagerValid()) {
                throw new Exception("Invalid Manager");
            }
            if (!IsWiFiEnabled()) {
                // The check is repeated after EnableWiFi, because EnableWiFi can time out or fail
                // without throwing.
                EnableWiFi();
            }
            if (!IsWiFiEnabled()) {
                throw new Exception("WiFi Not Enabled");
            }
            // Refuses while any connection exists, even one to the same device; ConnectDeviceV2
            // handles that case before calling here.
            if (IsConnectionConnected()) {
                throw new Exception("Connection Already Connected");
            }
            // Discovery runs only when the address is missing from the current peer list.
            if (!IsPeerRequested(deviceAddress)) {
                WifiP2pManager_DiscoverPeers();
                if (!WaitPeerRequested(deviceAddress, timeDelay)) {
                    throw new Exception("Unable To Request Peer " + deviceAddress);
                }
            }
            {
                if (!WifiP2pManager_Connect(deviceAddress)) {
                    throw new Exception("Failed To Connect " + deviceAddress);
                }
                if (!WaitConnectionConnected(timeDelay)) {
                    throw new Exception("Connect Timeout " + deviceAddress);
                }
            }
            // The assignment sets result from one more connection-info query, which is the value
            // returned.
            if (result = IsConnectionConnected()) {
                Log.i(TAG, "Connected To " + deviceAddress);
            } else {
                Log.i(TAG, "Unable To Connect " + deviceAddress);
            }
            WifiP2pManager_RequestGroupInfo();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    public static boolean ConnectDeviceV2(String deviceAddress, int timeDelay) {
        // If this device is already in a group with the target, as owner or as client, no new
        // connection is made.
        if (IsDeviceConnected()) {
            if (IsGroupOwnerDevice(deviceAddress)) {
                Log.i(TAG, "Alerady Be Group Owner Device " + deviceAddress);
                return true;
            }
            if (IsGroupClientDevice(deviceAddress)) {
                Log.i(TAG, "Alerady Be Group Client Device " + deviceAddress);
                return true;
            }
            Log.i(TAG, "Alerady Connected To Other Device. Disconnect First.");
            // A connection to any other device is removed first, because ConnectDevice refuses
            // while connected.
            DisconnectDevice();
        }
        return ConnectDevice(deviceAddress, timeDelay);
    }

    public static String ConnectDeviceV3(String deviceAddress, int timeDelay, Context context)
    {
        // Ensures the handler and channel exist. The connect result is not checked, so the
        // returned address is non-null only when a group has formed.
        InitHandlerAndManager(context);
        ConnectDeviceV2(deviceAddress, timeDelay);
        return GetGroupOwnerHostAddress();
    }

    public static void DisconnectDevice() {
        try {
            // Cancel covers a negotiation still in progress, and removeGroup covers a formed
            // group; either may fail without stopping the other.
            WifiP2pManager_CancelConnect();
            WifiP2pManager_Disconnect();
            // Waits at most 2000 ms between queries, and "Disconnected" is logged whether or not
            // the group is actually gone.
            WaitConnectionDisconnected(2000);
            Log.i(TAG, "Disconnected");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Costs one connection-info round trip, which can block up to 10 s.
     */
    public static boolean IsDeviceConnected() {
        return IsConnectionConnected();
    }

    /**
     * Returns the group owner's IP as text, or null when no group has formed or no reply arrives;
     * when this device owns the group, it is this device's own address.
     */
    public static String GetGroupOwnerHostAddress() {
        String result = null;
        try {
            WifiP2pInfo info = WifiP2pManager_RequestConnectionInfo();
            if (null != info) {
                if (info.groupFormed && (info.groupOwnerAddress != null)) {
                    result = info.groupOwnerAddress.getHostAddress();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

}
