package com.dalvetor.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;
import com.dalvetor.backend.BackendStandIn;
import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric as the app's host: the WebView parts it lacks, and the page's side of the bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.ShadowServiceWorkerController.class, Host.ShadowPageWebView.class})
public abstract class Host {

    /** Robolectric has no WebView provider: ServiceWorkerController.getInstance() would throw. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** Keeps every script run in the page (Capacitor's answers and events), and a loaded page's progress. */
    @Implements(WebView.class)
    public static class ShadowPageWebView extends ShadowWebView {
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }

        @Implementation
        protected int getProgress() {
            return 100;
        }
    }

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected Bridge bridge;
    protected WebView webView;
    private int callbackIds;

    /** Starts the backend stand-in offering that release (none when null), then the app on its local page. */
    protected void start(String version, String downloadUrl) throws Exception {
        System.setProperty("dalvetor.backend", BackendStandIn.start(version, downloadUrl));
        launch();
    }

    /** Starts MainActivity as Android does, waits for its release check, and loads the page as a WebView does. */
    protected void launch() throws Exception {
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.google.android.webview";
        provider.versionName = "130.0.6723.102";
        ShadowWebView.setCurrentWebViewPackage(provider);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = activity.getBridge();
        webView = bridge.getWebView();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("dalvetor-release-check")) thread.join();
        }
        load(webView.getUrl());
    }

    @After
    public void stop() throws Exception {
        if (controller == null) return;
        call("DalvetorAuth", "signOut", "{}");
        controller.close();
    }

    protected static List<TextView> texts(View view) {
        List<TextView> found = new ArrayList<>();
        if (view instanceof TextView) found.add((TextView) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }

    protected static TextView shown(View root, String text) {
        for (TextView view : texts(root)) if (view.getText().toString().equals(text)) return view;
        throw new AssertionError("not shown: " + text);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the page as a WebView does: loadUrl, then the client's onPageStarted and onPageFinished. */
    protected void load(String url) {
        webView.loadUrl(url);
        bridge.getWebViewClient().onPageStarted(webView, url, null);
        bridge.getWebViewClient().onPageFinished(webView, url);
        idle();
    }

    protected List<String> scripts() {
        return ((ShadowPageWebView) Shadow.extract(webView)).scripts;
    }

    /** Delivers a call as the page's Capacitor bridge does; returns its callbackId without waiting. */
    protected String post(String pluginId, String methodName, String options) throws Exception {
        String callbackId = String.valueOf(++callbackIds);
        MessageHandler androidBridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        androidBridge.postMessage(new JSONObject().put("callbackId", callbackId).put("pluginId", pluginId)
                .put("methodName", methodName).put("options", new JSONObject(options)).put("type", "message").toString());
        return callbackId;
    }

    /** Waits until the plugin thread has taken every call posted so far. */
    protected void posted() throws Exception {
        CountDownLatch taken = new CountDownLatch(1);
        bridge.execute(taken::countDown);
        taken.await(5, TimeUnit.SECONDS);
    }

    /** The message a script hands the page, or null for another script. */
    protected static JSONObject message(String script) throws Exception {
        String prefix = "window.Capacitor.fromNative(";
        return script.startsWith(prefix) ? new JSONObject(script.substring(prefix.length(), script.length() - 1)) : null;
    }

    /** Every message for callbackId that reached the page so far, as {success, data | error}. */
    protected List<JSONObject> messages(String callbackId) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (String script : new ArrayList<>(scripts())) {
            JSONObject message = message(script);
            if (message != null && callbackId.equals(message.optString("callbackId"))) found.add(message);
        }
        return found;
    }

    /** Idles the main looper until callbackId is answered, and returns the answer. */
    protected JSONObject answer(String callbackId) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            List<JSONObject> found = messages(callbackId);
            if (!found.isEmpty()) return found.get(0);
            Thread.sleep(5);
        }
        throw new AssertionError("no answer to call " + callbackId);
    }

    protected JSONObject call(String pluginId, String methodName, String options) throws Exception {
        return answer(post(pluginId, methodName, options));
    }

    /** The data of a call that resolves. */
    protected JSONObject resolved(String pluginId, String methodName, String options) throws Exception {
        JSONObject answer = call(pluginId, methodName, options);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.optJSONObject("data");
    }

    /** The code of a call that rejects. */
    protected String rejected(String pluginId, String methodName, String options) throws Exception {
        JSONObject answer = call(pluginId, methodName, options);
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("code");
    }
}
