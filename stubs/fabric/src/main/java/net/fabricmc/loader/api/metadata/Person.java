/* Stand-in for Fabric Loader's net.fabricmc.loader.api.metadata.Person: only the members this project calls. */
package net.fabricmc.loader.api.metadata;

/** An author of a mod. */
public interface Person {
    String getName();
}
