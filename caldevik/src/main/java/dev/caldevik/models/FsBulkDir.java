/*
 * Outgoing record of one directory and its file count, set once through the constructor. It has no
 * getters, so only Gson reads the fields.
 */
package dev.caldevik.models;

import dev.caldevik.shadow.gson.annotations.Expose;
import dev.caldevik.shadow.gson.annotations.SerializedName;

/**
 * A directory reported as a whole because it holds too many readable files to walk.
 */
public class FsBulkDir {

    @SerializedName("path")
    @Expose
    private String path;
    @SerializedName("files")
    @Expose
    private Long files;

    /**
     * No args constructor for use in serialization
     * 
     */
    public FsBulkDir() {
    }

    public FsBulkDir(String path, Long files) {
        this.path = path;
        this.files = files;
    }

}
