/* Stand-in for Fabric Loader's net.fabricmc.loader.api.metadata.ModMetadata: only the members this project calls. */
package net.fabricmc.loader.api.metadata;

import java.util.Collection;

import net.fabricmc.loader.api.Version;

/** What a mod's fabric.mod.json says about it. */
public interface ModMetadata {
    String getId();

    String getName();

    Version getVersion();

    String getDescription();

    Collection<Person> getAuthors();

    ContactInformation getContact();

    Collection<ModDependency> getDependencies();
}
