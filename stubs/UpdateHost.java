// Stand-in for the update host pkg.provider.example: HTTPS on port 443 with a certificate made at
// start, reached through -Djdk.net.hosts.file=target/hosts and trusted through
// -Djavax.net.ssl.trustStore=target/update-host.p12. It serves the one file in target/update-host
// with the Android latest.json computed from it. Run: java stubs/UpdateHost.java

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateHost {
    public static void main(String[] args) throws Exception {
        File store = new File("target/update-host.p12");
        new File("target/update-host").mkdirs();
        store.delete();
        Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-alias", "host", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=pkg.provider.example", "-ext", "SAN=dns:pkg.provider.example", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "changeit").inheritIO().start();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        Files.writeString(Path.of("target/hosts"), InetAddress.getLoopbackAddress().getHostAddress() + " pkg.provider.example\n");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) { keys.load(in, "changeit".toCharArray()); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
        factory.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLSv1.2", "SunJSSE");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/android/", UpdateHost::serve);
        server.start();
    }

    private static void serve(HttpExchange exchange) throws java.io.IOException {
        byte[] body = new byte[0];
        int status = 404;
        try {
            Path held;
            try (Stream<Path> files = Files.list(Path.of("target/update-host"))) { held = files.findFirst().orElseThrow(); }
            String name = held.getFileName().toString();
            byte[] file = Files.readAllBytes(held);
            if (exchange.getRequestURI().getPath().equals("/android/latest.json")) {
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-256").digest(file)) hex.append(String.format("%02x", b));
                body = String.format("{\"url\":\"https://pkg.provider.example/android/%s\",\"version\":\"%s\",\"size\":%d,\"sha256\":\"%s\"}",
                        name, name.replaceFirst("^sky-blue-", "").replaceFirst("\\.apk$", ""), file.length, hex).getBytes(StandardCharsets.UTF_8);
                status = 200;
            } else if (exchange.getRequestURI().getPath().equals("/android/" + name)) {
                body = file;
                status = 200;
            }
        } catch (Exception e) {
            status = 500;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
