/* Stand-in for the hosted bridge service: the WebSocket the plugin connects to and the HTTP transfer side, on one port. */
package dev.caldevik.stubs.bridge;

import dev.caldevik.shadow.gson.JsonElement;
import dev.caldevik.shadow.gson.JsonObject;
import dev.caldevik.shadow.gson.JsonParser;
import io.javalin.Javalin;
import io.javalin.http.BadRequestResponse;
import io.javalin.http.Context;
import io.javalin.http.NotFoundResponse;
import io.javalin.http.UnauthorizedResponse;
import io.javalin.websocket.WsContext;
import io.javalin.websocket.WsMessageContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Predicate;

/** Checks the plugin's token, sends it actions and records every frame it sends back. */
public final class Bridge {
    private final int requestedPort;
    private final String token;
    private final Path transferDir;
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    /** Authenticated connections by session id. */
    private final Map<String, WsContext> authed = new ConcurrentHashMap<>();
    private Javalin app;

    public Bridge(int port, String token, Path transferDir) {
        this.requestedPort = port;
        this.token = token;
        this.transferDir = transferDir;
    }

    /** Listens on 127.0.0.1 only. */
    public Bridge start() {
        try {
            Files.createDirectories(transferDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        app = Javalin.create(c -> {
            c.showJavalinBanner = false;
            c.http.disableCompression();
            c.jetty.modifyWebSocketServletFactory(f -> {
                f.setIdleTimeout(Duration.ofMinutes(10));
                f.setMaxTextMessageSize(8 << 20);
            });
        });
        app.ws("/*", ws -> {
            ws.onMessage(this::onFrame);
            ws.onClose(ctx -> authed.remove(ctx.sessionId()));
        });
        app.get("/transfers/{id}", this::download);
        app.put("/transfers/{id}", this::upload);
        app.start("127.0.0.1", requestedPort);
        return this;
    }

    public int port() {
        return app.port();
    }

    public String url() {
        return "ws://127.0.0.1:" + port() + "/";
    }

    /** Sends a request envelope to every authenticated connection; a null payload is sent as {}. */
    public String send(String action, String payloadJson) {
        String id = UUID.randomUUID().toString();
        JsonObject envelope = new JsonObject();
        envelope.addProperty("messageId", id);
        envelope.addProperty("timestamp", System.currentTimeMillis());
        envelope.addProperty("action", action);
        envelope.add("payload", payloadJson == null || payloadJson.isBlank()
                ? new JsonObject() : JsonParser.parseString(payloadJson));
        String text = envelope.toString();
        synchronized (this) {
            for (WsContext ctx : authed.values()) {
                if (ctx.session.isOpen()) ctx.send(text);
            }
        }
        return id;
    }

    /** Every text frame received, as sent, in order. */
    public BlockingQueue<String> received() {
        return received;
    }

    /** Removes and returns the first received frame that matches, waiting for it; null on timeout. */
    public String await(Predicate<String> match, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            for (String frame : received) {
                if (match.test(frame) && received.remove(frame)) return frame;
            }
            if (System.currentTimeMillis() >= deadline) return null;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    /** Whether an authenticated connection is open. */
    public boolean connected() {
        return authed.values().stream().anyMatch(ctx -> ctx.session.isOpen());
    }

    /** Closes every authenticated connection, as a restarting bridge would, and keeps listening. */
    public void drop() {
        authed.values().forEach(WsContext::closeSession);
    }

    public void stop() {
        if (app != null) app.stop();
    }

    private void onFrame(WsMessageContext ctx) {
        String frame = ctx.message();
        if (!authed.containsKey(ctx.sessionId())) {
            boolean ok = token.equals(authToken(frame));
            // Registered and answered under the send lock, so no action can overtake auth_success.
            synchronized (this) {
                if (ok) authed.put(ctx.sessionId(), ctx);
                ctx.send(ok ? "{\"type\":\"auth_success\"}" : "{\"type\":\"auth_failed\"}");
            }
            System.err.println(ok ? "plugin authenticated" : "plugin refused: wrong token");
            if (!ok) ctx.closeSession();
        }
        System.out.println(frame);
        received.add(frame);
    }

    /** The token of an auth frame, or null for anything else. */
    private static String authToken(String frame) {
        try {
            JsonObject json = JsonParser.parseString(frame).getAsJsonObject();
            JsonElement type = json.get("type");
            JsonElement token = json.get("token");
            if (type == null || !"auth".equals(type.getAsString()) || token == null) return null;
            return token.getAsString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private Path transferFile(Context ctx) {
        if (!("Bearer " + token).equals(ctx.header("Authorization"))) throw new UnauthorizedResponse();
        String id = ctx.pathParam("id");
        if (id.isEmpty() || id.contains("/") || id.contains("\\") || id.contains("..")) throw new BadRequestResponse();
        return transferDir.resolve(id);
    }

    private void download(Context ctx) throws IOException {
        Path file = transferFile(ctx);
        if (!Files.isRegularFile(file)) throw new NotFoundResponse();
        ctx.contentType("application/octet-stream");
        ctx.res().setContentLengthLong(Files.size(file));
        try (OutputStream out = ctx.res().getOutputStream()) {
            Files.copy(file, out);
        }
    }

    private void upload(Context ctx) throws IOException {
        Path file = transferFile(ctx);
        try (InputStream in = ctx.bodyInputStream()) {
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        }
        ctx.status(201);
    }

    /** Arguments: port, token, transfer directory. Sends each stdin line "ACTION {payload}". */
    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: Bridge <port> <token> <transfer-dir>");
            System.exit(2);
        }
        // Keeps Jetty's startup chatter off standard error unless asked for.
        System.getProperties().putIfAbsent("org.slf4j.simpleLogger.defaultLogLevel", "warn");
        Bridge bridge = new Bridge(Integer.parseInt(args[0]), args[1], Path.of(args[2])).start();
        System.err.println("bridge listening on " + bridge.url());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            int space = line.indexOf(' ');
            try {
                bridge.send(space < 0 ? line : line.substring(0, space), space < 0 ? null : line.substring(space + 1));
            } catch (RuntimeException e) {
                System.err.println("not sent: " + e.getMessage());
            }
        }
        // Jetty's threads keep the server running after standard input ends.
    }
}
