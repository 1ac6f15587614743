/*
 * Outgoing per-file match count for a grep, set once through the constructor. It has no getters,
 * so only Gson reads it.
 */
package dev.caldevik.models;

import dev.caldevik.shadow.gson.annotations.Expose;
import dev.caldevik.shadow.gson.annotations.SerializedName;

/**
 * How many lines of one file matched.
 */
public class FsFileHits {

    @SerializedName("path")
    @Expose
    private String path;
    @SerializedName("count")
    @Expose
    private Long count;

    /**
     * No args constructor for use in serialization
     * 
     */
    public FsFileHits() {
    }

    public FsFileHits(String path, Long count) {
        this.path = path;
        this.count = count;
    }

}
