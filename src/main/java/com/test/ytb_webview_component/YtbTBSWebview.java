/*
 * Puts an X5 (TBS) web view inside a vertical LinearLayout as a uni-app component, so page scripts
 * can load URLs or HTML, move through history, run JavaScript, read the page size and URL, and
 * save screenshots as JPEG files. Results go back through fireStatusChange as an "onStatusChange"
 * event whose detail map carries code (0 success, -1 failure), a numeric type (1 init done, 2 page
 * finished, 3 screenshot, 4 URL info, 5 size) and a message. initComponentHostView has to run
 * first because it creates mWebView, which the JS methods use directly. destroy releases the view.
 */
package com.test.ytb_webview_component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.test.ytb_webview_component.utils.HtmlHandle;
import com.test.ytb_webview_component.utils.Tools;
import com.test.ytb_webview_component.utils.X5WebView;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public class YtbTBSWebview extends UniComponent<LinearLayout> {

    private String TAG = "YTB_TBS_WEBVIEW";
    private LinearLayout linearLayout;
    /**
     * Set in initComponentHostView and set to null again by destroy.
     */
    private X5WebView mWebView;
    private Context context;

    public YtbTBSWebview(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
        Tools.checkSdkVersion();
        Log.i(TAG, "YtbWebview: ");
    }

    @Override
    public LinearLayout initComponentHostView(Context context) {
        this.context = context;
        linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // Full width, with height following the content; the same params go on the view and into
        // addView.
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(ViewGroup
                .LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mWebView = new X5WebView(context, null);
        mWebView.setLayoutParams(lparams);
        linearLayout.addView(mWebView, lparams);
        mWebView.setHorizontalScrollBarEnabled(false);//水平不显示小方块
        mWebView.setVerticalScrollBarEnabled(false); //垂直不显示小方块

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                try {
                    // Only http and https links are loaded in this view. Returning true reports
                    // any other scheme as handled, so such links are dropped rather than passed
                    // on.
                    if (url.startsWith("http:") || url.startsWith("https:")) {
                        view.loadUrl(url);
                    }
                    return true;

                } catch (Exception e) {
                    Log.i("YTB", "shouldOverrideUrlLoading: " + e.getMessage());
                    // If loading throws, false leaves the URL to the web view's own handling.
                    return false;
                }

            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                Map<String, Object> data = new HashMap<>();
                data.put("code", 0);
                data.put("type", 2);
                data.put("msg", "webview onPageFinished");
                // This is the view's laid-out height in pixels at this moment, not the document
                // height.
                data.put("height", mWebView.getHeight());
                fireStatusChange(data);
            }
        });
        // JavaScript and DOM storage are on because execJavascript and changeFontSize drive the
        // page through script. File access is allowed, but file URLs get no access to other files
        // or origins.
        WebSettings webSetting = mWebView.getSettings();
        webSetting.setAllowFileAccess(true);
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSetting.setSupportZoom(false);
        webSetting.setBuiltInZoomControls(true);
        webSetting.setUseWideViewPort(false);
        webSetting.setSupportMultipleWindows(false);
        webSetting.setAppCacheEnabled(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setJavaScriptEnabled(true);
        webSetting.setAllowFileAccessFromFileURLs(false);
        webSetting.setAllowUniversalAccessFromFileURLs(false);
        webSetting.setAppCacheMaxSize(Long.MAX_VALUE);
        // Cache, database and geolocation data go in app-private directories made by getDir with
        // mode 0.
        webSetting.setAppCachePath(context.getDir("appcache", 0).getPath());
        webSetting.setDatabasePath(context.getDir("databases", 0).getPath());
        webSetting.setGeolocationDatabasePath(context.getDir("geolocation", 0).getPath());
        webSetting.setPluginState(WebSettings.PluginState.ON_DEMAND);
        // createInstance has to come before getInstance, which returns the instance it set up.
        CookieSyncManager.createInstance(context);
        CookieSyncManager.getInstance().sync();
        // Type 1 fires before the host view is handed back to the framework.
        Map<String, Object> data = new HashMap<>();
        data.put("code", 0);
        data.put("type", 1);
        data.put("msg", "组件初始化完成");
        fireStatusChange(data);
        return linearLayout;
    }

    private void change_url(String url) {
        Log.i(TAG, "change_url: " + url);
        // A null or empty URL is ignored and leaves the current page in place.
        if (url != null && !"".equals(url)) {
            mWebView.loadUrl(url);
        }
    }

    @UniJSMethod
    public void loadUrl(String url) {
        Log.i(TAG, "loadUrl: " + url);
        change_url(url);
    }


    @UniJSMethod
    public void changeShowStatus(JSONArray param) {
    }

    @UniJSMethod
    public void getCurrentSize() {
        int width, height;
        // Passing 0 for both specs means UNSPECIFIED with size 0. The result is the size the view
        // asks for without limits, not its size on screen.
        mWebView.measure(0, 0);
        width = mWebView.getMeasuredWidth();
        height = mWebView.getMeasuredHeight();
        Map<String, Object> data = new HashMap<>();
        data.put("code", 0);
        data.put("type", 5);
        data.put("width", width);
        data.put("height", height);
        data.put("msg", "网页尺寸");
        fireStatusChange(data);
    }

    @UniJSMethod
    public void getFullPicture() {
        getCapturePicture();
    }

    @UniJSMethod
    public void getFullPictureByX5() {
        getCapturePicture_x5();
    }

    @UniJSMethod
    public void back() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        }
    }

    @UniJSMethod
    public void forword() {
        if (mWebView.canGoForward()) {
            mWebView.goForward();
        }
    }

    /**
     * The string goes to loadUrl unchanged. It runs as script only when it starts with
     * "javascript:"; otherwise it is loaded as a URL.
     */
    @UniJSMethod
    public void execJavascript(String code) {
        mWebView.loadUrl(code);
    }

    @UniJSMethod
    public void changeFontSize(String size) {
        Log.i(TAG, "changeFontSize: " + size);
        // With size "16" this builds javascript:$("#container").css('fontSize','16px'), which
        // depends on the page having jQuery and a #container element.
        String js = "javascript:$(\"#container\").css('fontSize','" + size + "px')";
        mWebView.loadUrl(js);
    }

    @UniJSMethod
    public void getCurrentUrl() {
        // getUrl gives the current URL, while getOriginalUrl gives the one first requested, so the
        // two differ after a redirect.
        String current_url = mWebView.getUrl();
        String current_title = mWebView.getTitle();
        String original_url = mWebView.getOriginalUrl();
        Log.i(TAG, "current_url: " + current_url);
        Log.i(TAG, "current_title: " + current_title);
        Log.i(TAG, "original_url: " + original_url);
        Map<String, Object> data = new HashMap<>();
        data.put("code", 0);
        data.put("type", 4);
        data.put("current_url", current_url);
        data.put("current_title",current_title);
        data.put("original_url", original_url);
        data.put("msg", "当前网页网址");
        fireStatusChange(data);
    }

    @UniJSMethod
    public void showHtml(JSONObject param){
        String htmlText = HtmlHandle.getHtml(param);
        // A null base URL gives the markup no origin, so relative links and resources inside it
        // have nothing to resolve against.
        mWebView.loadDataWithBaseURL(null,htmlText,"text/html","utf-8",null);
    }

    @UniJSMethod
    public void getCurrentPicture() {
        getCapturePicture_3();
    }

    private void getCapturePicture_x5() {
        // Whole-page capture needs the X5 core. On the system engine the extension is null and a
        // type 3 failure is sent.
        if (mWebView.getX5WebViewExtension() == null) {
            fireShotFailed("没有X5内核");
            return;
        }
        int document_width = mWebView.computeHorizontalScrollRange();
        int document_height = mWebView.computeVerticalScrollRange();
        // The cap keeps the bitmap bounded. At RGB_565 (2 bytes per pixel), a 1080-wide page of
        // 16000 rows takes 1080×16000×2 = 34,560,000 bytes.
        if (document_height >= 16000) {
            document_height = 16000;
        }
        if (document_width <= 0 || document_height <= 0) {
            fireShotFailed("网页尺寸为0");
            return;
        }
        final Bitmap x5bitmap = Bitmap.createBitmap(document_width, document_height, Bitmap.Config.RGB_565);
        Canvas x5canvas = new Canvas(x5bitmap);
        // For example, a scroll range of 2160 over a content width of 1080 gives scaleX 2.0. Only
        // scaleX is applied to the canvas; scaleY is just logged.
        final float scaleX = (float) document_width / mWebView.getContentWidth();
        final float scaleY = (float) document_height / mWebView.getContentHeight();
        Log.i(TAG, "getCapturePicture_x5: " + document_height + "_" + scaleX + "_" + scaleY);
        x5canvas.scale(scaleX, 1);
        // Runs once snapshotWholePage has drawn into x5canvas. It encodes the bitmap, reports a
        // type 3 result and recycles the bitmap in every outcome.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                FileOutputStream fos = null;
                try {
                    String savePath = Tools.getSavePath(mUniSDKInstance);
                    fos = new FileOutputStream(savePath);
                    x5bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                    // The explicit close lets a flush error reach the catch and be reported as a
                    // failure.
                    fos.close();
                    Log.i(TAG, "restLoadUrl: 截图成功");
                    Map<String, Object> data = new HashMap<>();
                    data.put("code", 0);
                    data.put("type", 3);
                    data.put("msg", "截图成功");
                    data.put("path", savePath);
                    fireStatusChange(data);
                } catch (OutOfMemoryError e) {
                    fireShotFailed(e.toString());
                } catch (Exception e) {
                    fireShotFailed(e.toString());
                } finally {
                    Tools.close(fos);
                    x5bitmap.recycle();
                }

            }
        };
        // The result event comes from the runnable, not from this method.
        mWebView.getX5WebViewExtension().snapshotWholePage(x5canvas, false, false, runnable);
    }

    /**
     * Returns a new scaled copy of source, or null for a null source. The source bitmap is left as
     * it is.
     */
    private Bitmap resizeBitmap(Bitmap source, int width) {

        if (source != null) {
            int sourceWidth = source.getWidth();
            int sourceHeight = source.getHeight();
            //这里是按照原图片的宽高比例来设置  
            int newWidth = width;
            int newHeight = width * (sourceHeight / sourceWidth);

            float widthScale = newWidth / (float) sourceWidth;
            float heightScale = newHeight / (float) sourceHeight;

            Matrix matrix = new Matrix();
            matrix.postScale(widthScale, heightScale);
            return Bitmap.createBitmap(source, 0, 0, sourceWidth, sourceHeight, matrix, true);
        } else {
            return null;
        }
    }


    private void getCapturePicture() {
        // capturePicture records the whole content. If width or height is 0, no file is written
        // and no event fires.
        Picture snapShot = mWebView.capturePicture();

        int width = snapShot.getWidth();
        int height = snapShot.getHeight();
        Log.i(TAG, "getCapturePicture: width:" + width);
        Log.i(TAG, "getCapturePicture: height:" + height);

        if (width > 0 && height > 0) {
            // RGB_565 has no alpha channel, which JPEG does not keep anyway, and it halves memory
            // compared with ARGB_8888.
            Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bm);
            snapShot.draw(canvas);
            FileOutputStream fos = null;
            try {
                String savePath = Tools.getSavePath(mUniSDKInstance);
                fos = new FileOutputStream(savePath);
                bm.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.close();
                Log.i(TAG, "restLoadUrl: 截图成功");
                Map<String, Object> data = new HashMap<>();
                data.put("code", 0);
                data.put("type", 3);
                data.put("msg", "截图成功");
                data.put("path", savePath);
                fireStatusChange(data);

            } catch (OutOfMemoryError e) {
                fireShotFailed(e.toString());
            } catch (Exception e) {
                fireShotFailed(e.toString());
            } finally {
                Tools.close(fos);
                bm.recycle();
            }
        }
    }

    private void getCapturePicture_2() {
        float scale = mWebView.getScale();
        // Converts the content height to pixels with rounding; for example, content 2000 at scale
        // 1.5 gives (int)(3000 + 0.5) = 3000. The width is the view's current width.
        int height = (int) (mWebView.getContentHeight() * scale + 0.5);
        Bitmap bitmap = Bitmap.createBitmap(mWebView.getWidth(), height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        mWebView.draw(canvas);
        FileOutputStream fos = null;
        try {
            String savePath = Tools.getSavePath(mUniSDKInstance);
            fos = new FileOutputStream(savePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
            Log.i(TAG, "restLoadUrl: 截图成功 draw");
            Map<String, Object> data = new HashMap<>();
            data.put("code", 0);
            data.put("type", 3);
            data.put("msg", "截图成功");
            data.put("path", savePath);
            fireStatusChange(data);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            Tools.close(fos);
            bitmap.recycle();
        }
    }

    private void getCapturePicture_3() {
        mWebView.setDrawingCacheEnabled(true);
        // The cache bitmap covers only what the view draws at its current size. It belongs to the
        // view, so it is not recycled here.
        Bitmap bitmap = mWebView.getDrawingCache();
        FileOutputStream fos = null;
        Log.d(TAG, "bitmap--" + bitmap);

        try {
            String savePath = Tools.getSavePath(mUniSDKInstance);
            fos = new FileOutputStream(savePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
            Log.i(TAG, "restLoadUrl: 截图成功 getDrawingCache");
            Map<String, Object> data = new HashMap<>();
            data.put("code", 0);
            data.put("type", 3);
            data.put("path", savePath);
            data.put("msg", "截图成功");
            fireStatusChange(data);
        } catch (Exception e) {
            fireShotFailed(e.toString());
        } finally {
            Tools.close(fos);
            // 关闭缓存时由 View 自己释放它的缓存位图
            mWebView.setDrawingCacheEnabled(false);
        }
    }

    private void getCapturePicture_4() {
        // UNSPECIFIED specs let the view measure at the size it asks for, and layout applies that
        // size before drawing so the bitmap matches it.
        mWebView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        mWebView.layout(0, 0, mWebView.getMeasuredWidth(), mWebView.getMeasuredHeight());
        mWebView.setDrawingCacheEnabled(true);
        mWebView.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(mWebView.getMeasuredWidth(), mWebView.getMeasuredHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        mWebView.draw(canvas);
        FileOutputStream fos = null;
        try {
            String savePath = Tools.getSavePath(mUniSDKInstance);
            fos = new FileOutputStream(savePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
            mWebView.setDrawingCacheEnabled(false);
            Log.i(TAG, "restLoadUrl: 截图成功 getDrawingCache");
            Map<String, Object> data = new HashMap<>();
            data.put("code", 0);
            data.put("type", 3);
            data.put("path", savePath);
            data.put("msg", "截图成功");
            fireStatusChange(data);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            Tools.close(fos);
            bitmap.recycle();
        }
    }

    /**
     * Failures use the same type 3 as successful screenshots, told apart by code -1 and the reason
     * in msg.
     */
    private void fireShotFailed(String reason) {
        Log.e(TAG, "截图失败: " + reason);
        Map<String, Object> data = new HashMap<>();
        data.put("code", -1);
        data.put("type", 3);
        data.put("msg", "截图失败:" + reason);
        fireStatusChange(data);
    }

    @Override
    public void destroy() {
        // Clearing the field after destroy means a second destroy call skips the already destroyed
        // view.
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
        super.destroy();
    }

    private void fireStatusChange(Map<String, Object> data) {
        // The framework event gets the status map under "detail".
        Map<String, Object> params = new HashMap<>();
        params.put("detail", data);
        this.fireEvent("onStatusChange", params);
    }
}
