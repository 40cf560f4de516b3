/* Stand-in for the uni-app (DCloud) SDK, not the real one: only what the plug-ins and the host stand-in call. */
package com.taobao.weex;

import android.content.Context;

import java.util.Map;

public class WXSDKInstance {
    private final Context mContext;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /** A component's event on its way to the page; the host overrides it. */
    public void fireEvent(String type, Map<String, Object> params) {
    }
}
