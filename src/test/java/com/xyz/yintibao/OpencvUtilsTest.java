package com.xyz.yintibao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.xyz.yintibao.library.ImageUtilsExample;
import com.xyz.yintibao.tools.ConvertUtils;

import io.dcloud.feature.uniapp.host.UniAppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The Robolectric runner supplies the Bitmap, BitmapFactory and display metrics that the pictures
 * and size checks rely on.
 */
@RunWith(RobolectricTestRunner.class)
public class OpencvUtilsTest {
    /**
     * The rule makes a fresh folder before each test and deletes it afterwards, so pictures from
     * one test never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A 200x100 picture: a grey ramp with a black square and a red mark. */
    private String picture(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The ramp always stays within 120..239 whatever the width: for width 200, x=0
                // gives 120 and x=199 gives 120+23880/200=239.
                int v = 120 + x * 120 / width;
                // The square covers columns and rows 20..59. In the 200x50 picture of
                // mergeStacksTheImages it is cut off at row 49.
                boolean square = x >= 20 && x < 60 && y >= 20 && y < 60;
                // The red mark takes rows 0..19 of columns 100..119, so it appears in every
                // picture height used here and never overlaps the square.
                boolean red = x >= 100 && x < 120 && y < 20;
                bitmap.setPixel(x, y, square ? Color.BLACK : red ? Color.rgb(220, 30, 30) : Color.rgb(v, v, v));
            }
        }
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the exact pixel values reach the plug-in; the quality argument
            // has no effect for PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** Runs OpencvUtils methods after initOpenCV and returns every final answer, in order. */
    private List<JSONObject> run(String... steps) throws Exception {
        // fastjson accepts the single quotes. Steps come in pairs: each odd element is placed
        // inside [] as the method's argument list, and an odd count of steps throws at steps[i +
        // 1].
        StringBuilder calls = new StringBuilder("{'calls':[{'plugin':'OpencvUtils','method':'initOpenCV'}");
        for (int i = 0; i < steps.length; i += 2) {
            calls.append(",{'plugin':'OpencvUtils','method':'").append(steps[i]).append("','args':[").append(steps[i + 1]).append("]}");
        }
        List<String> out = UniAppHost.run(calls.append("]}").toString());
        List<JSONObject> answers = new ArrayList<>();
        for (String line : out) {
            // Only final answers count; KEEPALIVE and ERROR lines are skipped. A method that fails
            // therefore yields no answer and shifts the later indexes.
            if (line.startsWith("CALLBACK OpencvUtils.")) {
                // "CALLBACK " fills indexes 0..8, so the space searched from 9 is the one after
                // the tag, and the JSON follows it.
                answers.add(JSON.parseObject(line.substring(line.indexOf(' ', 9) + 1)));
            }
        }
        // The first answer is initOpenCV's; if no answer came back at all, remove(0) throws
        // instead.
        assertEquals(0, answers.remove(0).getIntValue("code"));
        return answers;
    }

    private static void assertImage(JSONObject answer, String key, int width, int height) {
        assertEquals(0, answer.getIntValue("code"));
        Bitmap image = BitmapFactory.decodeFile(answer.getString(key));
        assertNotNull("decodes: " + answer, image);
        // Comparing "WxH" strings makes a failure show both sides at once.
        assertEquals(width + "x" + height, image.getWidth() + "x" + image.getHeight());
    }

    @Test
    public void indexTurnsScalesAndBinarisesInEachPrintMode() throws Exception {
        String p = picture(200, 100);
        List<JSONObject> a = run(
                "index", "{'image_path':'" + p + "','print_mode':'image','deg':90,'width':100,'height':200}",
                "index", "{'image_path':'" + p + "','print_mode':'text','deg':0,'width':384,'height':192}",
                "index", "{'image_path':'" + p + "','print_mode':'original','deg':180,'width':200,'height':100}");
        // Turning the 200x100 picture by 90 degrees matches the requested 100x200 output.
        assertImage(a.get(0), "image", 100, 200);
        assertImage(a.get(1), "image", 384, 192);
        assertImage(a.get(2), "image", 200, 100);
    }

    @Test
    public void v8sIndexSavesADitheredPng() throws Exception {
        String p = picture(200, 100);
        JSONObject a = run("v8sIndex", "{'image_path':'" + p + "','deg':90,'width':100,'height':200}").get(0);
        assertTrue(a.getString("image").endsWith(".png"));
        assertImage(a, "image", 100, 200);
    }

    @Test
    public void v8sPrintImageFillsThePrinterWidthAndPlacesAScaledImage() throws Exception {
        String p = picture(200, 100);
        List<JSONObject> a = run(
                "v8sPrintImage", "{'image_path':'" + p + "','scale':1,'left':0,'top':0,'rotate':0,'modified_px':384}",
                "v8sPrintImage", "{'image_path':'" + p + "','scale':0.5,'left':10,'top':5,'rotate':0,'modified_px':384}");
        assertImage(a.get(0), "image", 384, 192);
        // Fitting 200x100 to the 384 dots of modified_px gives 192 rows. Half scale gives 96 rows,
        // plus the 5 of top; left moves the image without changing the size.
        assertImage(a.get(1), "image", 384, 96 + 5);
    }

    @Test
    public void mergeStacksTheImages() throws Exception {
        String p = picture(200, 100);
        String q = picture(200, 50);
        // Both paths go in one comma-separated image_path. Stacking 100 and 50 rows at the shared
        // width gives 200x150.
        assertImage(run("merge", "{'image_path':'" + p + "," + q + "'}").get(0), "save_path", 200, 150);
    }

    @Test
    public void ditherResizes() throws Exception {
        assertImage(run("dither", "{'image_path':'" + picture(200, 100) + "','width':150,'height':75}").get(0), "image", 150, 75);
    }

    @Test
    public void enhancementsFitTheScreenWidth() throws Exception {
        String p = picture(200, 100);
        int screen = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
        List<JSONObject> a = run(
                "enhancePicture", "{'image_path':'" + p + "','is_adapter':true}",
                "enhanceText", "{'image_path':'" + p + "','cut_red':true,'cut_blue':false}");
        for (JSONObject answer : a) {
            // The expected height keeps the aspect ratio with integer division, e.g. a 320-pixel
            // screen gives 100*320/200=160.
            assertImage(answer, "image", screen, 100 * screen / 200);
        }
    }

    @Test
    public void rotateTurnsTheImage() throws Exception {
        assertImage(run("rotate", "{'image_path':'" + picture(200, 100) + "','rotate_deg':90}").get(0), "image", 100, 200);
    }

    @Test
    public void aPictureThatCannotBeReadAnswersMinus1() throws Exception {
        // Port 0 lets the system pick a free port, which getAddress() reports later.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = "not a picture".getBytes(StandardCharsets.UTF_8);
            // Status 200 makes the download succeed, so only decoding the body can fail.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            // The "/" context answers every path, so the name a.png only gives the URL a
            // picture-like ending.
            String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/a.png";
            List<JSONObject> a = run("rotate", "{'image_path':'" + url + "','rotate_deg':90}");
            // Exactly one answer remains after initOpenCV's: the failed rotate, with code -1.
            assertEquals(1, a.size());
            assertEquals(-1, a.get(0).getIntValue("code"));
        } finally {
            // Stopping in a finally block frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void handleImageScalesOntoThePrinterWidthWithMargins() throws Exception {
        String p = picture(200, 100);
        List<JSONObject> a = run(
                "handleImage", "{'image_path':'" + p + "','model':'V5','needDither':true,'print_mode':'image','top':10,'bottom':20,'scale':0.5}",
                "handleImage", "{'image_path':'" + p + "','model':'v5gpro','needDither':true,'print_mode':'text'}");
        // Scale 0.5 gives 96 rows of the 384-dot width, and top 10 plus bottom 20 add 30.
        assertImage(a.get(0), "image", 384, 96 + 30);
        // Without scale or margins, v5gpro text fills 576 dots, and 100*576/200 gives 288 rows.
        assertImage(a.get(1), "image", 576, 288);
    }

    private String hex(String picture, String model, String mode) throws Exception {
        // Every model gets the same placement arguments, so only model and print_mode change
        // between calls.
        return run("hex", "{'image_path':'" + picture + "','model':'" + model + "','print_mode':'" + mode
                + "','scale':1,'left':0,'top':0,'rotate':0,'modified_px':384}").get(0).getString("hex");
    }

    @Test
    public void hexStartsWithEachModelsHeader() throws Exception {
        String p = picture(200, 100);
        // the picture becomes 384x192 on every model here
        String v5 = hex(p, "v5", "image");
        assertTrue(v5.startsWith("1B2A218001"));
        // Lengths count hex characters, two per byte.
        assertEquals(8 * (10 + 384 * 6 + 8) + 6, v5.length());
        String v8 = hex(p, "v8", "text");
        // startsWith is case-sensitive, so the lower-case "c000" here and the upper-case "C000" of
        // v5x are both checked exactly as written.
        assertTrue(v8.startsWith("1D8230006800c000"));
        // That is 16 header characters plus 192 rows of 104 bytes.
        assertEquals(16 + 192 * 104 * 2, v8.length());
        assertTrue(hex(p, "v8pro", "image").startsWith("1D823000A000c000"));
        assertTrue(hex(p, "v10", "image").startsWith("1D823000D800c000"));
        String v7s = hex(p, "v7s", "image");
        assertTrue(v7s.startsWith("1D7630003000c000"));
        // Here the rows hold 48 bytes, 384 dots at eight per byte.
        assertEquals(16 + 192 * 48 * 2, v7s.length());
        String v5x = hex(p, "v5x", "text");
        assertTrue(v5x.startsWith("2221A9000200C000"));
        // Each of the 192 rows takes 112 characters, 96 of them its 48 data bytes, with 38 more
        // outside the rows.
        assertEquals(20 + 192 * (12 + 96 + 4) + 18, v5x.length());
        assertTrue(hex(p, "v5pro", "text").startsWith("1B2A214002"));
    }

    /** Every V5g command is 51 78 cmd 00 len 00 data crc8(data) FF; image lines hold 384 dots. */
    private static void assertV5gCommands(String hex) {
        // A truncated command makes the reads below run past the array and throw.
        byte[] b = ConvertUtils.hexString2Bytes(hex);
        int lines = 0;
        for (int i = 0; i < b.length; ) {
            assertEquals(0x51, b[i] & 0xFF);
            assertEquals(0x78, b[i + 1] & 0xFF);
            int cmd = b[i + 2] & 0xFF;
            // Only the low length byte is read; the layout in the doc comment puts zero after it.
            int len = b[i + 4] & 0xFF;
            // The CRC covers only the len data bytes that start six bytes into the command.
            assertEquals("crc at " + i, ConvertUtils.calcCrc8(b, i + 6, len), b[i + 6 + len]);
            assertEquals(0xFF, b[i + 7 + len] & 0xFF);
            if (cmd == 0xA2) {
                // A 0xA2 line carries 48 bytes, 384 dots at eight per byte.
                assertEquals(48, len);
                lines++;
            } else if (cmd == 0xBF) {
                int dots = 0;
                for (int j = 0; j < len; j++) {
                    // A 0xBF line counts dots in the low seven bits of each byte, ignoring the top
                    // bit. For example 7F 7F 7F 03 gives 127*3+3=384.
                    dots += b[i + 6 + j] & 0x7F;
                }
                assertEquals(384, dots);
                lines++;
            }
            // A command is 8 bytes of framing plus its data: two magic bytes, cmd, 00, len, 00,
            // CRC and FF. Commands other than A2 and BF are still checked for framing and CRC.
            i += 8 + len;
        }
        // Every image row must appear as exactly one line command, so the count must match the
        // picture's 192 rows.
        assertEquals(192, lines);
    }

    @Test
    public void hexForV5gBuildsCrcCheckedCommandsOfTheGt02Width() throws Exception {
        String p = picture(200, 100);
        String v5g = hex(p, "v5g", "image");
        // The fixed prefix pins the commands sent before the image rows.
        assertTrue(v5g.startsWith("5178A40001003399FF5178A6000B00AA551738445F5F5F44382CA1FF"));
        assertV5gCommands(v5g);
        // the 576-dot picture of v5gpro is fitted to the GT02's 384 dots
        assertV5gCommands(hex(p, "v5gpro", "text"));
    }

    @Test
    public void v5gCommandsGetTheirCrc() throws Exception {
        List<JSONObject> a = run("getV5gCRC8CMD", "{}",
                "getV5gCRC8CMD", "{'cmd_text':'81, 120, -92, 0, 1, 0, 49, 0, 0','offset':6,'len':1}",
                "getV5GSpeedPageCmd", "{}",
                "getV5GSpeedPageCmd", "{'cmd_text':'81, 120, -95, 0, 2, 0, 72, 0, 0, 0'}");
        // With no arguments, both methods produce the same default command.
        assertEquals("5178A10002003000F9FF", a.get(0).getString("hex_cmd"));
        assertEquals("5178A40001003197FF", a.get(1).getString("hex_cmd"));
        assertEquals("5178A10002003000F9FF", a.get(2).getString("hex_cmd"));
        assertEquals("5178A10002004800F3FF", a.get(3).getString("hex_cmd"));
    }

    @Test
    public void imageUtilsExampleGivesTheHeightAndBothImages() throws Exception {
        String p = picture(200, 100);
        List<String> out = ImageUtilsExample.run(p, "GT02");
        // These heights come from the 200x100 picture with model GT02.
        assertEquals("height 3", out.get(0));
        assertEquals("height of 100 dots 2", out.get(1));
        for (String line : out.subList(2, 4)) {
            // Each line reads "<label> <path>", so the path follows the first space; both saved
            // versions keep the 200x100 size.
            Bitmap image = BitmapFactory.decodeFile(line.substring(line.indexOf(' ') + 1));
            assertEquals(200, image.getWidth());
            assertEquals(100, image.getHeight());
        }
    }
}
