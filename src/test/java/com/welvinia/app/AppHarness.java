/*
 * Gives the app tests one Robolectric activity and a way to call plugins as the web layer would.
 * post writes a bridge message straight into the WebView's androidBridge interface. reply turns
 * the loopers until the bridge evaluates a fromNative script carrying that call's id. Calls must
 * follow start, since post and reply read the bridge from activity.
 */
package com.welvinia.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity under Robolectric and talks to the bridge as the web layer does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected MainActivity activity;
    private int lastId;

    protected MainActivity start(Intent intent) {
        // The bridge checks the installed WebView's version before it loads.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() drives create, start, resume and visible, so MainActivity.onCreate and its
        // plugin registration have run when this returns.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return activity;
    }

    /** What native-bridge.js does: androidBridge.postMessage(...). Returns the callback id. */
    protected String post(String plugin, String method, String options) {
        WebView webView = activity.getBridge().getWebView();
        // Ids count up from 1 per harness instance, so reply can match each reply to its call.
        String id = String.valueOf(++lastId);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
                + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Runs the plugin thread, then the main looper a task at a time, until the reply to the call is shown. */
    protected JSONObject reply(String id) throws Exception {
        String prefix = "window.Capacitor.fromNative(";
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // At most 1000 rounds. Each drains the plugin thread, then runs main-looper tasks one by
        // one and checks after every task, because only the last evaluated script is kept and a
        // later one would hide the reply.
        for (int i = 0; i < 1000; i++) {
            drainPlugins();
            while (true) {
                String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
                if (js != null && js.startsWith(prefix)) {
                    // Drops the prefix and the closing parenthesis:
                    // "window.Capacitor.fromNative({...})" leaves "{...}".
                    JSONObject reply = new JSONObject(js.substring(prefix.length(), js.length() - 1));
                    if (id.equals(reply.getString("callbackId"))) return reply;
                }
                if (main.isIdle()) break;
                main.runOneTask();
            }
            // Lets real background threads move on between rounds; the sleeps alone total about 10
            // s.
            Thread.sleep(10);
        }
        throw new AssertionError("no reply to call " + id);
    }

    protected JSONObject call(String plugin, String method, String options) throws Exception {
        return reply(post(plugin, method, options));
    }

    /** Waits up to 20 s for a condition that another thread or process makes true. */
    protected static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // 400 checks 50 ms apart make the 20 s; the condition is read once more, so a success that
        // arrives at the last moment still passes.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        if (!condition.getAsBoolean()) throw new AssertionError("condition not met in time");
    }

    private void drainPlugins() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Only the looper of the thread named "CapacitorPlugins" is idled; other loopers are
            // left alone.
            if (looper.getThread().getName().equals("CapacitorPlugins")) shadowOf(looper).idle();
        }
    }

    protected void drain() {
        drainPlugins();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
