/*
 * One plugin's entry in the list reply, built through the eleven-argument constructor and written
 * out by Gson. The fields are plain holders with no getters or setters, so what the constructor
 * receives is exactly what gets serialized.
 */
package dev.caldevik.models;

import dev.caldevik.shadow.gson.annotations.Expose;
import dev.caldevik.shadow.gson.annotations.SerializedName;

import java.util.List;

/**
 * One plugin or mod of the server. Without details only name, version and enabled are set.
 */
public class Plugin {

    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("version")
    @Expose
    private String version;
    @SerializedName("enabled")
    @Expose
    private Boolean enabled;
    @SerializedName("description")
    @Expose
    private String description;
    @SerializedName("authors")
    @Expose
    private List<String> authors;
    @SerializedName("website")
    @Expose
    private String website;
    @SerializedName("main")
    @Expose
    private String main;
    @SerializedName("apiVersion")
    @Expose
    private String apiVersion;
    /**
     * These three name lists have no default, so the no-arg constructor leaves them null, unlike
     * the list fields of the payload classes.
     */
    @SerializedName("depend")
    @Expose
    private List<String> depend;
    @SerializedName("softDepend")
    @Expose
    private List<String> softDepend;
    @SerializedName("loadBefore")
    @Expose
    private List<String> loadBefore;

    /**
     * No args constructor for use in serialization
     * 
     */
    public Plugin() {
    }

    /**
     * Parameters follow the field order; the lists are stored as passed, so later changes to them
     * show in the serialized entry.
     */
    public Plugin(String name, String version, Boolean enabled, String description, List<String> authors, String website, String main, String apiVersion, List<String> depend, List<String> softDepend, List<String> loadBefore) {
        this.name = name;
        this.version = version;
        this.enabled = enabled;
        this.description = description;
        this.authors = authors;
        this.website = website;
        this.main = main;
        this.apiVersion = apiVersion;
        this.depend = depend;
        this.softDepend = softDepend;
        this.loadBefore = loadBefore;
    }

}
