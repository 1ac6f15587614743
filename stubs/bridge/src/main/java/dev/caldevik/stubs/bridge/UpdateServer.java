/* Stand-in for the update server: announces one jar as the latest version and serves it. */
package dev.caldevik.stubs.bridge;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import dev.caldevik.shadow.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** Answers the latest-version query with the jar's SHA-256 (or a wrong one) and serves the jar. */
public final class UpdateServer {
    private final HttpServer server;

    public UpdateServer(int port, Path jar, String version, boolean wrongSha) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/download/latest-version", ex -> {
            JsonObject json = new JsonObject();
            json.addProperty("version", version);
            // With wrongSha set, this stub announces a fixed string of zeros in place of the
            // SHA-256 it computes from the jar it serves, unlike an update server, which announces
            // that computed digest.
            json.addProperty("sha256", wrongSha ? "0".repeat(64) : sha256(jar));
            byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            reply(ex, body.length, out -> out.write(body));
        });
        server.createContext("/api/download/latest", ex -> {
            ex.getResponseHeaders().set("Content-Type", "application/java-archive");
            reply(ex, Files.size(jar), out -> Files.copy(jar, out));
        });
    }

    public UpdateServer start() {
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private interface Body {
        void write(OutputStream out) throws IOException;
    }

    private static void reply(HttpExchange ex, long length, Body body) throws IOException {
        System.err.println(ex.getRequestMethod() + " " + ex.getRequestURI());
        try {
            ex.sendResponseHeaders(200, length);
            body.write(ex.getResponseBody());
        } finally {
            ex.close();
        }
    }

    private static String sha256(Path file) throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        try (InputStream in = new DigestInputStream(Files.newInputStream(file), md)) {
            in.transferTo(OutputStream.nullOutputStream());
        }
        return HexFormat.of().formatHex(md.digest());
    }

    /** Arguments: port, jar, version, and optionally --wrong-sha. */
    public static void main(String[] args) throws IOException {
        if (args.length < 3 || args.length > 4 || (args.length == 4 && !args[3].equals("--wrong-sha"))) {
            System.err.println("usage: UpdateServer <port> <jar> <version> [--wrong-sha]");
            System.exit(2);
        }
        UpdateServer server = new UpdateServer(Integer.parseInt(args[0]), Path.of(args[1]), args[2], args.length == 4).start();
        System.err.println("update server listening on http://127.0.0.1:" + server.port() + "/");
    }
}
