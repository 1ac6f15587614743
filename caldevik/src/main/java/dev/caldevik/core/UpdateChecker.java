package dev.caldevik.core;

import dev.caldevik.shadow.gson.JsonElement;
import dev.caldevik.shadow.gson.JsonObject;
import dev.caldevik.shadow.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Polls the update server every six hours and nags console + admins when a newer version exists. */
public final class UpdateChecker {
    private static final String APP_URL = System.getProperty("caldevik.updateUrl", "https://updates.example");

    /** Reminder every 5 minutes (300s). */
    private static final long REMINDER_SECONDS = TimeUnit.MINUTES.toSeconds(5);

    /** Check every 6 hours. */
    private static final long CHECK_SECONDS = TimeUnit.HOURS.toSeconds(6);

    /** Release tags: optional "plugin-"/"v" prefix, dot-separated numbers, optional suffix. */
    private static final Pattern RELEASE_VERSION = Pattern.compile("^(?:plugin-)?v?(\\d+(?:\\.\\d+)*)(?:[-+][0-9A-Za-z.+-]*)?$");

    private final CaldevikCore core;
    private final Platform platform;
    private final Logger log;
    private final String downloadUrl;
    private volatile String latestVersion;

    /** Live kill-switch for auto-install. */
    private volatile boolean autoUpdate = true;

    /**
     * The version we last installed, used as the baseline for the next auto-update (and for "Update
     * installed" messaging). Set after a successful install and lost on restart. It also stops the
     * check loop from re-installing the same version every 6 hours before a restart.
     */
    private volatile String installedVersion;

    /** Where our jar sits after the last install. */
    private volatile Path installedJar;

    UpdateChecker(CaldevikCore core) {
        this.core = core;
        this.platform = core.platform();
        this.log = platform.logger();
        this.downloadUrl = APP_URL + "/api/download/latest?platform=" + platform.id();
    }

    /**
     * The check runs once immediately and then every six hours. The first reminder waits a full
     * five minutes, so reminders only fire after a check has had a chance to set latestVersion.
     */
    void start() {
        core.repeat(this::check, 0, CHECK_SECONDS, TimeUnit.SECONDS);
        core.repeat(this::remind, REMINDER_SECONDS, REMINDER_SECONDS, TimeUnit.SECONDS);
    }

    void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    private void check() {
        try {
            URL url = new URL(APP_URL + "/api/download/latest-version?platform=" + platform.id());
            HttpURLConnection conn = open(url);

            if (conn.getResponseCode() == 200) {
                JsonObject json;
                try (Reader reader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                    json = JsonParser.parseReader(reader).getAsJsonObject();
                }

                if (json.has("version")) {
                    String latest = json.get("version").getAsString();
                    String current = platform.pluginVersion();
                    // Captured before latestVersion is assigned below, so the console banner
                    // prints only for the first version seen, not on every six-hour cycle.
                    boolean firstNotice = latestVersion == null;

                    // Any difference from the running version counts here, not only a higher one;
                    // the numeric isNewer comparison is applied only for auto-install. SNAPSHOT
                    // builds never set latestVersion, so they get no banner, reminders or join
                    // banner.
                    if (!current.equals(latest) && !current.contains("SNAPSHOT")) {
                        latestVersion = latest;

                        if (firstNotice) {
                            // one banner when an update first shows up, instead of one every five minutes
                            log.warning("========================================");
                            log.warning("A new version of CaldevikBridge is available!");
                            log.warning("Current version: " + current);
                            log.warning("Latest version: " + latest);
                            log.warning("Download here: " + downloadUrl);
                            log.warning("========================================");
                        }
                    }

                    // Runs every cycle even when no notice was logged; autoInstall does its own
                    // newer-than check against the last installed version.
                    if (autoUpdate) autoInstall(latest, json.get("sha256"));
                }
            }

            conn.disconnect();
        } catch (Exception e) {
            // never crash on update check
            log.warning("Failed to check for plugin updates: " + e.getMessage());
        }
    }

