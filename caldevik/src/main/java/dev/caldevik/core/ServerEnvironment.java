package dev.caldevik.core;

/**
 * What the host says about itself, for GET_SERVER_ENVIRONMENT_REQUEST. A value the host can't
 * tell is null: Bukkit has no separate Minecraft version here, Fabric no Bukkit version.
 */
public final class ServerEnvironment {
    public final String software;
    public final String serverVersion;
    public final String bukkitVersion;
    public final String minecraftVersion;

    public ServerEnvironment(String software, String serverVersion, String bukkitVersion) {
        this(software, serverVersion, bukkitVersion, null);
    }

    public ServerEnvironment(String software, String serverVersion, String bukkitVersion, String minecraftVersion) {
        this.software = software;
        this.serverVersion = serverVersion;
        this.bukkitVersion = bukkitVersion;
        this.minecraftVersion = minecraftVersion;
    }
}
