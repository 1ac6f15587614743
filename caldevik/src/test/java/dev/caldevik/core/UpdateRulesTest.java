/*
 * Checks the update rules without a network: how UpdateChecker.isNewer orders version strings, and
 * how JarInstaller.install verifies a download's SHA-256 before it takes the place of the plugin
 * jar.
 */
package dev.caldevik.core;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import static org.junit.jupiter.api.Assertions.*;

class UpdateRulesTest {

    @TempDir
    Path dir;

    @Test
    void versionsCompareNumericallyAndSnapshotsAndJunkNeverUpdate() {
        // true means the second version is newer than the first; parts compare as numbers, so 10
        // beats 2.
        assertTrue(UpdateChecker.isNewer("1.2", "1.10"));
        // Leading text before the digits and a +build suffix are ignored.
        assertTrue(UpdateChecker.isNewer("v1.0.0", "plugin-v1.0.1+build.7"));
        assertFalse(UpdateChecker.isNewer("1.2.0", "1.2"));
        assertFalse(UpdateChecker.isNewer("1.3.0", "1.2.9"));
        // A running version with a suffix, or a candidate that isn't a plain number or is too
        // large to parse, never counts as newer.
        assertFalse(UpdateChecker.isNewer("1.2.0-beta", "1.2.0"));
        assertFalse(UpdateChecker.isNewer("1.0-SNAPSHOT", "2.0"));
        assertFalse(UpdateChecker.isNewer("1.0", "latest"));
        assertFalse(UpdateChecker.isNewer("1.0", "1.99999999999999999999"));
    }

    @Test
    void aMatchingDownloadReplacesTheJarAndTakesTheNewVersionsName() throws Exception {
        Path jar = Files.writeString(dir.resolve("CaldevikBridge-1.0.0.jar"), "old");
        byte[] update = "new".getBytes();
        // The expected hash may be uppercase hex; the old version in the jar's name is swapped for
        // the new one.
        Path placed = JarInstaller.install(new ByteArrayInputStream(update), sha256(update).toUpperCase(),
                jar, "1.0.0", "1.1.0");
        assertEquals(dir.resolve("CaldevikBridge-1.1.0.jar"), placed);
        assertEquals("new", Files.readString(placed));
        assertFalse(Files.exists(jar));
        Path plain = Files.writeString(dir.resolve("bridge.jar"), "old");
        // A name without the old version keeps its path and is overwritten in place.
        assertEquals(plain, JarInstaller.install(new ByteArrayInputStream(update), sha256(update), plain, "1.0.0", "1.1.0"));
    }

    @Test
    void aWrongChecksumOrAnOversizedDownloadLeavesTheOldJarAlone() throws Exception {
        Path jar = Files.writeString(dir.resolve("CaldevikBridge-1.0.0.jar"), "old");
        assertThrows(IOException.class, () -> JarInstaller.install(
                new ByteArrayInputStream("new".getBytes()), sha256("other".getBytes()), jar, "1.0.0", "1.1.0"));
        // Never reports end of stream, so only a size limit in install can end the read.
        InputStream endless = new InputStream() {
            @Override public int read() { return 0; }
            @Override public int read(byte[] b, int off, int len) { return len; }
        };
        assertThrows(IOException.class, () -> JarInstaller.install(endless, "00", jar, "1.0.0", "1.1.0"));
        assertEquals("old", Files.readString(jar));
        // A single file left means no partial download remains beside the old jar.
        try (var files = Files.list(dir)) {
            assertEquals(1, files.count());
        }
    }

    static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }
}
