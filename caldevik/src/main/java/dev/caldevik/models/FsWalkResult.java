/*
 * Outgoing result of a walk: found files, skip summaries, bulk directories and a truncation flag.
 * It is either set through the constructor or built empty, and it is read through getters.
 */
package dev.caldevik.models;

import dev.caldevik.shadow.gson.annotations.Expose;
import dev.caldevik.shadow.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * What a walk found, what it skipped, and whether it stopped early.
 */
public class FsWalkResult {

    @SerializedName("files")
    @Expose
    private List<FsFoundFile> files = new ArrayList<FsFoundFile>();
    @SerializedName("skipped")
    @Expose
    private List<FsSkipped> skipped = new ArrayList<FsSkipped>();
    @SerializedName("bulk")
    @Expose
    private List<FsBulkDir> bulk = new ArrayList<FsBulkDir>();
    /**
     * Has no initializer, so a result from the no-args constructor reports null here, not false.
     */
    @SerializedName("truncated")
    @Expose
    private Boolean truncated;

    /**
     * No args constructor for use in serialization
     * 
     */
    public FsWalkResult() {
    }

    /**
     * Stores each list as given, without copying.
     */
    public FsWalkResult(List<FsFoundFile> files, List<FsSkipped> skipped, List<FsBulkDir> bulk, Boolean truncated) {
        this.files = files;
        this.skipped = skipped;
        this.bulk = bulk;
        this.truncated = truncated;
    }

    /**
     * Returns the live list, so appending to it changes what gets serialized.
     */
    public List<FsFoundFile> getFiles() {
        return files;
    }

    public List<FsSkipped> getSkipped() {
        return skipped;
    }

    public List<FsBulkDir> getBulk() {
        return bulk;
    }

    public Boolean getTruncated() {
        return truncated;
    }

}
