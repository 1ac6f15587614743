/*
 * Outgoing description of the host: request id, platform and software names, three version
 * strings, and the Java and operating-system details. All are plain strings set once through the
 * constructor.
 */
package dev.caldevik.models;

import dev.caldevik.shadow.gson.annotations.Expose;
import dev.caldevik.shadow.gson.annotations.SerializedName;

/**
 * Reply to GET_SERVER_ENVIRONMENT_REQUEST: the host and the runtime it runs on.
 */
public class GetServerEnvironmentResponsePayload {

    /**
     * A String, like the file-system payloads, unlike the UUID in the command replies.
     */
    @SerializedName("requestId")
    @Expose
    private String requestId;
    @SerializedName("platform")
    @Expose
    private String platform;
    @SerializedName("software")
    @Expose
    private String software;
    @SerializedName("serverVersion")
    @Expose
    private String serverVersion;
    /**
     * Server, Bukkit and Minecraft versions are three separate strings, each filled on its own.
     */
    @SerializedName("bukkitVersion")
    @Expose
    private String bukkitVersion;
    @SerializedName("minecraftVersion")
    @Expose
    private String minecraftVersion;
    @SerializedName("javaVersion")
    @Expose
    private String javaVersion;
    @SerializedName("javaVendor")
    @Expose
    private String javaVendor;
    @SerializedName("osName")
    @Expose
    private String osName;
    @SerializedName("osArch")
    @Expose
    private String osArch;

    /**
     * No args constructor for use in serialization
     * 
     */
    public GetServerEnvironmentResponsePayload() {
    }

    /**
     * Ten String parameters in field order. Every one has the same type, so the compiler cannot
     * catch two swapped arguments.
     */
    public GetServerEnvironmentResponsePayload(String requestId, String platform, String software, String serverVersion, String bukkitVersion, String minecraftVersion, String javaVersion, String javaVendor, String osName, String osArch) {
        this.requestId = requestId;
        this.platform = platform;
        this.software = software;
        this.serverVersion = serverVersion;
        this.bukkitVersion = bukkitVersion;
        this.minecraftVersion = minecraftVersion;
        this.javaVersion = javaVersion;
        this.javaVendor = javaVendor;
        this.osName = osName;
        this.osArch = osArch;
    }

}
