/* Stand-in for Fabric Loader's net.fabricmc.loader.api.metadata.ContactInformation: only the members this project calls. */
package net.fabricmc.loader.api.metadata;

import java.util.Optional;

/** A mod's contact entries, such as {@code homepage}. */
public interface ContactInformation {
    Optional<String> get(String key);
}
