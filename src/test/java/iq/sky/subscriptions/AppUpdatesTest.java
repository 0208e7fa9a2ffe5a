/*
 * Runs AppUpdates.check end to end against the local update-host stub. Each call swaps which
 * package file the host holds, and that file steers the version the host reports. The first call
 * starts the host as a separate Java process and waits until port 443 accepts connections; later
 * calls reuse it. The test also checks validDownload on URLs that break the host, scheme and path
 * rules.
 */
package iq.sky.subscriptions;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUpdatesTest {
    /**
     * Static, so the test class starts the host once. A shutdown hook destroys it instead of each
     * test.
     */
    static Process host;

    static JSONObject checkHolding(String name) throws Exception {
        Path dir = Files.createDirectories(Path.of("target/update-host"));
        // The host serves whichever file it finds first in this directory, so the directory is
        // emptied before the new file is written.
        try (var held = Files.list(dir)) { for (Path file : held.toList()) Files.delete(file); }
        Files.write(dir.resolve(name), new byte[] {1, 2, 3});
        if (host == null) {
            host = new ProcessBuilder("java", "stubs/UpdateHost.java").inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(host::destroy));
            // Polls every 100 ms. After about 30 seconds of refused connections it rethrows the
            // last error.
            for (int i = 0; ; i++) try (var probe = new Socket(InetAddress.getLoopbackAddress(), 443)) { break; } catch (java.io.IOException e) { if (i > 300) throw e; Thread.sleep(100); }
        }
        // The activity only supplies a Context. The test expects its package versionName, "1.0",
        // as current.
        return AppUpdates.check(Robolectric.buildActivity(MainActivity.class).get());
    }

    @Test public void checkTellsANewerVersion() throws Exception {
        JSONObject newer = checkHolding("sky-blue-1.10.apk");
        assertEquals("1.0", newer.getString("current"));
        assertEquals("1.10", newer.getString("latest"));
        assertTrue(newer.getBoolean("newer"));
        assertEquals("https://pkg.provider.example/android/sky-blue-1.10.apk", newer.getString("url"));
        // Offered 1.0 against installed 1.0 compares equal, so it is not reported as newer.
        assertFalse(checkHolding("sky-blue-1.0.apk").getBoolean("newer"));
        // The .zip link fails validDownload and "beta" fails the version pattern; check reports
        // both as IOException.
        for (String bad : new String[] {"sky-blue-1.1.zip", "sky-blue-beta.apk"})
            try { checkHolding(bad); fail(bad); } catch (java.io.IOException expected) { }
        for (String bad : new String[] {"https://other.example/android/a.apk", "http://pkg.provider.example/android/a.apk", "https://pkg.provider.example/e2/a.apk"})
            assertFalse(bad, AppUpdates.validDownload(bad));
    }
}
