package dev.caldevik.ws;

import dev.caldevik.core.CaldevikCore;
import dev.caldevik.core.Platform;
import dev.caldevik.core.ServerEnvironment;
import dev.caldevik.fs.FsService;
import dev.caldevik.metrics.MetricsQuery;
import dev.caldevik.metrics.MetricsRecorder;
import dev.caldevik.models.Bucket;
import dev.caldevik.models.ExecuteCommandPayload;
import dev.caldevik.models.ExecuteCommandResponsePayload;
import dev.caldevik.models.FetchLogsRequestPayload;
import dev.caldevik.models.FetchLogsResponsePayload;
import dev.caldevik.models.FsProgressPayload;
import dev.caldevik.models.FsResponsePayload;
import dev.caldevik.models.GetServerEnvironmentResponsePayload;
import dev.caldevik.models.GetServerStatusResponsePayload;
import dev.caldevik.models.ListPluginsRequestPayload;
import dev.caldevik.models.ListPluginsResponsePayload;
import dev.caldevik.models.MessageEnvelope;
import dev.caldevik.models.MetricsQueryResponsePayload;
import dev.caldevik.shadow.gson.Gson;
import dev.caldevik.shadow.gson.GsonBuilder;
import dev.caldevik.shadow.gson.JsonArray;
import dev.caldevik.shadow.gson.JsonObject;
import dev.caldevik.shadow.gson.JsonParser;
import dev.caldevik.shadow.websocket.WebSocket;
import dev.caldevik.shadow.websocket.WebSocketImpl;
import dev.caldevik.shadow.websocket.client.WebSocketClient;
import dev.caldevik.shadow.websocket.drafts.Draft_6455;
import dev.caldevik.shadow.websocket.handshake.ServerHandshake;
import dev.caldevik.shadow.websocket.protocols.Protocol;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * WebSocket session to the bridge. It authenticates on open, dispatches the incoming actions by
 * name and answers each one with a TO_BRIDGE envelope.
 */
public class Client extends WebSocketClient {

    private final CaldevikCore core;
    private final Platform platform;
    private final Logger log;
    private final Gson gson;

    private final String token;
    private final Reconnect reconnect = new Reconnect();
    private volatile boolean isShuttingDown = false;
    /** True once the companion has acknowledged our auth. */
    private volatile boolean authenticated = false;
    /** True once this connection has announced ready, either in the auth message
     *  or with a READY frame, so a second READY frame isn't sent. Reset on every open. */
    private volatile boolean announcedReady = false;

    private static final int MAX_FRAME_BYTES = 1024 * 1024;
    /** Responses larger than this are refused instead of sent. */
    private static final int MAX_RESPONSE_BYTES = 900 * 1024;
    /** Backpressure ceiling: a worker thread submitting a response waits for the transport to drain below this.
     *  Pollable waiting (not notify-driven), so a socket dying with sends still queued can't wedge the wait. */
    private static final long SEND_QUEUE_MAX = 2048L * 1024;
    /** How long the bridge holds a response waiting on back pressure before giving up on it. */
    private static final long SEND_WAIT_MS = 30_000L;
    /** Above this many queued bytes, the bridge skips health reports. */
    private static final long HEALTH_QUEUE_MAX = 64L * 1024;

    private final FsService fs;
    private final String instanceId;

    /** Byte budget for the lines of one log reply. */
    private static final int LOG_MAX_BYTES = 256 * 1024;

    /** Longer log lines are cut to this many characters, so a single
     *  mega-line can't dwarf everything else in the reply. */
    private static final int LOG_LINE_CHARS = 2000;

