/* Stand-in for Fabric Loader's net.fabricmc.api.DedicatedServerModInitializer: only the members this project calls. */
package net.fabricmc.api;

/** A mod's {@code server} entrypoint, called once while the dedicated server loads. */
public interface DedicatedServerModInitializer {
    void onInitializeServer();
}
