/*
 * Prepares pictures for printing and hands the results to Weex JavaScript. The image entry points
 * read a JSON argument object and load the picture through imagePathToBitmap, downloading it first
 * when the path starts with http. They then rotate, resize or pad it, and mostly reduce it to
 * black and white by Sierra dithering, adaptive thresholding or a global threshold. The result is
 * saved under the app's external cache and its path returned, or packed by a getBitMapHex variant
 * into a per-model hex string. Most entry points first store their callback in jsCallback, which
 * debug and the load-failure path reply through; isInitDebug makes most OpenCV steps skip their
 * work.
 */
package com.xyz.yintibao;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.xyz.yintibao.library.V5g;
import com.xyz.yintibao.library.V5gCMD;
import com.xyz.yintibao.tools.ConvertUtils;
import com.xyz.yintibao.tools.OperationEnum;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class OpencvUtilsWXModule extends WXSDKEngine.DestroyableModule implements OperationEnum {

    /**
     * Log tag for every Log.i call here; it is public, static and not final, so other code can
     * change it for all instances.
     */
    public static String TAG = "YINTIBAO";
    /**
     * Holds the callback of the most recent entry point that assigned it. debug sends progress
     * messages through it with invokeAndKeepAlive, and imagePathToBitmap reports load failures
     * through it, so both need it set first. initOpenCV, getV5gCRC8CMD and getV5GSpeedPageCmd
     * never assign it.
     */
    private JSCallback jsCallback;
    /**
     * Fixed version string returned in the version key by v8sIndex, v8sPrintImage, getV5gCRC8CMD
     * and getV5GSpeedPageCmd.
     */
    private String version = "2022010502";

    /**
     * Set by initOpenCV to whether the native OpenCV library loaded. It starts true, so calls made
     * before initOpenCV take the OpenCV paths. Once false, bitmapToMat returns an empty Mat;
     * gamma, threshold, adaptiveThreshold and getFlyodBitmap return their input; threshold(Mat)
     * returns null; SierraDithering copies the Mat into a bitmap without dithering.
     */
    private boolean isInitDebug = true;

    /**
     * Loads the OpenCV native library bundled with the app and reports code 0 on success or -1 on
     * failure, recording the outcome in isInitDebug. It replies through its own parameter, not the
     * shared field.
     */
    @JSMethod(uiThread = false)
    public void initOpenCV(JSCallback jsCallback) {
        boolean status = OpenCVLoader.initDebug();
        isInitDebug = status;
        JSONObject result = new JSONObject();
        result.put("code", status ? 0 : -1);
        jsCallback.invoke(result);
    }

    /**
     * Generic pipeline: load, rotate when deg is non-zero, stretch to exactly width by height,
     * convert according to print_mode, and save as JPEG through save_image(Bitmap). Replies code 0
     * with the file path in image, or -1 when saving failed.
     */
    @JSMethod(uiThread = false)
    public void index(JSONObject jsondata, JSCallback jsCallback) {
        this.jsCallback = jsCallback;
        String image_path = jsondata.getString("image_path");
        String print_mode = jsondata.getString("print_mode");
        // getInteger returns a boxed Integer that is unboxed here, so deg, width and height are
        // required keys.
        int rotate_deg = jsondata.getInteger("deg");
        int target_width = jsondata.getInteger("width");
        int target_height = jsondata.getInteger("height");
        debug("jsondata", jsondata.toString());
        Bitmap bitmap = imagePathToBitmap(image_path, true);
        if (rotate_deg != 0) {
            bitmap = rotateBitmap2(bitmap, rotate_deg);
        }
        // Both target dimensions are applied as given, so the aspect ratio is kept only if the
        // caller computed height from width.
        bitmap = resize(bitmap, target_width, target_height);

        // image dithers, text thresholds adaptively and original applies the global threshold. Any
        // other print_mode value saves the resized picture with its colours, and print_mode must
        // be present because equals is called on it.
        if (print_mode.equals("image")) {
            bitmap = getFlyodBitmap(bitmap);
        } else if (print_mode.equals("text")) {
            bitmap = adaptiveThreshold(bitmap);
        } else if (print_mode.equals("original")) {
            bitmap = threshold(bitmap);
        }

        String save_path = save_image(bitmap);
        JSONObject result = new JSONObject();
        if (save_path != null && !save_path.isEmpty()) {
            result.put("code", 0);
            result.put("image", save_path);
        } else {
            result.put("code", -1);
        }
        this.jsCallback.invoke(result);
    }

    /**
     * Same load, rotate and resize steps as index, but it always dithers and saves a PNG through
     * save_image(Bitmap, String); the reply also carries version.
     */
    @JSMethod(uiThread = false)
    public void v8sIndex(JSONObject jsondata, JSCallback jsCallback) {
        this.jsCallback = jsCallback;
        String image_path = jsondata.getString("image_path");
        int rotate_deg = jsondata.getInteger("deg");
        int target_width = jsondata.getInteger("width");
        int target_height = jsondata.getInteger("height");
        debug("jsondata", jsondata.toString());
        Bitmap bitmap = imagePathToBitmap(image_path, true);
        if (rotate_deg != 0) {
            bitmap = rotateBitmap2(bitmap, rotate_deg);
        }
        bitmap = resize(bitmap, target_width, target_height);

        bitmap = getFlyodBitmap(bitmap);

        // The PNG is grayscale because this overload converts to one channel before writing.
        String save_path = save_image(bitmap, "png");
        JSONObject result = new JSONObject();
        if (save_path != null && !save_path.isEmpty()) {
            result.put("code", 0);
            result.put("image", save_path);
        } else {
            result.put("code", -1);
        }
        result.put("version", version);
        this.jsCallback.invoke(result);
    }

    /**
     * Prepares a picture for a printer modified_px pixels wide. The image is rotated when rotate
     * is non-zero and scaled to modified_px times scale with its aspect kept. For scale below 1 it
     * is then placed at (left, top) on a white full-width canvas, before dithering and saving as a
     * PNG.
     */
    @JSMethod(uiThread = false)
    public void v8sPrintImage(JSONObject jsondata, JSCallback jsCallback) {
        this.jsCallback = jsCallback;
        debug("hex", "start");
        String image_path = jsondata.getString("image_path");

        double scale = jsondata.getDouble("scale");
        int left = jsondata.getInteger("left");
        int top = jsondata.getInteger("top");
        int rotate = jsondata.getInteger("rotate");
        int modified_px = jsondata.getInteger("modified_px");

        Bitmap bitmap = imagePathToBitmap(image_path, true);
        if (rotate != 0) {
            bitmap = rotateBitmap2(bitmap, rotate);
        }
        // Example: an 800 by 600 image with modified_px 384 and scale 0.5 gives width 192 and
        // height (600 * 384 / 800) * 0.5 = 288 * 0.5 = 144; the inner product uses integer
        // division before scaling. At scale 1, a picture already 384 wide is left untouched.
        if (bitmap.getWidth() != modified_px || scale < 1) {
            bitmap = resize(bitmap, (int) (modified_px * scale),
                    (int) ((bitmap.getHeight() * modified_px / bitmap.getWidth()) * scale));
        }

        if (scale < 1) {
            // In the example above the white canvas is 384 wide and 144 + top high, with the
            // shrunken picture drawn at (left, top); anything past the right edge is clipped.
            bitmap = getScaleBitmap(bitmap, modified_px, left, top);
        }

        bitmap = getFlyodBitmap(bitmap);

        String save_path = save_image(bitmap, "png");
        // The file is already written, so the bitmap's pixel memory can be freed before the reply
        // is built.
        bitmap.recycle();
        JSONObject result = new JSONObject();
        if (save_path != null && !save_path.isEmpty()) {
            result.put("code", 0);
            result.put("image", save_path);
        } else {
            result.put("code", -1);
        }
        result.put("version", version);
        this.jsCallback.invoke(result);
    }

    /**
     * Stacks several images vertically into one JPEG and replies with its path under save_path
     * rather than image. image_path holds paths separated by commas with no trimming, so spaces
     * after commas stay part of each path. The existence checks only log; a missing file still
     * fails inside imagePathToBitmap, which replies -1 and throws.
     */
    @JSMethod(uiThread = false)
    public void merge(JSONObject jsondata, JSCallback jsCallback) {
        this.jsCallback = jsCallback;
        Bitmap bitmap = null;
        String img_path_arr_str = jsondata.getString("image_path");
        debug("img_path_arr_str", img_path_arr_str);
        String[] image_path = img_path_arr_str.split(",");
        for (int i = 0; i < image_path.length; i++) {
            debug("path", image_path[i]);
            File file = new File(image_path[i]);
            if (file.exists()) {
                debug("file exists", image_path[i]);
                Log.i(TAG, "merge: 文件存在:" + image_path[i]);
            } else {
                debug("file not exists", image_path[i]);
                Log.i(TAG, "merge: 文件不存在:" + image_path[i]);
            }

            Bitmap bitmap_1 = imagePathToBitmap(image_path[i], true);
            debug("imagePathToBitmap", "OK");
            // The first image seeds the result and each later one is appended below the
            // accumulated bitmap, so the output width is that of the first image.
            if (i == 0) {
                bitmap = bitmap_1;
            } else {
                bitmap = mergeBitmap(bitmap, bitmap_1);
            }
        }

        String save_path = save_image(bitmap);
        debug("save_path", save_path);
        JSONObject result = new JSONObject();
        if (save_path != null && !save_path.isEmpty()) {
            result.put("code", 0);
            result.put("save_path", save_path);
        } else {
            result.put("code", -1);
        }
        jsCallback.invoke(result);
    }

    /**
     * Returns a new RGB_565 bitmap as wide as the first input and as tall as both together, with
     * the second drawn directly under the first. A second image wider than the first is clipped on
     * the right, and neither input is recycled.
     */
    public Bitmap mergeBitmap(Bitmap firstBitmap, Bitmap secondBitmap) {
        //生成一个新长度和宽度的白板，以下操作需要使用Canvas在这上面绘制
        Bitmap bitmap = Bitmap.createBitmap(firstBitmap.getWidth(), firstBitmap.getHeight() + secondBitmap.getHeight(), Bitmap.Config.RGB_565);
        debug("height:", "height_1:" + firstBitmap.getHeight() + "," + "height_2:" + secondBitmap.getHeight());
        //生成画布
        Canvas canvas = new Canvas(bitmap);
        //绘制图片
        canvas.drawBitmap(firstBitmap, 0, 0, null);

        canvas.drawBitmap(secondBitmap, 0, firstBitmap.getHeight(), null);
        debug("合并完成", "OK");
        return bitmap;
    }

    /**
     * Dithers a picture stretched to exactly width by height and saves it as JPEG. Unlike index,
     * there is no rotation step.
     */
    @JSMethod(uiThread = false)
    public void dither(JSONObject jsondata, JSCallback jsCallback) {
        this.jsCallback = jsCallback;
        String image_path = jsondata.getString("image_path");
        int target_width = jsondata.getInteger("width");
        int target_height = jsondata.getInteger("height");

        Bitmap bitmap = imagePathToBitmap(image_path, true);

        bitmap = resize(bitmap, target_width, target_height);

        bitmap = getFlyodBitmap(bitmap);

        String save_path = save_image(bitmap);
        JSONObject result = new JSONObject();
        if (save_path != null && !save_path.isEmpty()) {
            result.put("code", 0);
            result.put("image", save_path);
        } else {
            result.put("code", -1);
        }
        this.jsCallback.invoke(result);
    }

    /**
     * Fits the picture to the screen width, keeping its aspect ratio, then binarises it:
     * adaptively when is_adapter is true, otherwise with the global threshold. is_adapter is read
     * through getBoolean and unboxed, so it must be present.
     */
    @JSMethod(uiThread = false)
    public void enhancePicture(JSONObject jsondata, JSCallback jsCallback) {
        this.jsCallback = jsCallback;
        debug("enhancePicture", "start");
        debug("jsondata", jsondata.toString());
        String image_path = jsondata.getString("image_path");
        boolean is_adapter = jsondata.getBoolean("is_adapter");
        Bitmap bitmap = imagePathToBitmap(image_path, true);
        // widthPixels is the current display width, so the output size depends on the device and
        // its orientation.
        int width_px = mWXSDKInstance.getContext().getResources().getDisplayMetrics().widthPixels;
        // Example: a 1080-pixel-wide screen and a 2160 by 1440 image give scale_x 0.5 and
        // target_height 720.
        float scale_x = width_px * 1.0f / bitmap.getWidth();
        int target_height = (int) (bitmap.getHeight() * scale_x);
        bitmap = resize(bitmap, width_px, target_height);
        if (is_adapter) {
            bitmap = adaptiveThreshold(bitmap);
        } else {
            bitmap = threshold(bitmap);
        }
        String save_path = save_image(bitmap);

        JSONObject result = new JSONObject();
        if (save_path != null && !save_path.isEmpty()) {
            result.put("code", 0);
            result.put("image", save_path);
        } else {
            result.put("code", -1);
        }
        jsCallback.invoke(result);
    }

    /**
     * Text-enhancement variant: fits the image to the screen width like enhancePicture, then runs
     * getBinaryBitmap, optionally removing red and/or blue stamp colours. Missing cut_red or
     * cut_blue keys read as false through getBooleanValue.
     */
    @JSMethod(uiThread = false)
    public void enhanceText(JSONObject jsondata, JSCallback jsCallback) {
        this.jsCallback = jsCallback;
        debug("enhanceText", "start");
        debug("jsondata", jsondata.toString());
        String image_path = jsondata.getString("image_path");
        boolean is_red = jsondata.getBooleanValue("cut_red");
        boolean is_blue = jsondata.getBooleanValue("cut_blue");
        // The default sensitivity is 39. getBinaryBitmap adds 9, so the adaptive threshold
        // constant becomes 48, and larger values turn more faint pixels white.
        int slide_value = 39;
        if (jsondata.containsKey("slide_value")) {
            slide_value = jsondata.getInteger("slide_value");
        }
        Bitmap bitmap = imagePathToBitmap(image_path, true);
        int width_px = mWXSDKInstance.getContext().getResources().getDisplayMetrics().widthPixels;
        float scale_x = width_px * 1.0f / bitmap.getWidth();
        int target_height = (int) (bitmap.getHeight() * scale_x);

        bitmap = resize(bitmap, width_px, target_height);
        bitmap = getBinaryBitmap(bitmap, is_red, is_blue, slide_value);

        String save_path = save_image(bitmap);
        JSONObject result = new JSONObject();
        if (save_path != null && !save_path.isEmpty()) {
            result.put("code", 0);
            result.put("image", save_path);
        } else {
            result.put("code", -1);
        }
        jsCallback.invoke(result);
    }

    /**
     * Rotates by rotate_deg and saves as JPEG. Only 90, 180 and 270 degrees, or their negatives,
     * change the image; other angles save it as loaded.
     */
    @JSMethod(uiThread = false)
    public void rotate(JSONObject jsondata, JSCallback jsCallback) {
        this.jsCallback = jsCallback;
        debug("rotate", "start");
        debug("jsondata", jsondata.toString());
        String image_path = jsondata.getString("image_path");
        int rotate_deg = jsondata.getInteger("rotate_deg");
        Bitmap bitmap = imagePathToBitmap(image_path, true);

        bitmap = rotateBitmap2(bitmap, rotate_deg);
        String save_path = save_image(bitmap);

        JSONObject result = new JSONObject();
        if (save_path != null && !save_path.isEmpty()) {
            result.put("code", 0);
            result.put("image", save_path);
        } else {
            result.put("code", -1);
        }
        jsCallback.invoke(result);
    }

    /**
     * Resizes a picture to the print width of a model, pads it, optionally binarises it, then
     * saves a JPEG. Every key except image_path is optional, with defaults: model v5, print_mode
     * text, scale 1, top and bottom 0, needDither false and modified_px 0.
     */
    @JSMethod(uiThread = false)
    public void handleImage(JSONObject jsondata, JSCallback jsCallback) {
        this.jsCallback = jsCallback;
        String image_path = jsondata.getString("image_path");
        String model = "v5";
        if (jsondata.containsKey("model")) {
            model = jsondata.getString("model").toLowerCase();
        }
        String print_mode = "text";
        if (jsondata.containsKey("print_mode")) {
            print_mode = jsondata.getString("print_mode");
        }
        double scale = 1.0;
        if (jsondata.containsKey("scale")) {
            scale = jsondata.getDouble("scale");
        }

        int bottom = 0;
        if (jsondata.containsKey("bottom")) {
            bottom = jsondata.getInteger("bottom");
        }
        int top = 0;
        if (jsondata.containsKey("top")) {
            top = jsondata.getInteger("top");
        }

        Boolean needDither = false;
        if (jsondata.containsKey("needDither")) {
            needDither = jsondata.getBoolean("needDither");
        }

        int modified_px = 0;
        if (jsondata.containsKey("modified_px")) {
            modified_px = jsondata.getInteger("modified_px");
        }

        // Fixed-width models get 384 or 576 pixels, and the variable-width group takes
        // modified_px. A model in none of the lists, or a variable-width model without
        // modified_px, leaves the width at 0.
        int dpi_px_ = 0;
        if ("v5x".equals(model) || "v5g".equals(model) || model.equals("v6") || model.equals("v5") || model.equals("v5n")) {
            dpi_px_ = 384;
        } else if ("v5gpro".equals(model) || model.equals("v6pro") || model.equals("v5pro") || model.equals("v5npro")) {
            dpi_px_ = 576;
        } else if (model.equals("v8s") || model.equals("v8spro") || model.equals("v7") || model.equals("v7pro") || model.equals("v8") || model.equals("v8pro") || model.equals("v10") || model.equals("v7s") || model.equals("v7spro")) {
            dpi_px_ = modified_px;
        }

        // only v5g with an explicit width overrides the model's width
        if ("v5g".equals(model) && modified_px != 0) {
            dpi_px_ = modified_px;
        }

        Bitmap bitmap = imagePathToBitmap(image_path, true);

        // Scales to the print width while keeping the aspect ratio, using integer division: a 1000
        // by 750 image at width 384 becomes 384 by 288.
        if (bitmap.getWidth() != dpi_px_) {
            bitmap = resize(bitmap, dpi_px_, bitmap.getHeight() * dpi_px_ / bitmap.getWidth());
        }
        // The picture is always padded. Even at scale 1, where the side margins are 0, the canvas
        // still gains the top and bottom white rows.
        bitmap = getScaleBitmap(bitmap, scale, dpi_px_, top, bottom);
        // Without needDither the picture keeps its colours. With it, only print_mode image or text
        // changes anything.
        if (needDither) {
            if (print_mode.equals("image")) {
                bitmap = getFlyodBitmap(bitmap);
            } else if (print_mode.equals("text")) {
                bitmap = adaptiveThreshold(bitmap);
            }
        }
        String save_path = save_image(bitmap);
        bitmap.recycle();
        JSONObject result = new JSONObject();
        if (save_path != null && !save_path.isEmpty()) {
            result.put("code", 0);
            result.put("image", save_path);
        } else {
            result.put("code", -1);
        }
        jsCallback.invoke(result);
    }

    /**
     * Turns a picture into hex print data for one printer model. Required keys are image_path,
     * model, print_mode, scale, left, top and rotate. print_quelity, print_speed, blePrexName,
     * energy and modified_px fall back to 3, 80, a fixed name, 12000 and 0, and only the v5g and
     * v5gpro path uses the first four. Replies with the string under hex and an empty hex_file.
     */
    @JSMethod(uiThread = false)
    public void hex(JSONObject jsondata, JSCallback jsCallback) {
        this.jsCallback = jsCallback;
        debug("hex", "start");
        String image_path = jsondata.getString("image_path");
        String model = jsondata.getString("model").toLowerCase();
        String print_mode = jsondata.getString("print_mode");
        double scale = jsondata.getDouble("scale");
        int left = jsondata.getInteger("left");
        int top = jsondata.getInteger("top");
        int rotate = jsondata.getInteger("rotate");

        int print_quelity = 3;
        if (jsondata.containsKey("print_quelity")) {
            print_quelity = jsondata.getInteger("print_quelity");
        }
        int print_speed = 80;
        if (jsondata.containsKey("print_speed")) {
            print_speed = jsondata.getInteger("print_speed");
        }

        String blePrexName = "GT02";
        if (jsondata.containsKey("blePrexName")) {
            blePrexName = jsondata.getString("blePrexName");
        }
        int energy = 12000;
        if (jsondata.containsKey("energy")) {
            energy = jsondata.getInteger("energy");
        }

        int modified_px = 0;
        if (jsondata.containsKey("modified_px")) {
            modified_px = jsondata.getInteger("modified_px");
        }
        debug("jsondata", jsondata.toString());

        // Uses the same width table as handleImage: 384 or 576 for fixed-width models and
        // modified_px for the variable-width group. This makes the bitmap width match what the
        // chosen encoder packs per row.
        int dpi_px = 0;
        if ("v5x".equals(model) || "v5g".equals(model) || model.equals("v6") || model.equals("v5") || model.equals("v5n")) {
            dpi_px = 384;
        } else if ("v5gpro".equals(model) || model.equals("v6pro") || model.equals("v5pro") || model.equals("v5npro")) {
            dpi_px = 576;
        } else if (model.equals("v8s") || model.equals("v8spro") || model.equals("v7") || model.equals("v7pro") || model.equals("v8") || model.equals("v8pro") || model.equals("v10") || model.equals("v7s") || model.equals("v7spro")) {
            dpi_px = modified_px;
        }

        // only v5g with an explicit width overrides the model's width
        if ("v5g".equals(model) && modified_px != 0) {
            dpi_px = modified_px;
        }

        debug("dpi_px", dpi_px + "");
        Bitmap bitmap = imagePathToBitmap(image_path, true);

        if (rotate != 0) {
            bitmap = rotateBitmap2(bitmap, rotate);
        }

        // Resizes to dpi_px times scale with the aspect ratio kept; the height is computed as an
        // int before the double multiply. For scale below 1, the shrunken image is then placed at
        // (left, top) on a white dpi_px-wide canvas, so every row is encoded at full width.
        if (bitmap.getWidth() != dpi_px || scale < 1) {
            bitmap = resize(bitmap, (int) (dpi_px * scale),
                    (int) (bitmap.getHeight() * dpi_px / bitmap.getWidth() * scale));
        }

        if (scale < 1) {
            bitmap = getScaleBitmap(bitmap, dpi_px, left, top);
        }

        // The encoders mark a dot wherever a pixel's gray value is under 128, so this step decides
        // which pixels become dots. Any print_mode other than image or text leaves that cut at 128
        // on the original shades.
        if (print_mode.equals("image")) {
            bitmap = getFlyodBitmap(bitmap);
        } else if (print_mode.equals("text")) {
            bitmap = adaptiveThreshold(bitmap);
        }
        debug("final width_height", bitmap.getWidth() + "_" + bitmap.getHeight());

        // Encoder choice: v10, v8 and v8pro, v7s and v7spro, v5g and v5gpro (built by V5g), and
        // v5x each have their own format. Every other model, including v5, v6, v7 and v8s, uses
        // the 24-row strip format of getBitMapHex.
        String return_hex = "";
        if (model.equals("v10")) {
            // V10
            return_hex = getBitMapHex_v10(bitmap);
        } else if (model.equals("v8") || model.equals("v8pro")) {
            // V8
            return_hex = getBitMapHex_v8(bitmap, model);
        } else if (model.equals("v7s") || model.equals("v7spro")) {
            // 7s
            return_hex = getBitMapHex_v7s(bitmap, model);
        } else if ("v5g".equals(model) || "v5gpro".equals(model)) {
            // V5g
            return_hex = getBitMapHex_v5g(bitmap, blePrexName, print_speed, print_quelity, energy);
        } else if ("v5x".equals(model)) {
            // V5x
            return_hex = getBitMapHex_v5x(bitmap, model);
        } else {
            return_hex = getBitMapHex(bitmap, dpi_px, model);
        }
        bitmap.recycle();

        JSONObject result = new JSONObject();
        // An empty string counts as failure; the length is logged in either case.
        if (return_hex != null && !return_hex.isEmpty()) {
            result.put("code", 0);
            result.put("hex", return_hex);
            result.put("hex_file", "");
        } else {
            result.put("code", -1);
        }
        debug("return_hex length", return_hex.length() + "");
        this.jsCallback.invoke(result);
    }

    /**
     * Parses comma-separated decimal numbers into signed bytes and returns what V5gCMD.getCrc8CMD
     * builds from them with the given offset and len, which default to 6 and 2. A blank cmd_text
     * replies code -1; a successful reply carries version and hex_cmd but no code key.
     */
    @JSMethod(uiThread = false)
    public void getV5gCRC8CMD(JSONObject jsondata, JSCallback jsCallback) {
        JSONObject result = new JSONObject();
        String cmd_text = "81, 120, -95, 0, 2, 0, 48, 0, 0, 0";
        if (jsondata.containsKey("cmd_text")) {
            cmd_text = jsondata.getString("cmd_text");
        }

        int offset = 6;
        if (jsondata.containsKey("offset")) {
            offset = jsondata.getInteger("offset");
        }
        int len = 2;
        if (jsondata.containsKey("len")) {
            len = jsondata.getInteger("len");
        }

        String trim = cmd_text.trim();
        if (trim.length() == 0) {
            result.put("code", -1);
            jsCallback.invoke(result);
            return;
        }

        String[] split = trim.split(",");

        byte[] cmd = new byte[split.length];
        for (int i = 0; i < split.length; i++) {
            // byteValue keeps the low eight bits, so 200 becomes -56 and -95 stays -95. A token
            // that is not an integer makes Integer.valueOf throw.
            cmd[i] = Integer.valueOf(split[i].trim()).byteValue();
        }
        String crc8CMD = V5gCMD.getCrc8CMD(cmd, offset, len);
        result.put("version", version);
        result.put("hex_cmd", crc8CMD);
        jsCallback.invoke(result);

    }

    @JSMethod(uiThread = false)
    public void getV5GSpeedPageCmd(JSONObject jsondata, JSCallback jsCallback) {
        // The feed amount is fixed at 200 and cannot be set from JavaScript. cmd_text is parsed
        // into signed bytes as in getV5gCRC8CMD, but without the blank check.
        int feed_page = 200;
        String cmd_text = "81, 120, -95, 0, 2, 0, 48, 0, 0, 0";
        if (jsondata.containsKey("cmd_text")) {
            cmd_text = jsondata.getString("cmd_text");
        }
        String[] split = cmd_text.split(",");
        byte[] cmd = new byte[split.length];
        for (int i = 0; i < split.length; i++) {
            //字符转为数值
            cmd[i] = Integer.valueOf(split[i].trim()).byteValue();
        }
        String feed_hex = V5gCMD.getFeedPage(feed_page, cmd);
        JSONObject result = new JSONObject();
        result.put("code", 0);
        result.put("version", version);
        result.put("hex_cmd", feed_hex);
        jsCallback.invoke(result);
    }

    /**
     * Logs the pair and also forwards it to JavaScript as a debug message with invokeAndKeepAlive,
     * which keeps the callback usable for the final invoke. It reads the jsCallback field, so it
     * may only run after the calling entry point has stored its callback.
     */
    private void debug(String v1, String v2) {
        Log.i(TAG, v1 + ":" + v2);


        JSONObject result = new JSONObject();
        result.put("debug", v1 + ":" + v2);
        jsCallback.invokeAndKeepAlive(result);
    }

    /**
     * Writes a hex string as text to a file named by the current millisecond under the external
     * cache's bin folder, and returns that path. An IOException is only printed, and the path is
     * returned regardless.
     */
    private String save_hex(String hex) {
        String save_folder = mWXSDKInstance.getContext().getExternalCacheDir().toString() + "/bin";
        String fileName = System.currentTimeMillis() + ".bin";


        try {
            File saveFile = new File(save_folder);
            if (!saveFile.exists()) {
                saveFile.mkdirs();
            }
            File file = new File(save_folder, fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
            FileWriter fw = new FileWriter(file);
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write(hex);
            bw.close();
            fw.close();

        } catch (IOException e) {
            e.printStackTrace();

        }

        return save_folder + "/" + fileName;
    }

    /**
     * 生成空白图片并合成
     *
     * @param mat
     * @param scale
     * @param dpi_px
     * @param top
     * @param bottom
     * @return
     */
    public Bitmap getScaleBitmap(Bitmap mat, double scale, int dpi_px, int top, int bottom) {
        // Shrinks or enlarges the image by scale and centres it horizontally on a white canvas
        // dpi_px wide, adding top and bottom white rows. The margin centres the picture only when
        // the input is already dpi_px wide, as handleImage ensures.
        int srcWidth = mat.getWidth();
        int srcHeight = mat.getHeight();
        int width_new = (int) (srcWidth * scale);
        int height_new = srcHeight * width_new / srcWidth;

        // Example: width 384 at scale 0.8 gives width_new 307 and a margin of (384 - 307) / 2 =
        // 38. A scale above 1 makes the margin negative, so the canvas crops the enlarged picture
        // equally on both sides.
        int margin_width = (srcWidth - width_new) / 2;


        Bitmap rz_mat = resize(mat, width_new, height_new);

        // The all-255 four-channel Mat converts to a white ARGB_8888 bitmap. It serves as the
        // background and fixes the canvas size and config.
        Mat paste_mat = new Mat(height_new + top + bottom, dpi_px, CvType.CV_8UC4, new Scalar(255, 255, 255, 255));
        Bitmap initBitmap = matToBitmap(paste_mat);
        Bitmap dst = Bitmap.createBitmap(initBitmap.getWidth(), initBitmap.getHeight(), initBitmap.getConfig());
        Canvas canvas = new Canvas(dst);

        canvas.drawBitmap(initBitmap, new Matrix(), null);
        canvas.drawBitmap(rz_mat, margin_width, top, null);

        paste_mat.release();

        return dst;

    }

    /**
     * Places the picture unscaled at (left, top) on a white canvas that is dpi_px wide and top
     * pixels taller than the picture. Parts beyond the right edge, or pushed out by negative
     * offsets, are clipped. The same-size resize turns the input into an RGB_565 copy through
     * bitmapToMat.
     */
    public Bitmap getScaleBitmap(Bitmap mat, int dpi_px, int left, int top) {
        int srcWidth = mat.getWidth();
        int srcHeight = mat.getHeight();

        Mat paste_mat = new Mat(srcHeight + top, dpi_px, CvType.CV_8UC4, new Scalar(255, 255, 255, 255));
        Bitmap initBitmap = matToBitmap(paste_mat);
        Log.i(TAG, "getConfig" + initBitmap.getConfig());
        Bitmap dst = Bitmap.createBitmap(initBitmap.getWidth(), initBitmap.getHeight(), initBitmap.getConfig());
        Bitmap rz_mat = resize(mat, srcWidth, srcHeight);
        Canvas canvas = new Canvas(dst);

        canvas.drawBitmap(initBitmap, new Matrix(), null);
        canvas.drawBitmap(rz_mat, left, top, null);

        paste_mat.release();

        return dst;

    }

    /**
     * 旋转图片
     *
     * @param bm
     * @param orientationDegree //0  90 180 270
     * @return
     */
    public Bitmap rotateBitmap2(Bitmap bm, int orientationDegree) {

        // Negative angles wrap once, so -90 becomes 270. The switch below handles only 90, 180 and
        // 270; any other value returns the input bitmap itself.
        if (orientationDegree < 0) {
            orientationDegree = 360 + orientationDegree;
        }
        float targetX = 0, targetY = 0;
        int w = bm.getWidth();
        int h = bm.getHeight();
        int newX = w;
        int newY = h;
        Matrix m = new Matrix();
        // Rotating about the centre leaves the image partly off-canvas. The translation read from
        // values here is later replaced by one that moves the rotated image's corner to the origin
        // of the new bitmap.
        m.setRotate(orientationDegree, (float) w / 2, (float) h / 2);
        float[] values = new float[9];
        m.getValues(values);

        switch (orientationDegree) {
            case 90:
                newX = h;
                newY = w;
                targetX = newX;
                break;
            case 180:
                targetX = newX;
                targetY = newY;
                break;
            case 270:
                newX = h;
                newY = w;
                targetY = newY;
                break;
            default:
                return bm;
        }

        // postTranslate by (target minus current translation) makes the total translation equal
        // (targetX, targetY). Example: for 90 degrees on a 200 by 100 image, rotating about the
        // origin moves x into the range -100 to 0. Shifting by targetX = newX = 100 brings it to 0
        // to 100 in a 100 by 200 bitmap.
        float x1 = values[Matrix.MTRANS_X];
        float y1 = values[Matrix.MTRANS_Y];

        m.postTranslate(targetX - x1, targetY - y1);

        // The new bitmap uses RGB_565, so any alpha in the source is dropped.
        Bitmap bm1 = Bitmap.createBitmap(newX, newY, Bitmap.Config.RGB_565);

        Paint paint = new Paint();
        Canvas canvas = new Canvas(bm1);
        canvas.drawBitmap(bm, m, paint);
        return bm1;

    }

    /**
     * Decodes the file at path1 and re-encodes it as a quality-100 JPEG at path2. The source is
     * copied to a mutable ARGB_8888 bitmap and drawn onto it before compressing.
     */
    private void convertToJpg(String path1, String path2) {
        //先通过BitmapFactory将图片转换成bitmap
        Bitmap srcBm = BitmapFactory.decodeFile(path1);
        Bitmap destBm = srcBm.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(destBm);
        canvas.drawBitmap(srcBm, 0, 0, null);//在 0，0坐标开始画入src
        try {
            //io流存储
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(path2));
            if (destBm.compress(Bitmap.CompressFormat.JPEG, 100, bos)) {
                bos.flush();
            }
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            srcBm.recycle();
        }
    }

    /**
     * Returns the first four bytes of a file as eight uppercase hex digits, or null when the file
     * cannot be opened or read. A file shorter than four bytes leaves the unread slots at zero.
     */
    private String getFileHeader(String filepath) {
        FileInputStream is = null;
        String value = null;
        try {
            is = new FileInputStream(filepath);
            byte[] b = new byte[4];
            /*
             * int read() 从此输入流中读取一个数据字节。 int read(byte[] b) 从此输入流中将最多 b.length
             * 个字节的数据读入一个 byte 数组中。 int read(byte[] b, int off, int len)
             * 从此输入流中将最多 len 个字节的数据读入一个 byte 数组中。
             */
            is.read(b, 0, b.length);
            value = bytesToHexString(b);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Converts bytes to uppercase hex, two digits each, and returns an empty string for null or
     * empty input. For example, {10, -1} gives 0AFF.
     */
    private String bytesToHexString(byte[] src) {

        StringBuilder stringBuilder = new StringBuilder();
        if (src == null || src.length <= 0) {
            return "";
        }

        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v).toUpperCase();

            if (hv.length() < 2) {
                stringBuilder.append(0);
            }

            stringBuilder.append(hv);
        }

        return stringBuilder.toString();

    }

    @Override
    public void destroy() {

    }

    /**
     * 保存图片
     *
     * @param bitmap 位图
     * @param jpg    后缀
     * @return
     */
    public String save_image(Bitmap bitmap, String jpg) {
        // Saves the bitmap as grayscale under the external cache's images folder. The given
        // extension decides which encoder imwrite uses, and file names come from the current
        // millisecond. Returns the absolute path, or null when any step throws.
        String save_folder = mWXSDKInstance.getContext().getExternalCacheDir().toString() + "/images";
        try {
            File saveFile = new File(save_folder);
            if (!saveFile.exists()) {
                saveFile.mkdirs();
            }
            String fileName = System.currentTimeMillis() + "." + jpg;
            File save_file = new File(save_folder, fileName);
            Mat mat = bitmapToMat(bitmap);
            // bitmapToMat yields RGB channel order, so the RGB weights give the correct luminance.
            Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGB2GRAY);
            Imgcodecs.imwrite(save_file.getAbsolutePath(), mat);
            mat.release();
            return save_file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * 默认保存图片jpg
     *
     * @param bitmap
     * @return
     */
    public String save_image(Bitmap bitmap) {
        // Default save: same folder and naming as the overload above, but always a colour JPEG.
        // Returns null on any exception.
        String save_folder = mWXSDKInstance.getContext().getExternalCacheDir().toString() + "/images";
        try {
            File saveFile = new File(save_folder);
            if (!saveFile.exists()) {
                saveFile.mkdirs();
            }
            String fileName = System.currentTimeMillis() + ".jpg";
            File save_file = new File(save_folder, fileName);
            Mat mat = bitmapToMat(bitmap);
            // bitmapToMat gives RGB order while imwrite expects BGR. Swapping the first and third
            // channels here restores the right colours in the file.
            Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2RGB);
            Imgcodecs.imwrite(save_file.getAbsolutePath(), mat);
            mat.release();
            return save_file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * 格式转换
     *
     * @param image_path 图片路径
     * @param isDebug    opencv是否已经加载
     * @return
     */
    public Bitmap imagePathToBitmap(String image_path, boolean isDebug) {
        // Loads an image as an RGB_565 bitmap. A path starting with http is first downloaded and
        // stored locally as a JPEG through save_url. The path must be at least four characters
        // long for this check.
        if (image_path.substring(0, 4).equals("http")) {
            image_path = save_url(image_path);
        }
        debug("image_path:", image_path);
        Mat mat = null;
        try {
            // imread returns an empty Mat rather than throwing for a missing or undecodable file,
            // so the empty check below catches those cases too. A null path from a failed download
            // skips the read.
            mat = image_path == null ? null : Imgcodecs.imread(image_path, Imgcodecs.IMREAD_COLOR);
            debug("opencv init success", "");
        } catch (ArithmeticException e) {
            String exception = getException(e);
            debug("exception:", exception);
        } catch (Exception e) {
            String exception = getException(e);
            debug("exception:", exception);
            Log.i(TAG, "exception: " + exception);
        }
        // On failure this replies code -1 with a message through the shared callback, then throws.
        // The calling entry point stops before its own reply, so JavaScript gets a single answer.
        if (mat == null || mat.empty()) {
            //下载失败、文件不存在或不是图片：返回失败，不再处理
            JSONObject result = new JSONObject();
            result.put("code", -1);
            result.put("msg", "图片读取失败");
            jsCallback.invoke(result);
            throw new IllegalArgumentException("图片读取失败: " + image_path);
        }

        // imread gives BGR order and Utils.matToBitmap expects RGB, hence the swap.
        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2RGB);
        Bitmap bitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.RGB_565);
        Utils.matToBitmap(mat, bitmap);
        mat.release();
        return bitmap;
    }

    /**
     * 下载远程图片，转bitmap，保存至本地并返回本地路径
     *
     * @param image_path 远程图片地址
     * @return
     */
    public String save_url(String image_path) {
        // Downloads the URL with HttpURLConnection, decodes the body as a bitmap and saves it
        // through save_image(Bitmap), returning the local JPEG path. A malformed URL, an I/O error
        // or an undecodable body returns null.
        URL myFileURL;
        Bitmap bitmap = null;
        try {
            myFileURL = new URL(image_path);
            // 获得连接
            HttpURLConnection conn = (HttpURLConnection) myFileURL.openConnection();
            // 连接设置获得数据流
            conn.setDoInput(true);
            conn.connect();
            // 解析得到图片
            try (InputStream in = conn.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                conn.disconnect();
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap == null ? null : save_image(bitmap);
    }

    /**
     * 获取异常
     *
     * @param e
     * @return
     */
    public String getException(Exception e) {
        // Captures a stack trace as a string for debug messages, using the platform default
        // charset.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);
        e.printStackTrace(ps);
        String exception = new String(baos.toByteArray());
        ps.close();
        try {
            baos.close();
        } catch (Exception ex) {
        }
        return exception;
    }

    public Bitmap imagePathToBitmap(String path) {
        // Reads the file with all channels as stored and copies it into an ARGB_8888 bitmap, with
        // no channel swap and no empty check.
        Mat mat = Imgcodecs.imread(path, Imgcodecs.IMREAD_UNCHANGED);
        Bitmap bitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat, bitmap);
        mat.release();
        return bitmap;
    }

    /**
     * Encodes the image in 24-row strips. Each strip has a fixed three-byte header, then the width
     * as a low byte and a high byte. For each column it adds three bytes covering 8 rows each,
     * with the top row in the most significant bit. A bit is 1 when the pixel's gray value is
     * below 128, and the bytes are written in lowercase hex.
     */
    public String getBitMapHex(Bitmap bitmap, int dpi_px, String model) {
        StringBuilder hex = new StringBuilder();

        System.out.println("width:" + bitmap.getWidth() + ", height:" + bitmap.getHeight());

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int size = width * height;

        int pixels[] = new int[size];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        int m_nDotRowPerStrip = 24;
        // The float division makes the loop run for a final partial strip. Height 50 gives 50 / 24
        // = 2.08, so strips 0, 1 and 2 are encoded, and rows 50 to 71 of the last one become 0
        // because px2Byte tests row < height.
        for (int i = 0; i < bitmap.getHeight() / (float) m_nDotRowPerStrip; i++) {
            hex.append("1B2A21");
            // Width 384 gives a low byte of 384 % 256 = 128 (80) and a high byte of 384 / 256 = 1
            // (01).
            hex.append(byteToHex((byte) (bitmap.getWidth() % 256)));
            String hex2 = Integer.toHexString(bitmap.getWidth() / 256);
            if (hex2.length() == 1) {
                hex2 = "0" + hex2;
            }
            hex.append(hex2);

            int start = i * m_nDotRowPerStrip;
            for (int c = 0; c < bitmap.getWidth(); c++) {
                for (int p = 0; p < 3; p++) {
                    byte b = 0;
                    for (int r = 0; r < 8; r++) {
                        int row = start + p * 8 + r;
                        int pos = c + row * width;


                        byte d = px2Byte(row, height, pos, pixels);
                        // b += d + b sets b to 2b + d, shifting earlier bits left, so after 8 rows
                        // the first row sits in bit 7. Example: a dark first row followed by seven
                        // light rows gives 10000000, hex 80.
                        b += d + b;
                    }
                    hex.append(byteToHex(b));
                }
            }
            // For v5, v5pro, v7, v7pro, v5n and v5npro, each strip is followed by a fixed
            // four-byte sequence. The last strip also gets a three-byte trailer whose final byte
            // is 04 for the base models and 06 for the pro ones.
            if (model.equals("v5") || model.equals("v5pro") || model.equals("v7") || model.equals("v7pro") || model.equals("v5n") || model.equals("v5npro")) {
                hex.append("1B33000A");
                if (i + 1 >= bitmap.getHeight() / (float) m_nDotRowPerStrip) {
                    if (model.equals("v5") || model.equals("v5n") || model.equals("v7")) {
                        hex.append("1B6404");
                    } else {
                        hex.append("1B6406");
                    }
                }
            }
        }
        return hex.toString();
    }

    /**
     * Delegates to V5g, built with the name prefix, passing speed, quality and energy unchanged.
     */
    public String getBitMapHex_v5g(Bitmap bitmap, String blePrexName, int print_speed, int print_quality, int energy) {

        V5g commandBuilder = new V5g(blePrexName);
        return commandBuilder.getPrintData(bitmap, print_speed, print_quality, energy);
    }

    /**
     * Builds v5x data, starting with a fixed header, the height as two little-endian bytes, the
     * checksum ConvertUtils.calcCrc8 computes over those two bytes, and an FF end byte. One framed
     * packet per pixel row follows, then a fixed closing packet. The whole string is uppercased at
     * the end.
     */
    public String getBitMapHex_v5x(Bitmap bitmap, String model) {
        String return_hex = "";

        return_hex += "2221A9000200";// 点阵式位图信息
        int h = bitmap.getHeight();
        String h_hex = Integer.toHexString(h);
        for (int i = h_hex.length(); i < 4; i++) {
            h_hex = "0" + h_hex;
        }
        // Pads the height to four hex digits and swaps its two bytes, so height 300 (012c) is sent
        // as 2c01. This holds for heights up to 65535.
        String h_hex_reverse = h_hex.substring(h_hex.length() - 2, h_hex.length()) + h_hex.substring(0, 2);
        return_hex += h_hex_reverse;
        byte[] bytes_ = ConvertUtils.hexString2Bytes(h_hex_reverse);
        byte checksum = ConvertUtils.calcCrc8(bytes_, 0, bytes_.length);
        return_hex += ConvertUtils.BinaryToHexString(new byte[]{checksum});
        return_hex += "FF";// End

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int size = width * height;

        int[] pixels = new int[size];

        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);


        for (int j = 0; j < height; j++) {
            int start = j * width;
            String line_hex = "";


            // Each row packs ceil(width / 8) bytes. A width of 380 gives 48 bytes, the last
            // holding four pixels and four zero bits.
            float l = (float) width / 8;
            for (int i = 0; i < (int) Math.ceil(l); i++) {

                byte b = 0;
                // Unlike the other encoders, this loop runs k from 7 down to 0, so the leftmost
                // pixel of each group ends in bit 0 and the rightmost in bit 7.
                for (int k = 7; k >= 0; k--) {
                    int pos = i * 8 + start + k;
                    // px2Byte returns 0 for positions at or past start + width. This pads the last
                    // byte of a row instead of reading into the next row.
                    byte p2b = px2Byte(pos, start + width, pixels);
                    b += p2b + b;
                }
                line_hex += byteToHex(b);
            }

            byte[] bytes = ConvertUtils.hexString2Bytes(line_hex);
            byte checksum_ = ConvertUtils.calcCrc8(bytes, 0, bytes.length);
            line_hex += ConvertUtils.BinaryToHexString(new byte[]{checksum_});
            // Each row packet is the fixed prefix, the row bytes, their checksum and FF.
            line_hex += "FF";
            return_hex += "2221A5003000";
            return_hex += line_hex.toUpperCase();
        }
        return_hex += "2221AA0001000000FF";// end
        return return_hex.toUpperCase();
    }

    /**
     * v7s format: a fixed four-byte header, the bytes per row as one byte plus 00, and the height
     * little-endian. Each row is then packed eight pixels per byte, with the leftmost pixel in bit
     * 7 and no padding.
     */
    public String getBitMapHex_v7s(Bitmap bitmap, String model) {
        System.out.println("w:" + bitmap.getWidth() + ", h:" + bitmap.getHeight());

        String return_hex = "1D763000";// 点阵式模式信息
        // Width 384 gives 48 bytes per row, written as 30 in hex.
        return_hex += byteToHex((byte) Math.ceil(bitmap.getWidth() / 8.0)) + "00";
        String h_hex = Integer.toHexString(bitmap.getHeight());
        for (int i = h_hex.length(); i < 4; i++) {
            h_hex = "0" + h_hex;
        }
        String h_hex_reverse = h_hex.substring(h_hex.length() - 2, h_hex.length()) + h_hex.substring(0, 2);
        return_hex += h_hex_reverse;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int size = width * height;
        Log.i(TAG, "width:" + width + ", height:" + height + "; size=" + size + "," + bitmap.getConfig());
        int pixels[] = new int[size];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int j = 0; j < bitmap.getHeight(); j++) {
            int start = j * width;

            for (int i = 0; i < Math.ceil(bitmap.getWidth() / 8.0); i++) {
                byte b = 0;
                for (int k = 0; k < 8; k++) {
                    int pos = i * 8 + start + k;
                    byte p2b = px2Byte(pos, start + width, pixels);
                    b += p2b + b;
                }

                return_hex += byteToHex(b);
            }
        }

        return return_hex;
    }

    /**
     * v8 and v8pro format: a fixed header that differs per model, then the height little-endian.
     * Every row is packed eight pixels per byte, leftmost pixel in bit 7, and zero-padded to a
     * fixed row length. The finished string is also printed to standard output in 4000-character
     * pieces.
     */
    public String getBitMapHex_v8(Bitmap bitmap, String model) {
        System.out.println("w:" + bitmap.getWidth() + ", h:" + bitmap.getHeight());

        String return_hex;
        if (model.equals("v8")) {
            return_hex = "1D8230006800";
        } else {
            return_hex = "1D823000A000";// 点阵式模式信息
        }
        String h_hex = Integer.toHexString(bitmap.getHeight());
        for (int i = h_hex.length(); i < 4; i++) {
            h_hex = "0" + h_hex;
        }
        String h_hex_reverse = h_hex.substring(h_hex.length() - 2, h_hex.length()) + h_hex.substring(0, 2);
        return_hex += h_hex_reverse;

        System.out.println("return_hex:" + return_hex);

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int size = width * height;
        Log.i(TAG, "width:" + width + ", height:" + height + "; size=" + size + "," + bitmap.getConfig());
        int pixels[] = new int[size];
        Log.i(TAG, "bitmap_pixel success");
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Log.i(TAG, "bitmap_pixel success 2");
        for (int j = 0; j < bitmap.getHeight(); j++) {
            int start = j * width;

            for (int i = 0; i < Math.ceil(bitmap.getWidth() / 8.0); i++) {
                byte b = 0;
                for (int k = 0; k < 8; k++) {
                    int pos = i * 8 + start + k;
                    byte p2b = px2Byte(pos, start + width, pixels);
                    b += p2b + b;
                }

                return_hex += byteToHex(b);
            }
            // pad each line to the printer's fixed line width
            double x_num = model.equals("v8") ? 104d : 160d;
            // Example: for v8 and a 576-pixel image, 72 data bytes get 104 - 72 = 32 zero bytes. A
            // row already at or over the fixed length gets none.
            for (int i = 0; i < x_num - Math.ceil(bitmap.getWidth() / 8.0); i++) {
                return_hex += byteToHex((byte) 0);

            }
        }

        if (true) {
            // The split affects only the log output; the returned string is unchanged.
            int n = (int) Math.ceil(return_hex.length() / 4000.0f);
            for (int i = 0; i < n; i++) {
                if (i < n - 1) {
                    System.out.println("n:" + i + ", hex:" + return_hex.substring(i * 4000, (i + 1) * 4000));
                } else {
                    System.out.println("n:" + i + ", hex:" + return_hex.substring(i * 4000, return_hex.length()));
                }
            }
        }
        return return_hex;
    }

    /**
     * v10 format: the same layout as the v8 encoder, with its own fixed header and rows padded to
     * 216 bytes. For example, a 576-pixel row gets 216 - 72 = 144 zero bytes.
     */
    public String getBitMapHex_v10(Bitmap bitmap) {
        System.out.println("w:" + bitmap.getWidth() + ", h:" + bitmap.getHeight());

        String return_hex = "1D823000D800";// 点阵式模式信息
        String h_hex = Integer.toHexString(bitmap.getHeight());
        for (int i = h_hex.length(); i < 4; i++) {
            h_hex = "0" + h_hex;
        }

        String h_hex_reverse = h_hex.substring(h_hex.length() - 2, h_hex.length()) + h_hex.substring(0, 2);
        return_hex += h_hex_reverse;
        System.out.println("return_hex:" + return_hex);

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int size = width * height;
        Log.i(TAG, "width:" + width + ", height:" + height + "; size=" + size + "," + bitmap.getConfig());
        int pixels[] = new int[size];
        Log.i(TAG, "bitmap_pixel success");
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Log.i(TAG, "bitmap_pixel success 2");
        for (int j = 0; j < bitmap.getHeight(); j++) {
            int start = j * width;

            for (int i = 0; i < Math.ceil(bitmap.getWidth() / 8.0); i++) {
                byte b = 0;
                for (int k = 0; k < 8; k++) {
                    int pos = i * 8 + start + k;
                    byte p2b = px2Byte(pos, start + width, pixels);
                    b += p2b + b;
                }

                return_hex += byteToHex(b);
            }

            for (int i = 0; i < 216 - Math.ceil(bitmap.getWidth() / 8.0); i++) {
                return_hex += byteToHex((byte) 0);
            }
        }

        if (true) {
            int n = (int) Math.ceil(return_hex.length() / 4000.0f);
            for (int i = 0; i < n; i++) {
                if (i < n - 1) {
                    System.out.println("n:" + i + ", hex:" + return_hex.substring(i * 4000, (i + 1) * 4000));
                } else {
                    System.out.println("n:" + i + ", hex:" + return_hex.substring(i * 4000, return_hex.length()));
                }
            }
        }
        return return_hex;
    }

    /**
     * Formats a byte as two lowercase hex digits, masking with 0xFF first: -1 becomes ff and 5
     * becomes 05.
     */
    private String byteToHex(byte b) {
        String color_hex = Integer.toHexString(b & 0xFF);

        if (color_hex.length() < 2) {
            color_hex = "0" + color_hex;
        }
        return color_hex;
    }

    /**
     * Strip variant: plt_pos is the row, checked against the height passed as width, so rows below
     * the image read as white (0) without touching pixels. Otherwise the RGB bits of the pixel at
     * pos are reduced to gray, and gray under 128 means a dot (1).
     */
    private byte px2Byte(int plt_pos, int width, int pos, int[] pixels) {
        byte p2b = 0;
        if (plt_pos < width) {
            int pixel = pixels[pos];

            int R_BitMask = 0x00ff0000, G_BitMask = 0x0000ff00, B_BitMask = 0x000000ff;
            int red = (pixel & R_BitMask) >> 16;
            int green = (pixel & G_BitMask) >> 8;
            int blue = pixel & B_BitMask;
            int gray_ = RGB2Gray(red, green, blue);
            if (gray_ < 128) {
                p2b = 1;
            }
        }
        return p2b;
    }

    /**
     * Row variant: plt_pos indexes pixels directly and must be below the row's end offset, beyond
     * which the result is 0. Example: gray 127 gives 1 and gray 128 gives 0.
     */
    private byte px2Byte(int plt_pos, int width, int[] pixels) {
        byte p2b = 0;
        if (plt_pos < width) {
            int pixel = pixels[plt_pos];

            int R_BitMask = 0x00ff0000, G_BitMask = 0x0000ff00, B_BitMask = 0x000000ff;
            int red = (pixel & R_BitMask) >> 16;
            int green = (pixel & G_BitMask) >> 8;
            int blue = pixel & B_BitMask;
            int gray_ = RGB2Gray(red, green, blue);
            if (gray_ < 128) {
                p2b = 1;
            }
        }
        return p2b;
    }

    /**
     * Coordinate variant that reads through Bitmap.getPixel, with both coordinates bounds-checked
     * against the bitmap.
     */
    private byte px2Byte(int x, int y, Bitmap bitmap) {
        byte p2b = 0;
        if (x < bitmap.getWidth() && y < bitmap.getHeight()) {
            int pixel = bitmap.getPixel(x, y);

            int R_BitMask = 0x00ff0000, G_BitMask = 0x0000ff00, B_BitMask = 0x000000ff;
            int red = (pixel & R_BitMask) >> 16;
            int green = (pixel & G_BitMask) >> 8;
            int blue = pixel & B_BitMask;

            int gray_ = RGB2Gray(red, green, blue);
            if (gray_ < 128) {
                p2b = 1;
            }

        }
        return p2b;
    }

    /**
     * 重置图片大小
     *
     * @param bitmap     bitmap图片
     * @param dst_width  重置宽度
     * @param dst_height 重置高度
     * @return
     */
    public Bitmap resize(Bitmap bitmap, int dst_width, int dst_height) {
        // Resizes through OpenCV with its default bilinear interpolation; a null or recycled
        // bitmap is returned as it is. The input passes through bitmapToMat, so the result is a
        // three-channel RGB_565 bitmap with any alpha dropped. The input bitmap is not recycled.
        if (bitmap == null || bitmap.isRecycled()) {
            return bitmap;
        }

        Mat mat = bitmapToMat(bitmap);
        Mat resize_mat = new Mat();
        // Size takes the width first, then the height.
        Imgproc.resize(mat, resize_mat, new Size(dst_width, dst_height));
        Bitmap bitmap1 = matToBitmap(resize_mat);
        mat.release();
        resize_mat.release();
        return bitmap1;
    }

    /**
     * Picks RGB_565 for three-channel Mats and ARGB_8888 for one- or four-channel ones, the
     * configs Utils.matToBitmap can fill. A one-channel Mat is copied into all three colour
     * channels.
     */
    public Bitmap matToBitmap(Mat mat) {
        Bitmap bitmap;
        Log.i(TAG, "matToBitmap channels" + mat.channels() + ";type:" + mat.type());
        if (mat.channels() == 3) {
            bitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.RGB_565);
        } else {
            bitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
        }
        Utils.matToBitmap(mat, bitmap);
        return bitmap;
    }

    /**
     * 去蓝印章
     *
     * @param mat
     * @return
     */
    public Mat cutBlue(Mat mat) {
        // Whitens blue pixels. mat is converted to three channels in place, so the caller's Mat
        // changes. The mask takes pixels with hue 78 to 130 (OpenCV hue runs 0 to 180), saturation
        // at least 55 and value at least 10.
        Mat dst = new Mat();
        Mat mat_hsv = new Mat();
        //step1:转化到HSV空间
        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGRA2BGR);
        Imgproc.cvtColor(mat, mat_hsv, Imgproc.COLOR_RGB2HSV);
        //step2:裁剪印章区域所在颜色空间范围
        Mat blueMask = new Mat();
        Core.inRange(mat_hsv, new Scalar(78, 55, 10), new Scalar(130, 255, 255), blueMask);

        // HSV (0, 0, 255) is white after conversion back to RGB. Copying it through the mask into
        // the empty dst, which copyTo zero-fills on allocation, leaves 0 outside the mask.
        Mat dist = new Mat(mat_hsv.size(), mat_hsv.type(), new Scalar(0, 0, 255));

        dist.copyTo(dst, blueMask);
        Imgproc.cvtColor(dst, dst, Imgproc.COLOR_HSV2RGB);

        // Saturating addition: masked pixels become 255 in every channel, and all others keep
        // their original value because 0 is added.
        Core.add(mat, dst, dst);

        mat_hsv.release();
        blueMask.release();
        dist.release();

        return dst;
    }

    /**
     * 去红印章
     *
     * @param mat
     * @return
     */
    public Mat cutRed(Mat mat) {
        // Whitens red pixels the same way as cutBlue, with red matched in two hue bands at both
        // ends of the hue circle.
        Mat dst = new Mat();
        Mat hsv = new Mat();
        //step1:转化到HSV空间
        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGRA2BGR);
        Imgproc.cvtColor(mat, hsv, Imgproc.COLOR_RGB2HSV);
        //step2:裁剪印章区域所在颜色空间范围
        Mat redMaskLow = new Mat();
        Mat redMaskHigh = new Mat();
        Mat redMask = new Mat();
        Core.inRange(hsv, new Scalar(0, 50, 143), new Scalar(10, 255, 255), redMaskLow);
        Core.inRange(hsv, new Scalar(156, 0, 136), new Scalar(180, 255, 255), redMaskHigh);
        // The bands 0 to 10 and 156 to 180 cannot overlap, so XOR gives the same mask as OR.
        Core.bitwise_xor(redMaskLow, redMaskHigh, redMask);

        Mat dist = new Mat(hsv.size(), hsv.type(), new Scalar(0, 0, 255));
        dist.copyTo(dst, redMask);
        Imgproc.cvtColor(dst, dst, Imgproc.COLOR_HSV2RGB);

        Core.add(mat, dst, dst);

        hsv.release();
        redMask.release();
        dist.release();
        redMaskHigh.release();
        redMaskLow.release();

        return dst;
    }

    /**
     * 去除红蓝印章
     *
     * @param mat
     * @return
     */
    public Mat cutRedAndBlue(Mat mat) {
        // Whitens both red and blue pixels in one pass, with the same band limits as cutRed and
        // cutBlue.
        Mat dst = new Mat();
        Mat hsv = new Mat();
        //step1:转化到HSV空间
        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGRA2BGR);
        Imgproc.cvtColor(mat, hsv, Imgproc.COLOR_RGB2HSV);
        //step2:裁剪印章区域所在颜色空间范围
        Mat redMaskLow = new Mat();
        Mat redMaskHigh = new Mat();
        Mat redMask = new Mat();
        Mat blueMask = new Mat();
        Core.inRange(hsv, new Scalar(0, 50, 143), new Scalar(10, 255, 255), redMaskLow);
        Core.inRange(hsv, new Scalar(156, 0, 136), new Scalar(180, 255, 255), redMaskHigh);
        Core.inRange(hsv, new Scalar(78, 55, 10), new Scalar(130, 255, 255), blueMask);

        Core.bitwise_xor(redMaskLow, redMaskHigh, redMask);
        // Blue hues 78 to 130 lie apart from both red bands, so this XOR also acts as a union.
        Core.bitwise_xor(redMask, blueMask, redMask);

        Mat dist = new Mat(hsv.size(), hsv.type(), new Scalar(0, 0, 255));
        dist.copyTo(dst, redMask);

        Imgproc.cvtColor(dst, dst, Imgproc.COLOR_HSV2RGB);

        Core.add(mat, dst, dst);
        hsv.release();
        redMask.release();
        dist.release();
        redMaskHigh.release();
        redMaskLow.release();
        blueMask.release();
        return dst;
    }

    /**
     * 文字增强（二值化）
     *
     * @param bitmap
     * @param paramFloat gamma值
     * @param is_cut_red 是否去除红色印章
     * @param is_cut_blue 是否去除蓝色印章
     * @param threshold_sv 自适应阈值的消噪灵敏度
     * @return
     */
    public Bitmap getBinaryBitmap(Bitmap bitmap, float paramFloat, boolean is_cut_red, boolean is_cut_blue, int threshold_sv) {
        // Text binarisation with a caller-chosen gamma. The steps are background flattening,
        // gamma, optional stamp removal and grayscale, then a Gaussian adaptive threshold over 45
        // by 45 neighbourhoods with constant threshold_sv + 9.
        Log.i(TAG, "paramFloat:" + paramFloat + "_paramBoolean1:" + is_cut_red + "_paramBoolean2:" + is_cut_blue + "_paramInt:" + threshold_sv);
        Mat mat = bitmapToMat(bitmap);
        Mat reduced = reduceBackGroundAlgorithm(mat);
        Mat mat2 = new Mat();
        Mat gammaMat = gamma(reduced, paramFloat);

        // With both flags false, stamp removal is skipped. cutRed, cutBlue and cutRedAndBlue
        // return a new Mat and also alter the one passed in.
        if (is_cut_red && !is_cut_blue) {
            //去除红色印章
            gammaMat = cutRed(gammaMat);
        } else if (!is_cut_red && is_cut_blue) {
            //去除蓝色印章
            gammaMat = cutBlue(gammaMat);
        } else if (is_cut_red && is_cut_blue) {
            //去除红蓝章
            gammaMat = cutRedAndBlue(gammaMat);
        }
        //灰度图像
        Imgproc.cvtColor(gammaMat, mat2, Imgproc.COLOR_RGB2GRAY);
        Mat dst = new Mat();
        // A pixel becomes 255 when it is brighter than its Gaussian-weighted local mean minus the
        // constant, and 0 otherwise. Example: a local mean of 200 and a constant of 48 make every
        // pixel above 152 white.
        Imgproc.adaptiveThreshold(mat2, dst, 255, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, 45, threshold_sv + 9);
        Mat structureElement = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(1, 1));
        //图像二值化
        Imgproc.erode(dst, dst, structureElement);

        //mat转为bitmap
        Bitmap bitmap_ = matToBitmap(dst);

        mat.release();
        reduced.release();
        mat2.release();
        gammaMat.release();
        dst.release();
        return bitmap_;

    }

    /**
     * 文字增强（二值化）
     *
     * @param bitmap
     * @param is_cut_red 是否去除红色印章
     * @param is_cut_blue 是否去除蓝色印章
     * @param threshold_sv 自适应阈值的消噪灵敏度
     * @return
     */
    public Bitmap getBinaryBitmap(Bitmap bitmap, boolean is_cut_red, boolean is_cut_blue, int threshold_sv) {
        // Same pipeline as the overload above, but the gamma comes from the average of the first
        // channel of the flattened image.
        Mat mat = bitmapToMat(bitmap);
        Mat reduced = reduceBackGroundAlgorithm(mat);
        Mat mat2 = new Mat();

        //平均亮度
        float paramFloat = 1;
        double mean = Core.mean(reduced).val[0];
        // Bright pages get a gamma below 1, which darkens mid-tones, and dark pages a gamma above
        // 1, which lightens them. Means from 170 to 179 keep 1 and so skip gamma. Example: mean
        // 205 gives 0.7, mean 125 gives 1.7 and mean 100 gives 1.8.
        if (mean >= 180) {
            if (mean < 190) {
                paramFloat = 0.9f;
            } else if (mean < 200) {
                paramFloat = 0.8f;
            } else if (mean < 210) {
                paramFloat = 0.7f;
            } else if (mean < 220) {
                paramFloat = 0.6f;
            } else if (mean < 230) {
                paramFloat = 0.5f;
            } else if (mean < 240) {
                paramFloat = 0.4f;
            } else if (mean < 250) {
                paramFloat = 0.3f;
            } else if (mean >= 250) {
                paramFloat = 0.2f;
            }
        } else {
            if (mean < 120) {
                paramFloat = 1.8f;
            } else if (mean < 130) {
                paramFloat = 1.7f;
            } else if (mean < 140) {
                paramFloat = 1.5f;
            } else if (mean < 150) {
                paramFloat = 1.4f;
            } else if (mean < 160) {
                paramFloat = 1.3f;
            } else if (mean < 170) {
                paramFloat = 1.2f;
            }
        }
        //gamma增强
        Mat gammaMat = gamma(reduced, paramFloat);

        if (is_cut_red && !is_cut_blue) {
            //去除红色印章
            gammaMat = cutRed(gammaMat);
        } else if (!is_cut_red && is_cut_blue) {
            //去除蓝色印章
            gammaMat = cutBlue(gammaMat);
        } else if (is_cut_red && is_cut_blue) {
            //去除红蓝章
            gammaMat = cutRedAndBlue(gammaMat);
        }
        //灰度图像
        Imgproc.cvtColor(gammaMat, mat2, Imgproc.COLOR_RGB2GRAY);
        Mat dst = new Mat();
        Imgproc.adaptiveThreshold(mat2, dst, 255, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, 45, threshold_sv + 9);
        Mat structureElement = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(1, 1));
        //图像二值化
        Imgproc.erode(dst, dst, structureElement);

        //mat转为bitmap
        Bitmap bitmap_ = matToBitmap(dst);

        mat.release();
        reduced.release();
        mat2.release();
        gammaMat.release();
        dst.release();
        return bitmap_;

    }

    /**
     * 消除灰色背景
     *
     * @param mat
     * @return
     */
    public Mat reduceBackGroundAlgorithm(Mat mat) {
        // Flattens uneven lighting by dividing the image by an estimate of its background. The
        // estimate is a 101 by 101 box blur, averaged with the original away from edges and used
        // alone on a mask built around detected edges. The quotient is scaled back to 0 to 255, so
        // pixels matching the background turn white. Expects the three-channel RGB Mat from
        // bitmapToMat and returns a new three-channel Mat.
        Mat mat2 = new Mat();
        Imgproc.GaussianBlur(mat, mat2, new org.opencv.core.Size(3.0D, 3.0D), 0.0D);
        Mat mat3 = new Mat();
        Imgproc.cvtColor(mat2, mat3, Imgproc.COLOR_RGBA2GRAY);
        mat2.release();

        Mat mat4 = new Mat();
        // Sharpening kernel with 5 at the centre and -1 at the four direct neighbours. It sums to
        // 1, so flat areas keep their value.
        Mat imsect = new Mat(3, 3, CvType.CV_32F, new Scalar(0));
        imsect.put(0, 1, -1);
        imsect.put(1, 0, -1);
        imsect.put(1, 2, -1);
        imsect.put(2, 1, -1);
        imsect.put(1, 1, 5);
        Imgproc.filter2D(mat3, mat4, -1, imsect);
        mat3.release();
        imsect.release();

        Mat mat5 = new Mat();
        // Canny with thresholds 85 and 255 marks edges. The dilate, erode, dilate pass with a 3 by
        // 3 square then closes small gaps and widens the marked lines into the mask used below.
        Imgproc.Canny(mat4, mat5, 85.0D, 255.0D);
        mat4.release();

        Mat structureElement = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new org.opencv.core.Size(3.0D, 3.0D));
        Mat mat6 = new Mat();
        Imgproc.dilate(mat5, mat6, structureElement, new Point(-1.0D, -1.0D), 1);
        Imgproc.erode(mat6, mat6, structureElement, new Point(-1.0D, -1.0D), 1);
        Imgproc.dilate(mat6, mat6, structureElement, new Point(-1.0D, -1.0D), 1);
        mat5.release();
        structureElement.release();

        Mat blurMat1 = new Mat();
        Mat blurMat2 = new Mat();
        Mat divideMat1 = new Mat();
        Mat divideMat2 = new Mat();
        Mat divideMat3 = new Mat();
        Mat result = new Mat();

        Imgproc.blur(mat, blurMat1, new Size(101, 101));
        // Away from edges the background is half blur and half original, which moves the divisor
        // toward the pixel itself there.
        Core.addWeighted(blurMat1, 0.5D, mat, 0.5D, 0, blurMat2);
        // On the edge mask the background is the pure blur. Example: a pixel of 100 over a blur of
        // 200 gives 100 / 200 * 255, about 128, while off the mask the same pixel is divided by
        // 150 and gives 170.
        blurMat1.copyTo(blurMat2, mat6);
        mat6.release();
        blurMat1.release();

        Imgproc.GaussianBlur(blurMat2, blurMat2, new Size(3, 3), 0);
        // The factor is 1 / 255, putting both images in the range 0 to 1 before the per-pixel
        // division.
        blurMat2.convertTo(divideMat1, CvType.CV_32FC3, 0.003921568859368563D);
        blurMat2.release();

        mat.convertTo(divideMat3, CvType.CV_32FC3, 0.003921568859368563D);

        Core.divide(divideMat3, divideMat1, divideMat2);
        divideMat3.release();
        divideMat1.release();
        // Multiplying by 255 and converting to 8 bits saturates quotients above 1, so pixels
        // brighter than their background also become 255.
        divideMat2.convertTo(result, CvType.CV_8UC3, 255);
        divideMat2.release();

        return result;
    }

    /**
     * base64转为bitmap
     *
     * @param base64Data
     * @return
     */
    public static Bitmap base64ToBitmap(String base64Data) {
        // Decodes the Base64 text and then the image bytes; returns null when BitmapFactory cannot
        // decode them.
        byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * bitmap转为base64
     *
     * @param bitmap
     * @return
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        // Encodes as a quality-100 JPEG, then as Base64 with DEFAULT flags, which break the text
        // into lines. A null bitmap or an I/O error returns null.
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                baos.flush();
                baos.close();

                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 伽马增强后抖动
     *
     * @param bitmap
     * @return
     */
    public Bitmap getFlyodBitmap(Bitmap bitmap) {
        // Dithers a picture: gray conversion, a gamma chosen from mean brightness with the same
        // table as getBinaryBitmap, then SierraDithering into a black and white ARGB_8888 bitmap.
        // Returns the input unchanged when OpenCV is not loaded or any step throws.
        if (!isInitDebug) return bitmap;
        try {
            Mat mat = new Mat(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC3);
            Utils.bitmapToMat(bitmap, mat);
            Mat gray = new Mat();
            Imgproc.cvtColor(mat, gray, Imgproc.COLOR_BGRA2GRAY);
            float grayscale = 1;
            double avg = Core.mean(gray).val[0];
            if (avg >= 180) {
                if (avg < 190) {
                    grayscale = 0.9f;
                } else if (avg < 200) {
                    grayscale = 0.8f;
                } else if (avg < 210) {
                    grayscale = 0.7f;
                } else if (avg < 220) {
                    grayscale = 0.6f;
                } else if (avg < 230) {
                    grayscale = 0.5f;
                } else if (avg < 240) {
                    grayscale = 0.4f;
                } else if (avg < 250) {
                    grayscale = 0.3f;
                } else if (avg >= 250) {
                    grayscale = 0.2f;
                }
            } else {
                if (avg < 120) {
                    grayscale = 1.8f;
                } else if (avg < 130) {
                    grayscale = 1.7f;
                } else if (avg < 140) {
                    grayscale = 1.5f;
                } else if (avg < 150) {
                    grayscale = 1.4f;
                } else if (avg < 160) {
                    grayscale = 1.3f;
                } else if (avg < 170) {
                    grayscale = 1.2f;
                }
            }

            Mat gamma_mat = gamma(gray, grayscale);
            // SierraDithering converts and releases the Mat it is given. gamma_mat, which is gray
            // itself when the chosen gamma is 1, is therefore already released before these calls.
            Bitmap bitmap_ = SierraDithering(gamma_mat);

            mat.release();
            gray.release();
            gamma_mat.release();
            return bitmap_;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * OpenCV中伽马函数 --起到增强对比度
     *
     * @param image
     * @param gammaValue
     * @return
     */
    public Mat gamma(Mat image, float gammaValue) {
        // Applies out = 255 * (in / 255)^(1 / gammaValue) per element and converts back to the
        // input's type with rounding. When OpenCV is not loaded or gammaValue is 1, it returns the
        // very Mat it was given, so callers releasing both must expect the same object.
        if (!isInitDebug) return image;
        if (gammaValue == 1) return image;
        int channels = image.type();
        Mat imgNormal = new Mat();
        image.convertTo(imgNormal, CvType.CV_64F, 1.0 / 255.0, 0);
        // Example: gamma 0.7 maps 128 to about 95, and gamma 1.8 maps it to about 174.
        Core.pow(imgNormal, 1.0f / gammaValue, imgNormal);
        Mat gammaImg = new Mat();
        imgNormal.convertTo(gammaImg, channels, 255.0, 0);
        imgNormal.release();
        return gammaImg;
    }

    /**
     * Sierra 抖动算法，误差权重（/32）：
     *         X   5   3
     * 2   4   5   4   2
     *     2   3   2
     *
     * @param img
     * @return
     */
    public Bitmap SierraDithering(Mat img) {
        // Error-diffusion dithering of a single-channel Mat into an ARGB_8888 bitmap. Pixels are
        // visited in raster order, and every error goes only to pixels not yet visited, so a pixel
        // is final once set. The Mat is converted in place and released, so the caller must not
        // use it afterwards.
        int WIDTH = img.cols(), HEIGHT = img.rows(), MID_COLOR = 0xff / 2;
        if (!isInitDebug) {
            Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.RGB_565);
            Utils.matToBitmap(img, bitmap);
            return bitmap;
        }
        // 32-bit ints give room for values pushed below 0 or above 255 by accumulated error,
        // without wrapping.
        img.convertTo(img, CvType.CV_32S);
        Log.i(TAG, "SierraDithering paramMat channels " + img.channels() + "type:" + img.type());

        int i = WIDTH;
        int j = HEIGHT;
        Log.i(TAG, "j=" + j + ", i=" + i);
        int[] pixels = new int[j * i];
        img.get(0, 0, pixels);
        img.release();
        int k = 0;
        int m = 0;
        while (k < j) {
            m = 0;
            while (m < i) {
                int i1 = m + k * i;
                int n;
                // Values above 127 become white with an error of value - 255, which is negative.
                // Others become black with an error equal to the value. The pixel is overwritten
                // with an opaque ARGB colour that no later step reads as a gray value.
                if (pixels[i1] > MID_COLOR) {
                    n = pixels[i1] - 255;
                    pixels[i1] = 0xffffffff;
                } else {
                    n = pixels[i1];
                    pixels[i1] = 0xff000000;
                }
                // The branches trim the kernel at the borders. The full weights apply only with
                // two columns on each side and two rows below; terms that would fall outside the
                // image are dropped rather than redistributed.
                if (m > 1) {
                    if (m < i - 2) {
                        if (k < j - 2) {
                            // Integer division truncates toward zero, so part of the error is
                            // lost. An error of 100 spreads 15, 9, 15, 12, 6, 12, 6, 9, 6 and 6, a
                            // total of 96.
                            pixels[(i1 + 1)] += n * 5 / 32;
                            pixels[(i1 + 2)] += n * 3 / 32;

                            pixels[(i1 + i)] += n * 5 / 32;
                            pixels[(i1 + 1 + i)] += n * 4 / 32;
                            pixels[(i1 + 2 + i)] += n * 2 / 32;
                            pixels[(i1 - 1 + i)] += n * 4 / 32;
                            pixels[(i1 - 2 + i)] += n * 2 / 32;

                            pixels[(i1 + i + i)] += n * 3 / 32;
                            pixels[(i1 + 1 + i + i)] += n * 2 / 32;
                            pixels[(i1 - 1 + i + i)] += n * 2 / 32;
                        } else if (k < j - 1) {
                            pixels[(i1 + 1)] += n * 5 / 32;
                            pixels[(i1 + 2)] += n * 3 / 32;

                            pixels[(i1 + i)] += n * 5 / 32;
                            pixels[(i1 + 1 + i)] += n * 4 / 32;
                            pixels[(i1 + 2 + i)] += n * 2 / 32;
                            pixels[(i1 - 1 + i)] += n * 4 / 32;
                            pixels[(i1 - 2 + i)] += n * 2 / 32;
                        } else {
                            pixels[(i1 + 1)] += n * 5 / 32;
                            pixels[(i1 + 2)] += n * 3 / 32;
                        }
                    } else if (m < i - 1) {
                        if (k < j - 2) {
                            pixels[(i1 + 1)] += n * 5 / 32;

                            pixels[(i1 + i)] += n * 5 / 32;
                            pixels[(i1 + 1 + i)] += n * 4 / 32;

                            pixels[(i1 - 1 + i)] += n * 4 / 32;
                            pixels[(i1 - 2 + i)] += n * 2 / 32;

                            pixels[(i1 + i + i)] += n * 3 / 32;
                            pixels[(i1 + 1 + i + i)] += n * 2 / 32;
                            pixels[(i1 - 1 + i + i)] += n * 2 / 32;
                        } else if (k < j - 1) {
                            pixels[(i1 + 1)] += n * 5 / 32;

                            pixels[(i1 + i)] += n * 5 / 32;
                            pixels[(i1 + 1 + i)] += n * 4 / 32;

                            pixels[(i1 - 1 + i)] += n * 4 / 32;
                            pixels[(i1 - 2 + i)] += n * 2 / 32;
                        } else {
                            pixels[(i1 + 1)] += n * 5 / 32;
                        }
                    } else if (k < j - 2) {
                        pixels[(i1 + i)] += n * 5 / 32;
                        pixels[(i1 - 1 + i)] += n * 4 / 32;
                        pixels[(i1 - 2 + i)] += n * 2 / 32;
                        pixels[(i1 + i + i)] += n * 3 / 32;
                        pixels[(i1 - 1 + i + i)] += n * 2 / 32;
                    } else if (k < j - 1) {
                        pixels[(i1 + i)] += n * 5 / 32;
                        pixels[(i1 - 1 + i)] += n * 4 / 32;
                        pixels[(i1 - 2 + i)] += n * 2 / 32;
                    }
                } else if (m > 0) {
                    if (k < j - 2) {
                        pixels[(i1 + 1)] += n * 5 / 32;
                        pixels[(i1 + 2)] += n * 3 / 32;

                        pixels[(i1 + i)] += n * 5 / 32;
                        pixels[(i1 + 1 + i)] += n * 4 / 32;
                        pixels[(i1 + 2 + i)] += n * 2 / 32;
                        pixels[(i1 - 1 + i)] += n * 4 / 32;

                        pixels[(i1 + i + i)] += n * 3 / 32;
                        pixels[(i1 + 1 + i + i)] += n * 2 / 32;
                        pixels[(i1 - 1 + i + i)] += n * 2 / 32;
                    } else if (k < j - 1) {
                        pixels[(i1 + 1)] += n * 5 / 32;
                        pixels[(i1 + 2)] += n * 3 / 32;

                        pixels[(i1 + i)] += n * 5 / 32;
                        pixels[(i1 + 1 + i)] += n * 4 / 32;
                        pixels[(i1 + 2 + i)] += n * 2 / 32;
                        pixels[(i1 - 1 + i)] += n * 4 / 32;
                    } else {
                        pixels[(i1 + 1)] += n * 5 / 32;
                        pixels[(i1 + 2)] += n * 3 / 32;
                    }
                } else if (k < j - 2) {
                    pixels[(i1 + 1)] += n * 5 / 32;
                    pixels[(i1 + 2)] += n * 3 / 32;

                    pixels[(i1 + i)] += n * 5 / 32;
                    pixels[(i1 + 1 + i)] += n * 4 / 32;
                    pixels[(i1 + 2 + i)] += n * 2 / 32;

                    pixels[(i1 + i + i)] += n * 3 / 32;
                    pixels[(i1 + 1 + i + i)] += n * 2 / 32;
                } else if (k < j - 1) {
                    pixels[(i1 + 1)] += n * 5 / 32;
                    pixels[(i1 + 2)] += n * 3 / 32;

                    pixels[(i1 + i)] += n * 5 / 32;
                    pixels[(i1 + i + 1)] += n * 4 / 32;
                    pixels[(i1 + i + 2)] += n * 2 / 32;
                } else {
                    pixels[(i1 + 1)] += n * 5 / 32;
                    pixels[(i1 + 2)] += n * 3 / 32;
                }
                m++;
            }
            k++;
        }
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, i, 0, 0, i, j);
        return bitmap;
    }

    /**
     * 局部二值化
     *
     * @param bitmap
     * @return
     */
    public Bitmap adaptiveThreshold(Bitmap bitmap) {
        // Local binarisation for text: drops alpha, flattens the background and converts to gray.
        // Each pixel is then thresholded against its Gaussian-weighted 45 by 45 neighbourhood mean
        // minus 9. Returns the input when OpenCV is not loaded, the bitmap is null or recycled, or
        // any step throws.
        if (!isInitDebug || null == bitmap || bitmap.isRecycled()) {
            System.out.println("fail to deal with bitmap.");
            return bitmap;
        }
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Mat mat = new Mat(width, height, CvType.CV_8UC3);
            Utils.bitmapToMat(bitmap, mat);
            //去除透明通道
            Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGRA2BGR);
            Mat reduced = reduceBackGroundAlgorithm(mat);
            Mat mat2 = new Mat();
            //图像转灰度图
            Imgproc.cvtColor(reduced, mat2, Imgproc.COLOR_BGR2GRAY);
            Mat dst = new Mat();
            //图像二值化处理
            Imgproc.adaptiveThreshold(mat2, dst, 255, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, 45, 9);
            Mat structureElement = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(1, 1));
            Imgproc.erode(dst, dst, structureElement);
            Bitmap bitmap_th;
            // The threshold output has one channel, so the ARGB_8888 branch is the one taken, and
            // the result keeps the input's dimensions.
            if (dst.channels() == 3) {
                bitmap_th = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            } else {
                bitmap_th = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            Utils.matToBitmap(dst, bitmap_th);
            mat.release();
            reduced.release();
            mat2.release();
            dst.release();
            return bitmap_th;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * 全局二值化
     *
     * @param bitmap
     * @return
     */
    public Bitmap threshold(Bitmap bitmap) {
        // Global binarisation of a bitmap; the Mat from bitmapToMat is released inside
        // threshold(Mat).
        if (!isInitDebug) return bitmap;
        Mat mat = bitmapToMat(bitmap);
        return threshold(mat);
    }

    /**
     * 全局二值化
     *
     * @param mat
     * @return
     */
    public Bitmap threshold(Mat mat) {
        // Thresholds the gray image at a level derived from its mean and standard deviation, and
        // releases the Mat passed in. Returns null when OpenCV is not loaded.
        Log.i(TAG, "threshold Mat");
        if (!isInitDebug) return null;
        Mat mat2 = new Mat();
        Imgproc.cvtColor(mat, mat2, Imgproc.COLOR_BGR2GRAY);
        MatOfDouble mean_mat = new MatOfDouble();
        MatOfDouble stddev_mat = new MatOfDouble();
        Core.meanStdDev(mat2, mean_mat, stddev_mat);
        double mean = mean_mat.get(0, 0)[0];
        double stddev = stddev_mat.get(0, 0)[0];
        double d1 = mean;
        double d2 = mean - stddev;
        Log.i(TAG, "d1:" + d1 + ";d2:" + d2);
        // The cut is mean - stddev + 15 when mean - stddev is positive, else the mean, and it is
        // capped at 240. Example: mean 200 and stddev 40 give 175, while mean 30 and stddev 40
        // give -10, so the cut stays 30.
        if (d2 > 0) {
            d1 = d2 + 15;
        }
        Log.i(TAG, "d1:" + d1 + ";d2:" + d2);
        d1 = d1 > 240 ? 240 : d1;
        Bitmap bitmap_d;
        // A zero cut means the gray mean was 0, an all-black image, which is returned as converted
        // without thresholding.
        if (d1 == 0) {
            if (mat.channels() == 3) {
                bitmap_d = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.RGB_565);
            } else {
                bitmap_d = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
            }
            Utils.matToBitmap(mat, bitmap_d);
        } else {
            Mat dst = new Mat();
            // Type 0 is THRESH_BINARY: gray values above the cut become 255 and the rest 0.
            Imgproc.threshold(mat2, dst, d1, 255.0D, 0);
            if (dst.channels() == 3) {
                bitmap_d = Bitmap.createBitmap(dst.cols(), dst.rows(), Bitmap.Config.RGB_565);
            } else {
                bitmap_d = Bitmap.createBitmap(dst.cols(), dst.rows(), Bitmap.Config.ARGB_8888);
            }
            Utils.matToBitmap(dst, bitmap_d);
            dst.release();
        }
        mean_mat.release();
        stddev_mat.release();
        mat2.release();
        mat.release();
        return bitmap_d;
    }

    /**
     * bitmap转为Mat
     *
     * @param bitmap
     * @return
     */
    public Mat bitmapToMat(Bitmap bitmap) {
        // Returns an empty Mat when OpenCV is not loaded. Utils.bitmapToMat yields a four-channel
        // RGBA Mat, and dropping alpha leaves the three-channel RGB order that resize, save_image
        // and the enhancement methods expect. Alpha is not unpremultiplied first.
        if (!isInitDebug) return new Mat();
        Mat mat = new Mat();
        Utils.bitmapToMat(bitmap, mat, false);
        Log.i(TAG, "bitmapToMat: channels:" + mat.channels() + " , type:" + mat.type() + ", bitmap:" + bitmap.getConfig());
        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGBA2RGB);
        Log.i(TAG, "bitmapToMat: channels:" + mat.channels() + " , type:" + mat.type());
        return mat;
    }

    /**
     * 将彩色图像转换为灰度图像
     *
     * @param red
     * @param green
     * @param blue
     * @return
     */
    private int RGB2Gray(int red, int green, int blue) {
        // Truncates the weighted sum to an int in 0 to 255; for example, pure red 255 gives 76 and
        // pure green 255 gives 149.
        return (int) (0.299 * red + 0.587 * green + 0.114 * blue);
    }

}