    public Client(URI serverUri, String token, CaldevikCore core) {
        // The draft uses no extensions, offers a single protocol with an empty name, and caps
        // frames at MAX_FRAME_BYTES (1 MiB). MAX_RESPONSE_BYTES stays below that cap.
        super(serverUri, new Draft_6455(
                Collections.emptyList(),
                Collections.singletonList(new Protocol("")),
                MAX_FRAME_BYTES
        ));

        this.core = core;
        this.platform = core.platform();
        this.log = platform.logger();
        this.gson = new GsonBuilder().disableHtmlEscaping().create();
        this.token = token;
        this.fs = core.files();
        this.instanceId = core.instanceId();

        // The value is in seconds. The library pings and drops the link if nothing comes back
        // within this window.
        setConnectionLostTimeout(30);
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        // Both flags are per connection, so a reopened socket starts unauthenticated. The auth
        // message carries the current ready state, so announcedReady starts from it.
        authenticated = false;
        announcedReady = core.isReady();
        JsonObject authMessage = new JsonObject();
        authMessage.addProperty("type", "auth");
        authMessage.addProperty("token", token);
        authMessage.addProperty("pluginVersion", platform.pluginVersion());
        authMessage.addProperty("platform", platform.id());
        JsonArray capabilities = new JsonArray();
        // The fs capabilities and the jail root are announced only when the file service exists
        // and is enabled.
        if (fs != null && fs.enabled()) {
            capabilities.add("fs.v1");
            capabilities.add("transfer.v1");
            capabilities.add("extract.v1");
            capabilities.add("pull-progress.v1");
            authMessage.addProperty("root", fs.jail().root().toString());
        }
        authMessage.add("capabilities", capabilities);
        if (instanceId != null) {
            authMessage.addProperty("instanceId", instanceId);
        }
        // A missing property gives an empty part, for example " amd64".
        authMessage.addProperty("os", System.getProperty("os.name", "") + " " + System.getProperty("os.arch", ""));
        authMessage.addProperty("ready", announcedReady);
        send(authMessage.toString());
        log.info("[Caldevik] Handshake established, authenticating...");
    }

    /** Send the READY frame once startup has settled. Needs an authenticated,
     *  open session; otherwise nothing is sent. */
    public void sendReady() {
        if (!authenticated || !isOpen()) return;
        JsonObject ready = new JsonObject();
        ready.addProperty("type", "ready");
        send(ready.toString());
        announcedReady = true;
    }

    /** Send the file service's health report. Best effort, skipped when the
     *  send queue is already backed up. */
    public void sendHealth() {
        if (fs == null || !isOpen()) return;
        if (queuedBytes() > HEALTH_QUEUE_MAX) return;
        sendResponse(MessageEnvelope.Action.PLUGIN_HEALTH, fs.health());
    }

    /** Bytes buffered for transmission but not yet handed to the OS (Java-WebSocket's own queue). Zero
     *  when the connection can't be inspected. */
    private long queuedBytes() {
        WebSocket conn = getConnection();
        // Any other connection type can't be measured and counts as an empty queue.
        if (!(conn instanceof WebSocketImpl w)) return 0L;
        long total = 0L;
        for (ByteBuffer b : w.outQueue) total += b.remaining();
        return total;
    }

