/* Replacement for the Android part of OpenCV (org.opencv.android), not its code: core, imgproc and imgcodecs come from org.openpnp:opencv. */
package org.opencv.android;

public abstract class BaseLoaderCallback {
}
