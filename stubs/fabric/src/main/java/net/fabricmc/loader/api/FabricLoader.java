/* Stand-in for Fabric Loader's net.fabricmc.loader.api.FabricLoader: only the members this project calls. */
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

/** The loader of the running server: its mods and its config folder. */
public interface FabricLoader {
    /** The running loader; the stand-in server sets it when it starts. */
    AtomicReference<FabricLoader> INSTANCE = new AtomicReference<>();

    static FabricLoader getInstance() {
        // Null until a stub server starts; Fabric Loader returns its one loader.
        return INSTANCE.get();
    }

    Optional<ModContainer> getModContainer(String id);

    Path getConfigDir();

    Collection<ModContainer> getAllMods();
}