    /** Block until the transport has room, so a fast disk can't stage a queue
     *  the size of the file. Only waits on the file service's worker thread;
     *  any other thread returns at once. False when the connection closed, the
     *  wait timed out or was interrupted, and we should stop feeding. */
    private boolean awaitRoom() {
        // Threads other than the file worker, such as the socket's own threads, are never slept
        // here.
        if (!FsService.onWorkerThread()) return true;
        long deadline = System.currentTimeMillis() + SEND_WAIT_MS;
        // Polls every 20 ms while more than 2 MiB is queued. It gives up after 30 s or as soon as
        // the socket closes.
        while (queuedBytes() > SEND_QUEUE_MAX) {
            if (!isOpen() || System.currentTimeMillis() > deadline) return false;
            try { Thread.sleep(20); } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    private void scheduleReconnect() {
        if (!core.isRunning()) return;

        // An empty result means no attempt is scheduled this time.
        reconnect.scheduleNext().ifPresent(delaySeconds -> {
            log.info("[Caldevik] Reconnecting in " + delaySeconds + "s...");
            core.schedule(() -> {
                if (!core.isRunning() || isShuttingDown) return;
                // A reconnect already succeeded, for example a manual one, so only the pending
                // mark is cleared.
                if (isOpen()) {
                    reconnect.clearPending();
                    return;
                }
                try {
                    reconnect();
                } catch (Exception e) {
                    log.severe("[Caldevik] Failed to initiate reconnect: " + e.getMessage());
                    // Clearing the mark lets the next close schedule another attempt.
                    reconnect.clearPending();
                }
            }, delaySeconds, TimeUnit.SECONDS);
        });
    }

    public void forceReconnect() {
        log.info("[Caldevik] Manual reconnect triggered. Resetting backoff...");
        // The backoff is reset first so that later automatic retries start from the shortest
        // delay. The reconnect itself runs on the core executor, not on the caller's thread.
        reconnect.reset();
        core.execute(() -> {
            try {
                reconnect();
            } catch (Exception e) {
                log.severe("[Caldevik] Manual reconnect failed: " + e.getMessage());
            }
        });
    }

    public void shutdown() throws InterruptedException {
        // The flag is set before closing so that onClose doesn't schedule a reconnect.
        isShuttingDown = true;
        closeBlocking();
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        log.severe("[Caldevik] Disconnected (" + code + "): " + reason);
        authenticated = false;
        // Clearing the pending mark lets scheduleReconnect queue a fresh attempt for this close.
        reconnect.clearPending();

        if (!isShuttingDown) {
            scheduleReconnect();
        }
    }

    @Override
    public void onError(Exception ex) {
        log.severe("WebSocket Error: " + ex.getMessage());
    }

    @Override
    public void onMessage(String message) {
        try {
            JsonObject rawJson = JsonParser.parseString(message).getAsJsonObject();

            // Frames with a "type" are replies to auth, and anything but auth_success counts as a
            // failure. Action envelopes carry no "type".
            if (rawJson.has("type")) {
                String value = rawJson.get("type").getAsString();
                if (value.equalsIgnoreCase("auth_success")) {
                    // A successful login restarts the backoff for the next disconnect.
                    reconnect.reset();
                    authenticated = true;
                    log.info("[Caldevik] Connected and authenticated.");
                    // Covers a ready flip that raced this handshake — onOpen's auth message carried ready=false.
                    if (core.isReady() && !announcedReady) sendReady();
                } else {
                    log.severe("[Caldevik] Authentication failed — check your token in config.yml");
                }
                return;
            }

            MessageEnvelope envelope = gson.fromJson(rawJson, MessageEnvelope.class);
            JsonObject rawPayload = rawJson.getAsJsonObject("payload");
            String action = rawJson.get("action").getAsString();

            switch (action) {
                case "EXECUTE_COMMAND" ->
                        handleExecuteCommand(envelope, gson.fromJson(rawPayload, ExecuteCommandPayload.class));
                case "FETCH_LOGS_REQUEST" -> handleFetchLogs(envelope, rawPayload);
                case "GET_SERVER_STATUS_REQUEST" ->
                        handleGetServerStatus(envelope);
                case "LIST_PLUGINS_REQUEST" -> handleListPlugins(envelope, rawPayload);
                case "GET_SERVER_ENVIRONMENT_REQUEST" -> handleGetServerEnvironment(envelope);
                case "METRICS_QUERY_REQUEST" -> handleMetricsQuery(envelope, rawPayload);
                case "FS_REQUEST" -> handleFsRequest(envelope, rawPayload);
                default -> log.warning("Received unknown action: " + action);
            }
        } catch (Exception e) {
            log.severe("Failed to handle incoming message: " + e);
        }
    }

    private void handleExecuteCommand(MessageEnvelope envelope, ExecuteCommandPayload payload) {
        // Output can be added from other threads while the reply snapshot is being copied.
        List<String> messages = Collections.synchronizedList(new ArrayList<>());

        // The default window is 500 ms. A captureSeconds of 1.5 gives 1500 ms.
        long captureMillis = payload.getCaptureSeconds() != null
                ? Math.round(payload.getCaptureSeconds() * 1000.0) : 500L;

        // Schedule from the completion, not the dispatch: an async command's posting
        // returns while its output is still being produced, so a delay counted
        // from the call would close the capture before most of it exists.
        CompletableFuture<?> ran;
        // When it isn't run as console, nothing is executed and an empty capture is sent after the
        // delay.
        if (payload.getRunAsConsole()) {
            try {
                ran = platform.runCommand(payload.getCommand(), messages::add);
            } catch (RuntimeException e) {
                // A synchronous throw becomes a failed future, so the reply is still sent.
                CompletableFuture<Void> failed = new CompletableFuture<>();
                failed.completeExceptionally(e);
                ran = failed;
            }
        } else {
            ran = CompletableFuture.completedFuture(null);
        }

        ran.whenComplete((result, error) -> {
            // The failure is only logged, and whatever output was captured is still returned.
            if (error != null) {
                log.warning("[Caldevik] Command failed: " + payload.getCommand() + " (" + error + ")");
            }
            // Keep capturing output for captureMillis after completion, then reply.
            core.schedule(() -> {
                List<String> captured;
                synchronized (messages) {
                    captured = new ArrayList<>(messages);
                }
                sendResponse(MessageEnvelope.Action.EXECUTE_COMMAND_RESPONSE,
                        new ExecuteCommandResponsePayload(envelope.getMessageId(), captured));
            }, captureMillis, TimeUnit.MILLISECONDS);
        });
    }

    private void handleFetchLogs(MessageEnvelope envelope, JsonObject rawPayload) {
        FetchLogsRequestPayload payload = gson.fromJson(rawPayload, FetchLogsRequestPayload.class);
        // Tail is clamped to 0..10,000 and head to at least 0. Head skips the oldest lines of the
        // tail: tail=100 with head=30 returns the newest 70.
        int tail = Math.toIntExact(Math.max(0L, Math.min(10_000L, payload.getTail().longValue())));
        int head = Math.toIntExact(Math.max(0L, payload.getHead().longValue()));

        List<String> logSlice = new ArrayList<>();
        try {
            List<String> last = tailLines(platform.latestLog(), tail);
            if (head < last.size()) {
                // A head past the end gives an empty slice, not an error.
                logSlice = new ArrayList<>(last.subList(head, last.size()));
            }
        } catch (IOException e) {
            // A read failure still produces a reply, with an empty slice.
            log.warning("Failed to read the server log: " + e.getMessage());
        }

        FetchLogsResponsePayload respPayload = new FetchLogsResponsePayload(envelope.getMessageId(), logSlice);
        sendResponse(MessageEnvelope.Action.FETCH_LOGS_RESPONSE, respPayload);
    }

    /** The last `count` lines of the file, scanning at most about 4 MiB off the end. Lines longer than
     *  `LOG_LINE_CHARS` are cut, and the lines kept stay within roughly `LOG_MAX_BYTES`, newest first. */
    static List<String> tailLines(Path file, int count) throws IOException {
        // A count of zero or less reads nothing.
        if (count <= 0) return new ArrayList<>();
        int chunk = 64 * 1024;
        long maxScan = 4L * 1024 * 1024; // stop scanning backwards for newlines after this many bytes
        try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "r")) {
            long end = raf.length();
            long start = end;
            int newlines = 0;
            byte[] buf = new byte[chunk];
            // The loop needs count+1 newlines, because the text before the first newline can be a
            // partial line. It stops at the top of the file or after 4 MiB, whichever comes first.
            while (start > 0 && newlines <= count && end - start < maxScan) {
                // Only the read that reaches the top of the file is short. A 100 KiB file is read
                // as 64 KiB, then 36 KiB.
                int len = (int) Math.min(chunk, start);
                start -= len;
                raf.seek(start);
                raf.readFully(buf, 0, len);
                for (int i = 0; i < len; i++) if (buf[i] == '\n') newlines++;
            }
            // Reads advance in whole 64 KiB chunks until the top, so the region is at most 4 MiB
            // and the int cast holds.
            byte[] region = new byte[(int) (end - start)];
            raf.seek(start);
            raf.readFully(region);
            // The region can begin mid-character. That garbled text lands in the first line, which
            // is dropped whenever start > 0.
            String text = new String(region, StandardCharsets.UTF_8);
            // The split accepts CRLF, LF and a lone CR. The -1 keeps trailing empty strings, which
            // the next line handles.
            String[] lines = text.split("\r?\n|\r", -1);
            int last = lines.length;
            if (last > 0 && lines[last - 1].isEmpty()) last--; // trailing newline, not a line
            // The first of these is a fragment whenever we stopped at a chunk
            // instead of the top of the file.
            int first = Math.max(start > 0 ? 1 : 0, last - count);
            List<String> out = new ArrayList<>();
            long bytes = 0;
            for (int i = last - 1; i >= first; i--) {
                // A 2500-char line becomes its first 2000 chars followed by "… [+500 chars on this
                // line]".
                String line = lines[i].length() > LOG_LINE_CHARS
                        ? lines[i].substring(0, LOG_LINE_CHARS) + "… [+"
                        + (lines[i].length() - LOG_LINE_CHARS) + " chars on this line]"
                        : lines[i];
                // The length counts chars, not UTF-8 bytes, so the budget is approximate.
                bytes += line.length() + 4; // ~4 bytes of JSON punctuation per entry
                if (bytes > LOG_MAX_BYTES && !out.isEmpty()) break; // newest always kept, even if it alone overflows
                out.add(line);
            }
            // Lines were collected newest first and are put back into file order.
            Collections.reverse(out);
            return out;
        }
    }

