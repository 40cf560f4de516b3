/* Replacement for the Android part of OpenCV (org.opencv.android), not its code: core, imgproc and imgcodecs come from org.openpnp:opencv. */
package org.opencv.android;

public class OpenCVLoader {
    /** Loads OpenCV's native library (the one org.openpnp:opencv ships for this machine); false if it could not. */
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
