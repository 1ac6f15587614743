/* Stand-in for Fabric Loader's mod discovery: one mod read from its fabric.mod.json, as its ModContainer and ModMetadata. */
package dev.caldevik.stubs.fabric;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ContactInformation;
import net.fabricmc.loader.api.metadata.ModDependency;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.Person;

/** A mod; {@code root} is its folder or the root of its jar, null for a built-in entry such as minecraft. */
record Mod(String id, String name, String version, String description, List<String> authors,
           Map<String, String> contact, List<ModDependency> dependencies, Path root, List<String> entrypoints)
        implements ModContainer, ModMetadata {

    /** An entry with no files, as the loader lists minecraft, fabricloader and java. */
    static Mod builtIn(String id, String name, String version) {
        return new Mod(id, name, version, "", List.of(), Map.of(), List.of(), null, List.of());
    }

    /** Reads {@code fabric.mod.json} at {@code root}. */
    static Mod read(Path root) throws IOException {
        JsonObject json = JsonParser.parseString(Files.readString(root.resolve("fabric.mod.json"))).getAsJsonObject();
        String id = json.get("id").getAsString();
        List<String> authors = new ArrayList<>();
        for (JsonElement a : array(json, "authors")) {
            authors.add(a.isJsonObject() ? a.getAsJsonObject().get("name").getAsString() : a.getAsString());
        }
        Map<String, String> contact = new HashMap<>();
        object(json, "contact").entrySet().forEach(e -> contact.put(e.getKey(), e.getValue().getAsString()));
        List<ModDependency> dependencies = new ArrayList<>();
        for (ModDependency.Kind kind : ModDependency.Kind.values()) {
            for (String dep : object(json, kind.name().toLowerCase(Locale.ROOT)).keySet()) {
                dependencies.add(new Dependency(dep, kind));
            }
        }
        List<String> entrypoints = new ArrayList<>();
        // Only the server entrypoint list is read; Fabric Loader also runs each mod's main
        // entrypoints, before any server one.
        for (JsonElement e : array(object(json, "entrypoints"), "server")) {
            // An object's adapter key is ignored and every value is loaded as a Java class name;
            // Fabric Loader passes it to the named language adapter, which also accepts a class
            // member after two colons.
            entrypoints.add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString());
        }
        return new Mod(id, json.has("name") ? json.get("name").getAsString() : id,
                json.get("version").getAsString(),
                json.has("description") ? json.get("description").getAsString() : "",
                authors, contact, dependencies, root, entrypoints);
    }

    private static JsonObject object(JsonObject json, String key) {
        return json.has(key) ? json.getAsJsonObject(key) : new JsonObject();
    }

    private static JsonArray array(JsonObject json, String key) {
        return json.has(key) ? json.getAsJsonArray(key) : new JsonArray();
    }

    private record Dependency(String id, Kind kind) implements ModDependency {
        @Override public String getModId() {
            return id;
        }

        @Override public Kind getKind() {
            return kind;
        }
    }

    @Override public ModMetadata getMetadata() {
        return this;
    }

    @Override public Optional<ModContainer> getContainingMod() {
        return Optional.empty();
    }

    @Override public Optional<Path> findPath(String file) {
        return root == null ? Optional.empty() : Optional.of(root.resolve(file)).filter(Files::exists);
    }

    @Override public String getId() {
        return id;
    }

    @Override public String getName() {
        return name;
    }

    @Override public Version getVersion() {
        return () -> version;
    }

    @Override public String getDescription() {
        return description;
    }

    @Override public Collection<Person> getAuthors() {
        return authors.stream().map(n -> (Person) () -> n).toList();
    }

    @Override public ContactInformation getContact() {
        return key -> Optional.ofNullable(contact.get(key));
    }

    @Override public Collection<ModDependency> getDependencies() {
        return dependencies;
    }
}
