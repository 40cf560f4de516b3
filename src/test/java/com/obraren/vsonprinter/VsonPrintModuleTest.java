/*
 * Drives the Vson-Print plugin through UniAppHost against two simulated BLE printers, the named
 * one and one called Other-Printer. init is called first, so its keep-alive lines carry the status
 * updates that each test checks. The tests cover scanning, connecting, argument errors, a reply
 * that arrives in pieces, and printing an image whose received bytes are decoded and compared
 * pixel by pixel.
 */
package com.obraren.vsonprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.alibaba.fastjson.JSONObject;
import com.pritarel.ptlib.printer.VsonPtBlue;
import com.xyz.yintibao.tools.ConvertUtils;

import io.dcloud.feature.uniapp.host.UniAppHost;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VsonPrintModuleTest {
    private static final String NAME = "95A1B2C3#D4E5F6A7B";
    /**
     * Connects to the named printer; one test replaces its wait value, and the trailing comma lets
     * further calls follow.
     */
    private static final String CONNECT = "{'plugin':'Vson-Print','method':'connectPrinter','args':[{'ble_address':'AA:BB:CC:00:00:02'}],'wait':1000},";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private List<String> out;

    @After
    public void printerAppEnds() {
        VsonPtBlue.getInstance().doFinishExit();
    }

    private List<JSONObject> run(int dots, String calls) throws Exception {
        return run("'dots':" + dots, "", calls);
    }

    /** The printer's and the other printer's specs get the extra fields. */
    private List<JSONObject> run(String printer, String other, String calls) throws Exception {
        out = UniAppHost.run("{'phone':{'bluetooth':true},'devices':[{'kind':'vson-printer','name':'" + NAME
                + "','address':'AA:BB:CC:00:00:02'," + printer + "},{'kind':'vson-printer','name':'Other-Printer',"
                + "'address':'AA:BB:CC:00:00:05'" + other + "}],'calls':[{'plugin':'Vson-Print','method':'init','args':[{}]}," + calls + "]}");
        // Returns the init keep-alive lines, which carry each status update with its type.
        return UniAppHost.lines(out, "KEEPALIVE Vson-Print.init");
    }

    private static List<Integer> types(List<JSONObject> status) {
        List<Integer> types = new ArrayList<>();
        for (JSONObject line : status) {
            types.add(line.getInteger("type"));
        }
        return types;
    }

    /**
     * index counts that method's callback answers in the order they came.
     */
    private JSONObject answer(String method, int index) {
        return UniAppHost.lines(out, "CALLBACK Vson-Print." + method).get(index);
    }

    /** Black where x < 8, on the first line, and on a diagonal; white elsewhere. */
    private static boolean dark(int x, int y) {
        return x < 8 || y == 0 || x == y * 3;
    }

    @Test
    public void searchListsOnlyVsonPrintersUntilTheScanEnds() throws Exception {
        // The status types must come in exactly this order, and the third status line carries the
        // named printer.
        List<JSONObject> status = run(384, "{'plugin':'Vson-Print','method':'searchBlePrinter','args':[{}],'wait':6500}");
        assertEquals("[0, 1, 4, 2, 3]", types(status).toString());
        assertEquals(NAME, status.get(2).getString("ble_name"));
        assertEquals("AA:BB:CC:00:00:02", status.get(2).getString("ble_address"));
    }

    @Test
    public void connectReportsTheNameAndThePrinterResolution() throws Exception {
        // another device's link drops meanwhile: the printer stays connected
        List<JSONObject> status = run("'dots':576", ",'drop':1200", CONNECT + "{'plugin':'Vson-Print','method':'getPrinterResolution',"
                + "'args':[{}],'wait':500},{'plugin':'Vson-Print','method':'queryConnectStatus','args':[{}]}");
        // The exact list shows that the other device's drop adds no status line; the resolution
        // must match the 576 dots given.
        assertEquals("[0, 5, 10]", types(status).toString());
        assertEquals(NAME, status.get(2).getString("ble_name"));
        assertEquals(576, answer("getPrinterResolution", 0).getIntValue("resolution"));
        assertEquals(1, answer("queryConnectStatus", 0).getIntValue("status"));
    }

    @Test
    public void mistakesTheModuleChecks() throws Exception {
        // The calls are: resolution before any connection, a connect to Other-Printer, an empty
        // image path, then after connecting a file that does not exist.
        run(384, "{'plugin':'Vson-Print','method':'getPrinterResolution','args':[{}]},"
                + "{'plugin':'Vson-Print','method':'connectPrinter','args':[{'ble_address':'AA:BB:CC:00:00:05'}]},"
                + "{'plugin':'Vson-Print','method':'printImageFromPath','args':[{'image_path':''}]}," + CONNECT
                + "{'plugin':'Vson-Print','method':'printImageFromPath','args':[{'image_path':'" + folder.getRoot() + "/none.png'}]}");
        // Answers are indexed per method, so printImageFromPath 0 is the empty path and 1 is the
        // missing file.
        assertEquals(-1, answer("getPrinterResolution", 0).getIntValue("code"));
        assertEquals("获取蓝牙名字失败", answer("connectPrinter", 0).getString("msg"));
        assertEquals("图片地址不能为空", answer("printImageFromPath", 0).getString("msg"));
        assertEquals(-1, answer("printImageFromPath", 0).getIntValue("code"));
        assertEquals("图片读取失败", answer("printImageFromPath", 1).getString("msg"));
        assertEquals(-1, answer("printImageFromPath", 1).getIntValue("code"));
    }

    @Test
    public void aReplyInPiecesFailsTheConnectionWithoutACrash() throws Exception {
        // The printer sends its reply in fragments, and the connect waits 3000 instead of 1000.
        List<JSONObject> status = run("'fragment':true", "", CONNECT.replace("1000", "3000"));
        assertTrue(types(status).toString(), types(status).contains(8));
        assertTrue(UniAppHost.lines(out, "ERROR Vson-Print.connectPrinter").isEmpty());
    }

    @Test
    public void printSendsTheImageRowsAndEndsWithOnFinish() throws Exception {
        Bitmap image = Bitmap.createBitmap(384, 10, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 384; x++) {
                image.setPixel(x, y, dark(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        // Its grey is (200*299 + 200*587 + 200*114) / 1000 = 200, and dark(200, 5) is false, so
        // the expected bit stays 0.
        image.setPixel(200, 5, Color.rgb(200, 200, 200)); // light grey, above the threshold: printed white
        File file = folder.newFile("label.png");
        try (FileOutputStream stream = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        List<JSONObject> status = run(384, CONNECT + "{'plugin':'Vson-Print','method':'printImageFromPath','args':[{'image_path':'file://"
                + file.getPath() + "'}],'wait':5000}");
        assertEquals("将要开始打印", UniAppHost.lines(out, "KEEPALIVE Vson-Print.printImageFromPath").get(0).getString("msg"));
        List<Integer> types = types(status);
        assertTrue(types.toString(), types.indexOf(11) < types.indexOf(12) && types.indexOf(12) < types.indexOf(13));
        // The bytes the printer received, as hex after the line's "DEVICE ", the name and 10
        // further characters.
        String received = out.stream().filter(l -> l.startsWith("DEVICE " + NAME)).findFirst().get().substring(NAME.length() + 17);
        byte[] rows = ConvertUtils.hexString2Bytes(received);
        // 4 header bytes plus 4 lines of 384 / 8 = 48 bytes gives 196 bytes per row.
        int rowLength = 4 + 4 * 48;
        // three rows of the image (4 + 4 + 2 lines), then 80 one-line feed rows for 10 mm of paper
        assertEquals((3 + 80) * rowLength, rows.length);
        for (int y = 0; y < 10; y++) {
            int row = y / 4 * rowLength;
            assertEquals(3, rows[row]);
            assertEquals(y < 8 ? 4 : 2, rows[row + 3]);
            for (int x = 0; x < 384; x++) {
                // Checks line y % 4 of its row, byte x / 8, bit 0x80 >> (x % 8); e.g. x = 9 is
                // byte 1, mask 0x40.
                boolean bit = (rows[row + 4 + (y % 4) * 48 + x / 8] & (0x80 >> (x % 8))) != 0;
                assertEquals("pixel " + x + "," + y, dark(x, y), bit);
            }
        }
        // The first feed row after the image carries a single line.
        assertEquals(1, rows[3 * rowLength + 3]);
    }
}
