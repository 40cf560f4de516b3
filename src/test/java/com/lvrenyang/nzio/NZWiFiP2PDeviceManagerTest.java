/*
 * Checks NZWiFiP2PDeviceManager through NZWiFiP2PExample.run, which connects, asks, disconnects
 * and asks again.
 */
package com.lvrenyang.nzio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NZWiFiP2PDeviceManagerTest {
    @Test
    public void connectsToThePeerAndDisconnects() throws Exception {
        List<String> out = NZWiFiP2PExample.run("02:11:22:33:44:55", "02:11:22:33:44:55", 3000);
        assertEquals(List.of("group owner 127.0.0.1", "connected true", "connected false"), out);
    }

    @Test
    public void anAddressNoPeerHasGivesNoGroupOwnerAfterTheTimeout() throws Exception {
        // With an address no peer has, ConnectDeviceV3 returns null only after the whole 1000 ms
        // timeout, as the elapsed time shows.
        long start = System.currentTimeMillis();
        List<String> out = NZWiFiP2PExample.run("02:11:22:33:44:55", "02:00:00:00:00:99", 1000);
        assertEquals("group owner null", out.get(0));
        assertEquals("connected false", out.get(1));
        assertTrue(System.currentTimeMillis() - start >= 1000);
    }
}
