/*
 * Drives the YTB-BleFast plugin through UniAppHost scripts that describe a phone, nearby printers
 * and a list of calls, then checks two kinds of output: the status lines pushed through the
 * callback kept from init, and each method's one-off answer. The run helper always prepends init
 * and initBle, so every status list starts with the init line. It also stores the raw output in
 * out, so answer and other checks read the lines of that same run. The tests cover config, search
 * filters, permissions, connecting, MTU and notifications, flow-controlled printing, cancelling,
 * bad input and reconnecting after a timeout.
 */
package com.obraren.ytbbleplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.host.UniAppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class YtbBleFastModuleTest {
    /**
     * The simulated phone has Bluetooth, GPS and the fine-location grant; the test that drops the
     * grant builds its own phone block instead.
     */
    private static final String PHONE = "'phone':{'bluetooth':true,'gps':true,'grant':['android.permission.ACCESS_FINE_LOCATION']},";
    /**
     * The two printers differ in both name prefix and address, so a search by name, a search by
     * MAC and an unfiltered search each give a different result.
     */
    private static final String PRINTERS = "'devices':[{'kind':'ble-printer','name':'GT01-0001','address':'AA:BB:CC:00:00:01'},"
            + "{'kind':'ble-printer','name':'MX02-0002','address':'AA:BB:CC:00:00:02'}],";
    private static final String START = "{'plugin':'YTB-BleFast','method':'init','args':[{}]},{'plugin':'YTB-BleFast','method':'initBle','args':[{}]},";
    /**
     * Connects to the first printer and waits before the next call, so the calls that follow in
     * the same script find a connected printer.
     */
    private static final String CONNECT = "{'plugin':'YTB-BleFast','method':'connectPrinter','args':[{'address':'AA:BB:CC:00:00:01'}],'wait':600},";

    private List<String> out;

    /** The status lines (the init callback) in order. */
    private List<JSONObject> run(String calls) throws Exception {
        // Each call replaces out, so answer() and any later check read only the most recent run;
        // this matters in tests that call run more than once.
        out = UniAppHost.run("{" + PHONE + PRINTERS + "'calls':[" + START + calls + "]}");
        return UniAppHost.lines(out, "KEEPALIVE YTB-BleFast.init");
    }

    /**
     * Reduces status lines to their type values so a whole sequence can be compared as one string
     * such as "[0, 99, 4, 106]".
     */
    private static List<String> types(List<JSONObject> status) {
        List<String> types = new ArrayList<>();
        for (JSONObject line : status) {
            types.add(line.getString("type"));
        }
        return types;
    }

    /**
     * Takes only the first answer of method and throws IndexOutOfBoundsException if the method
     * never answered; tests that call a method twice read UniAppHost.lines directly.
     */
    private JSONObject answer(String method) {
        return UniAppHost.lines(out, "CALLBACK YTB-BleFast." + method).get(0);
    }

    @Test
    public void initAndConfig() throws Exception {
        List<JSONObject> status = run("{'plugin':'YTB-BleFast','method':'retConfig','args':[{'operateTimeout':3000}]}");
        assertEquals("0", status.get(0).getString("type"));
        assertEquals("20220106", status.get(0).getString("version"));
        assertEquals("setOperateTimeout sucess", answer("retConfig").getString("msg"));
    }

    @Test
    public void searchFindsThePrintersByNameUntilStopped() throws Exception {
        List<JSONObject> status = run("{'plugin':'YTB-BleFast','method':'searchBlePrinter','args':[{'searchName':'GT'}],'wait':600},"
                + "{'plugin':'YTB-BleFast','method':'stopSearchPrinter','args':[{}]}");
        // With searchName GT only GT01-0001 is reported (the type 4 line at index 2); MX02-0002 is
        // left out, and the stop call adds the last line.
        assertEquals("[0, 99, 4, 106]", types(status).toString());
        assertEquals("GT01-0001", status.get(2).getString("ble_name"));
        assertEquals("AA:BB:CC:00:00:01", status.get(2).getString("ble_address"));
        assertEquals("0", answer("stopSearchPrinter").getString("code"));
        // The MAC filter is given in lower case yet must match the upper-case address of
        // MX02-0002.
        List<JSONObject> byMac = run("{'plugin':'YTB-BleFast','method':'searchBlePrinter','args':[{'searchMac':'aa:bb:cc:00:00:02'}],'wait':600},"
                + "{'plugin':'YTB-BleFast','method':'stopSearchPrinter','args':[{}]}");
        assertEquals("[0, 99, 4, 106]", types(byMac).toString());
        assertEquals("MX02-0002", byMac.get(2).getString("ble_name"));
        // With no filter and no stop, both printers must be reported, counted as two lines of type
        // 4.
        List<JSONObject> all = run("{'plugin':'YTB-BleFast','method':'searchBlePrinter','args':[{}],'wait':600}");
        assertEquals(2, types(all).stream().filter("4"::equals).count());
    }

    @Test
    public void searchWithoutLocationPermissionAnswers107() throws Exception {
        // PHONE is not used here, so the location grant is missing; the search must answer 107
        // right after init and report no devices.
        out = UniAppHost.run("{'phone':{'bluetooth':true}," + PRINTERS + "'calls':[" + START
                + "{'plugin':'YTB-BleFast','method':'searchBlePrinter','args':[{}]}]}");
        assertEquals("[0, 107]", types(UniAppHost.lines(out, "KEEPALIVE YTB-BleFast.init")).toString());
    }

    @Test
    public void connectSetsMtuOpensNotificationsAndDisconnects() throws Exception {
        // Both flags are set, so the connect path also negotiates the MTU and opens notifications
        // before the status query runs.
        List<JSONObject> status = run("{'plugin':'YTB-BleFast','method':'connectPrinter','args':[{'address':'AA:BB:CC:00:00:01',"
                + "'isNeedSetMtu':true,'isNeedOpenNotify':true}],'wait':800},"
                + "{'plugin':'YTB-BleFast','method':'queryConnectStatus','args':[{}]},"
                + "{'plugin':'YTB-BleFast','method':'disconnectPrinter','args':[{}]},"
                + "{'plugin':'YTB-BleFast','method':'queryConnectStatus','args':[{}]}");
        List<String> types = types(status);
        // containsAll checks only that each code appears, not the order of the setup lines.
        assertTrue(types.toString(), types.containsAll(List.of("103", "102", "110", "108", "2")));
        JSONObject ready = status.get(types.indexOf("102"));
        assertEquals("打印准备就绪", ready.getString("msg"));
        assertEquals("AA:BB:CC:00:00:01", ready.getString("ble_address"));
        // No mtu argument is given, and the test expects 495 bytes per package.
        assertEquals(495, status.get(types.indexOf("110")).getIntValue("perPackageLength"));
        List<JSONObject> query = UniAppHost.lines(out, "CALLBACK YTB-BleFast.queryConnectStatus");
        // The query before disconnectPrinter answers "1" and the one after it answers "-1".
        assertEquals("1", query.get(0).getString("status"));
        assertEquals("-1", query.get(1).getString("status"));
    }

    @Test
    public void setMtuAndOpenNotificationOnAConnectedPrinter() throws Exception {
        List<JSONObject> status = run(CONNECT + "{'plugin':'YTB-BleFast','method':'setMtu','args':[{'mtu':128}]},"
                + "{'plugin':'YTB-BleFast','method':'openNotification','args':[{}]}");
        // An MTU of 128 must be reported as 120 bytes per package.
        assertEquals(120, status.get(types(status).indexOf("110")).getIntValue("perPackageLength"));
        assertTrue(types(status).contains("108"));
        assertEquals(0, answer("openNotification").getIntValue("status"));
    }

    @Test
    public void printWaitsWhileThePrinterHoldsFlowControl() throws Exception {
        // 56 hex digits make 28 bytes, so with package_length 4 the command splits into 28 / 4 = 7
        // packages, the totalPackages that every progress line must carry.
        String hex = "000102030405060708090a0b0c0d0e0f101112131415161718191a1b";
        List<JSONObject> status = run(CONNECT + "{'plugin':'YTB-BleFast','method':'openNotification','args':[{}]},"
                + "{'plugin':'YTB-BleFast','method':'printCmdFromHexstring','args':[{'hex_cmd':'" + hex + "','package_length':4,'speed':100}],"
                + "'wait':2500}");
        // Progress lines (as "101#index") and printer notices (aa01, aa00) are merged in arrival
        // order so that their relative order can be checked.
        List<String> flow = new ArrayList<>();
        for (JSONObject line : status) {
            if ("101".equals(line.getString("type"))) {
                assertEquals(7, line.getIntValue("totalPackages"));
                flow.add("101#" + line.getIntValue("currentIndex"));
            } else if ("100".equals(line.getString("type"))) {
                flow.add(line.getString("notice"));
            }
        }
        // the printer says stop after the 4th packet: the 5th goes only after it says go on
        assertEquals(flow.toString(), 9, flow.size());
        assertTrue(flow.toString(), flow.indexOf("101#4") < flow.indexOf("aa00") && flow.indexOf("aa01") < flow.indexOf("aa00")
                && flow.indexOf("aa00") < flow.indexOf("101#5") && flow.indexOf("101#5") < flow.indexOf("101#7"));
        // Despite the pause, the device must have received the whole command unchanged.
        assertTrue(out.contains("DEVICE GT01-0001 received " + hex));
    }

    @Test
    public void stopAndGoOnArrivingTogetherAreBothSeen() throws Exception {
        // This printer is set with 'pause':0; both notices must still be reported once each, aa01
        // before aa00.
        out = UniAppHost.run("{" + PHONE + "'devices':[{'kind':'ble-printer','name':'GT01-0001','address':'AA:BB:CC:00:00:01','pause':0}],"
                + "'calls':[" + START + CONNECT + "{'plugin':'YTB-BleFast','method':'openNotification','args':[{}]},"
                + "{'plugin':'YTB-BleFast','method':'printCmdFromHexstring','args':[{'hex_cmd':'000102030405060708090a0b0c0d0e0f1011',"
                + "'package_length':4,'speed':100}],'wait':1000}]}");
        List<String> notices = new ArrayList<>();
        for (JSONObject line : UniAppHost.lines(out, "KEEPALIVE YTB-BleFast.init")) {
            if ("100".equals(line.getString("type"))) {
                notices.add(line.getString("notice"));
            }
        }
        assertEquals("[aa01, aa00]", notices.toString());
    }

    @Test
    public void openNotificationOnAPrinterWithoutWriteWithoutResponse() throws Exception {
        // This printer is set with 'writeNoResponse':false; opening notifications must then report
        // type 109, and the 108 line must carry an empty w_uuid.
        out = UniAppHost.run("{" + PHONE + "'devices':[{'kind':'ble-printer','name':'GT01-0001','address':'AA:BB:CC:00:00:01',"
                + "'writeNoResponse':false}],'calls':[" + START + CONNECT + "{'plugin':'YTB-BleFast','method':'openNotification','args':[{}]}]}");
        List<JSONObject> status = UniAppHost.lines(out, "KEEPALIVE YTB-BleFast.init");
        List<String> types = types(status);
        assertTrue(types.toString(), types.contains("109"));
        assertEquals("", status.get(types.indexOf("108")).getString("w_uuid"));
    }

    @Test
    public void cancelPrintStopsThePrint() throws Exception {
        // Ten one-byte packages are sent and the cancel comes after 250; the last line must be
        // type 52, and fewer than ten progress lines show the print did not run to its end.
        List<String> types = types(run(CONNECT
                + "{'plugin':'YTB-BleFast','method':'printCmdFromHexstring','args':[{'hex_cmd':'00112233445566778899','package_length':1,'speed':100}],"
                + "'wait':250},{'plugin':'YTB-BleFast','method':'cancelPrint','args':[{}],'wait':1500}"));
        assertEquals("52", types.get(types.size() - 1));
        assertTrue(types.stream().filter("101"::equals).count() < 10);
    }

    @Test
    public void aCommandThatIsNotHexAnswers53() throws Exception {
        // "zz" is not hex, so the last status line must be type 53.
        List<JSONObject> status = run(CONNECT + "{'plugin':'YTB-BleFast','method':'printCmdFromHexstring','args':[{'hex_cmd':'12zz','speed':10}]}");
        assertEquals("53", status.get(status.size() - 1).getString("type"));
    }

    @Test
    public void aConnectTimeoutConnectsAgain() throws Exception {
        // This printer is set with 'busy':1 and the connect has overTime 400; the first attempt
        // must fail as 113 with ReconnectNums 2, and a 102 must follow it.
        out = UniAppHost.run("{" + PHONE + "'devices':[{'kind':'ble-printer','name':'GT01-0001','address':'AA:BB:CC:00:00:01','busy':1}],"
                + "'calls':[" + START + "{'plugin':'YTB-BleFast','method':'connectPrinter','args':[{'address':'AA:BB:CC:00:00:01',"
                + "'overTime':400}],'wait':1200}]}");
        List<JSONObject> status = UniAppHost.lines(out, "KEEPALIVE YTB-BleFast.init");
        List<String> types = types(status);
        JSONObject failed = status.get(types.indexOf("113"));
        assertEquals("连接失败:Timeout Exception Occurred!", failed.getString("msg"));
        assertEquals(2, failed.getIntValue("ReconnectNums"));
        assertTrue(types.toString(), types.indexOf("102") > types.indexOf("113"));
    }
}
