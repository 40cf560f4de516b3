/*
 * Stand-in for the uni-app (DCloud) runtime, not the real one: the start of the project under Robolectric.
 * It does the host's part and no more: builds the page's Activity, reads assets/dcloud_uniplugins.json, runs the
 * hooks, creates the plug-ins and calls their JS methods as a calls file says, and prints what comes back.
 * Run: mvn -q test -Dtest=UniAppHost -Dcalls=<file.json>
 */
package io.dcloud.feature.uniapp.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.Destroyable;
import com.taobao.weex.common.WXModule;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.UniSDKEngine;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class UniAppHost {
    private static final long STEP_MS = 10;

    /** The start: runs the calls file named by -Dcalls. */
    @Test
    public void start() throws Exception {
        String calls = System.getProperty("calls");
        if (calls == null) {
            throw new IllegalArgumentException("usage: mvn -q test -Dtest=UniAppHost -Dcalls=<file.json>");
        }
        run(new String(Files.readAllBytes(Paths.get(calls)), StandardCharsets.UTF_8));
    }

    /** Runs one calls file (its JSON text) from start to end and returns the lines it printed. */
    public static List<String> run(String callsJson) throws Exception {
        UniAppHost host = new UniAppHost();
        running = host;
        try {
            host.boot(JSON.parseObject(callsJson));
            host.steps();
        } finally {
            host.shutdown();
            running = null;
        }
        return host.out;
    }

    /** The JSON of every printed line that starts with the prefix, such as "CALLBACK YTB-ConfigSet.getConfigByName". */
    public static List<JSONObject> lines(List<String> out, String prefix) {
        List<JSONObject> found = new ArrayList<>();
        synchronized (out) {
            for (String line : out) {
                if (line.startsWith(prefix + " ")) {
                    found.add(JSON.parseObject(line.substring(prefix.length() + 1)));
                }
            }
        }
        return found;
    }

    /** Prints a line of a stand-in (the renderer, a device) through the host that is running. */
    public static void report(String line) {
        UniAppHost host = running;
        if (host != null) {
            host.print(line);
        }
    }

    /** Lower-case hex of the bytes. */
    public static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }

    /** A device of the calls file: it is told when time passes and when the run ends. */
    public interface Device {
        default void tick() {
        }

        default void close() {
        }
    }

    private static volatile UniAppHost running;
    private final List<String> out = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Object> plugins = new LinkedHashMap<>();
    private final List<Device> devices = new ArrayList<>();
    private final Deque<Page> pages = new ArrayDeque<>();
    private final ExecutorService js = Executors.newSingleThreadExecutor(r -> new Thread(r, "JS"));
    private Future<?> lastJs;
    private JSONObject calls;
    private Application app;
    private ActivityController<Activity> pageController;
    private Activity activity;

    /** An Activity on the stack, with who started it for a result. */
    private static final class Page {
        final ActivityController<? extends Activity> controller;
        final Activity parent;
        final Intent intent;
        final int requestCode;

        Page(ActivityController<? extends Activity> controller, Activity parent, Intent intent, int requestCode) {
            this.controller = controller;
            this.parent = parent;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    void print(String line) {
        out.add(line);
        System.out.println(line);
    }

    /** The Activity on top: the page, or one a plug-in started over it. */
    private Activity topActivity() {
        return pages.isEmpty() ? activity : pages.peek().controller.get();
    }

    private void boot(JSONObject calls) throws Exception {
        this.calls = calls;
        app = RuntimeEnvironment.getApplication();
        // FileProvider keeps its roots across runs, while each run has new folders
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        phone(calls.getJSONObject("phone") == null ? new JSONObject() : calls.getJSONObject("phone"));
        pageController = Robolectric.buildActivity(Activity.class).setup();
        activity = pageController.get();
        JSONArray list = calls.getJSONArray("devices");
        for (int i = 0; list != null && i < list.size(); i++) {
            devices.add(Devices.create(this, list.getJSONObject(i)));
        }
        registerPlugins();
    }

    private void phone(JSONObject phone) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(phone.getBooleanValue("bluetooth"));
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = !Boolean.FALSE.equals(phone.getBoolean("gps"));
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, gps);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(!Boolean.FALSE.equals(phone.getBoolean("wifi")));
        JSONArray grant = phone.getJSONArray("grant");
        if (grant != null) {
            shadowOf(app).grantPermissions(grant.toArray(new String[0]));
        }
        JSONObject meta = phone.getJSONObject("meta");
        if (meta != null) {
            Bundle bundle = new Bundle();
            for (Map.Entry<String, Object> e : meta.entrySet()) {
                bundle.putString(e.getKey(), String.valueOf(e.getValue()));
            }
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = bundle;
            app.getApplicationInfo().metaData = bundle;
        }
    }

    /** As the runtime does at start: the hooks first, then every plug-in of the registration file. */
    private void registerPlugins() throws Exception {
        JSONObject registration;
        try (InputStream in = app.getAssets().open("dcloud_uniplugins.json")) {
            registration = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        JSONArray natives = registration.getJSONArray("nativePlugins");
        for (int i = 0; i < natives.size(); i++) {
            JSONObject entry = natives.getJSONObject(i);
            String hooks = entry.getString("hooksClass");
            try {
                if (hooks != null) {
                    ((UniAppHookProxy) Class.forName(hooks).getDeclaredConstructor().newInstance()).onCreate(app);
                }
            } catch (ReflectiveOperationException | LinkageError e) {
                print("ERROR hooks " + hooks + " " + e);
            }
            JSONArray list = entry.getJSONArray("plugins");
            for (int j = 0; list != null && j < list.size(); j++) {
                JSONObject plugin = list.getJSONObject(j);
                try {
                    Class<?> type = Class.forName(plugin.getString("class"));
                    if ("component".equals(plugin.getString("type"))) {
                        UniSDKEngine.registerUniComponent(plugin.getString("name"), type.asSubclass(UniComponent.class));
                    } else {
                        WXSDKEngine.registerModule(plugin.getString("name"), type.asSubclass(WXModule.class));
                    }
                } catch (ReflectiveOperationException | LinkageError e) {
                    print("ERROR register " + plugin.getString("name") + " " + e);
                }
            }
        }
    }

    private void steps() throws Exception {
        JSONArray list = calls.getJSONArray("calls");
        for (int i = 0; list != null && i < list.size(); i++) {
            JSONObject step = list.getJSONObject(i);
            if (step.containsKey("plugin")) {
                call(step);
            } else if (step.containsKey("user")) {
                user(step);
            } else if (step.containsKey("page")) {
                Object component = plugin(step.getString("page"));
                WebViewRenderer.prompt(((UniComponent<?>) component).getHostView(), step.getString("prompt"));
            }
            pass(step.containsKey("wait") ? step.getLongValue("wait") : 300);
        }
        while (lastJs != null && !lastJs.isDone()) {
            pass(STEP_MS);
        }
    }

    /** Lets time pass: the main looper's clock and real time advance together in small steps. */
    public void pass(long ms) throws InterruptedException {
        for (long done = 0; done < ms; done += STEP_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            Thread.sleep(STEP_MS);
            activities();
            for (Device device : devices) {
                device.tick();
            }
        }
    }

    private void call(JSONObject step) throws Exception {
        String name = step.getString("plugin");
        String methodName = step.getString("method");
        Object target = plugin(name);
        Method method = null;
        boolean uiThread = true;
        for (Method m : target.getClass().getMethods()) {
            UniJSMethod uni = m.getAnnotation(UniJSMethod.class);
            JSMethod weex = m.getAnnotation(JSMethod.class);
            if (m.getName().equals(methodName) && (uni != null || weex != null)) {
                method = m;
                uiThread = uni != null ? uni.uiThread() : weex.uiThread();
            }
        }
        String tag = name + "." + methodName;
        if (method == null) {
            print("ERROR " + tag + " no such method");
            return;
        }
        JSONArray args = step.getJSONArray("args") == null ? new JSONArray() : step.getJSONArray("args");
        Object[] values = new Object[method.getParameterCount()];
        Class<?>[] types = method.getParameterTypes();
        for (int i = 0, next = 0; i < types.length; i++) {
            values[i] = JSCallback.class.isAssignableFrom(types[i])
                    ? new Callback(tag) : TypeUtils.cast(next < args.size() ? args.get(next++) : null, types[i], ParserConfig.getGlobalInstance());
        }
        Method chosen = method;
        Runnable invoke = () -> {
            try {
                chosen.invoke(target, values);
            } catch (InvocationTargetException e) {
                print("ERROR " + tag + " " + e.getCause());
            } catch (Exception e) {
                print("ERROR " + tag + " " + e);
            }
        };
        if (uiThread) {
            invoke.run();
        } else {
            lastJs = js.submit(invoke);
        }
    }

    /** The plug-in's object: a module is created once per name, a component also goes into the page. */
    public Object plugin(String name) throws Exception {
        Object plugin = plugins.get(name);
        if (plugin != null) {
            return plugin;
        }
        Class<?> type = WXSDKEngine.getRegistered(name);
        if (type == null) {
            throw new IllegalArgumentException("no plug-in registered as " + name);
        }
        UniSDKInstance instance = new UniSDKInstance(activity) {
            @Override
            public void fireEvent(String event, Map<String, Object> params) {
                // Events become printed EVENT lines here and are never delivered to a page script,
                // unlike a real UniSDKInstance, which passes them on to the page.
                print("EVENT " + name + " " + event + " " + JSON.toJSONString(params));
            }
        };
        if (UniComponent.class.isAssignableFrom(type)) {
            // The component gets no parent container and no component data, where the real runtime
            // supplies both from the page.
            UniComponent<?> component = (UniComponent<?>) type
                    .getConstructor(UniSDKInstance.class, AbsVContainer.class, AbsComponentData.class)
                    .newInstance(instance, null, null);
            View view = component.createView();
            ViewGroup content = activity.findViewById(android.R.id.content);
            content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            shadowOf(Looper.getMainLooper()).idle();
            plugin = component;
        } else {
            WXModule module = (WXModule) type.getDeclaredConstructor().newInstance();
            module.mWXSDKInstance = instance;
            if (module instanceof UniModule) {
                ((UniModule) module).mUniSDKInstance = instance;
            }
            plugin = module;
        }
        plugins.put(name, plugin);
        return plugin;
    }

    /** The person at the phone: answers the permission dialog, or clicks a view by its text. */
    private void user(JSONObject step) {
        Activity top = topActivity();
        if ("permissions".equals(step.getString("user"))) {
            ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
            if (request == null) {
                print("ERROR user.permissions no permission request");
                return;
            }
            boolean grant = step.getBooleanValue("grant");
            print("USER permissions " + String.join(",", request.requestedPermissions) + (grant ? " granted" : " denied"));
            if (grant) {
                shadowOf(app).grantPermissions(request.requestedPermissions);
            }
            int[] results = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(results, grant ? 0 : -1);
            top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        } else if ("click".equals(step.getString("user"))) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top.getWindow().getDecorView();
            View view = find(root, step.getString("text"));
            if (view == null) {
                print("ERROR user.click no view with text " + step.getString("text"));
            } else {
                view.performClick();
            }
        }
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Android's part for Activities: starts what was asked for and hands a finished one's result back. */
    private void activities() {
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            Activity caller = topActivity();
            Intent intent = started.intent;
            Class<? extends Activity> type = localActivity(intent);
            if (type != null) {
                pages.push(new Page(Robolectric.buildActivity(type, intent).setup(), caller, intent, started.requestCode));
            } else if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
                continue; // the system's permission dialog: a "user" step answers it
            } else if (!Devices.answer(devices, caller, intent)) {
                print("START " + intent.toUri(0));
            }
        }
        for (Page page : new ArrayList<>(pages)) {
            if (page.controller.get().isFinishing()) {
                pages.remove(page);
                ShadowActivity finished = shadowOf(page.controller.get());
                page.controller.pause().stop().destroy();
                if (page.requestCode >= 0) {
                    shadowOf(page.parent).receiveResult(page.intent, finished.getResultCode(), finished.getResultIntent());
                }
            }
        }
    }

    private Class<? extends Activity> localActivity(Intent intent) {
        if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
            return null;
        }
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private void shutdown() {
        for (Object plugin : plugins.values()) {
            try {
                if (plugin instanceof Destroyable) {
                    ((Destroyable) plugin).destroy();
                } else if (plugin instanceof UniComponent) {
                    ((UniComponent<?>) plugin).destroy();
                }
            } catch (RuntimeException e) {
                print("ERROR destroy " + e);
            }
        }
        js.shutdownNow();
        for (Device device : devices) {
            device.close();
        }
        while (!pages.isEmpty()) {
            pages.pop().controller.pause().stop().destroy();
        }
        if (pageController != null) {
            pageController.pause().stop().destroy();
        }
    }

    /** The callback a JS method gets: every answer becomes one printed line. */
    private final class Callback implements UniJSCallback {
        private final String tag;

        Callback(String tag) {
            this.tag = tag;
        }

        @Override
        public void invoke(Object data) {
            // Every invoke prints a line here, however often it is called. In Weex a callback
            // passed to invoke is dropped by the page after its first answer; only
            // invokeAndKeepAlive keeps it.
            print("CALLBACK " + tag + " " + JSON.toJSONString(data));
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            print("KEEPALIVE " + tag + " " + JSON.toJSONString(data));
        }
    }
}
