/*
 * Reads string values from the host app's manifest meta-data and returns them to a uni-app
 * JavaScript callback, for either a list of names or a single name. Both methods fetch the
 * package's ApplicationInfo with GET_META_DATA, copy each requested key into a reply object, and
 * then add the same status fields: code "0" on success or "-1" if the package lookup fails, flag
 * 1, and the version string. They run off the UI thread and share only the fixed tag and version
 * fields.
 */
package com.test.ytb_webview_component;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class YtbConfigSet extends UniModule {
    private String TAG = "YTBConfigset";
    /**
     * Returned unchanged as the "version" field of every reply from both methods.
     */
    private String version = "20210825";

    @UniJSMethod(uiThread = false)
    public void getConfigsByNames(JSONObject saveData, UniJSCallback callback) {
        // Expects a "names" array; each entry becomes a key of the reply, and a repeated name just
        // rewrites the same key.
        JSONArray names = saveData.getJSONArray("names");
        JSONObject me = new JSONObject();
        String code = "-1";
        Context context = mUniSDKInstance.getContext();
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            for (int i = 0; i < names.size(); i++) {
                String name = names.getString(i);
                String value = ai.metaData.getString(name);
                // A key that is absent or not a string comes back as an empty string, so every
                // requested name appears in the reply.
                if(value==null){
                    value = "";
                }
                Log.i(TAG, "getConfigsByNames: "+name+";value"+value);
                me.put(name,value);
            }
            code = "0";

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Status fields are written after the names, so a requested name equal to "code", "flag"
        // or "version" is overwritten here.
        me.put("code",code);
        me.put("flag",1);
        me.put("version",version);
        callback.invoke(me);
    }
    @UniJSMethod(uiThread = false)
    public void getConfigByName(JSONObject saveData, UniJSCallback callback) {
        String name = saveData.getString("name");
        Context context = mUniSDKInstance.getContext();
        String code = "-1";
        JSONObject me = new JSONObject();
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String value = ai.metaData.getString(name);
            if(value==null){
                value = "";
            }
            code = "0";
            Log.i(TAG, "getConfigByName: "+name+";value"+value);
            me.put(name,value);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        me.put("code",code);
        me.put("flag",1);
        me.put("version",version);
        callback.invoke(me);
    }

}
