/* Stand-in for the Bukkit API type org.bukkit.plugin.PluginDescriptionFile: only the members this project calls. */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** A plugin's plugin.yml. */
public final class PluginDescriptionFile {

    private final Map<String, Object> yaml;

    public PluginDescriptionFile(InputStream in) {
        // No keys are checked here, while Bukkit's constructor throws InvalidDescriptionException
        // when name, version or main is missing.
        this.yaml = new Yaml().load(in);
    }

    public String getName() {
        return string("name");
    }

    public String getVersion() {
        return string("version");
    }

    public String getDescription() {
        return string("description");
    }

    public String getWebsite() {
        return string("website");
    }

    public String getMain() {
        return string("main");
    }

    public String getAPIVersion() {
        return string("api-version");
    }

    /** {@code author} followed by the {@code authors} list. */
    public List<String> getAuthors() {
        List<String> authors = new ArrayList<>();
        if (yaml.get("author") != null) {
            authors.add(string("author"));
        }
        authors.addAll(list("authors"));
        return authors;
    }

    public List<String> getDepend() {
        return list("depend");
    }

    public List<String> getSoftDepend() {
        return list("softdepend");
    }

    public List<String> getLoadBefore() {
        return list("loadbefore");
    }

    /** Command name to its attributes (usage, description, ...). */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        return (Map<String, Map<String, Object>>) yaml.getOrDefault("commands", Map.of());
    }

    private String string(String key) {
        Object value = yaml.get(key);
        return value == null ? null : value.toString();
    }

    private List<String> list(String key) {
        List<String> out = new ArrayList<>();
        if (yaml.get(key) instanceof List<?> values) {
            values.forEach(v -> out.add(String.valueOf(v)));
        }
        return out;
    }
}
