/*
 * Outgoing record of a file a grep could not read, with the reason as free text. It is set once
 * through the constructor and read only by Gson.
 */
package dev.caldevik.models;

import dev.caldevik.shadow.gson.annotations.Expose;
import dev.caldevik.shadow.gson.annotations.SerializedName;

/**
 * A file a grep meant to read but couldn't, and why.
 */
public class FsUnreadable {

    @SerializedName("path")
    @Expose
    private String path;
    @SerializedName("reason")
    @Expose
    private String reason;

    /**
     * No args constructor for use in serialization
     * 
     */
    public FsUnreadable() {
    }

    public FsUnreadable(String path, String reason) {
        this.path = path;
        this.reason = reason;
    }

}
