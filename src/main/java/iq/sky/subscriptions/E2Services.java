/*
 * Checks a fixed update host for the plugin package and confirms that its installer script can be
 * fetched. check pulls a small JSON manifest through get, validates the package name, download
 * URL, size, checksum format and version string, then fetches the installer and requires a shebang
 * before reporting the version. get is the one bounded HTTP GET helper: it refuses redirects and
 * non-200 replies and caps the body size. Any failed check ends in an exception, never in a
 * partial result.
 */
package iq.sky.subscriptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import org.json.JSONObject;

final class E2Services {
    /**
     * Shell line that downloads the same installer URL that check fetches to a file under /tmp and
     * runs it with /bin/sh.
     */
    static final String COMMAND = "wget -O /tmp/install-skyblue.sh https://pkg.provider.example/e2/install-skyblue.sh && /bin/sh /tmp/install-skyblue.sh";

    static String get(String address, int limit) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        // Redirects are not followed, so a 3xx reply fails the status check below instead of
        // loading content from another host.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("الخدمة غير متاحة");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                // The size test runs before each write, so once 16384 bytes are held under a 16 KB
                // limit, any further byte throws.
                while ((count = input.read(buffer)) != -1) {
                    // Reject responses larger than the caller's limit
                    if (output.size() + count > limit) throw new IOException("استجابة غير صالحة");
                    output.write(buffer, 0, count);
                }
            }
            // The body is decoded as UTF-8 whatever the server's Content-Type says.
            return output.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    static JSONObject check() throws Exception {
        JSONObject latest = new JSONObject(get("https://pkg.provider.example/e2/latest.json", 16 * 1024));
        // getString throws when "url" is absent, so a manifest with no URL fails here.
        URI packageUri = new URI(latest.getString("url"));
        // The package must be served over plain HTTPS from the update host as an .ipk with a valid checksum
        if (!"enigma2-plugin-extensions-skyblue".equals(latest.getString("package"))
                || !"https".equals(packageUri.getScheme())
                || !"pkg.provider.example".equals(packageUri.getHost())
                || packageUri.getUserInfo() != null
                || (packageUri.getPort() != -1 && packageUri.getPort() != 443)
                || !packageUri.getPath().startsWith("/e2/")
                || !packageUri.getPath().endsWith(".ipk")
                || packageUri.getQuery() != null
                || packageUri.getFragment() != null
                || latest.getLong("size") < 1
                || !latest.getString("sha256").matches("[a-fA-F0-9]{64}"))
            throw new IOException("بيانات حزمة غير صالحة");
        String installer = get("https://pkg.provider.example/e2/install-skyblue.sh", 512 * 1024);
        if (!installer.startsWith("#!")) throw new IOException("ملف التثبيت غير صالح");
        // The version comes from "version", else "versionName", else the empty string, which the
        // pattern below rejects.
        String version = latest.optString("version", latest.optString("versionName", ""));
        if (!version.matches("[0-9]+(?:\\.[0-9]+){1,3}"))
            throw new IOException("بيانات الإصدار غير صالحة");
        // Only the validated version and the fixed host are returned; the manifest's URL, size and
        // checksum are not.
        return new JSONObject()
                .put("version", version)
                .put("host", "pkg.provider.example")
                .put("installerAvailable", true);
    }
}
