/* Stand-in for the uni-app (DCloud) SDK, not the real one: only what the plug-ins and the host stand-in call. */
package com.taobao.weex;

import com.taobao.weex.common.Destroyable;
import com.taobao.weex.common.WXException;
import com.taobao.weex.common.WXModule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WXSDKEngine {
    private static final Map<String, Class<?>> registered = new ConcurrentHashMap<>();

    public static abstract class DestroyableModule extends WXModule implements Destroyable {
    }

    public static boolean registerModule(String moduleName, Class<? extends WXModule> moduleClass) throws WXException {
        return register(moduleName, moduleClass);
    }

    /** What the host registered under a plug-in name: a module or a component class. */
    public static Class<?> getRegistered(String name) {
        return registered.get(name);
    }

    public static boolean register(String name, Class<?> type) throws WXException {
        if (name == null || name.isEmpty() || type == null) {
            throw new WXException("invalid registration: " + name);
        }
        registered.put(name, type);
        return true;
    }
}
