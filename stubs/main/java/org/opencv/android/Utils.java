/* Replacement for the Android part of OpenCV (org.opencv.android), not its code: core, imgproc and imgcodecs come from org.openpnp:opencv. */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        bitmapToMat(bmp, mat, false);
    }

    /** The bitmap as an RGBA CV_8UC4 Mat of its size; premultiplied by alpha unless unPremultiplyAlpha. */
    public static void bitmapToMat(Bitmap bmp, Mat mat, boolean unPremultiplyAlpha) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            int a = pixels[i] >>> 24;
            int scale = unPremultiplyAlpha ? 255 : a;
            rgba[i * 4] = (byte) (((pixels[i] >> 16) & 0xFF) * scale / 255);
            rgba[i * 4 + 1] = (byte) (((pixels[i] >> 8) & 0xFF) * scale / 255);
            rgba[i * 4 + 2] = (byte) ((pixels[i] & 0xFF) * scale / 255);
            rgba[i * 4 + 3] = (byte) a;
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /** Writes an 8-bit gray, RGB or RGBA Mat into a bitmap of the same size. */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        Mat src = mat.isContinuous() ? mat : mat.clone();
        int channels = src.channels();
        byte[] data = new byte[(int) src.total() * channels];
        src.get(0, 0, data);
        int[] pixels = new int[(int) src.total()];
        for (int i = 0; i < pixels.length; i++) {
            int r = data[i * channels] & 0xFF;
            int g = channels == 1 ? r : data[i * channels + 1] & 0xFF;
            int b = channels == 1 ? r : data[i * channels + 2] & 0xFF;
            int a = channels == 4 ? data[i * channels + 3] & 0xFF : 0xFF;
            pixels[i] = a << 24 | r << 16 | g << 8 | b;
        }
        // Sizes go unchecked here: OpenCV's matToBitmap throws unless they match, but a larger
        // bitmap just keeps its other pixels.
        bmp.setPixels(pixels, 0, src.cols(), 0, 0, src.cols(), src.rows());
    }
}
