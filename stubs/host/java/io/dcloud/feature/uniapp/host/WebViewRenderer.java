/*
 * Stand-in for the WebView renderer (the system's Chromium), not a browser, on Robolectric's ShadowWebView:
 * a page load reaches the WebViewClient's onPageFinished, the page is as large as the screen, it draws its text on
 * white (for the view, its drawing cache and capturePicture), scripts are reported as "SCRIPT <script>" lines and
 * evaluateJavascript answers the JSON null. A calls file's "page" step reaches the WebChromeClient as a prompt().
 */
package io.dcloud.feature.uniapp.host;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/**
 * Shadows WebView so that a load keeps the page's text with its tags and scripts stripped, and
 * sizing, drawing and capture follow the screen's metrics rather than any rendered content.
 */
@Implements(WebView.class)
public class WebViewRenderer extends ShadowWebView {
    @RealObject
    private WebView page;
    private String text = "";

    public WebViewRenderer() {
        performSuccessfulPageLoadClientCallbacks();
    }

    @Implementation
    protected static void enableSlowWholeDocumentDraw() {
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        if (url.startsWith("javascript:")) {
            UniAppHost.report("SCRIPT " + url);
            return;
        }
        text = url;
        pushEntryToHistory(url);
        super.loadUrl(url);
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        text = data.replaceAll("(?s)<script.*?</script>|<[^>]*>", " ").trim();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        UniAppHost.report("SCRIPT " + script);
        if (callback != null) {
            // Unlike a real WebView, which runs the script and passes back its JSON result, this
            // stub always answers the string null, posted to the main looper.
            new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue("null"));
        }
    }

    private DisplayMetrics screen() {
        return page.getResources().getDisplayMetrics();
    }

    @Implementation
    protected float getScale() {
        return screen().density;
    }

    @Implementation
    protected int getContentHeight() {
        // A real WebView gives the laid-out content's height; here it is always the screen height
        // in density-independent pixels, so 1920 px at density 3 gives 640.
        return (int) (screen().heightPixels / screen().density);
    }

    @Implementation
    protected int getContentWidth() {
        return (int) (screen().widthPixels / screen().density);
    }

    @Implementation
    protected int computeHorizontalScrollRange() {
        return screen().widthPixels;
    }

    @Implementation
    protected int computeVerticalScrollRange() {
        return screen().heightPixels;
    }

    @Implementation
    protected void onMeasure(int widthSpec, int heightSpec) {
        ReflectionHelpers.callInstanceMethod(View.class, page, "setMeasuredDimension",
                ReflectionHelpers.ClassParameter.from(int.class, View.resolveSize(screen().widthPixels, widthSpec)),
                ReflectionHelpers.ClassParameter.from(int.class, View.resolveSize(screen().heightPixels, heightSpec)));
    }

    /** WebView leaves its frame to the renderer: the page takes the frame its parent gives. */
    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return Reflector.reflector(ViewFrame.class, page).setFrame(left, top, right, bottom);
    }

    @ForType(View.class)
    interface ViewFrame {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    @Implementation
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(16 * screen().density);
        canvas.drawText(text, 8, 24 * screen().density, paint);
    }

    @Implementation
    protected Picture capturePicture() {
        Picture picture = new Picture();
        onDraw(picture.beginRecording(screen().widthPixels, screen().heightPixels));
        picture.endRecording();
        return picture;
    }

    /** The page's script calls prompt(message): it reaches the WebChromeClient of the WebView inside the view. */
    static void prompt(View view, String message) {
        if (view instanceof WebView) {
            WebViewRenderer renderer = (WebViewRenderer) org.robolectric.shadow.api.Shadow.extract(view);
            if (renderer.getWebChromeClient() != null) {
                renderer.getWebChromeClient().onJsPrompt((WebView) view, ((WebView) view).getUrl(), message, "",
                        new JsPromptResult(result -> UniAppHost.report("PROMPT " + message + " " + ((JsPromptResult) result).getStringResult())));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                prompt(((ViewGroup) view).getChildAt(i), message);
            }
        }
    }
}