    private void handleFsRequest(MessageEnvelope envelope, JsonObject rawPayload) {
        String requestId = envelope.getMessageId().toString();
        if (fs == null) {
            sendResponse(MessageEnvelope.Action.FS_RESPONSE, new FsResponsePayload(requestId, false,
                    FsResponsePayload.Code.DISABLED,
                    "File access through the plugin isn't available on this server.", null));
            return;
        }
        // A missing payload is passed on as an empty object.
        fs.handle(requestId, rawPayload == null ? new JsonObject() : rawPayload, new FsService.Reply() {
            @Override public void respond(FsResponsePayload payload) {
                // Wait out the send backlog instead of staging the file in RAM.
                if (!awaitRoom()) return;
                sendResponse(MessageEnvelope.Action.FS_RESPONSE, payload);
            }
            @Override public void progress(FsProgressPayload payload) {
                if (!awaitRoom()) return;
                sendResponse(MessageEnvelope.Action.FS_PROGRESS, payload);
            }
        });
    }

    private void handleGetServerStatus(MessageEnvelope envelope) {
        Runtime runtime = Runtime.getRuntime();
        // Division happens in long before widening to double, so memory is in whole MB and uptime
        // in whole seconds (1999 ms gives 1.0).
        double usedMemoryMb = (runtime.totalMemory() - runtime.freeMemory()) / 1024L / 1024;
        double maxMemoryMb = runtime.maxMemory() / 1024L / 1024;
        double uptimeSeconds = ManagementFactory.getRuntimeMXBean().getUptime() / 1000;

        GetServerStatusResponsePayload respPayload = new GetServerStatusResponsePayload(
                envelope.getMessageId().toString(),
                core.tps(),
                Long.valueOf(platform.onlinePlayers()),
                Long.valueOf(platform.maxPlayers()),
                usedMemoryMb,
                maxMemoryMb,
                uptimeSeconds
        );
        sendResponse(MessageEnvelope.Action.GET_SERVER_STATUS_RESPONSE, respPayload);
    }

