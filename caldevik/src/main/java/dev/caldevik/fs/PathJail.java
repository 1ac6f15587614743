/*
 * Maps request paths to real locations kept under a root fixed at construction. resolve joins the
 * path to the root and normalizes it, resolves links through the deepest part that exists, and
 * appends the rest. It checks containment before and after, so both .. steps and outward symlinks
 * end in OUTSIDE_ROOT.
 */
package dev.caldevik.fs;

import dev.caldevik.models.FsResponsePayload;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Keeps file access under one root. A path resolves when it is absolute under the root or relative
 * to it, and when its real location, symlinks followed, is still under the root.
 */
public final class PathJail {

    private final Path root;

    /** Fails when the root can't be resolved to a real path (e.g. it doesn't exist). */
    public PathJail(Path root) throws IOException {
        this.root = root.toRealPath();
    }

    /** The real path of the root, as announced to the bridge. */
    public Path root() {
        return root;
    }

    /**
     * The real location of a jail path. Links are followed as far as the path exists; the part that
     * doesn't exist yet is appended as written.
     */
    public Path resolve(String path) throws FsError {
        Path asked;
        try {
            // An absolute path replaces the root, and normalize folds .. away, so "a/../../x"
            // lands above the root and fails the next check.
            asked = root.resolve(Paths.get(path)).normalize();
        } catch (InvalidPathException e) {
            throw new FsError(FsResponsePayload.Code.BAD_REQUEST, "Not a valid path: " + path);
        }
        if (!asked.startsWith(root)) throw outside(path);

        Path existing = asked;
        while (existing != null && !Files.exists(existing)) existing = existing.getParent();
        if (existing == null) throw outside(path);
        Path real;
        try {
            // With only root/logs present, root/logs/new.txt becomes the real logs path plus
            // new.txt. If logs links outside the root, the check below refuses it.
            real = existing.toRealPath().resolve(existing.relativize(asked)).normalize();
        } catch (IOException e) {
            throw new FsError(FsResponsePayload.Code.NOT_FOUND, "Can't read " + path + ": " + e.getMessage());
        }
        if (!real.startsWith(root)) throw outside(path);
        return real;
    }

    private static FsError outside(String path) {
        return new FsError(FsResponsePayload.Code.OUTSIDE_ROOT, "Outside the server folder: " + path);
    }
}
