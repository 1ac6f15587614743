/*
 * One walk hit: path, size and modification time, set through the constructor. Getters exist for
 * path and size only.
 */
package dev.caldevik.models;

import dev.caldevik.shadow.gson.annotations.Expose;
import dev.caldevik.shadow.gson.annotations.SerializedName;

/**
 * A file (or, with a trailing slash, a directory) a walk found.
 */
public class FsFoundFile {

    @SerializedName("path")
    @Expose
    private String path;
    /**
     * Size and mtime travel as Double, so they serialize as JSON numbers that may carry a
     * fractional part.
     */
    @SerializedName("size")
    @Expose
    private Double size;
    /**
     * Milliseconds since the epoch.
     */
    @SerializedName("mtime")
    @Expose
    private Double mtime;

    /**
     * No args constructor for use in serialization
     * 
     */
    public FsFoundFile() {
    }

    public FsFoundFile(String path, Double size, Double mtime) {
        this.path = path;
        this.size = size;
        this.mtime = mtime;
    }

    public String getPath() {
        return path;
    }

    public Double getSize() {
        return size;
    }

}