    private void handleListPlugins(MessageEnvelope envelope, JsonObject rawPayload) {
        ListPluginsRequestPayload payload = gson.fromJson(rawPayload, ListPluginsRequestPayload.class);
        // Details are included only for an explicit true. A missing field or a missing payload
        // means false.
        boolean details = payload != null && Boolean.TRUE.equals(payload.getDetails());
        ListPluginsResponsePayload respPayload = new ListPluginsResponsePayload(
                envelope.getMessageId().toString(), platform.plugins(details));
        sendResponse(MessageEnvelope.Action.LIST_PLUGINS_RESPONSE, respPayload);
    }

    private void handleMetricsQuery(MessageEnvelope envelope, JsonObject rawPayload) {
        final String requestId = envelope.getMessageId().toString();
        // The defaults are the "tps" series over 24 hours. A null step leaves the step to
        // MetricsQuery.
        final String seriesId = rawPayload != null && rawPayload.has("series")
                ? rawPayload.get("series").getAsString() : "tps";
        final int hours = rawPayload != null && rawPayload.has("hours")
                ? rawPayload.get("hours").getAsInt() : 24;
        final Integer step = rawPayload != null && rawPayload.has("stepMinutes")
                ? Integer.valueOf(rawPayload.get("stepMinutes").getAsInt()) : null;

        // Read the metrics off the socket's reader thread.
        core.execute(() -> {
            MetricsQueryResponsePayload resp = new MetricsQueryResponsePayload();
            resp.setRequestId(requestId);
            resp.setZone(ZoneId.systemDefault().getId());

            MetricsQuery.Series series = MetricsQuery.Series.of(seriesId);
            // An unknown series name falls back to TPS.
            if (series == null) series = MetricsQuery.Series.TPS;
            resp.setSeries(series.id);
            resp.setUnit(series.unit);

            MetricsRecorder recorder = core.metrics();
            resp.setEnabled(recorder != null);
            // With no recorder, the reply says enabled=false, has step 0 and carries no buckets.
            if (recorder == null) {
                resp.setStepMinutes(0L);
                sendResponse(MessageEnvelope.Action.METRICS_QUERY_RESPONSE, resp);
                return;
            }
            try {
                MetricsQuery.Result result = MetricsQuery.run(recorder, series, hours, step, Instant.now());
                resp.setStepMinutes((long) result.stepMinutes);
                List<Bucket> buckets = new ArrayList<>();
                for (MetricsQuery.Bucket b : result.buckets) {
                    Bucket out = new Bucket();
                    // startMinute counts minutes since the epoch, so ×60 gives epoch seconds.
                    out.setStart(Instant.ofEpochSecond(b.startMinute * 60L).toString());
                    out.setAvg(b.avg);
                    out.setMin(b.min);
                    out.setMax(b.max);
                    // idleMinutes is left unset when it is zero.
                    if (b.idleMinutes > 0) out.setIdleMinutes((long) b.idleMinutes);
                    buckets.add(out);
                }
                resp.setBuckets(buckets);
                if (result.recordedSinceMinute != null) {
                    resp.setRecordedSince(Instant.ofEpochSecond(result.recordedSinceMinute.longValue() * 60L).toString());
                }
            } catch (IOException | RuntimeException e) {
                // An unreadable recording should cost the chart, not the response.
                log.warning("[Caldevik] Couldn't read server metrics: " + e.getMessage());
                resp.setStepMinutes(0L);
            }
            sendResponse(MessageEnvelope.Action.METRICS_QUERY_RESPONSE, resp);
        });
    }

