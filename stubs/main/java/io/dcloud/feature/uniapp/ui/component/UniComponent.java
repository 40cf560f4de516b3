/* Stand-in for the uni-app (DCloud) SDK, not the real one: only what the plug-ins and the host stand-in call. */
package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.view.View;

import java.util.Map;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

public abstract class UniComponent<T extends View> {
    public UniSDKInstance mUniSDKInstance;
    private T mHost;

    /**
     * parent and basicComponentData are dropped, while the SDK's component keeps both.
     */
    public UniComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        mUniSDKInstance = instance;
    }

    protected abstract T initComponentHostView(Context context);

    /** Called by the host when the page shows the component. */
    public T createView() {
        mHost = initComponentHostView(mUniSDKInstance.getContext());
        return mHost;
    }

    public T getHostView() {
        return mHost;
    }

    public void fireEvent(String type, Map<String, Object> params) {
        mUniSDKInstance.fireEvent(type, params);
    }

    public void destroy() {
    }
}
