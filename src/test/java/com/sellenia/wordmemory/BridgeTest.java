/*
 * Base for the Robolectric bridge tests. Before each test it starts MainActivity afresh and takes
 * the androidBridge JavaScript interface from its WebView. call() posts a plugin message through
 * that interface as a page would, and answer() waits for the bridge and the main looper before
 * parsing the last script the WebView evaluated. status() and error() pick the data status or the
 * error object out of a parsed reply.
 */
package com.sellenia.wordmemory;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Starts MainActivity under Robolectric and calls its plugins as the web page does. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTest {
    protected MainActivity activity;
    private MessageHandler androidBridge;
    /**
     * Incremented before each post, so callback ids start at 1 and stay distinct within one test.
     */
    private int nextCallbackId;
    /**
     * The reply script last handed out; seeing it again means no new reply came, so answer()
     * returns null instead of repeating an old reply.
     */
    private String lastScript;

    @Before
    public void startApp() throws Exception {
        // Robolectric's WebView reports no provider package; the bridge reads its version.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // Each test gets a new cache folder, but FileProvider keeps the roots it read first for the whole
        // process: forget them, as a new process would.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // setup() drives the activity through create, start and resume, so the bridge and its
        // WebView exist before the interface is read.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        androidBridge = (MessageHandler) shadowOf(activity.getBridge().getWebView())
            .getJavascriptInterface("androidBridge");
    }

    /** Posts a plugin call and returns the answer the page receives. */
    protected JSONObject call(String plugin, String method, String options) throws Exception {
        // Options are spliced in as raw text, so callers must pass a complete JSON object.
        androidBridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + ++nextCallbackId
            + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return answer();
    }

    /** Lets the plugin thread and the main thread finish, then reads the newest answer, or null if none came. */
    protected JSONObject answer() throws Exception {
        // The latch trips once the bridge runs this no-op task; await stops after ten seconds
        // without failing, and the script check below then decides the result.
        CountDownLatch done = new CountDownLatch(1);
        activity.getBridge().execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        // Work posted to the paused main looper runs only when it is idled, so this runs before
        // the WebView is read.
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        // Null when no script ran, when the newest script was already returned, or when it is not
        // a fromNative reply; for example, a call still waiting on a picker yields null here.
        if (script == null || script.equals(lastScript) || !script.startsWith("window.Capacitor.fromNative(")) {
            return null;
        }
        lastScript = script;
        // Stripping the fromNative( prefix and the final closing parenthesis leaves the JSON reply
        // object.
        return new JSONObject(script.substring("window.Capacitor.fromNative(".length(), script.length() - 1));
    }

    protected static String status(JSONObject answer) throws Exception {
        return answer.getJSONObject("data").getString("status");
    }

    protected static JSONObject error(JSONObject answer) throws Exception {
        return answer.getJSONObject("error");
    }
}
