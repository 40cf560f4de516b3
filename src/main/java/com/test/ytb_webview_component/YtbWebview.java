package com.test.ytb_webview_component;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.test.ytb_webview_component.utils.HtmlHandle;
import com.test.ytb_webview_component.utils.Tools;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public class YtbWebview extends UniComponent<LinearLayout> {
    /**
     * Created in initComponentHostView and cleared in destroy; every JS method uses it, so they
     * can only run between those two calls.
     */
    private WebView webView;
    private LinearLayout linearLayout;
    private Context context;
    private String TAG = "YTB_WEBVIEW";
    public YtbWebview(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
        Tools.checkSdkVersion();
        Log.i(TAG, "YtbWebview: ");
    }

    @Override
    public LinearLayout initComponentHostView(Context context) {
        this.context = context;
        linearLayout = new LinearLayout(context);
        // Puts the host and its WebView child on a hardware layer so the page is drawn by the GPU.
        linearLayout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        webView = new WebView(context);
        webView.setHorizontalScrollBarEnabled(false);//水平不显示滚动条
        webView.setVerticalScrollBarEnabled(false);//垂直不显示滚动条
        // 支持 js
        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptEnabled(true);//设置WebView属性，能够执行Javascript脚本，启用 js 使用
        // 允许js弹出窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // 不允许通过 file url 加载的 Javascript 读取其他的本地文件
        webSettings.setAllowFileAccessFromFileURLs(false);

        // 不允许通过 file url 加载的 Javascript 访问其他来源
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        webSettings.setDomStorageEnabled(true);
        //默认缓存模式
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        //设置自动加载图片
        webSettings.setLoadsImagesAutomatically(true);
        //启用定位
        webSettings.setGeolocationEnabled(true);

        //5.0以上开启混合模式加载
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Without this, http resources on an https page are blocked on API 21 and up; the call
            // is guarded because the method only exists from API 21.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        //设置应用缓存可用
        webSettings.setAppCacheEnabled(true);
        //设置数据库可用
        webSettings.setDatabaseEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setUserAgentString("User-Agent: MQQBrowser/26 Mozilla/5.0 (Linux; U; Android 2.3.7; zh-cn; MB200 Build/GRJ22; CyanogenMod-7) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
        // Gives the WebView focus when it is touched, so page inputs can take keyboard input.
        webView.requestFocusFromTouch();
        webView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the WebView shows no text selection
                // or context menu.
                return true;
            }
        });
        webView.setLongClickable(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setLoadWithOverviewMode(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                Uri uri = Uri.parse(message);

                // 网页通过 prompt("wtx://...") 向原生发送消息
                if ("wtx".equals(uri.getScheme())) {
                    String res;
                    if ("heightChange".equals(uri.getAuthority())) {
                        // Measures the view again and sends its size as a type 5 event, so the
                        // page can report that its height changed.
                        getCurrentSize();
                        res = "YES";
                    } else {

                        // Any other wtx authority is sent on as a type 6 event that carries the
                        // authority, so script can route its own message names.
                        Map<String, Object> detail = new HashMap<>();
                        detail.put("code", 0);
                        detail.put("type", 6);
                        detail.put("authority", uri.getAuthority());
                        detail.put("msg", "自定义消息通知触发");
                        fireStatusChange(detail);
                        res = "YES";
                    }
                    // The page's prompt() call returns "YES", and returning true stops the default
                    // prompt dialog from showing.
                    result.confirm(res);
                    return true;
                }
                // Prompts that are not wtx messages get the normal WebChromeClient handling.
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            //重写shouldOverrideUrlLoading方法，http(s)链接在当前WebView中打开，其它协议交给系统处理
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e(TAG, "shouldOverrideUrlLoading: 1111111111" + url);
                try {
                    // http and https links stay inside this WebView rather than opening an
                    // external browser.
                    if (url.startsWith("http:") || url.startsWith("https:")) {
                        view.loadUrl(url);
                        return true;
                    }
                    // Other schemes such as tel: or mailto: go to the system as ACTION_VIEW
                    // intents; wtx links are not launched, and returning true stops the WebView
                    // from loading them.
                    if (!url.startsWith("wtx")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        mUniSDKInstance.getContext().startActivity(intent);
                    }
                    return true;
                } catch (Exception e) {
                    Log.i(TAG, "shouldOverrideUrlLoading: " + e.getMessage());
                }
                // Reached when starting the activity throws, for example when no app handles the
                // scheme; returning false lets the WebView try the URL itself.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                Log.i(TAG, "onPageFinished: " + url);
                Map<String, Object> detail = new HashMap<>();
                detail.put("code", 0);
                detail.put("type", 2);
                detail.put("msg", "webview onPageFinished");
                // Reports the view's laid-out height when the page finishes loading; it can still
                // be 0 if layout has not run yet.
                detail.put("height", webView.getHeight());
                fireStatusChange(detail);
            }
        });
        Log.i(TAG, "initComponentHostView: ");
        Map<String, Object> detail = new HashMap<>();
        detail.put("code", 0);
        detail.put("type", 1);
        detail.put("msg", "组件初始化完成");
        // Fires the type 1 event while the host view is being built, before it is returned to the
        // framework.
        fireStatusChange(detail);
        LinearLayout.LayoutParams layoutParams;
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        webView.setLayoutParams(layoutParams);
        linearLayout.addView(webView);
        return linearLayout;
    }

    @UniComponentProp(name = "loadUrl")
    public void setLoadUrl(String loadUrl) {
    }

    @UniJSMethod
    public void changeShowStatus(JSONArray data) {

    }

    @UniJSMethod()
    public void getFullPicture() {
        // Snapshot of the whole page through capturePicture.
        getCapturePicture();
    }

    @UniJSMethod()
    public void getCurrentPicture() {
        // Snapshot of the view's drawing cache, that is the view at its current laid-out size.
        getCapturePicture_3();
    }

    @UniJSMethod()
    public void loadUrl(String url) {
        Log.i(TAG, "loadUrl: "+url);
        // change_url ignores null and empty URLs.
        change_url(url);
    }

    @UniJSMethod()
    public void getCurrentSize(){
        // A spec of 0 is MeasureSpec.UNSPECIFIED with size 0, so the view measures to the size it
        // wants with no parent limit, not to its on-screen bounds.
        webView.measure(0, 0);
        int measuredWidth = webView.getMeasuredWidth();
        int measuredHeight = webView.getMeasuredHeight();
        Log.i("zzz", "measuredWidth=" + measuredWidth);
        Log.i("zzz", "measuredHeight=" + measuredHeight);

        Map<String, Object> detail = new HashMap<>();
        detail.put("code", 0);
        detail.put("type", 5);
        detail.put("width", measuredWidth);
        detail.put("height", measuredHeight);
        detail.put("msg", "网页尺寸");
        fireStatusChange(detail);

    }

    @UniJSMethod()
    public void getCurrentUrl() {
        // getUrl gives the URL now shown, after redirects; getOriginalUrl gives the URL first
        // asked for; the title is the document title and can be null.
        String current_url = webView.getUrl();
        String current_title = webView.getTitle();
        String original_url = webView.getOriginalUrl();
        Log.i(TAG, "current_url: " + current_url);
        Log.i(TAG, "current_title: " + current_title);
        Log.i(TAG, "original_url: " + original_url);
        Map<String, Object> detail = new HashMap<>();
        detail.put("code", 0);
        detail.put("type", 4);
        detail.put("current_url", current_url);
        detail.put("current_title", current_title);
        detail.put("original_url", original_url);
        detail.put("msg", "当前网页网址");
        fireStatusChange(detail);
    }

    @UniJSMethod()
    public void back(){
        if (webView.canGoBack()){
            webView.goBack();
        }
    }

    @UniJSMethod()
    public void forword(){
        if (webView.canGoForward()) {
            webView.goForward();
        }
    }

    @UniJSMethod()
    public void changeFontSize(String size){
        Log.i(TAG, "changeFontSize: "+size);
        // Builds a javascript: URL that sets the font size of the #container element in pixels,
        // for example size "18" gives fontSize 18px; it relies on the page defining a $ function
        // with a css method.
        webView.loadUrl("javascript:$(\"#container\").css('fontSize','" + size + "px')");
    }

    @UniJSMethod()
    public void execJavascript(String javascript){
        // The string goes straight to loadUrl, so it must begin with "javascript:" to run as
        // script instead of loading as a page.
        webView.loadUrl(javascript);
    }

    @UniJSMethod()
    public void evaluateJavascript(String javascript, UniJSCallback callback) {
        JSONObject res = new JSONObject();
        // evaluateJavascript exists only from API 19 (KITKAT), so older devices get the same code
        // -1 reply as an empty script.
        if(javascript == null || javascript.length()==0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
            res.put("code", -1);
            res.put("flag", 1);
            res.put("value", "");
            res.put("msg","js语句不能为空");
            callback.invoke(res);
            return;
        }

        // The callback runs after the script finishes, with the result as a JSON-encoded string,
        // for example "\"abc\"" for a string or "null" for undefined.
        webView.evaluateJavascript(javascript, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {

                res.put("code", 0);
                res.put("flag", 1);
                res.put("value", value);
                res.put("msg","js执行成功");
                callback.invoke(res);
                Log.i(TAG, "onReceiveValue: "+ "111");
            }
        });
    }

    /**
     * All component events pass through here: the detail map is nested under a "detail" key of the
     * onStatusChange event.
     */
    private void fireStatusChange(Map<String, Object> detail) {
        Map<String, Object> params = new HashMap<>();
        params.put("detail", detail);
        fireEvent("onStatusChange", params);
    }

    /**
     * Every snapshot failure is reported as a type 3 event with code -1, the same type as success
     * but with the reason in msg.
     */
    private void fireShotFailed(String reason) {
        Log.e(TAG, "截图失败: " + reason);
        Map<String, Object> detail = new HashMap<>();
        detail.put("code", -1);
        detail.put("type", 3);
        detail.put("msg", "截图失败:" + reason);
        fireStatusChange(detail);
    }

    private void change_url(String url) {
        Log.i(TAG, "change_url: " + url);
        if (url == null || "".equals(url)) {
            return;
        }
        webView.loadUrl(url);
    }

    @UniJSMethod()
    public void showHtml(JSONObject data) {
        // base_url sets the origin that relative links and script in the HTML resolve against;
        // when absent it stays null and the WebView uses its default blank base.
        String html = HtmlHandle.getHtml(data);
        String base_url = null;
        if (data.containsKey("base_url")) {
            base_url = data.getString("base_url");
        }
        webView.loadDataWithBaseURL(base_url, html, "text/html", "utf-8", null);
    }

    /**
     * 获取webview整个页面截图
     */
    @UniJSMethod()
    public void getCapturePicture() {
        // capturePicture records the full content size, not just the visible part; when either
        // dimension is 0, no file is written and no event is fired.
        Picture snapShot = webView.capturePicture();
        int width = snapShot.getWidth();
        int height = snapShot.getHeight();
        if (width > 0 && height > 0) {
            // RGB_565 uses 2 bytes per pixel and no alpha, so for example a 1080 by 1500 page
            // needs about 3.2 MB.
            Bitmap bmp = Bitmap.createBitmap(width,
                    height, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bmp);
            snapShot.draw(canvas);
            FileOutputStream fos = null;
            try {
                String picPath = Tools.getSavePath(mUniSDKInstance);
                fos = new FileOutputStream(picPath);
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);//将Bitmap压缩成JPEG编码，质量为90%存储
                fos.close();
                Log.i(TAG, "restLoadUrl: 截图成功");

                Map<String, Object> detail = new HashMap<>();
                detail.put("code", 0);
                detail.put("type", 3);
                detail.put("msg", "截图成功");
                detail.put("path", picPath);
                fireStatusChange(detail);
            } catch (Exception e) {
                fireShotFailed(e.toString());
            } finally {
                // The finally block closes the stream on exception paths too and recycles the
                // bitmap so its pixel memory is freed right away.
                Tools.close(fos);
                bmp.recycle();
            }
        }
    }

    /**
     * 按网页内容高度绘制webView截图
     */
    @UniJSMethod()
    public void getCapturePicture_2() {

        final float scale = webView.getScale();//得到缩放因子
        // Content height is in CSS pixels, so it is scaled to screen pixels and rounded; for
        // example 801 times 1.5 plus 0.5 gives 1202.
        int viewHeight = (int) (webView.getContentHeight() * scale + 0.5);
        if (webView.getWidth() <= 0 || viewHeight <= 0) {
            fireShotFailed("网页尺寸为0");
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(webView.getWidth(), viewHeight, Bitmap.Config.RGB_565);

        Canvas canvas = new Canvas(bitmap);//创建一个Canvas
        // draw paints the view into the taller bitmap so that content below the visible area is
        // included.
        webView.draw(canvas);//在canvas上绘制View
        FileOutputStream fos = null;
        try {
            String picPath = Tools.getSavePath(mUniSDKInstance);
            fos = new FileOutputStream(picPath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);//将Bitmap压缩成JPEG编码，质量为100%存储
            fos.close();
            Log.i(TAG, "restLoadUrl: 截图成功 draw");

            Map<String, Object> detail = new HashMap<>();
            detail.put("code", 0);
            detail.put("type", 3);
            detail.put("msg", "截图成功");
            detail.put("path", picPath);
            fireStatusChange(detail);
        } catch (Exception e) {
            fireShotFailed(e.toString());
        } finally {
            Tools.close(fos);
            bitmap.recycle();
        }
    }

    @UniJSMethod()
    public void getCapturePicture_3() {
        webView.setDrawingCacheEnabled(true);
        // Drawing caching is turned on just above so that this returns a bitmap; if it still
        // returns null, compress throws and the catch reports a type 3 failure.
        Bitmap bitmap = webView.getDrawingCache();
        Log.d(TAG, "bitmap--" + bitmap);
        FileOutputStream fos = null;
        try {
            String picPath = Tools.getSavePath(mUniSDKInstance);
            fos = new FileOutputStream(picPath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);//将Bitmap压缩成JPEG编码，质量为100%存储
            fos.close();
            Log.i(TAG, "restLoadUrl: 截图成功 getDrawingCache");

            Map<String, Object> detail = new HashMap<>();
            detail.put("code", 0);
            detail.put("type", 3);
            detail.put("path", picPath);
            detail.put("msg", "截图成功");
            fireStatusChange(detail);
        } catch (Exception e) {
            fireShotFailed(e.toString());
        } finally {
            Tools.close(fos);
            // Turns caching back off so the cached bitmap is not kept after the snapshot.
            webView.setDrawingCacheEnabled(false);
        }
    }

    @Override
    public void destroy() {
        Log.i(TAG, "destroy: 自动执行了");
        if(webView != null){
            // Loads an empty page and clears history before destroy, so the page stops running
            // before the view is released.
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            webView.destroy();
            // Nulling the field makes the null check skip this teardown if destroy is called
            // again.
            webView = null;
        }
        super.destroy();
    }

}
