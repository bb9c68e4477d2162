/*
 * Stand-in for the update server that ClientUpdate asks (its origin, isekaitalk.updates), which
 * can't be had here. It publishes a given APK over HTTPS on localhost: packs it into a zip at the
 * root, computes size, sha256 and apkSha256, and serves /android-update.json and the zip. Its key
 * pair is made at build time (pom.xml). Started by the tests and by the start.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class UpdateServer {
    static UpdateServer running;

    final String origin;
    /** What /android-update.json answers; null until something is published. */
    public volatile JSONObject manifest;
    volatile byte[] zip;

    UpdateServer(String origin) { this.origin = origin; }

    /** Starts one server per JVM at the origin's port; a second call returns the running one. */
    public static synchronized UpdateServer start(String origin, File keystore, String password) throws Exception {
        if (running != null) return running;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keystore)) { keys.load(input, password.toCharArray()); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", URI.create(origin).getPort()), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        UpdateServer server = new UpdateServer(origin);
        https.createContext("/", server::handle);
        https.start();
        return running = server;
    }

    public synchronized void publish(File apk, int versionCode, String version, String notes) throws Exception {
        byte[] content = Files.readAllBytes(apk.toPath());
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (ZipOutputStream output = new ZipOutputStream(packed)) {
            output.putNextEntry(new ZipEntry(apk.getName()));
            output.write(content);
            output.closeEntry();
        }
        zip = packed.toByteArray();
        manifest = new JSONObject().put("versionCode", versionCode).put("version", version).put("notes", notes)
                .put("downloadUrl", origin + "/download/update.zip").put("size", zip.length)
                .put("sha256", sha256(zip)).put("apkSha256", sha256(content)).put("apkName", apk.getName());
    }

    static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", item & 0xff));
        return hex.toString();
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JSONObject published = manifest;
        byte[] reply = new byte[0];
        if (published != null && path.equals("/android-update.json")) reply = published.toString().getBytes(StandardCharsets.UTF_8);
        else if (published != null && path.equals("/download/update.zip")) reply = zip;
        exchange.sendResponseHeaders(reply.length == 0 ? 404 : 200, reply.length == 0 ? -1 : reply.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(reply); }
    }
}
