/*
 * Runs a subscription-panel client built from two WebViews: a full-screen one that serves the
 * bundled local app from a fixed origin, and a 1x1 hidden one that logs into a remote panel and
 * runs injected bridge scripts there. The local page calls LocalBridge.request, and handle either
 * answers at once or starts a panel operation. Starting one means storing its id in pending,
 * arming a timeout and driving the hidden WebView. Results return through RemoteBridge.deliver,
 * get country data added on the worker thread, and reach the page through answer. Only one panel
 * operation runs at a time, and fail, the timeout and deliver all check pending before replying.
 */
package iq.sky.subscriptions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * Origin every request of the ui WebView must match; its allowed paths are answered from assets
   * inside shouldInterceptRequest.
   */
  private static final String APP_ORIGIN = "https://sky.local";
  private final Handler handler = new Handler(Looper.getMainLooper());
  private WebView ui, panel;
  private GeoCountries countries;
  /**
   * pending holds the id of the in-flight panel operation, or -1 when idle; authAttempts counts
   * HTTP auth challenges answered for the current request and is reset by connect and by each data
   * request.
   */
  private int pending = -1, authAttempts;
  /**
   * loginSubmitted and initialReadStarted are reset per connect so that onPageFinished submits the
   * credit login once and starts the first users read once, however many pages load.
   */
  private boolean connected, connecting, loginSubmitted, initialReadStarted;
  private String panelType = "direct", panelBase = "", origin = "http://panel.example:21433", username = "", password = "", remoteScript, exportText;
  /**
   * One thread, so update checks and deliver parsing run in submission order off the main thread.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();

  @Override public void onCreate(Bundle b) {
    super.onCreate(b);
    var root = new android.widget.FrameLayout(this);
    getWindow().setStatusBarColor(android.graphics.Color.rgb(16, 43, 70));
    getWindow().setNavigationBarColor(android.graphics.Color.WHITE);
    root.setOnApplyWindowInsetsListener((v, insets) -> {
      v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      return insets;
    });
    panel = new WebView(this); ui = new WebView(this);
    // panel is attached so its pages load and run scripts, but at 1x1 pixels it is not meant to be
    // seen.
    root.addView(panel, new android.widget.FrameLayout.LayoutParams(1, 1));
    root.addView(ui, new android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.widget.FrameLayout.LayoutParams.MATCH_PARENT)); setContentView(root);
    panelType = getPreferences(MODE_PRIVATE).getString("panelType", "direct");
    // Restores the last chosen panel type and loads the matching bridge script before any connect
    // can use remoteScript.
    SavedLogin.scope(panelType); remoteScript = asset("credit".equals(panelType) ? "credit-bridge.js" : "browser-bridge.js");
    // Drops stored HTTP auth and session cookies at launch, so a new run does not reuse an earlier
    // panel session.
    WebViewDatabase.getInstance(this).clearHttpAuthUsernamePassword(); CookieManager.getInstance().removeSessionCookies(null);
    configure(ui); configure(panel); panel.getSettings().setBlockNetworkImage(true);
    panel.getSettings().setDomStorageEnabled(false);
    // Each WebView gets its own bridge: the local page can send requests and use device features,
    // while panel pages can only call deliver.
    ui.addJavascriptInterface(new LocalBridge(), "AndroidBridge"); panel.addJavascriptInterface(new RemoteBridge(), "SkyRemote");
    ui.setWebViewClient(new WebViewClient() {
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri u = request.getUrl(); if (!APP_ORIGIN.equals(originOf(u.toString()))) return blocked(); String p = u.getPath(); String name = p == null || p.equals("/") ? "index.html" : p.substring(1);
        // Only the listed files and flags named by two lowercase letters are served: flags/iq.svg
        // passes, flags/IQ.svg is blocked.
        if (!name.equals("index.html") && !name.equals("app.js") && !name.equals("native-api.js") && !name.equals("style.css") && !name.equals("sky-blue-logo.svg") && !name.matches("flags/[a-z]{2}\\.svg")) return blocked();
        // The MIME type is chosen by suffix, with "js" checked first; a missing asset also yields
        // the empty response.
        try { return new WebResourceResponse(name.endsWith("js") ? "application/javascript" : name.endsWith("css") ? "text/css" : name.endsWith("svg") ? "image/svg+xml" : "text/html", "UTF-8", getAssets().open(name)); } catch (IOException e) { return blocked(); }
      }
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Same-origin navigation stays inside the app; user-tapped http or https links open
        // externally, and everything else is cancelled by returning true.
        if (APP_ORIGIN.equals(originOf(request.getUrl().toString()))) return false;
        if (request.hasGesture() && (request.getUrl().getScheme().equals("http") || request.getUrl().getScheme().equals("https")))
          try { startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl())); } catch (Exception e) { toast("لا يوجد متصفح لفتح الرابط"); }
        return true;
      }
    });
    panel.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
        // A navigation away from the panel origin is cancelled and fails the pending operation.
        boolean redirected = !origin.equals(originOf(r.getUrl().toString())); if (redirected) fail("الموقع يحاول الانتقال إلى عنوان مختلف؛ تحقق من رابط تسجيل الدخول"); return redirected;
      }
      @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
        // Returning null lets the WebView load same-origin requests normally; all other origins
        // get an empty body.
        return origin.equals(originOf(r.getUrl().toString())) ? null : blocked();
      }
      @Override public void onReceivedHttpAuthRequest(WebView v, HttpAuthHandler auth, String host, String realm) {
        try {
          // Credentials are offered only to the panel host and only for the first two challenges;
          // a third challenge is taken as rejected credentials.
          if (new URI(origin).getHost().equalsIgnoreCase(host) && ++authAttempts <= 2) auth.proceed(username, password);
          else { auth.cancel(); fail("اسم المستخدم أو كلمة المرور غير صحيحين"); }
        } catch (Exception e) { auth.cancel(); fail("تعذّر تسجيل الدخول"); }
      }
      @Override public void onPageFinished(WebView v, String url) {
        if (!origin.equals(originOf(url))) return;
        // For credit panels, loading login.php during a connect injects the bridge and login
        // scripts once; skyCreditLogin gets the pending id so its result arrives through deliver,
        // and quote turns the credentials into JavaScript string literals.
        if (connecting && "credit".equals(panelType) && Uri.parse(url).getPath().endsWith("login.php")) {
          // Submit the login form only once per connect.
          if (loginSubmitted) return; else loginSubmitted = true; initialReadStarted = true;
          panel.evaluateJavascript(remoteScript + ";" + asset("credit-login.js") + ";skyCreditLogin(" + pending + "," + JSONObject.quote(username) + "," + JSONObject.quote(password) + ")", null); return;
        }
        // Before injecting the bridge, removes meta refresh tags and clears every timer id up to a
        // freshly created one, so the page's own reloads do not navigate away mid-request.
        panel.evaluateJavascript("(()=>{document.querySelectorAll('meta[http-equiv]').forEach(m=>{if(m.httpEquiv.toLowerCase()==='refresh')m.remove()});let n=setTimeout(()=>{},0);for(let i=1;i<=n;i++){clearTimeout(i);clearInterval(i)}})();" + remoteScript, null);
        // On other pages the first users read is started once per connect; its deliver is what
        // completes the connect.
        if (connecting && pending >= 0 && !initialReadStarted) {
          initialReadStarted = true; panel.evaluateJavascript("SkyBrowser.request(" + pending + ",'/api/users',null)", null);
        }
      }
      @Override public void onReceivedError(WebView view, WebResourceRequest request, android.webkit.WebResourceError error) {
        // Only main-frame failures end the operation; errors on images or scripts are ignored.
        if (request.isForMainFrame()) fail("تعذّر فتح الموقع. تحقق من الرابط والاتصال بالإنترنت");
      }
      @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        if (request.isForMainFrame() && response.getStatusCode() >= 400) fail("رفض الموقع تسجيل الدخول (HTTP " + response.getStatusCode() + ")");
      }
    });
    ui.loadUrl(APP_ORIGIN + "/index.html");
  }
  /**
   * Both WebViews share these settings: scripts on, no file or content access, no mixed content,
   * no cache and no extra windows.
   */
  @SuppressLint("SetJavaScriptEnabled") private void configure(WebView v) {
    var s = v.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setAllowFileAccess(false); s.setAllowContentAccess(false);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); s.setCacheMode(WebSettings.LOAD_NO_CACHE); s.setSupportMultipleWindows(false); v.setWebChromeClient(new WebChromeClient());
  }
  /**
   * An empty text body used to refuse a request without reaching the network.
   */
  private WebResourceResponse blocked() { return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0])); }
  /**
   * Reads a whole asset as UTF-8; a missing asset throws IllegalStateException, which handle
   * reports as a failed reply.
   */
  private String asset(String n) { try (var in = getAssets().open(n); var out = new ByteArrayOutputStream()) { var b = new byte[8192]; for (int r; (r = in.read(b)) != -1;) out.write(b, 0, r); return out.toString("UTF-8"); } catch (IOException e) { throw new IllegalStateException(e); } }
  private String originOf(String url) {
    try { URI u = new URI(url); String s = u.getScheme().toLowerCase(Locale.ROOT), h = u.getHost().toLowerCase(Locale.ROOT); int p = u.getPort(); return s + "://" + h + (p < 0 || p == 80 && s.equals("http") || p == 443 && s.equals("https") ? "" : ":" + p); }
    catch (Exception e) { return ""; }
  }
  private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }
  /**
   * Replies through the page's skyNativeReply; quote keeps data inside a JavaScript string
   * literal.
   */
  private void answer(int id, boolean ok, String data) { if (ui != null) ui.evaluateJavascript("window.skyNativeReply(" + id + "," + ok + "," + JSONObject.quote(data) + ")", null); }
  /**
   * Does nothing when idle, so several errors from one page load produce a single reply; pending
   * is cleared before answering.
   */
  private void fail(String message) { if (pending < 0) return; int id = pending; pending = -1; connecting = false; answer(id, false, message); }
  /**
   * Fails only if the same operation is still pending when the delay ends: 120 seconds for credit
   * panels, 25 seconds otherwise.
   */
  private void timeout(int id) { handler.postDelayed(() -> { if (pending == id) fail("انتهت مهلة الاتصال. إذا كنت تحفظ اشتراكًا، راجع حالته قبل إعادة المحاولة"); }, "credit".equals(panelType) ? 120_000 : 25_000); }

  /**
   * Runs on the main thread. Update checks and session queries are answered even while busy; every
   * other endpoint is refused while an operation is pending, and data endpoints also need a
   * finished connect. Any exception becomes a failed reply carrying its message.
   */
  private void handle(int id, String endpoint, String body) {
    try {
      if (endpoint.equals("/api/check-update")) {
        worker.execute(() -> {
          try { String r = AppUpdates.check(this).toString(); handler.post(() -> answer(id, true, r)); }
          catch (Exception e) { handler.post(() -> answer(id, false, "تعذّر التحقق من التحديث. تحقق من الإنترنت وحاول مجددًا")); }
        });
        return;
      }
      if (endpoint.equals("/api/session")) { answer(id,true,new JSONObject().put("connected",connected).put("panel_type",panelType).put("remembered",SavedLogin.exists(this)).put("base_url",origin).toString()); return; }
      if (pending != -1) { answer(id,false,"توجد عملية قيد التنفيذ؛ انتظر اكتمالها"); return; }
      if (endpoint.equals("/api/select-panel")) {
        String type = new JSONObject(body).getString("type");
        if (!type.equals("direct") && !type.equals("credit")) throw new Exception("نوع لوحة غير معروف");
        // Switching type drops the session and credentials and replies only after cookies are
        // removed, so the next connect starts without old cookies.
        panel.stopLoading();
        connected=false; connecting=false; username=""; password=""; panelType=type; SavedLogin.scope(type);
        getPreferences(MODE_PRIVATE).edit().putString("panelType",type).apply(); remoteScript=asset(type.equals("credit")?"credit-bridge.js":"browser-bridge.js");
        panelBase="";
        CookieManager.getInstance().removeAllCookies(ignored -> answer(id,true,new JSONObject().toString()));
        return;
      }
      if (endpoint.equals("/api/logout")) { SavedLogin.clear(this); connected=false; connecting=false; username=""; password=""; panel.stopLoading(); panel.loadUrl("about:blank"); CookieManager.getInstance().removeAllCookies(null); WebViewDatabase.getInstance(this).clearHttpAuthUsernamePassword(); answer(id,true,"{}"); return; }
      // Restore reuses the saved login as a connect body and falls through to the connect branch
      // below.
      if (endpoint.equals("/api/restore")) try { body=SavedLogin.read(this).toString(); endpoint="/api/connect"; }
        catch (Exception e) { SavedLogin.clear(this); throw new Exception("تعذّر قراءة تسجيل الدخول المحفوظ؛ سجّل الدخول مرة أخرى"); }
      if (endpoint.equals("/api/connect")) {
        var in = new JSONObject(body); URI u = new URI(in.getString("url").trim());
        String scheme = u.getScheme()==null?"":u.getScheme().toLowerCase(Locale.ROOT), path=u.getPath();
        boolean credit="credit".equals(panelType);
        // Reject URL credentials, query strings, fragments and local app origins.
        if (!(scheme.equals("http")||scheme.equals("https")) || u.getHost()==null || u.getUserInfo()!=null || u.getRawQuery()!=null || u.getFragment()!=null)
          throw new Exception("أدخل رابط الموقع الكامل دون بيانات الدخول داخل الرابط");
        // Credit URLs must end in login.php, index.php or '/'; direct URLs must have an empty
        // path, "/", userconfig.html or status.html.
        if (credit ? !(path.endsWith("/login.php")||path.endsWith("/index.php")||path.endsWith("/")) : !(path.isEmpty()||path.equals("/")||path.equals("/userconfig.html")||path.equals("/status.html")))
          throw new Exception("استخدم رابط لوحة المشتركين المنتهي بـ /userconfig.html");
        String host=u.getHost().toLowerCase(Locale.ROOT); if(host.equals("localhost")||host.equals("127.0.0.1")||host.equals("sky.local")) throw new Exception("أدخل رابط الموقع الأصلي وليس رابط التطبيق المحلي");
        // For credit, "/panel/index.php" gives panelBase origin + "/panel/", and "/panel/" is kept
        // as is; for direct panels panelBase is the origin.
        origin=originOf(u.toString()); panelBase=credit ? origin + (path.endsWith("/")? path : path.substring(0,path.lastIndexOf('/')+1)) : origin; username=in.getString("username"); password=in.getString("password");
        // Per-connect flags are reset before the load starts, and pending=id ties later deliver,
        // fail and timeout calls to this connect.
        connected=false; connecting=true; loginSubmitted=false; initialReadStarted=false; authAttempts=0; pending=id; timeout(id);
        // Stopping the old load and clearing cache and stored auth makes the new load use only the
        // credentials just given.
        panel.stopLoading(); panel.clearCache(true); WebViewDatabase.getInstance(this).clearHttpAuthUsernamePassword();
        panel.loadUrl(credit ? panelBase+"login.php" : origin+"/userconfig.html");
        return;
      }
      if (!connected) throw new Exception("سجّل الدخول إلى الموقع أولاً");
      // Endpoints that carry a query string are matched by prefix; all others must match exactly.
      if (!(endpoint.equals("/api/users") || endpoint.equals("/api/servers") || endpoint.equals("/api/resellers") || endpoint.startsWith("/api/user?") || endpoint.startsWith("/api/connection?") || endpoint.equals("/api/update") || endpoint.equals("/api/create") || endpoint.equals("/api/delete"))) throw new Exception("طلب غير معروف");
      // body is placed as-is as the third argument, so it must be a JavaScript expression such as
      // JSON text; null or empty becomes null.
      pending=id; authAttempts=0; timeout(id);
      // JSONObject.quote keeps the endpoint inside a JavaScript string literal.
      panel.evaluateJavascript(remoteScript + ";SkyBrowser.request(" + id + "," + JSONObject.quote(endpoint) + "," + (body==null||body.isEmpty()?"null":body) + ")", null);
    } catch (Exception e) { answer(id,false,e.getMessage()==null?"تعذّر تنفيذ الطلب":e.getMessage()); }
  }
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) { super.onActivityResult(requestCode, resultCode, data);
    // Request code 7 matches the picker started by exportCsv; exportText is cleared afterwards on
    // every path.
    if (requestCode == 7 && resultCode == RESULT_OK && data != null && data.getData() != null && exportText != null)
      try (var stream = getContentResolver().openOutputStream(data.getData())) { stream.write(exportText.getBytes(StandardCharsets.UTF_8)); toast("تم حفظ ملف المشتركين"); }
      catch (Exception e) { toast("تعذّر حفظ الملف"); }
    exportText = null; }
  /**
   * Asks the page whether it is busy or has an open dialog; the callback value is JSON-encoded,
   * hence the quoted comparisons.
   */
  @Override public void onBackPressed() { ui.evaluateJavascript("typeof busy!=='undefined'&&busy?'busy':document.querySelector('dialog[open]')?'dialog':'none'", value -> {
    if (value.equals("\"busy\"")) toast("انتظر اكتمال العملية أو استخدم زر إيقاف العملية"); else if (value.equals("\"dialog\"")) ui.evaluateJavascript("document.querySelector('dialog[open]').close()", null);
    else new AlertDialog.Builder(this).setMessage("إغلاق التطبيق؟ سيبقى تسجيل الدخول محفوظًا.").setPositiveButton("إغلاق", (d,w) -> finish()).setNegativeButton("إلغاء", null).show();
  }); }
  /**
   * Setting pending to -1 makes late deliver replies get dropped; credentials, cookies and stored
   * auth are cleared before the WebViews are destroyed.
   */
  @Override protected void onDestroy() { pending=-1; worker.shutdownNow(); handler.removeCallbacksAndMessages(null); password=""; username=""; CookieManager.getInstance().removeAllCookies(null); WebViewDatabase.getInstance(this).clearHttpAuthUsernamePassword(); if (panel != null) panel.destroy(); if (ui != null) ui.destroy(); super.onDestroy(); }
  private class RemoteBridge { @JavascriptInterface public void deliver(int id, boolean ok, String data) {
    // Reject oversized panel data before parsing it.
    if (data.length() > 8_000_000) return;
    // Parse panel data on the worker thread.
    worker.execute(() -> {
    String payload = data;
    // Successful replies holding a users array get account.username and per-row country fields;
    // any parse failure sends the raw data unchanged.
    if (ok) try { var r = new JSONObject(data); var u = r.optJSONArray("users");
       if (u != null) { var acct = r.optJSONObject("account"); if (acct == null) acct = new JSONObject(); acct.put("username", username); r.put("account", acct);
         // The country lookup is built on first use, on the worker thread.
         if (countries == null) countries = new GeoCountries(getAssets().open("countries-v4.bin"), getAssets().open("countries-v6.bin"));
         // This runs on the worker thread, not the main thread.
         for (int i=0;i<u.length();i++) { var row = u.getJSONObject(i); var c = countries.country(row.optString("ip")); row.put("countryCode", c); row.put("countryName", c.isEmpty() ? "" : new Locale("", c).getDisplayCountry(new Locale("ar"))); }
         payload = r.toString();
       } } catch (Exception ignored) {}
    String out = payload;
    // Back on the main thread, replies for ids no longer pending are dropped; the first success of
    // a connect saves the login (login.php URL for credit panels) and marks the session connected.
    handler.post(() -> { if (id != pending) return; if (connecting && ok) try { SavedLogin.save(MainActivity.this, "credit".equals(panelType)? panelBase+"login.php" : origin, username, password); }
      catch (Exception e) { toast("تم الاتصال، لكن تعذّر حفظ الدخول على الجهاز"); } pending=-1; connecting=false; if(ok)connected=true; answer(id, ok, out); });
    });
  } }
  private class LocalBridge { @JavascriptInterface public void request(int id, String endpoint, String body) {
      // Bodies over 16,384 characters are dropped without any reply.
      if (body != null && body.length() > 16_384) return;
      handler.post(() -> handle(id, endpoint, body));
  } @JavascriptInterface public void openUpdate(String url) {
      // Only URLs that AppUpdates.validDownload accepts are opened.
      if (!AppUpdates.validDownload(url)) return;
      handler.post(() -> { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception e) { toast("تعذّر فتح رابط تنزيل التحديث"); } });
  } @JavascriptInterface public void copyConnection(String text) {
      if (text == null || text.length() > 16_384) return;
      handler.post(() -> {
        var clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        var clip = ClipData.newPlainText("Sky Blue", text);
        // API 33+: mark the clip as sensitive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { var extras = new PersistableBundle(); extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true); clip.getDescription().setExtras(extras); }
        clipboard.setPrimaryClip(clip);
      });
  } @JavascriptInterface public void exportCsv(String name, String data) { handler.post(() -> {
      // Limit the size of the export handed to the document picker.
      if (data.length() > 4_000_000) { toast("ملف التصدير كبير جدًا"); return; }
      // The text is kept in exportText until onActivityResult writes it to the chosen document.
      exportText=data; var intent=new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("text/csv").putExtra(Intent.EXTRA_TITLE,name); startActivityForResult(intent, 7); }); } @JavascriptInterface public void openUrl(String target) {
    // Opens only URLs on the current panel origin; any other URL is silently ignored.
    handler.post(() -> { try { Uri u=Uri.parse(target); if (origin.equals(originOf(target))) startActivity(new Intent(Intent.ACTION_VIEW,u)); } catch (Exception e) { toast("تعذّر فتح الرابط"); } }); } } }
