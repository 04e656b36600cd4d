package com.fenvofen.ProfitLite;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.security.Security;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import devicekeystore.AndroidKeyStoreProvider;

/** The Android host's part (the device's key store, a WebView) and a web page calling plugins. */
public final class AndroidHost {
    private AndroidHost() {
    }

    public static void prepare() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    public static MainActivity start() {
        prepare();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper until the condition holds, for 20 s at the most. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Calls plugin methods as the web page does and keeps every answer, events included. */
    public static final class Page extends MessageHandler {
        private final Bridge bridge;
        private final List<JSObject> answers = new CopyOnWriteArrayList<>();
        private int lastCallbackId;

        public Page(Bridge bridge) {
            super(bridge, bridge.getWebView(), null);
            this.bridge = bridge;
        }

        /** Returns the call's id, under which its answers come. */
        public String call(String pluginId, String method, JSObject options) {
            String callbackId = String.valueOf(++lastCallbackId);
            bridge.callPluginMethod(pluginId, method, new PluginCall(this, pluginId, callbackId, method, options));
            return callbackId;
        }

        /** The answers to that call so far, each {"success", "result"}. */
        public List<JSObject> answers(String callbackId) {
            return answers.stream().filter(a -> callbackId.equals(a.getString("callbackId"))).collect(Collectors.toList());
        }

        /** Waits for that answer to the call, running the main looper. */
        public JSObject answer(String callbackId, int index) {
            waitFor(() -> answers(callbackId).size() > index);
            return answers(callbackId).get(index);
        }

        @Override
        public void sendResponseMessage(PluginCall call, PluginResult successResult, PluginResult errorResult) {
            try {
                JSObject answer = new JSObject();
                answer.put("callbackId", call.getCallbackId());
                answer.put("success", errorResult == null);
                PluginResult result = errorResult == null ? successResult : errorResult;
                answer.put("result", result == null ? new JSObject() : new JSObject(result.toString()));
                answers.add(answer);
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
            super.sendResponseMessage(call, successResult, errorResult);
        }
    }
}
