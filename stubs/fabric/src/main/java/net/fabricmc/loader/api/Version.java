/* Stand-in for Fabric Loader's net.fabricmc.loader.api.Version: only the members this project calls. */
package net.fabricmc.loader.api;

/** A mod's version. */
public interface Version {
    String getFriendlyString();
}
