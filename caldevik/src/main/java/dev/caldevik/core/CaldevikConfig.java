package dev.caldevik.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * The little bit Caldevik reads from {@code config.yml}: the token that says which
 * server this is and which bridge to talk to.
 *
 * <p>{@link #from} is the one real reading of the file, over a {@code key ->
 * yaml value} function.
 */
public final class CaldevikConfig {

    /** The hosted bridge, used when config.yml names none. */
    public static final String DEFAULT_BRIDGE_URL = "wss://bridge.service.example";

    /** Accepted server-token key spellings, in priority order. */
    private static final String[] TOKEN_KEYS = {"server-token", "caldevik-token", "connie-token"};

    /** The value config.yml ships with until the owner pastes a real token. */
    static final String TOKEN_PLACEHOLDER = "YOUR_TOKEN_HERE";

    /** Appended to a config.yml written before the auto-update option existed. */
    static final String AUTO_UPDATE_OPTION = """
            # Downloads new versions of this plugin and puts them in place for the next
            # restart. Set to false to update by hand. Admins are reminded until the
            # server is running the latest version either way.
            auto-update: true
            """;

    /** Matches a line that already sets the auto-update option. */
    private static final Pattern AUTO_UPDATE_KEY =
            Pattern.compile("^\\s*[\"']?auto-update[\"']?\\s*:", Pattern.MULTILINE);

    /** Null when config.yml names no token, or leaves the placeholder in it. */
    public final String token;
    /**
     * Never null or blank: a missing or blank bridge-url falls back to DEFAULT_BRIDGE_URL, and any
     * other value is trimmed.
     */
    public final String bridgeUrl;
    /** Whether to serve file access through the plugin, on by default. */
    public final boolean fileAccess;
    /** Whether to keep a record of the server over time, on by default. */
    public final boolean metrics;
    /** Whether to download new versions of the plugin and put them in place, on by default. */
    public final boolean autoUpdate;

    private CaldevikConfig(String token, String bridgeUrl, boolean fileAccess, boolean metrics, boolean autoUpdate) {
        this.token = token;
        this.bridgeUrl = bridgeUrl;
        this.fileAccess = fileAccess;
        this.metrics = metrics;
        this.autoUpdate = autoUpdate;
    }

    /** Reads the settings through a lookup like {@code config::get}. */
    public static CaldevikConfig from(Function<String, Object> get) {
        String token = null;
        // The first key with a usable value wins. With server-token left as the placeholder and
        // caldevik-token set to "abc", the token is "abc". The check runs after trimming, so "
        // YOUR_TOKEN_HERE " is skipped too.
        for (String key : TOKEN_KEYS) {
            Object raw = get.apply(key);
            if (raw == null) continue;
            String value = raw.toString().trim();
            if (value.isEmpty() || value.equals(TOKEN_PLACEHOLDER)) continue;
            token = value;
            break;
        }
        Object url = get.apply("bridge-url");
        Object fileAccess = get.apply("file-access");
        Object metrics = get.apply("metrics");
        Object autoUpdate = get.apply("auto-update");
        // Only a real Boolean false turns a flag off. A missing key, a number or the string
        // "false" all leave it on.
        return new CaldevikConfig(
            token,
            url == null || url.toString().trim().isEmpty() ? DEFAULT_BRIDGE_URL : url.toString().trim(),
            !(fileAccess instanceof Boolean b) || b, // on unless the owner says false
            !(metrics instanceof Boolean b) || b, // on unless the owner says false
            !(autoUpdate instanceof Boolean b) || b // on unless the owner says false
        );
    }

    /** Every option at its default: no token, the hosted bridge, file access on. */
    static CaldevikConfig empty() {
        // A lookup that answers null for every key, so every fallback in from() applies.
        return from(key -> null);
    }

    /**
     * Puts the auto-update option in a config.yml an earlier version wrote, the
     * one an owner already has on disk. An existing setting is left alone,
     * whatever it is.
     *
     * @return true when the option was appended to the file
     */
    static boolean addAutoUpdateOption(Path folder) throws IOException {
        Path file = folder.resolve("config.yml");
        // A missing file is not created here, and the method returns false.
        if (!Files.isRegularFile(file)) return false; // load writes one that has it
        String yaml = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        // Any line that sets the key counts, at any indent and with or without quotes. A
        // commented-out "# auto-update:" does not count, because the '#' stops the match.
        if (AUTO_UPDATE_KEY.matcher(yaml).find()) return false; // already chosen
        // Closes an unterminated last line so the appended block starts on a fresh line, after one
        // blank line. For example, "a: 1" becomes "a: 1\n\n# Downloads...". An empty file gets
        // just the blank line.
        String separator = yaml.isEmpty() || yaml.endsWith("\n") ? "" : "\n";
        Files.write(file,
                (separator + "\n" + AUTO_UPDATE_OPTION).getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
        return true;
    }

    /**
     * Loads config.yml from the plugin's folder, writing the stock one first if
     * there isn't one yet.
     *
     * @throws IOException if the file can't be read, or the jar has no stock config
     */
    public static CaldevikConfig load(Path folder) throws IOException {
        Path file = folder.resolve("config.yml");
        // The stock file is copied only when none exists. An existing config.yml is never
        // overwritten.
        if (!Files.exists(file)) {
            Files.createDirectories(folder);
            try (InputStream in = CaldevikConfig.class.getResourceAsStream("/config.yml")) {
                if (in == null) throw new IOException("the plugin jar has no config.yml");
                Files.copy(in, file);
            }
        }
        Map<String, Object> values = SimpleYaml.read(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        return from(values::get);
    }
}
