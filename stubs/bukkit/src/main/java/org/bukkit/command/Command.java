/* Stand-in for the Bukkit API type org.bukkit.command.Command: only the members this project calls. */
package org.bukkit.command;

/** A command a plugin declared in its plugin.yml. */
public class Command {

    private final String name;

    public Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
