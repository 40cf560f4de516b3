/*
 * Exercises the ytb-webview and ytb-tbs-webview components in two ways: through UniAppHost scripts
 * whose onStatusChange details run collects, and directly on component objects that notLaidOut
 * builds on a Robolectric activity. The shared assert helpers run the same navigation and HTML
 * scenarios on both components, so both must emit the same event types. Events are told apart by
 * their integer type. Screenshots come as type 3 with a file path that must decode as an image.
 */
package com.test.ytb_webview_component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONObject;
import com.test.ytb_webview_component.utils.X5WebView;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.host.UniAppHost;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebviewComponentsTest {
    private List<String> out;

    /** Calls the component's methods in turn: each step is "method" or "method:json-argument". */
    private List<JSONObject> run(String component, String... steps) throws Exception {
        StringBuilder calls = new StringBuilder("{'calls':[");
        for (String step : steps) {
            int colon = step.indexOf(':');
            // The prompt check comes first because a "prompt:" step would otherwise be split into
            // a method named prompt; substring(7) drops the seven-character "prompt:" prefix.
            calls.append(step.startsWith("prompt:") ? "{'page':'" + component + "','prompt':'" + step.substring(7) + "'},"
                    : "{'plugin':'" + component + "','method':'" + (colon < 0 ? step : step.substring(0, colon))
                    + "','args':[" + (colon < 0 ? "" : step.substring(colon + 1)) + "]},");
        }
        out = UniAppHost.run(calls.append("]}").toString());
        List<JSONObject> events = new ArrayList<>();
        // Only this component's onStatusChange events are kept, each reduced to its detail object.
        for (JSONObject event : UniAppHost.lines(out, "EVENT " + component + " onStatusChange")) {
            events.add(event.getJSONObject("detail"));
        }
        return events;
    }

    private static List<JSONObject> ofType(List<JSONObject> events, int type) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject event : events) {
            if (event.getIntValue("type") == type) {
                found.add(event);
            }
        }
        return found;
    }

    private void assertNavigates(String component) throws Exception {
        // Two loads, then back and forward, each followed by getCurrentUrl, so the three URL
        // events (type 4) must read /2, /1, /2.
        List<JSONObject> events = run(component, "loadUrl:'https://a.test/1'", "loadUrl:'https://a.test/2'", "getCurrentUrl",
                "back", "getCurrentUrl", "forword", "getCurrentUrl");
        assertEquals("组件初始化完成", events.get(0).getString("msg"));
        assertEquals(1, events.get(0).getIntValue("type"));
        // Each of the two loads must give one type 2 event, and the first must report a positive
        // height.
        assertEquals(2, ofType(events, 2).size());
        assertTrue(ofType(events, 2).get(0).getIntValue("height") > 0);
        List<JSONObject> urls = ofType(events, 4);
        assertEquals("https://a.test/2", urls.get(0).getString("current_url"));
        assertEquals("https://a.test/1", urls.get(1).getString("current_url"));
        assertEquals("https://a.test/2", urls.get(2).getString("current_url"));
    }

    private void assertShowsHtmlAndRunsScripts(String component) throws Exception {
        // showHtml must count as one type 2 event; changeFontSize '20' must run as a script that
        // sets #container to 20px.
        List<JSONObject> events = run(component, "showHtml:{'content':'<p>hello</p>'}", "getCurrentSize", "changeFontSize:'20'",
                "execJavascript:'javascript:window.scrollTo(0,0)'");
        assertEquals(1, ofType(events, 2).size());
        JSONObject size = ofType(events, 5).get(0);
        assertTrue(size.getIntValue("width") > 0 && size.getIntValue("height") > 0);
        assertTrue(out.contains("SCRIPT javascript:$(\"#container\").css('fontSize','20px')"));
        assertTrue(out.contains("SCRIPT javascript:window.scrollTo(0,0)"));
    }

    /**
     * decodeFile returns null for a file it cannot decode, so a bad screenshot fails here on
     * getWidth.
     */
    private static void assertJpeg(JSONObject event) {
        assertEquals(3, event.getIntValue("type"));
        Bitmap picture = BitmapFactory.decodeFile(event.getString("path"));
        assertTrue(picture.getWidth() > 0 && picture.getHeight() > 0);
    }

    @Test
    public void webviewLoadsPagesAndGoesBackAndForth() throws Exception {
        assertNavigates("ytb-webview");
    }

    @Test
    public void tbsWebviewLoadsPagesAndGoesBackAndForth() throws Exception {
        assertNavigates("ytb-tbs-webview");
    }

    @Test
    public void webviewShowsHtmlAndRunsScripts() throws Exception {
        assertShowsHtmlAndRunsScripts("ytb-webview");
    }

    @Test
    public void tbsWebviewShowsHtmlAndRunsScripts() throws Exception {
        assertShowsHtmlAndRunsScripts("ytb-tbs-webview");
    }

    @Test
    public void webviewShowsHtmlOnABaseUrlAndEvaluatesScripts() throws Exception {
        // A non-empty script must answer code 0 and run as a SCRIPT line; an empty one must answer
        // code -1 with an error message.
        run("ytb-webview", "showHtml:{'content':'x','base_url':'https://b.test/'}", "evaluateJavascript:'document.title'",
                "evaluateJavascript:''");
        List<JSONObject> answers = UniAppHost.lines(out, "CALLBACK ytb-webview.evaluateJavascript");
        assertEquals(0, answers.get(0).getIntValue("code"));
        assertEquals(-1, answers.get(1).getIntValue("code"));
        assertEquals("js语句不能为空", answers.get(1).getString("msg"));
        assertTrue(out.contains("SCRIPT document.title"));
    }

    @Test
    public void webviewTakesEveryKindOfScreenshot() throws Exception {
        // Each of the five screenshot methods must produce its own type 3 event with a decodable
        // image.
        List<JSONObject> shots = ofType(run("ytb-webview", "loadUrl:'https://a.test/1'", "getFullPicture", "getCapturePicture",
                "getCapturePicture_2", "getCapturePicture_3", "getCurrentPicture"), 3);
        assertEquals(5, shots.size());
        for (JSONObject shot : shots) {
            assertJpeg(shot);
        }
    }

    @Test
    public void tbsWebviewTakesScreenshotsButNotTheX5OneWithoutTheX5Core() throws Exception {
        // Without the X5 core, getFullPictureByX5 must still answer a type 3 event with code -1
        // and log no ERROR line.
        List<JSONObject> shots = ofType(run("ytb-tbs-webview", "loadUrl:'https://a.test/1'", "getFullPicture", "getCurrentPicture",
                "getFullPictureByX5"), 3);
        assertEquals(3, shots.size());
        assertJpeg(shots.get(0));
        assertJpeg(shots.get(1));
        assertEquals(-1, shots.get(2).getIntValue("code"));
        assertTrue(UniAppHost.lines(out, "ERROR ytb-tbs-webview.getFullPictureByX5").isEmpty());
    }

    /** The components as the page makes them, before they are laid out; their events go to the list. */
    private static List<UniComponent<LinearLayout>> notLaidOut(List<Map<String, Object>> events) {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        // Overriding fireEvent captures each detail map directly, so these tests do not need a
        // UniAppHost script.
        UniSDKInstance instance = new UniSDKInstance(page) {
            @Override
            @SuppressWarnings("unchecked")
            public void fireEvent(String event, Map<String, Object> params) {
                events.add((Map<String, Object>) params.get("detail"));
            }
        };
        // createView builds each host view without any layout pass, which is the state the
        // screenshot and settings tests need.
        List<UniComponent<LinearLayout>> components = List.of(new YtbWebview(instance, null, null), new YtbTBSWebview(instance, null, null));
        for (UniComponent<LinearLayout> component : components) {
            component.createView();
        }
        return components;
    }

    @Test
    public void screenshotsOfAPageNotLaidOutAnswerAFailure() throws Exception {
        List<Map<String, Object>> events = new ArrayList<>();
        List<UniComponent<LinearLayout>> components = notLaidOut(events);
        // This drops the events fired while the components were created, so only the two
        // screenshot answers are counted.
        events.clear();
        ((YtbWebview) components.get(0)).getCapturePicture_2();
        ((YtbTBSWebview) components.get(1)).getCurrentPicture();
        assertEquals(2, events.size());
        for (Map<String, Object> event : events) {
            assertEquals(-1, event.get("code"));
            assertEquals(3, event.get("type"));
        }
    }

    @Test
    public void pagesFromFilesMayNotReadOtherFiles() throws Exception {
        for (UniComponent<LinearLayout> component : notLaidOut(new ArrayList<>())) {
            View view = component.getHostView().getChildAt(0);
            // The tbs component's first child is an X5WebView, whose getView result is cast to a
            // WebView to reach its settings.
            WebSettings settings = (view instanceof WebView ? (WebView) view : (WebView) ((X5WebView) view).getView()).getSettings();
            assertFalse(settings.getAllowFileAccessFromFileURLs());
            assertFalse(settings.getAllowUniversalAccessFromFileURLs());
        }
    }

    @Test
    public void pagePromptsReachTheComponent() throws Exception {
        // heightChange must give one type 5 event and printDone a type 6 event naming printDone as
        // authority, and both prompts must be logged as answered YES.
        List<JSONObject> events = run("ytb-webview", "prompt:wtx://heightChange", "prompt:wtx://printDone");
        assertEquals(1, ofType(events, 5).size());
        assertEquals("printDone", ofType(events, 6).get(0).getString("authority"));
        assertTrue(out.contains("PROMPT wtx://printDone YES"));
        assertTrue(out.contains("PROMPT wtx://heightChange YES"));
    }
}