    private void handleGetServerEnvironment(MessageEnvelope envelope) {
        ServerEnvironment env = platform.environment();
        GetServerEnvironmentResponsePayload respPayload = new GetServerEnvironmentResponsePayload(
                envelope.getMessageId().toString(),
                platform.id(),
                env.software,
                env.serverVersion,
                env.bukkitVersion,
                env.minecraftVersion,
                System.getProperty("java.version", ""),
                System.getProperty("java.vendor", ""),
                System.getProperty("os.name", ""),
                System.getProperty("os.arch", "")
        );
        sendResponse(MessageEnvelope.Action.GET_SERVER_ENVIRONMENT_RESPONSE, respPayload);
    }

    private void sendResponse(MessageEnvelope.Action action, Object respPayload) {
        // Replies to a closed socket are dropped without a log.
        if (!isOpen()) return;
        MessageEnvelope responseEnvelope = new MessageEnvelope(
                UUID.randomUUID(),
                (double) System.currentTimeMillis(),
                MessageEnvelope.Direction.TO_BRIDGE,
                action,
                respPayload
        );

        String json = gson.toJson(responseEnvelope);
        // A UTF-8 char is at most 3 bytes, so shorter strings can't exceed the cap.
        if (json.length() > MAX_RESPONSE_BYTES / 3 && json.getBytes(StandardCharsets.UTF_8).length > MAX_RESPONSE_BYTES) {
            log.warning("[Caldevik] Refused to send an oversized " + action + " (" + json.length() + " chars)");
            if (respPayload instanceof FsResponsePayload original) {
                sendResponse(action, new FsResponsePayload(original.getRequestId(), false,
                        FsResponsePayload.Code.INTERNAL,
                        "The answer was too large to send.", null));
            }
            return;
        }

        try {
            send(json);
        } catch (RuntimeException ignored) {}
    }
}
