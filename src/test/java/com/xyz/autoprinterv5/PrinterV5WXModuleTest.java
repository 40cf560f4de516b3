/*
 * Tests the AutoPrinterV5 plugin against a simulated phone with three SPP printers, where only the
 * one at ...:03 is given a battery level. run builds the script with a chosen grant list. answers
 * collects the callback lines for one method, and received reads the bytes that Yintibao-V5-0001
 * logged. The tests cover init's permission check, search filtering, connecting, command and image
 * printing, the battery query and the refusal of bad print requests.
 */
package com.xyz.autoprinterv5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.host.UniAppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrinterV5WXModuleTest {
    /**
     * Grants location, camera and storage, the three permissions whose absence the init message
     * names.
     */
    private static final String ALL = "['android.permission.ACCESS_FINE_LOCATION','android.permission.CAMERA','android.permission.WRITE_EXTERNAL_STORAGE']";
    private static final String CONNECT = "{'plugin':'AutoPrinterV5','method':'connectPrinter','args':[{'ble_address':'AA:BB:CC:00:00:03'}],'wait':500},";
    /**
     * Every byte string the first printer receives in these tests must begin with this prefix.
     */
    private static final String CLEAR = "10140801031401060208";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private List<String> out;

    private void run(String grant, String calls) throws Exception {
        out = UniAppHost.run("{'phone':{'bluetooth':true,'gps':true,'grant':" + grant + "},'devices':["
                + "{'kind':'spp-printer','name':'Yintibao-V5-0001','address':'AA:BB:CC:00:00:03','battery':76},"
                + "{'kind':'spp-printer','name':'OtherPrinter','address':'AA:BB:CC:00:00:04'},"
                + "{'kind':'spp-printer','name':'Yintibao-V5-0002LE','address':'AA:BB:CC:00:00:06'}],'calls':[" + calls + "]}");
    }

    private List<JSONObject> answers(String method) {
        return UniAppHost.lines(out, "CALLBACK AutoPrinterV5." + method);
    }

    private String received() {
        String prefix = "DEVICE Yintibao-V5-0001 received ";
        // findFirst().get() throws NoSuchElementException if the printer logged nothing, which
        // fails the test.
        return out.stream().filter(l -> l.startsWith(prefix)).findFirst().get().substring(prefix.length());
    }

    @Test
    public void initChecksBluetoothLocationAndPermissions() throws Exception {
        run(ALL, "{'plugin':'AutoPrinterV5','method':'init','args':[{}]}");
        assertEquals("1", answers("init").get(0).getString("status"));
    }

    @Test
    public void initWithoutAPermissionAnswersMinus1() throws Exception {
        // Only location is granted, so init must refuse.
        run("['android.permission.ACCESS_FINE_LOCATION']", "{'plugin':'AutoPrinterV5','method':'init','args':[{}]}");
        assertEquals("-1", answers("init").get(0).getString("status"));
        assertEquals("请检查位置、相机、读写权限是否开启！", answers("init").get(0).getString("msg"));
    }

    @Test
    public void searchListsYintibaoPrintersOnly() throws Exception {
        run(ALL, "{'plugin':'AutoPrinterV5','method':'searchBlePrinter','args':[{}],'wait':500}");
        // The first line carries flag 0 and the second lists Yintibao-V5-0001; OtherPrinter and
        // Yintibao-V5-0002LE must not be listed.
        List<JSONObject> found = UniAppHost.lines(out, "KEEPALIVE AutoPrinterV5.searchBlePrinter");
        assertEquals(2, found.size());
        assertEquals("0", found.get(0).getString("flag"));
        assertEquals("Yintibao-V5-0001", found.get(1).getString("ble_name"));
        assertEquals("AA:BB:CC:00:00:03", found.get(1).getString("ble_address"));
    }

    @Test
    public void connectAndDisconnect() throws Exception {
        // The first connect goes to ...:99, which is not among the devices, and must fail with -1
        // before the real connect answers 0 with flag 1.
        run(ALL, CONNECT.replace("00:03", "00:99") + CONNECT
                + "{'plugin':'AutoPrinterV5','method':'queryConnectStatus','args':[{}]},"
                + "{'plugin':'AutoPrinterV5','method':'disconnectPrinter','args':[{}]},"
                + "{'plugin':'AutoPrinterV5','method':'queryConnectStatus','args':[{}]}");
        assertEquals("-1", answers("connectPrinter").get(0).getString("code"));
        assertEquals("0", answers("connectPrinter").get(1).getString("code"));
        assertEquals("1", answers("connectPrinter").get(1).getString("flag"));
        assertEquals(1, answers("queryConnectStatus").get(0).getIntValue("status"));
        assertEquals(0, answers("queryConnectStatus").get(1).getIntValue("status"));
    }

    @Test
    public void printCmdSendsTheBytesAfterTheBufferClear() throws Exception {
        // The lone trailing digit of "1b401d5" must be sent as byte 05, giving 1b 40 1d 05 after
        // CLEAR.
        run(ALL, CONNECT + "{'plugin':'AutoPrinterV5','method':'printCmdFromHexstring','args':[{'hex_cmd':'1b401d5'}],'wait':500}");
        assertEquals("0", answers("printCmdFromHexstring").get(0).getString("code"));
        assertEquals(CLEAR + "1b401d05", received());
    }

    @Test
    public void printImageSendsARasterOfItsSize() throws Exception {
        Bitmap image = Bitmap.createBitmap(16, 3, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        image.setPixel(0, 0, Color.BLACK);
        image.setPixel(9, 2, Color.BLACK);
        File file = folder.newFile("ticket.png");
        try (FileOutputStream stream = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        run(ALL, CONNECT + "{'plugin':'AutoPrinterV5','method':'printImageFromPath','args':[{'image_path':'" + folder.getRoot() + "/none.png'}]},"
                + "{'plugin':'AutoPrinterV5','method':'printImageFromPath','args':[{'image_path':'file://" + file + "'}],'wait':800}");
        // a picture that cannot be read answers -1 and leaves the printer free for the next
        assertEquals("-1", answers("printImageFromPath").get(0).getString("code"));
        assertEquals("0", answers("printImageFromPath").get(1).getString("code"));
        // GS v 0, 2 bytes a line, 3 lines
        assertEquals("1d76300002000300" + "8000" + "0000" + "0040", received());
    }

    @Test
    public void queryBatteryLevelAsksThePrinter() throws Exception {
        run(ALL, CONNECT + "{'plugin':'AutoPrinterV5','method':'queryBatteryLevel','args':[{}],'wait':500}");
        // The answer must match the battery value the script gives the printer at ...:03.
        assertEquals(76, answers("queryBatteryLevel").get(0).getIntValue("battery"));
    }

    @Test
    public void printingNeedsAPrinterAndACommand() throws Exception {
        // The first command comes before any connect and must answer -100; after connecting, an
        // empty command must answer -200 and '1b4g' must be refused as not hex.
        run(ALL, "{'plugin':'AutoPrinterV5','method':'printCmdFromHexstring','args':[{'hex_cmd':'1b40'}]}," + CONNECT
                + "{'plugin':'AutoPrinterV5','method':'printCmdFromHexstring','args':[{'hex_cmd':''}]},"
                + "{'plugin':'AutoPrinterV5','method':'printCmdFromHexstring','args':[{'hex_cmd':'1b4g'}]},"
                + "{'plugin':'AutoPrinterV5','method':'printCmdFromHexstring','args':[{'hex_cmd':'0a'}],'wait':500}");
        List<JSONObject> answers = answers("printCmdFromHexstring");
        assertEquals("-100", answers.get(0).getString("code"));
        assertEquals("-200", answers.get(1).getString("code"));
        assertEquals("指令字符串不是十六进制", answers.get(2).getString("msg"));
        // an empty or a wrong command leaves the printer free for the next
        assertEquals("0", answers.get(3).getString("is_writing"));
        assertTrue(received().endsWith("0a"));
    }
}