    /**
     * Downloads the new jar and swaps it in next to the old one's path. No restart is forced —
     * the jar in place takes effect on the next boot, and until then the reminder loop already
     * nags admins to restart. Everything here is best-effort: a failed update must never disturb
     * a running server, so each failure mode is logged and the loop simply tries again next cycle.
     */
    private void autoInstall(String latest, JsonElement sha256) {
        // After an install, the baseline is the installed version rather than the running one. If
        // 1.3.0 was installed and the server still reports 1.3.0, isNewer is false and nothing is
        // downloaded again before the restart.
        String current = installedVersion != null ? installedVersion : platform.pluginVersion();
        if (!isNewer(current, latest)) return;

        // A release without a checksum is never installed; it is logged and retried next cycle.
        if (sha256 == null || sha256.isJsonNull()) {
            log.warning("[Caldevik] Not auto-updating to " + latest + ": the release has no checksum.");
            return;
        }

        // JarInstaller returns the jar's new location, so later installs replace that file rather
        // than the path the platform reported at boot.
        Path jar = installedJar != null ? installedJar : platform.pluginJar();
        if (jar == null || !Files.isRegularFile(jar)) {
            log.warning("[Caldevik] Not auto-updating to " + latest + ": couldn't find the plugin's own jar.");
            return;
        }

        try {
            // downloadUrl already carries "?platform=", so the extra parameter is joined with "&".
            HttpURLConnection conn = open(new URL(downloadUrl + "&from=auto-update"));
            try {
                // A non-200 response becomes an IOException so it takes the same logged,
                // retry-next-cycle path as network errors.
                if (conn.getResponseCode() != 200) throw new IOException("HTTP " + conn.getResponseCode());
                try (InputStream in = conn.getInputStream()) {
                    installedJar = JarInstaller.install(in, sha256.getAsString(), jar, current, latest);
                }
            } finally {
                conn.disconnect();
            }
            // Reached only when the download and install finished without throwing; a failed
            // attempt leaves both the baseline and the jar path unchanged.
            installedVersion = latest;
            log.warning("[Caldevik] Installed " + latest + " as " + installedJar.getFileName() + ". Restart to finish updating.");
        } catch (IOException | RuntimeException e) {
            log.warning("[Caldevik] Couldn't auto-update to " + latest + ": " + e);
        }
    }

    /**
     * The read timeout bounds each blocking read, not the whole download, so a slow but steady
     * transfer can take longer than 30s.
     */
    private static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(30000);
        return conn;
    }

    /** Whether `latest` comes after `current`, comparing dot-separated numeric components. */
    static boolean isNewer(String current, String latest) {
        // dev jars are never an update target
        if (current.contains("SNAPSHOT")) return false;

        // Suffixes are dropped, so "1.2.0-beta" and "1.2.0" compare equal. If either side doesn't
        // parse, the answer is "not newer".
        long[] currentParts = parts(current);
        long[] latestParts = parts(latest);
        if (currentParts == null || latestParts == null) return false;

        // Missing components count as zero: "1.2" vs "1.2.0" is equal, while "1.2" vs "1.10"
        // compares 2 < 10 and is newer.
        for (int i = 0; i < Math.max(currentParts.length, latestParts.length); i++) {
            long x = i < currentParts.length ? currentParts[i] : 0;
            long y = i < latestParts.length ? latestParts[i] : 0;
            if (x != y) return x < y; // decided here: true when latest's component is higher
        }

        // identical component by component: not newer
        return false;
    }

    /**
     * For example, "plugin-v1.4.2+build.7" gives [1, 4, 2]. Returns null when the tag doesn't
     * match or a component overflows a long.
     */
    private static long[] parts(String version) {
        Matcher m = RELEASE_VERSION.matcher(version.trim());
        if (!m.matches()) return null;

        String[] numbers = m.group(1).split("\\.");
        long[] parts = new long[numbers.length];
        try {
            for (int i = 0; i < numbers.length; i++) {
                parts[i] = Long.parseLong(numbers[i]);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return parts;
    }

    /** True once auto-update has installed `latest`: the running jar is old, only a restart fixes it. */
    private boolean waitingForRestart(String latest) {
        // installedVersion is null until an install succeeds, and equals(null) is false.
        return latest.equals(installedVersion);
    }

    private void remind() {
        // The volatile field is read once, so both messages and the branch below see the same
        // version.
        String latest = latestVersion;
        if (latest == null) return;

        // This is still the running jar's version after an install, so the message shows the old
        // version on the left until a restart.
        String current = platform.pluginVersion();

        if (waitingForRestart(latest)) {
            platform.messageAdmins(Arrays.asList(
                    "§e[Caldevik] Update installed: §c" + current + "§e" + " -> " + "§a" + latest + "§e" + ".",
                    "§e[Caldevik] Please restart to finish updating."
            ));
            log.warning("Update installed: " + current + " -> " + latest + ". Please restart to finish updating.");
            return;
        }

        platform.messageAdmins(Arrays.asList(
                "§e[Caldevik] Update available: §c" + current + "§e" + " -> " + "§a" + latest + "§e" + ". Please update the plugin.",
                "§e[Caldevik] Download: §b" + downloadUrl
        ));
        log.warning("Update available: " + current + " -> " + latest + ". Download: " + downloadUrl);
    }

    /** Update banner for a joining admin, or empty if up to date. */
    public List<String> joinBanner() {
        String latest = latestVersion;
        if (latest == null) return Collections.emptyList();

        if (waitingForRestart(latest)) {
            return Arrays.asList(
                    "§e========================================",
                    "§e[Caldevik] A new plugin version is installed!",
                    "§eRunning: §c" + platform.pluginVersion() + "§e" + " -> Installed: " + "§a" + latest,
                    "§ePlease restart to finish updating.",
                    "§e========================================"
            );
        }

        return Arrays.asList(
                "§e========================================",
                "§e[Caldevik] A new plugin version is available!",
                "§eCurrent: §c" + platform.pluginVersion() + "§e" + " -> Latest: " + "§a" + latest,
                "§eDownload: §b§n" + downloadUrl,
                "§e========================================"
        );
    }
}
