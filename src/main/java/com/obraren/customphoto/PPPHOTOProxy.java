/*
 * Registers the photo module with the uni-app engine under the JavaScript name PP-PHOTO when the
 * main process starts. Other processes get no setup.
 */
package com.obraren.customphoto;

import android.app.Application;

import com.taobao.weex.common.WXException;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.UniSDKEngine;

public class PPPHOTOProxy implements UniAppHookProxy {
    private String TAG = "pppp";


    // 初始
    @Override
    public void onCreate(Application application) {
        try {
            UniSDKEngine.registerModule("PP-PHOTO", PPPHOTOModule.class);
        } catch (WXException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSubProcessCreate(Application application) { //其他进程初始
    }

}
