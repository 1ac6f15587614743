/* Stand-in for Fabric Loader's net.fabricmc.loader.api.metadata.ModDependency: only the members this project calls. */
package net.fabricmc.loader.api.metadata;

/** One entry of a mod's depends, recommends, suggests, conflicts or breaks. */
public interface ModDependency {
    String getModId();

    Kind getKind();

    enum Kind { DEPENDS, RECOMMENDS, SUGGESTS, CONFLICTS, BREAKS }
}
