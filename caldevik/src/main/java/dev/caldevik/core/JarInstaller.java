package dev.caldevik.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Puts a downloaded plugin jar in place, checked against the release's
 * checksum, and under the version it now carries.
 */
final class JarInstaller {

    /** The plugin is a few hundred kilobytes; anything past this isn't a download. */
    private static final long MAX_BYTES = 32L * 1024 * 1024;

    private JarInstaller() {}

    /**
     * Copies the download to a temporary file, proves it is the release's, and
     * only then moves it over {@code jar}, so a checksum mismatch leaves the old
     * jar untouched. The temporary file is deleted whatever the outcome.
     *
     * @param fromVersion the version the jar's file name carries now
     * @param toVersion   the version the file name is changed to
     * @return where the jar ended up, the same file as {@code jar} when no name changed
     * @throws IOException when the download is too large, or doesn't match
     */
    static Path install(InputStream download, String sha256, Path jar, String fromVersion, String toVersion)
            throws IOException {
        // The temporary file sits beside the jar, so the move below stays on one file system and
        // can be atomic.
        Path temp = jar.resolveSibling(".caldevik-update.tmp");
        try {
            String actual = copy(download, temp);
            // copy() returns lowercase hex, so a checksum given in uppercase still matches.
            if (!actual.equalsIgnoreCase(sha256)) {
                throw new IOException("the download doesn't match the release's checksum");
            }
            // Anything reading the path sees either the old jar or the complete new one, never a
            // half-written file.
            Files.move(temp, jar, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the temporary file is already gone. After a failure this
            // removes the partial download.
            Files.deleteIfExists(temp);
        }
        // Renaming comes only after the new jar is in place, and a failed rename doesn't undo the
        // install.
        return renamed(jar, fromVersion, toVersion);
    }

    /** Copies the stream to {@code file}, returning its SHA-256 in hex. */
    private static String copy(InputStream in, Path file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e); // Every JRE ships SHA-256
        }
        long total = 0;
        byte[] buffer = new byte[8192];
        try (OutputStream out = Files.newOutputStream(file)) {
            for (int n; (n = in.read(buffer)) != -1; ) {
                total += n;
                // The limit is checked before the write, so at most 32 MiB (33,554,432 bytes) ever
                // reach the file.
                if (total > MAX_BYTES) throw new IOException("the download is too large to be the plugin");
                digest.update(buffer, 0, n);
                out.write(buffer, 0, n);
            }
        }
        StringBuilder hex = new StringBuilder();
        // Each byte gives two lowercase digits, 64 characters in all.
        for (byte b : digest.digest()) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /**
     * Renames the jar so its file name carries {@code toVersion} where it carried
     * {@code fromVersion}. A name without {@code fromVersion} is left alone, and
     * so is the jar when the move fails.
     */
    private static Path renamed(Path jar, String fromVersion, String toVersion) {
        String name = jar.getFileName().toString();
        // Every occurrence is replaced. "caldevik-1.2.0.jar" from 1.2.0 to 1.3.0 becomes
        // "caldevik-1.3.0.jar".
        String wanted = name.replace(fromVersion, toVersion);
        if (wanted.equals(name)) {
            return jar;
        }
        Path target = jar.resolveSibling(wanted);
        try {
            return Files.move(jar, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            return jar; // The update itself is in place under the old name
        }
    }

}
