package iq.sky.subscriptions;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.AndroidKeyStore;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class MainActivityTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView ui, panel;

    @Before public void start() {
        AndroidKeyStore.install();
        RecordingWebView.LOG.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        panel = (WebView) root.getChildAt(0);
        ui = (WebView) root.getChildAt(1);
    }

    static Object call(Object bridge, String method, Object... args) throws Exception {
        for (Method m : bridge.getClass().getMethods()) if (m.getName().equals(method)) { m.setAccessible(true); Object r = m.invoke(bridge, args); return r; }
        throw new NoSuchMethodException(method);
    }

    void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    String request(int id, String endpoint, String body) throws Exception {
        call(shadowOf(ui).getJavascriptInterface("AndroidBridge"), "request", id, endpoint, body);
        idle();
        return last("ui");
    }

    String last(String view) {
        for (int i = RecordingWebView.LOG.size() - 1; i >= 0; i--) if (RecordingWebView.LOG.get(i).startsWith(view + " ")) return RecordingWebView.LOG.get(i);
        return "";
    }

    static WebResourceRequest page(String url, boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test public void startServesTheUiPageAndNothingElse() throws Exception {
        assertEquals("ui url: https://sky.local/index.html", last("ui"));
        var client = shadowOf(ui).getWebViewClient();
        assertTrue(client.shouldInterceptRequest(ui, page("https://sky.local/index.html", false)).getData().available() > 0);
        assertEquals(0, client.shouldInterceptRequest(ui, page("https://sky.local/countries-v4.bin", false)).getData().available());
        assertEquals(0, client.shouldInterceptRequest(ui, page("https://other.example/index.html", false)).getData().available());
    }
}
