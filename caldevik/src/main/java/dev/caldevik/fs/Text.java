/*
 * Static string and path helpers that work on slash-separated path strings. Walker uses them to
 * split and join paths, to make paths relative to the walk root, to detect trash folders, and to
 * decide by extension whether a file looks textual, with ".gz" names judged by the extension
 * inside. Other helpers clip long lines, rank paths into read tiers, strip color markup and count
 * UTF-8 bytes.
 */
package dev.caldevik.fs;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public final class Text {

    private Text() {
    }

    /**
     * Keeps at most {@code max} characters of a line and notes how many more it had.
     * {@code fullLength} is the original character count; {@code kept} is the head of the line handed in.
     */
    public static String clipLine(CharSequence kept, long fullLength, int max) {
        // A line already within max comes back whole. Otherwise, with fullLength 120 and max 100,
        // the first 100 chars are kept plus "… [+20 chars on this line]". The min guards a kept
        // head shorter than max.
        if (fullLength <= max) {
            return kept.toString();
        }
        return kept.subSequence(0, Math.min(max, kept.length()))
                + "\u2026 [+" + (fullLength - max) + " chars on this line]";
    }

    public static String fileName(Path path) {
        Path name = path.getFileName();
        return name == null ? "" : name.toString();
    }

    public static String extname(String name) {
        int slash = name.lastIndexOf('/');
        String base = slash >= 0 ? name.substring(slash + 1) : name;
        int dot = base.lastIndexOf('.');
        // A dot at index 0, as in ".bashrc", or no dot gives no extension. "a/b.tar.gz" gives
        // ".gz".
        if (dot <= 0) {
            return "";
        }
        return base.substring(dot);
    }

    public static boolean looksTextual(String name, List<String> textExtensions) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".gz")) {
            // Drops the ".gz" suffix and tests the inner extension, so "app.log.gz" is judged by
            // ".log".
            return textExtensions.contains(extname(lower.substring(0, lower.length() - 3)));
        }
        return textExtensions.contains(extname(lower));
    }

    public static boolean isGzip(String name) {
        return name.toLowerCase(Locale.ROOT).endsWith(".gz");
    }

    private static final Pattern DATA_FOLDERS = Pattern.compile(
            "(^|/)(data|storage|users|userdata|playerdata|players|cache|backups?|database)/");

    /**
     * Logs rank 2 before the folder test is tried. The pattern needs a trailing slash, so the name
     * must be a directory segment: "world/playerdata/x.dat" gives 1.
     */
    public static int readTier(String path) {
        if (isLogFile(path)) {
            return 2;
        }
        return DATA_FOLDERS.matcher(path.toLowerCase(Locale.ROOT)).find() ? 1 : 0;
    }

    public static boolean isLogFile(String path) {
        String lower = path.toLowerCase(Locale.ROOT);
        return lower.endsWith(".log") || lower.endsWith(".log.gz")
                || lower.startsWith("logs/") || lower.contains("/logs/");
    }

    public static boolean isInTrash(String path, String trashRoot, String legacyTrashName) {
        // A path is in the trash if any segment equals the legacy name, or if trashRoot's segments
        // are a prefix of its segments.
        String[] parts = segments(path);
        for (String part : parts) {
            if (part.equals(legacyTrashName)) {
                return true;
            }
        }
        String[] bin = segments(trashRoot);
        if (parts.length < bin.length) {
            return false;
        }
        for (int i = 0; i < bin.length; i++) {
            if (!bin[i].equals(parts[i])) {
                return false;
            }
        }
        return true;
    }

    public static String[] segments(String path) {
        ArrayList<String> out = new ArrayList<>();
        for (String s : path.split("/")) {
            // Dropping empty and "." parts makes "/a/./b/" and "a/b" both yield ["a","b"].
            if (!s.isEmpty() && !s.equals(".")) {
                out.add(s);
            }
        }
        return out.toArray(new String[0]);
    }

    public static String relativeTo(String root, String full) {
        // Trailing slashes are trimmed first, so root "/srv/" and full "/srv/a/b" give "a/b". A
        // path outside root comes back unchanged.
        String base = root.equals("/") ? "" : root.replaceAll("/+$", "");
        if (!full.startsWith(base + "/")) {
            return full;
        }
        return full.substring(base.length() + 1);
    }

    public static String join(String dir, String name) {
        // Avoids a double slash when joining under "/".
        return dir.equals("/") ? "/" + name : dir + "/" + name;
    }

    private static final Pattern HEX_AMP = Pattern.compile("[&§]#[0-9a-fA-F]{6}");
    private static final Pattern HEX_TAG = Pattern.compile("<#[0-9a-fA-F]{6}>");
    private static final Pattern MINI_TAG = Pattern.compile("</?[a-z_]+(?::[^>]*)?>",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern LEGACY = Pattern.compile("[&§][0-9a-fk-orA-FK-OR]");

    /**
     * Removes "&#rrggbb" or "§#rrggbb", "<#rrggbb>", tags like "<bold>" or "<color:red>", and
     * two-char codes like "&a".
     */
    public static String stripColorCodes(CharSequence text) {
        String s = HEX_AMP.matcher(text).replaceAll("");
        s = HEX_TAG.matcher(s).replaceAll("");
        s = MINI_TAG.matcher(s).replaceAll("");
        return LEGACY.matcher(s).replaceAll("");
    }

    public static long utf8Length(CharSequence s) {
        long n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Counts bytes per UTF-16 char: one below 0x80, two below 0x800, else three. For
            // example, "é" gives 2.
            if (c < 0x80) {
                n += 1;
            } else if (c < 0x800) {
                n += 2;
            } else {
                n += 3;
            }
        }
        return n;
    }

}
