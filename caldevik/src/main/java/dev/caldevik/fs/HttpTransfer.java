package dev.caldevik.fs;

import dev.caldevik.models.FsProgressPayload;
import dev.caldevik.models.FsResponsePayload;
import dev.caldevik.shadow.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/**
 * File transfers with the bridge over HTTP: GET and PUT of {@code <httpBase>/transfers/<id>}, with
 * the server token as a Bearer header.
 */
public final class HttpTransfer {

    /** A progress report goes out each time this many more bytes arrived. */
    static final long PROGRESS_BYTES = 256L * 1024;
    static final String STAGING_PREFIX = "pull-";
    /** A transfer id is one plain URL path segment. */
    private static final Pattern TRANSFER_ID = Pattern.compile("(?!.*\\.\\.)[A-Za-z0-9._-]{1,128}");

    private final PathJail jail;
    private final Supplier<String> httpBase;
    private final Supplier<String> token;

    HttpTransfer(PathJail jail, Supplier<String> httpBase, Supplier<String> token) {
        this.jail = jail;
        this.httpBase = httpBase;
        this.token = token;
    }

    /** The HTTP side of a bridge URL: ws becomes http, wss https, and the path is dropped. */
    public static String httpBase(String bridgeUrl) {
        URI uri = URI.create(bridgeUrl);
        String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        if (scheme.equals("ws")) scheme = "http";
        if (scheme.equals("wss")) scheme = "https";
        return scheme + "://" + uri.getRawAuthority();
    }

    /** Where a pull's bytes wait until the download is whole; swept at start. */
    static Path staging(PathJail jail) {
        return jail.root().resolve(".caldevik");
    }

    /**
     * Downloads a transfer into a jail path, reporting progress on the way. The bytes land in
     * {@link #staging} first and replace the target only once the download is complete.
     */
    JsonObject pull(String requestId, String transferId, String path, FsService.Reply reply) throws FsError, IOException {
        Path target = jail.resolve(path);
        if (Files.isDirectory(target)) {
            throw new FsError(FsResponsePayload.Code.BAD_REQUEST, "A folder is in the way: " + path);
        }
        Path dir = staging(jail);
        Files.createDirectories(dir);
        Path part = dir.resolve(STAGING_PREFIX + UUID.randomUUID() + ".part");
        try {
            HttpURLConnection c = open(transferId, "GET");
            long total = c.getContentLengthLong();
            long done = 0;
            long reported = 0;
            try (InputStream in = c.getInputStream();
                 OutputStream out = Files.newOutputStream(part, StandardOpenOption.CREATE_NEW)) {
                byte[] buf = new byte[64 * 1024];
                for (int n; (n = in.read(buf)) >= 0; ) {
                    out.write(buf, 0, n);
                    done += n;
                    if (done - reported >= PROGRESS_BYTES) {
                        reported = done;
                        reply.progress(new FsProgressPayload(requestId, done, total >= 0 ? total : null));
                    }
                }
            } catch (IOException e) {
                throw failed("The download broke off: " + e.getMessage());
            } finally {
                c.disconnect();
            }
            if (total >= 0 && done != total) {
                throw failed("The download ended after " + done + " of " + total + " bytes.");
            }
            Files.createDirectories(target.getParent());
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
            return result(target, done);
        } finally {
            Files.deleteIfExists(part);
        }
    }

    /** Uploads a file of the jail to a transfer. */
    JsonObject push(String transferId, String path) throws FsError, IOException {
        Path file = jail.resolve(path);
        if (!Files.isRegularFile(file)) {
            throw new FsError(FsResponsePayload.Code.NOT_FOUND, "No such file: " + path);
        }
        long size = Files.size(file);
        HttpURLConnection c = connection(transferId, "PUT");
        try {
            c.setDoOutput(true);
            c.setFixedLengthStreamingMode(size);
            try (OutputStream out = c.getOutputStream()) {
                Files.copy(file, out);
            }
            check(c, transferId);
        } catch (IOException e) {
            throw failed("The upload broke off: " + e.getMessage());
        } finally {
            c.disconnect();
        }
        return result(file, size);
    }

    /** A GET whose answer was a success; anything else fails the transfer. */
    private HttpURLConnection open(String transferId, String method) throws FsError, IOException {
        HttpURLConnection c = connection(transferId, method);
        try {
            check(c, transferId);
        } catch (IOException e) {
            c.disconnect();
            throw failed("Couldn't reach the bridge: " + e.getMessage());
        }
        return c;
    }

    private HttpURLConnection connection(String transferId, String method) throws FsError, IOException {
        if (transferId == null || !TRANSFER_ID.matcher(transferId).matches()) {
            throw new FsError(FsResponsePayload.Code.BAD_REQUEST, "Not a transfer id: " + transferId);
        }
        HttpURLConnection c = (HttpURLConnection) URI.create(httpBase.get() + "/transfers/" + transferId)
                .toURL().openConnection();
        c.setConnectTimeout(10_000);
        c.setReadTimeout(30_000);
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + token.get());
        return c;
    }

    private static void check(HttpURLConnection c, String transferId) throws FsError, IOException {
        int status = c.getResponseCode();
        if (status / 100 != 2) {
            c.disconnect();
            throw failed("The bridge answered HTTP " + status + " for transfer " + transferId + ".");
        }
    }

    private static FsError failed(String message) {
        return new FsError(FsResponsePayload.Code.TRANSFER_FAILED, message);
    }

    private static JsonObject result(Path path, long bytes) {
        JsonObject out = new JsonObject();
        out.addProperty("path", path.toString());
        out.addProperty("bytes", bytes);
        return out;
    }
}
