/*
 * Callback through which PPUtil.result hands a photo or crop outcome to its caller.
 */
package com.obraren.customphoto.util;

public interface PPResultListener {
    void onCallBack(PPResultModel model);
}
