/*
 * Fetches the update host's latest.json through E2Services.get and turns it into a report of the
 * installed version, the offered version, whether the offered one is newer, and the download link.
 * check throws IOException as soon as any field is malformed, so callers never get a partial
 * report. validDownload holds the link rules and is also called directly. newer compares versions
 * numerically part by part, so 1.10 counts as newer than 1.9.
 */
package iq.sky.subscriptions;

import android.content.Context;

import java.io.IOException;
import java.net.URI;

import org.json.JSONObject;

final class AppUpdates {
    /**
     * The metadata URL and validDownload both use this host, so an accepted package link always
     * points at the same host the metadata came from.
     */
    private static final String HOST = "pkg.provider.example";

    static JSONObject check(Context context) throws Exception {
        JSONObject latest = new JSONObject(E2Services.get("https://" + HOST + "/android/latest.json", 16 * 1024));
        String url = latest.getString("url");
        // The package must be an .apk served over plain HTTPS from the update host, with a valid checksum
        if (!validDownload(url) || latest.getLong("size") < 1 || !latest.getString("sha256").matches("[a-fA-F0-9]{64}"))
            throw new IOException("بيانات حزمة غير صالحة");
        // Either key is accepted, with version taking priority. The pattern needs two to four
        // dot-separated digit groups: "1.10" passes, while "1" and "beta" are rejected.
        String version = latest.optString("version", latest.optString("versionName", ""));
        if (!version.matches("[0-9]+(?:\\.[0-9]+){1,3}"))
            throw new IOException("بيانات الإصدار غير صالحة");
        // versionName can be null. newer then treats the installed version as having no parts, so
        // any offered version with a non-zero part counts as newer.
        String current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        return new JSONObject()
                .put("current", current)
                .put("latest", version)
                .put("newer", newer(version, current))
                .put("url", url);
    }

    static boolean validDownload(String url) {
        try {
            URI packageUri = new URI(url);
            return "https".equals(packageUri.getScheme())
                    && HOST.equals(packageUri.getHost())
                    && packageUri.getUserInfo() == null
                    && (packageUri.getPort() == -1 || packageUri.getPort() == 443)
                    && packageUri.getPath().startsWith("/android/")
                    && packageUri.getPath().endsWith(".apk")
                    && packageUri.getQuery() == null
                    && packageUri.getFragment() == null;
        } catch (Exception e) {
            // Anything the URI parser rejects, a null url, and an opaque URI with no path all end
            // up here as false.
            return false;
        }
    }

    private static boolean newer(String latest, String current) {
        // Trace for "1.10" against "1.9": part 0 gives 1 == 1, part 1 gives 10 > 9, so the result
        // is true. A missing part counts as 0, so "1.0" against "1" is equal and gives false.
        String[] a = latest.split("\\."), b = current == null ? new String[0] : current.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // Offered parts are already digits because check's pattern required it. Installed
            // parts that are not 1 to 18 digits, such as "2-beta", count as 0, which keeps
            // parseLong from throwing.
            long x = i < a.length ? Long.parseLong(a[i]) : 0, y = i < b.length && b[i].matches("[0-9]{1,18}") ? Long.parseLong(b[i]) : 0;
            if (x != y) return x > y;
        }
        return false;
    }
}
