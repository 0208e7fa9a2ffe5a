package iq.sky.subscriptions;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.HttpAuthHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.robolectric.shadows.ShadowToast;

// The start: MainActivity under Robolectric; it prints each script and URL handed to either view,
// each started intent and each toast. Calls, one per line on standard input: request <id> <endpoint>
// [body], deliver <id> <ok> <data>, finished <url>, auth <host>, back, or a bridge method and its text.
public class Start extends MainActivityTest {
    public static void main(String[] args) {
        System.exit(new JUnitCore().run(Request.method(Start.class, "run")).wasSuccessful() ? 0 : 1);
    }

    @Test public void run() throws Exception {
        RecordingWebView.printer = System.out::println;
        RecordingWebView.LOG.forEach(System.out::println);
        var input = new BufferedReader(new InputStreamReader(System.in));
        int toasts = 0;
        for (String line; (line = input.readLine()) != null; ) {
            String[] p = line.trim().split(" ", 4);
            var client = shadowOf(panel).getWebViewClient();
            switch (p[0]) {
                case "request" -> request(Integer.parseInt(p[1]), p[2], p.length > 3 ? p[3] : null);
                case "deliver" -> deliver(Integer.parseInt(p[1]), Boolean.parseBoolean(p[2]), p[3]);
                case "finished" -> client.onPageFinished(panel, p[1]);
                case "auth" -> client.onReceivedHttpAuthRequest(panel, new HttpAuthHandler() {
                    @Override public void proceed(String user, String password) { System.out.println("auth: proceed as " + user); }
                    @Override public void cancel() { System.out.println("auth: cancel"); }
                }, p[1], "panel");
                case "back" -> activity.onBackPressed();
                case "" -> { }
                default -> bridge(p[0], (Object[]) line.trim().substring(p[0].length()).trim().split(" ", p[0].equals("exportCsv") ? 2 : 1));
            }
            shadowOf(Looper.getMainLooper()).idle();
            for (var intent = shadowOf(activity).getNextStartedActivity(); intent != null; intent = shadowOf(activity).getNextStartedActivity())
                System.out.println("intent: " + intent);
            for (; toasts < ShadowToast.shownToastCount(); toasts++) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
