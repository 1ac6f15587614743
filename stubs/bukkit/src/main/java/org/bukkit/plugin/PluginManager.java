/* Stand-in for the Bukkit API type org.bukkit.plugin.PluginManager: only the members this project calls. */
package org.bukkit.plugin;

import org.bukkit.event.Listener;

/** The server's plugins and their event listeners. */
public interface PluginManager {

    Plugin[] getPlugins();

    void registerEvents(Listener listener, Plugin plugin);
}
