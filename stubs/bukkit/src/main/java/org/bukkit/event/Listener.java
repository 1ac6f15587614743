/* Stand-in for the Bukkit API type org.bukkit.event.Listener. */
package org.bukkit.event;

/** A holder of {@link EventHandler} methods. */
public interface Listener {
}
