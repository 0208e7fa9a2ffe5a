/*
 * Drives MainActivity under Robolectric through its two WebViews. The ui view's AndroidBridge
 * interface receives app requests, and the panel view's SkyRemote interface delivers replies from
 * the remote panel page. Each test calls bridge methods by reflection, idles the main looper so
 * posted work runs, and reads the result from RecordingWebView's log. The newest ui line is taken
 * as the reply to the latest request, in the form of a script ending "(id,ok,data)".
 */
package iq.sky.subscriptions;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.webkit.HttpAuthHandler;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.AndroidKeyStore;

/**
 * Every WebView created in these tests goes through RecordingWebView, so each load and script
 * lands in its log.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class MainActivityTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView ui, panel;

    @Before public void start() {
        // install skips registration when the provider is already present, so calling it before
        // every setup and restart adds it only once.
        AndroidKeyStore.install();
        // LOG is static. Without clearing it, lines from an earlier test could satisfy last()
        // here.
        RecordingWebView.LOG.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The content view's first child holds both WebViews: index 0 is the panel and index 1 the
        // ui. RecordingWebView uses the same order to name them.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        panel = (WebView) root.getChildAt(0);
        ui = (WebView) root.getChildAt(1);
    }

    static Object call(Object bridge, String method, Object... args) throws Exception {
        // Matches by name alone and invokes the first public method with that name. The arguments
        // must fit that method's parameters, or invoke throws.
        for (Method m : bridge.getClass().getMethods()) if (m.getName().equals(method)) { m.setAccessible(true); return m.invoke(bridge, args); }
        throw new NoSuchMethodException(method);
    }

    void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    String request(int id, String endpoint, String body) throws Exception {
        call(shadowOf(ui).getJavascriptInterface("AndroidBridge"), "request", id, endpoint, body);
        idle();
        // The reply is read from the log, not returned by the bridge call, so it only reflects
        // work finished by the idle above.
        return last("ui");
    }

    JSONObject session(int id) throws Exception {
        String reply = request(id, "/api/session", null);
        // The reply script ends with a quoted JSON string and a closing parenthesis. For example,
        // ...(3,true,"{\"connected\":false}") is cut to "{\"connected\":false}", decoded by
        // JSONTokener into the inner text, and then parsed as an object.
        return new JSONObject((String) new JSONTokener(reply.substring(reply.indexOf('"'), reply.length() - 1)).nextValue());
    }

    String last(String view) {
        for (int i = RecordingWebView.LOG.size() - 1; i >= 0; i--) if (RecordingWebView.LOG.get(i).startsWith(view + " ")) return RecordingWebView.LOG.get(i);
        // An empty string means the view logged nothing yet, which makes contains and endsWith
        // checks fail rather than throw.
        return "";
    }

    static WebResourceRequest page(String url, boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            // The gesture flag lets a test simulate a user tap. The link test relies on it for
            // external navigation.
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test public void startServesTheUiPageAndNothingElse() throws Exception {
        assertEquals("ui url: https://sky.local/index.html", last("ui"));
        var client = shadowOf(ui).getWebViewClient();
        assertTrue(client.shouldInterceptRequest(ui, page("https://sky.local/index.html", false)).getData().available() > 0);
        // The countries table is shipped as an asset, yet the ui view still gets an empty response
        // for it. So does index.html requested from another host.
        assertEquals(0, client.shouldInterceptRequest(ui, page("https://sky.local/countries-v4.bin", false)).getData().available());
        assertEquals(0, client.shouldInterceptRequest(ui, page("https://other.example/index.html", false)).getData().available());
    }

    String deliver(int id, boolean ok, String data) throws Exception {
        call(shadowOf(panel).getJavascriptInterface("SkyRemote"), "deliver", id, ok, data);
        var worker = activity.getClass().getDeclaredField("worker");
        worker.setAccessible(true);
        ((ExecutorService) worker.get(activity)).submit(() -> { }).get();
        idle();
        return last("ui");
    }

    void connect(int id, String url) throws Exception {
        // The fixed credentials admin/secret are what the auth, login-script and reply checks
        // below expect.
        request(id, "/api/connect", "{\"url\":\"" + url + "\",\"username\":\"admin\",\"password\":\"secret\"}");
    }

    void bridge(String method, Object... args) throws Exception {
        call(shadowOf(ui).getJavascriptInterface("AndroidBridge"), method, args);
        idle();
    }

    @Test public void panelTypeIsKeptAndAnUnknownOneRefused() throws Exception {
        assertTrue(request(1, "/api/select-panel", "{\"type\":\"credit\"}").endsWith("(1,true,\"{}\")"));
        assertTrue(request(2, "/api/select-panel", "{\"type\":\"other\"}").contains("(2,false,\"نوع لوحة غير معروف\")"));
        // A full teardown and a fresh start() build a new activity, so the later session read
        // shows the panel type survived the restart.
        controller.pause().stop().destroy();
        start();
        assertEquals("credit", session(3).get("panel_type"));
    }

    @Test public void sessionAnswersWhileBusy() throws Exception {
        connect(1, "http://panel.example:21433/userconfig.html");
        assertEquals(false, session(2).get("connected"));
        assertTrue(request(3, "/api/users", null).contains("(3,false,\"توجد عملية قيد التنفيذ؛ انتظر اكتمالها\")"));
    }

    @Test public void connectUrlsAreRefusedByRule() throws Exception {
        // Each case pairs a URL with a fragment of its refusal text: embedded credentials, a path
        // other than /userconfig.html, and the local app host.
        String[][] cases = {{"http://a:b@panel.example/", "دون بيانات الدخول"}, {"http://panel.example/admin.html", "/userconfig.html"}, {"http://localhost/", "التطبيق المحلي"}};
        for (String[] c : cases) { connect(9, c[0]); assertTrue(c[0], last("ui").contains("(9,false,") && last("ui").contains(c[1])); }
        // A refused URL must never be loaded into the panel view.
        assertFalse(RecordingWebView.LOG.stream().anyMatch(line -> line.startsWith("panel url:")));
    }

    @Test public void directConnectAuthenticatesTwiceThenFails() throws Exception {
        connect(1, "http://panel.example:21433/userconfig.html");
        assertEquals("panel url: http://panel.example:21433/userconfig.html", last("panel"));
        int[] proceeded = {0};
        HttpAuthHandler auth = new HttpAuthHandler() {
            @Override public void proceed(String user, String password) { assertEquals("admin", user); assertEquals("secret", password); proceeded[0]++; }
            @Override public void cancel() { }
        };
        var client = shadowOf(panel).getWebViewClient();
        // Three challenges arrive. The handler proceeds with the stored credentials on the first
        // two, and the third fails request 1 with the wrong-credentials message instead of
        // retrying.
        for (int i = 0; i < 3; i++) client.onReceivedHttpAuthRequest(panel, auth, "panel.example", "panel");
        assertEquals(2, proceeded[0]);
        assertTrue(last("ui").contains("(1,false,\"اسم المستخدم أو كلمة المرور غير صحيحين\")"));
    }

    @Test public void directConnectReadsUsersWithCountriesOnceAndDropsALateReply() throws Exception {
        connect(1, "http://panel.example:21433/");
        // Finishing userconfig.html makes the activity ask the panel page for /api/users under the
        // pending connect id 1.
        shadowOf(panel).getWebViewClient().onPageFinished(panel, "http://panel.example:21433/userconfig.html");
        assertEquals("panel script: SkyBrowser.request(1,'/api/users',null)", last("panel"));
        // One user has an address inside the IQ range and one has "nope". The reply gains a
        // countryCode, the Arabic country name and the panel username.
        String reply = deliver(1, true, "{\"users\":[{\"id\":1,\"ip\":\"37.237.1.2\"},{\"id\":2,\"ip\":\"nope\"}]}");
        assertTrue(reply, reply.contains("(1,true,") && reply.contains("countryCode\\\":\\\"IQ") && reply.contains("العراق") && reply.contains("\\\"username\\\":\\\"admin"));
        // A second reply for the already answered id 1 adds no ui line, so the newest reply is
        // still the first one.
        assertEquals(reply, deliver(1, true, "{\"users\":[]}"));
        assertEquals(true, session(2).get("connected"));
    }

    @Test public void creditConnectLogsInFromTheLoginPageOnce() throws Exception {
        request(1, "/api/select-panel", "{\"type\":\"credit\"}");
        connect(2, "https://panel.example/credit/index.php");
        // For the credit panel, connecting to index.php loads login.php from the same folder
        // instead.
        assertEquals("panel url: https://panel.example/credit/login.php", last("panel"));
        var client = shadowOf(panel).getWebViewClient();
        client.onPageFinished(panel, "https://panel.example/credit/login.php");
        assertTrue(last("panel").endsWith("skyCreditLogin(2,\"admin\",\"secret\")"));
        int logged = RecordingWebView.LOG.size();
        client.onPageFinished(panel, "https://panel.example/credit/login.php");
        // A second finish of the login page adds no log lines, so the login script is injected
        // only once per connect.
        assertEquals(logged, RecordingWebView.LOG.size());
    }

    @Test public void savedLoginRestoresAndAnUnreadableOneIsDeleted() throws Exception {
        connect(1, "http://panel.example:21433/userconfig.html");
        // A successful connect reply is what makes the login remembered across the restart below.
        deliver(1, true, "{}");
        controller.pause().stop().destroy();
        start();
        assertEquals(true, session(2).get("remembered"));
        request(3, "/api/restore", null);
        assertEquals("panel url: http://panel.example:21433/userconfig.html", last("panel"));
        deliver(3, false, "x");
        // commit writes synchronously, so the corrupted cipher is in place before the restore
        // request reads it.
        activity.getSharedPreferences("sky_saved_login_v1", 0).edit().putString("cipher", "AAAA").commit();
        assertTrue(request(4, "/api/restore", null).contains("(4,false,\"تعذّر قراءة تسجيل الدخول المحفوظ؛ سجّل الدخول مرة أخرى\")"));
        // After the unreadable entry is reported, the saved login is gone, not left to fail again.
        assertEquals(false, session(5).get("remembered"));
    }

    @Test public void logoutForgetsTheLogin() throws Exception {
        connect(1, "http://panel.example:21433/userconfig.html");
        deliver(1, true, "{}");
        assertTrue(request(2, "/api/logout", null).endsWith("(2,true,\"{}\")"));
        assertEquals("panel url: about:blank", last("panel"));
        assertEquals(false, session(3).get("remembered"));
        assertTrue(request(4, "/api/users", null).contains("(4,false,\"سجّل الدخول إلى الموقع أولاً\")"));
    }

    @Test public void panelRequestsTimeOutAndUnknownEndpointsAreRefused() throws Exception {
        connect(1, "http://panel.example:21433/userconfig.html");
        deliver(1, true, "{}");
        assertTrue(request(2, "/api/other", null).contains("(2,false,\"طلب غير معروف\")"));
        request(3, "/api/user?id=4", null);
        // The endpoint reaches the panel script JSON-quoted, with slashes escaped as \/. This
        // differs from the fixed single-quoted form the activity itself sends for /api/users.
        assertTrue(last("panel").endsWith("SkyBrowser.request(3,\"\\/api\\/user?id=4\",null)"));
        // Moves the main looper's clock forward 25 seconds, so a timeout posted there for request
        // 3 fires without any panel reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertTrue(last("ui").contains("(3,false,\"انتهت مهلة الاتصال."));
    }

    @Test public void exportIsWrittenThroughTheDocumentPicker() throws Exception {
        bridge("exportCsv", "users.csv", "id,username\n1,ali\n");
        var started = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 7 ties the picker result back to the pending CSV text, which is written
        // only after RESULT_OK arrives with a URI.
        assertEquals(7, started.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.getAction());
        Uri file = Uri.parse("content://docs/users.csv");
        var out = new ByteArrayOutputStream();
        // Makes the shadow content resolver hand out this buffer when the activity opens the
        // chosen document for writing.
        shadowOf(activity.getContentResolver()).registerOutputStream(file, out);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals("id,username\n1,ali\n", out.toString("UTF-8"));
        assertEquals("تم حفظ ملف المشتركين", ShadowToast.getTextOfLatestToast());
    }

    @Test public void connectionIsCopiedAsASensitiveClip() throws Exception {
        bridge("copyConnection", "user: ali");
        var clip = ((ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE)).getPrimaryClip();
        assertEquals("user: ali", clip.getItemAt(0).getText().toString());
        assertTrue(clip.getDescription().getExtras().getBoolean(ClipDescription.EXTRA_IS_SENSITIVE));
    }

    @Test public void linksOpenOnlyWhereAllowed() throws Exception {
        bridge("openUpdate", "https://other.example/android/a.apk");
        // The other.example link started nothing, so the next started activity must be this
        // allowed one.
        bridge("openUpdate", "https://pkg.provider.example/android/a.apk");
        assertEquals("https://pkg.provider.example/android/a.apk", shadowOf(activity).getNextStartedActivity().getDataString());
        bridge("openUrl", "http://other.example:21433/");
        assertNull(shadowOf(activity).getNextStartedActivity());
        bridge("openUrl", "http://panel.example:21433/status.html");
        assertEquals("http://panel.example:21433/status.html", shadowOf(activity).getNextStartedActivity().getDataString());
        var client = shadowOf(ui).getWebViewClient();
        // A tapped link to a foreign site is taken over (true) and opened outside the app, while
        // the local page stays in the view (false).
        assertTrue(client.shouldOverrideUrlLoading(ui, page("https://help.example/", true)));
        assertEquals("https://help.example/", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(client.shouldOverrideUrlLoading(ui, page("https://sky.local/index.html", true)));
    }

    @Test public void backButtonWaitsClosesTheDialogOrAsksToExit() throws Exception {
        activity.onBackPressed();
        // The test answers the activity's state probe of the ui page. The value arrives
        // JSON-encoded, as evaluateJavascript reports it, hence the inner quotes: "busy" gives a
        // toast, "dialog" closes the open dialog, and "none" asks to exit.
        shadowOf(ui).getLastEvaluatedJavascriptCallback().onReceiveValue("\"busy\"");
        assertEquals("انتظر اكتمال العملية أو استخدم زر إيقاف العملية", ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        shadowOf(ui).getLastEvaluatedJavascriptCallback().onReceiveValue("\"dialog\"");
        assertEquals("ui script: document.querySelector('dialog[open]').close()", last("ui"));
        activity.onBackPressed();
        shadowOf(ui).getLastEvaluatedJavascriptCallback().onReceiveValue("\"none\"");
        AlertDialog exit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }
}
