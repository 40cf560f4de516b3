package com.test.ytb_webview_component.utils;

import com.alibaba.fastjson.JSONObject;

public class HtmlHandle {
    /** A whole page with the param's content in div#container, and jQuery for changeFontSize. */
    public static String getHtml(JSONObject param) {
        // Without a content key the container is empty.
        String content = param.containsKey("content") ? param.getString("content") : "";
        // jQuery is loaded over the network when the page loads.
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<script src=\"https://code.jquery.com/jquery-3.6.0.min.js\"></script>"
                + "</head><body><div id=\"container\">" + content + "</div></body></html>";
    }
}
