package com.lvrenyang.nzio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.dcloud.feature.uniapp.host.WifiP2pPeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/**
 * Example of NZWiFiP2PDeviceManager, run the same way as the start, with a Wi-Fi Direct printer nearby at -Dpeer:
 * mvn -q test -Dtest=NZWiFiP2PExample -Dpeer=02:11:22:33:44:55 -Daddress=02:11:22:33:44:55 -Dtimeout=5000
 */
@RunWith(RobolectricTestRunner.class)
public class NZWiFiP2PExample {
    /**
     * Reads -Dpeer, -Daddress and -Dtimeout; the address defaults to the peer.
     */
    @Test
    public void start() throws Exception {
        String peer = System.getProperty("peer", "02:11:22:33:44:55");
        run(peer, System.getProperty("address", peer), Integer.parseInt(System.getProperty("timeout", "5000")));
    }

    /** Connects to the address, asks whether it is connected, disconnects and asks again; prints each answer. */
    public static List<String> run(String peer, String address, int timeout) throws Exception {
        WifiP2pPeer.place(peer);
        // Filled only on the calls thread and read after that thread is done.
        List<String> out = new ArrayList<>();
        // the calls block while they wait for their callbacks: they run on their own thread, the main looper goes on
        Future<?> calls = CompletableFuture.runAsync(() -> {
            out.add("group owner " + NZWiFiP2PDeviceManager.ConnectDeviceV3(address, timeout, RuntimeEnvironment.getApplication()));
            out.add("connected " + NZWiFiP2PDeviceManager.IsDeviceConnected());
            NZWiFiP2PDeviceManager.DisconnectDevice();
            out.add("connected " + NZWiFiP2PDeviceManager.IsDeviceConnected());
            NZWiFiP2PDeviceManager.UninitHandlerAndManager();
        });
        // The Robolectric main looper is paused, so it must be advanced by hand, or callbacks
        // posted to it never run and the calls never return.
        while (!calls.isDone()) {
            // Moves the looper clock 10 ms, and the sleep keeps real time alongside, so timeouts
            // pass on both clocks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // Rethrows any failure of the calls, wrapped in ExecutionException.
        calls.get();
        for (String line : out) {
            System.out.println(line);
        }
        return out;
    }
}
