/*
 * Checks that the YTB-ConfigSet plugin reads the app meta-data that the script's phone block
 * supplies, either several names at once or a single name. getConfigsByNames answers each
 * requested name as a key, along with code, flag and version. getConfigByName answers its one name
 * as a key, along with code.
 */
package com.test.ytb_webview_component;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.host.UniAppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class YtbConfigSetTest {
    @Test
    public void readsTheAppMetaDataByName() throws Exception {
        List<String> out = UniAppHost.run("{'phone':{'meta':{'APPKEY':'k1','CHANNEL':'c2'}},'calls':["
                + "{'plugin':'YTB-ConfigSet','method':'getConfigsByNames','args':[{'names':['APPKEY','CHANNEL','NONE']}]},"
                + "{'plugin':'YTB-ConfigSet','method':'getConfigByName','args':[{'name':'CHANNEL'}]}]}");
        JSONObject all = UniAppHost.lines(out, "CALLBACK YTB-ConfigSet.getConfigsByNames").get(0);
        assertEquals("0", all.getString("code"));
        assertEquals("k1", all.getString("APPKEY"));
        assertEquals("c2", all.getString("CHANNEL"));
        // NONE is absent from the meta block and must come back as an empty string rather than
        // being left out.
        assertEquals("", all.getString("NONE"));
        assertEquals(1, all.getIntValue("flag"));
        assertEquals("20210825", all.getString("version"));
        JSONObject one = UniAppHost.lines(out, "CALLBACK YTB-ConfigSet.getConfigByName").get(0);
        assertEquals("c2", one.getString("CHANNEL"));
        assertEquals("0", one.getString("code"));
    }
}
