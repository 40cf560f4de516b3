/*
 * Stand-in for a Wi-Fi Direct printer nearby (part of the uni-app host stand-in), on Robolectric's
 * ShadowWifiP2pManager, which lacks discoverPeers, requestPeers and cancelConnect: the peer of a given device address
 * appears after a discovery, a connect to it forms a group (connection info with the group formed and the owner at
 * 127.0.0.1, this machine; group info with the peer as owner), and removeGroup undoes it.
 */
package io.dcloud.feature.uniapp.host;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.net.InetAddress;
import java.util.ArrayList;

@Implements(WifiP2pManager.class)
public class WifiP2pPeer extends ShadowWifiP2pManager {
    private static String peer;
    private static boolean discovered;
    private Handler handler;

    /** The device address of the printer nearby. */
    public static void place(String deviceAddress) {
        peer = deviceAddress;
    }

    @Resetter
    public static void reset() {
        ShadowWifiP2pManager.reset();
        peer = null;
        discovered = false;
    }

    @Implementation
    @Override
    protected WifiP2pManager.Channel initialize(Context context, Looper looper, WifiP2pManager.ChannelListener listener) {
        handler = new Handler(looper);
        return super.initialize(context, looper, listener);
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel c, WifiP2pManager.ActionListener al) {
        discovered = peer != null;
        // No WIFI_P2P_PEERS_CHANGED_ACTION broadcast follows, unlike Android, which announces
        // found peers that way; the peer shows up only through requestPeers.
        handler.post(al::onSuccess);
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel c, WifiP2pManager.PeerListListener listener) {
        ArrayList<WifiP2pDevice> devices = new ArrayList<>();
        if (discovered) {
            devices.add(device());
        }
        handler.post(() -> listener.onPeersAvailable(new WifiP2pDeviceList(devices)));
    }

    private static WifiP2pDevice device() {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceAddress = peer;
        device.deviceName = "Wi-Fi Direct printer";
        return device;
    }

    @Implementation
    @Override
    protected void connect(WifiP2pManager.Channel c, WifiP2pConfig config, WifiP2pManager.ActionListener al) {
        if (!discovered || !peer.equals(config.deviceAddress)) {
            handler.post(() -> al.onFailure(WifiP2pManager.ERROR));
            return;
        }
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        setConnectionInfo(c, info);
        WifiP2pGroup group = new WifiP2pGroup();
        group.setOwner(device());
        setGroupInfo(c, group);
        handler.post(al::onSuccess);
    }

    @Implementation
    protected void cancelConnect(WifiP2pManager.Channel c, WifiP2pManager.ActionListener al) {
        handler.post(al::onSuccess);
    }

    @Implementation
    @Override
    protected void removeGroup(WifiP2pManager.Channel c, WifiP2pManager.ActionListener al) {
        setConnectionInfo(c, new WifiP2pInfo());
        setGroupInfo(c, null);
        handler.post(al::onSuccess);
    }
}
