/* Stand-in for Fabric Loader's net.fabricmc.loader.api.ModContainer: only the members this project calls. */
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;

/** A loaded mod: its metadata and its files. */
public interface ModContainer {
    ModMetadata getMetadata();

    /** The mod whose jar holds this one, empty for a top-level mod. */
    Optional<ModContainer> getContainingMod();

    /** A file in the mod's jar or folder, empty when there is none. */
    Optional<Path> findPath(String file);
}
