/*
 * Outgoing summary of one skip reason: how many paths it covered and a sample of them, set through
 * the constructor.
 */
package dev.caldevik.models;

import dev.caldevik.shadow.gson.annotations.Expose;
import dev.caldevik.shadow.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * What a walk left out and why, with a few of the paths as examples.
 */
public class FsSkipped {

    @SerializedName("reason")
    @Expose
    private FsSkipped.Reason reason;
    /**
     * Counts every path skipped for the reason, while examples may hold fewer.
     */
    @SerializedName("count")
    @Expose
    private Long count;
    @SerializedName("examples")
    @Expose
    private List<String> examples = new ArrayList<String>();

    /**
     * No args constructor for use in serialization
     * 
     */
    public FsSkipped() {
    }

    public FsSkipped(FsSkipped.Reason reason, Long count, List<String> examples) {
        this.reason = reason;
        this.count = count;
        // Keeps the caller's list itself, not a copy.
        this.examples = examples;
    }

    public FsSkipped.Reason getReason() {
        return reason;
    }

    /**
     * Wire values are lower case, such as "dir_budget", and are pinned by SerializedName.
     */
    public enum Reason {

        @SerializedName("deadline")
        DEADLINE,
        @SerializedName("dir_budget")
        DIR_BUDGET,
        @SerializedName("file_budget")
        FILE_BUDGET,
        @SerializedName("not_text")
        NOT_TEXT

    }

}
