/*
 * A Robolectric shadow for WebView that logs each loadUrl and evaluateJavascript call and then
 * passes it to ShadowWebView. The normal shadow behaviour, such as keeping the last script
 * callback, still applies.
 */
package iq.sky.subscriptions;

import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

// Records each script and URL that MainActivity hands to its WebViews, named "ui" or "panel".
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    static final List<String> LOG = new ArrayList<>();
    /**
     * Discards lines by default. Start swaps in System.out to print them live.
     */
    static Consumer<String> printer = line -> { };
    @RealObject private WebView view;

    private void record(String line) {
        // The name comes from the view's index in its parent at call time. Index 0 is panel; any
        // other index, or a view not yet attached, is logged as ui.
        String name = view.getParent() != null && ((ViewGroup) view.getParent()).indexOfChild(view) == 0 ? "panel" : "ui";
        LOG.add(name + " " + line);
        printer.accept(name + " " + line);
    }

    @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        record("script: " + script);
        super.evaluateJavascript(script, callback);
    }

    @Implementation @Override protected void loadUrl(String url) {
        record("url: " + url);
        super.loadUrl(url);
    }
}
