/*
 * Prepares bitmaps for printing on the printer models described by PrinterModel: scaling to the
 * model's print width, estimating printed height, and reducing images to pure black and white.
 * Scaling and height both read the DataBean from PrinterModel.getModel, so modelNo must be one of
 * the names that method recognises. Image mode desaturates through toGray and then applies
 * Floyd–Steinberg error diffusion at a threshold of 128. Text mode sends the bitmap through OpenCV
 * adaptive thresholding and returns the input unchanged when the native library is missing. All
 * members are static and the class cannot be instantiated.
 */
package com.xyz.yintibao.library;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.util.Objects;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class ImageUtils {
    /**
     * Throws so that even reflective construction fails; all use goes through the static methods.
     */
    private ImageUtils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    private static ImageUtils instance;


    /**
     * Scales uniformly so the width becomes the model's printSize, cut to 70% for models whose
     * size is 8 or 4; height follows the same factor. Example: GT01 (printSize 384, size 2) with a
     * 768×1000 bitmap gives scale 0.5 and a 384×500 result.
     */
    protected static Bitmap fitBitmap(Bitmap bitmap, String modelNo) {
        Objects.requireNonNull(bitmap, "Bitmap must not be null");
        PrinterModel.DataBean dataBean = PrinterModel.getModel(modelNo);
        int printSize = dataBean.getPrintSize();
        if (dataBean.getSize() == 8 || dataBean.getSize() == 4) {
            printSize = (int) (printSize * 0.7);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();// 获取图片的宽和高
        Matrix matrix = new Matrix();
        float scale = (float) printSize / width;
        matrix.postScale(scale, scale);// 缩放图片动作
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }


    public static int getPrintHeight(Bitmap bitmap, String modelNo) {
        Objects.requireNonNull(bitmap, "Bitmap must not be null");
        PrinterModel.DataBean dataBean = PrinterModel.getModel(modelNo);
        // Rescales only when the width differs from printSize or the model takes the reduced
        // width, so an already fitted bitmap is measured as it is.
        if (bitmap.getWidth() != dataBean.getPrintSize() || dataBean.getSize() == 8 || dataBean.getSize() == 4) {
            bitmap = fitBitmap(bitmap, modelNo);
        }
        if (bitmap == null) {
            return 0;
        }
        // Height in pixels is divided by oneLength, then by 10, and rounded up: 500 px with
        // oneLength 8 gives ceil(6.25) = 7.
        return (int) Math.ceil((double) bitmap.getHeight() / dataBean.getOneLength() / 10.0);
    }

    /**
     * Same rounding as the Bitmap overload but from a known pixel height, with no rescaling; a
     * height of 0 is rejected with a NullPointerException.
     */
    public static int getPrintHeight(double imgHeight, String modelNo) {
        if (0 == imgHeight) {
            throw new NullPointerException("height must not be 0");
        }
        PrinterModel.DataBean dataBean = PrinterModel.getModel(modelNo);
        return (int) Math.ceil(imgHeight / dataBean.getOneLength() / 10.0);
    }

    public static Bitmap getImageModelBitmap(Bitmap bitmap) {
        return convertGreyImgByFloyd(bitmap);
    }


    /**
     * 二值化
     *
     * @param img 要转成二值化的bitmap
     */
    protected static Bitmap convertGreyImgByFloyd(Bitmap img) {
        Objects.requireNonNull(img, "Bitmap must not be null");

        Bitmap grayImg = toGray(img, false);
        int width = grayImg.getWidth(); // 获取位图的宽
        int height = grayImg.getHeight(); // 获取位图的高
        // pixels is reused as the output buffer holding final black or white ARGB values, while
        // pixel holds working grey levels that absorb diffused error and may leave the 0–255
        // range.
        int[] pixels = new int[width * height]; // 通过位图的大小创建像素点数组
        grayImg.getPixels(pixels, 0, width, 0, 0, width, height);
        // 灰度值
        int[] pixel = new int[width * height];
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                // After desaturation the red channel equals the grey level, so only red is read.
                int tmp = pixels[i * width + j];
                int red = Color.red(tmp);

                pixel[i * width + j] = red;
            }
        }
        // Rows run top to bottom and columns left to right, so error is only pushed onto pixels
        // not yet decided; the bounds flags skip neighbours outside the image.
        for (int i = 0; i < height; ++i) {
            boolean forwardRowPos = i < (height - 1);// 如果i等于height - 1,则取下一行的点,失败.

            for (int j = 0; j < width; ++j) {
                boolean backColPos = j > 0; // 上一个点
                boolean forwardColPos = j < (width - 1); // 下一个点

                int index = i * width + j;
                int grayColor = pixel[index];

                int newColor = 0;
                if (grayColor >= 128) { // 灰度化以后，比较颜色
                    pixels[index] = 0xFFFFFFFF;// 如果大于等于128显示为白色
                    newColor = 0xFF;
                } else {
                    pixels[index] = 0xFF000000;// 否则显示为黑色
                }

                // Positive when a pixel is rounded down to black, negative when rounded up to
                // white. Example: grey 100 becomes black with error 100, sending 43, 18, 31 and 6
                // to the right, lower-left, lower and lower-right neighbours; grey 200 becomes
                // white with error -55 and the right neighbour loses 24, since integer division
                // truncates toward zero.
                int error = grayColor - newColor; // 颜色差值

                // 根据抖动原理 right
                if (forwardColPos) {
                    pixel[i * width + j + 1] = pixel[i * width + j + 1] + error * 7 / 16;
                }
                // 左下方的点
                if (backColPos && forwardRowPos) {
                    pixel[(i + 1) * width + j - 1] = pixel[(i + 1) * width + j - 1] + error * 3 / 16;
                }
                // down
                if (forwardRowPos) {
                    pixel[(i + 1) * width + j] = pixel[(i + 1) * width + j] + error * 5 / 16;
                }
                // 右下方的点
                if (forwardColPos && forwardRowPos) {
                    pixel[(i + 1) * width + j + 1] = pixel[(i + 1) * width + j + 1] + error * 1 / 16;
                }
            }
        }

        // 新建该大小的位图
        Bitmap mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        // RGB_565 is enough because every pixel is pure black or pure white.
        mBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        // 返回二值化后的位图.
        return mBitmap;
    }

    // 灰度
    protected static Bitmap toGray(Bitmap bitmap, boolean recycle) {
        Objects.requireNonNull(bitmap, "Bitmap must not be null");

        // Draws the source onto a new bitmap of the same size and config through a zero-saturation
        // colour matrix, leaving a grey image with equal RGB channels.
        Bitmap grayBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Canvas c = new Canvas(grayBitmap);
        Paint p = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0.0f); // 设置饱和度.为0
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        p.setColorFilter(f); // 新建一个颜色滤镜矩阵过滤画笔
        c.drawBitmap(bitmap, 0.0f, 0.0f, p);
        // The source is recycled only on request and only if not already recycled; callers passing
        // true must not use that bitmap afterwards.
        if (recycle && !bitmap.isRecycled() && (grayBitmap != bitmap)) {
            bitmap.recycle();
        }

        return grayBitmap;
    }


    public static Bitmap printTextBitmap(Bitmap bitmap, boolean recycle) {
        return printText(bitmap, recycle);
    }

    /**
     * Round-trips through lossless PNG to get a decoded RGB_565 copy before converting it to an
     * OpenCV Mat; a null input returns null straight away.
     */
    protected static Bitmap printText(Bitmap bitmap, boolean recycle) {

        if (bitmap == null) return null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPreferredConfig = Bitmap.Config.RGB_565;//different from Bitmap.Config.ARGB_8888
            byte[] bytes = baos.toByteArray();
            Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, baos.size(), opt);

            Mat src = new Mat();
            Mat srcGray = new Mat();
            Utils.bitmapToMat(decoded, src);
            Imgproc.cvtColor(src, srcGray, Imgproc.COLOR_RGB2GRAY);
            // A pixel becomes 255 when it exceeds the Gaussian-weighted mean of its 51×51
            // neighbourhood minus 18, else 0, so the cut adapts to local brightness instead of one
            // global threshold.
            Imgproc.adaptiveThreshold(srcGray, srcGray, 255, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, 51, 18);

            Bitmap resultBitmap = Bitmap.createBitmap(srcGray.cols(), srcGray.rows(), Bitmap.Config.RGB_565);
            Utils.matToBitmap(srcGray, resultBitmap);
            src.release();
            srcGray.release();
            return resultBitmap;

        } catch (UnsatisfiedLinkError e) {
            // OpenCV not available, fall back to the original bitmap
        } catch (NullPointerException e) {
            // fall back to the original bitmap
        }
        // Reached when OpenCV native code cannot be linked or a null turns up during conversion;
        // the caller then gets its own bitmap back, not a copy.
        return bitmap;
    }
}
