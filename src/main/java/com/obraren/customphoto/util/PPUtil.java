/*
 * Static state shared by the photo pages: pp_cilp reads the crop shape, and one listener slot is
 * set by openCamear, so a later opening replaces an earlier listener that has not been answered
 * yet.
 */
package com.obraren.customphoto.util;

import android.content.Context;
import android.content.Intent;

public class PPUtil {
    // 裁剪框是否按比例, 及其宽高比
    public static boolean isScale = false;
    /**
     * scaleNum is width over height; zero or less means the whole image is kept.
     */
    public static float scaleNum = 1;

    private static PPResultListener resultListener;

    // 打开拍照/裁剪页面, 其结果交给 listener
    public void openCamear(Context context, Intent intent, PPResultListener listener) {
        resultListener = listener;
        context.startActivity(intent);
    }

    // 拍照/裁剪页面的结果, 每次打开只有一个, 交出后不再持有 listener
    public static void result(int code, String msg, String data) {
        PPResultListener listener = resultListener;
        resultListener = null;
        if (listener != null) {
            listener.onCallBack(new PPResultModel(code, msg, data));
        }
    }
}
