/* Stand-in for the Bukkit API type org.bukkit.plugin.java.JavaPlugin: only the members this project calls. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.yaml.snakeyaml.Yaml;

/** The base of a plugin's main class. */
public abstract class JavaPlugin implements Plugin {

    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader classLoader;
    private Logger logger;
    private FileConfiguration config;
    private volatile boolean enabled;

    /** Called by the server after loading the plugin, before enabling it. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder,
                           ClassLoader classLoader, Logger logger) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        this.logger = logger;
    }

    /** Called by the server: runs onEnable or onDisable when the state changes. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
        if (enabled) {
            onEnable();
        } else {
            onDisable();
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** Handles this plugin's commands; the plugin answers each one it declares itself, so the result is not read. */
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    public final Logger getLogger() {
        return logger;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public final Server getServer() {
        return server;
    }

    /** Copies the jar's config.yml into the data folder, unless one is there already. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        try (InputStream in = classLoader.getResourceAsStream("config.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found");
            }
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            logger.severe("Could not save config.yml to " + file + ": " + e);
        }
    }

    /** Reads config.yml from the data folder again; a missing file reads as empty. */
    public void reloadConfig() {
        Map<String, Object> values = null;
        File file = new File(dataFolder, "config.yml");
        if (file.isFile()) {
            try (Reader in = Files.newBufferedReader(file.toPath())) {
                values = new Yaml().load(in);
            } catch (IOException e) {
                logger.severe("Cannot load " + file + ": " + e);
            }
        }
        // The jar's config.yml is not set as defaults here, while Bukkit's reloadConfig sets it as
        // the defaults of the loaded config.
        config = new FileConfiguration(values == null ? Map.of() : values);
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }
}
