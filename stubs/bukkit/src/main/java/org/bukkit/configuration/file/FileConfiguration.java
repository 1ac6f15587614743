/* Stand-in for the Bukkit API type org.bukkit.configuration.file.FileConfiguration: only the members this project calls. */
package org.bukkit.configuration.file;

import java.util.Map;

/** The top-level keys of a YAML file, as SnakeYAML read them. */
public class FileConfiguration {

    private final Map<String, Object> values;

    public FileConfiguration(Map<String, Object> values) {
        this.values = values;
    }

    /** The value at a top-level key, or {@code def} when the key is absent. */
    public Object get(String path, Object def) {
        // A dotted path is one plain key here, while Bukkit reads "a.b" as key b inside section a.
        return values.getOrDefault(path, def);
    }
}
