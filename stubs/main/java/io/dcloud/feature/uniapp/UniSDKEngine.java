/* Stand-in for the uni-app (DCloud) SDK, not the real one: only what the plug-ins and the host stand-in call. */
package io.dcloud.feature.uniapp;

import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.common.WXException;

import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

public class UniSDKEngine {
    public static boolean registerModule(String moduleName, Class<? extends UniModule> moduleClass) throws WXException {
        return WXSDKEngine.registerModule(moduleName, moduleClass);
    }

    public static boolean registerUniComponent(String type, Class<? extends UniComponent> componentClass) throws WXException {
        return WXSDKEngine.register(type, componentClass);
    }
}
