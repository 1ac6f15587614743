/*
 * Incoming search request that Gson builds through the implicit no-args constructor, so any key
 * left out keeps the initializer below. walk starts as a fresh FsWalkArgs carrying its own
 * defaults. The pattern and the Boolean switches have no initializer and read as null when absent.
 */
package dev.caldevik.models;

import dev.caldevik.shadow.gson.annotations.Expose;
import dev.caldevik.shadow.gson.annotations.SerializedName;

/**
 * A search: the pattern, the walk that picks the files, the budgets and the shape of the output.
 * Fields the search unboxes start with a default, so a request may leave them out.
 */
public class FsGrepArgs {

    /**
     * Has no default, so a request without it leaves null.
     */
    @SerializedName("pattern")
    @Expose
    private String pattern;
    /**
     * Like multiline and stripColors, this is null when absent.
     */
    @SerializedName("caseInsensitive")
    @Expose
    private Boolean caseInsensitive;
    /**
     * Matches across lines, reading each file whole (up to 4 MiB).
     */
    @SerializedName("multiline")
    @Expose
    private Boolean multiline;
    /**
     * Matches with colour codes removed.
     */
    @SerializedName("stripColors")
    @Expose
    private Boolean stripColors;
    /**
     * CONTENT when absent. The enum's annotations give the wire spellings.
     */
    @SerializedName("outputMode")
    @Expose
    private FsGrepArgs.OutputMode outputMode = FsGrepArgs.OutputMode.CONTENT;
    /**
     * Context lines before and after each match.
     */
    @SerializedName("before")
    @Expose
    private Long before = 0L;
    /**
     * Like before, 0 context lines unless set.
     */
    @SerializedName("after")
    @Expose
    private Long after = 0L;
    /**
     * Matches to pass over before the first one shown.
     */
    @SerializedName("skip")
    @Expose
    private Long skip = 0L;
    /**
     * 200 matches unless set.
     */
    @SerializedName("matchLimit")
    @Expose
    private Long matchLimit = 200L;
    /**
     * 500 chars unless set.
     */
    @SerializedName("maxLineChars")
    @Expose
    private Long maxLineChars = 500L;
    /**
     * 256 KiB, that is 262,144 bytes.
     */
    @SerializedName("maxOutputBytes")
    @Expose
    private Long maxOutputBytes = 256L * 1024;
    /**
     * 64 MiB, that is 67,108,864 bytes.
     */
    @SerializedName("byteBudget")
    @Expose
    private Long byteBudget = 64L * 1024 * 1024;
    /**
     * 500 files unless set.
     */
    @SerializedName("fileBudget")
    @Expose
    private Long fileBudget = 500L;
    /**
     * 10,000 ms, that is ten seconds. The nested walk has its own deadlineMs with the same
     * default.
     */
    @SerializedName("deadlineMs")
    @Expose
    private Long deadlineMs = 10_000L;
    /**
     * Each instance gets its own FsWalkArgs, so requests never share mutable walk settings.
     */
    @SerializedName("walk")
    @Expose
    private FsWalkArgs walk = new FsWalkArgs();

    public String getPattern() {
        return pattern;
    }

    public Boolean getCaseInsensitive() {
        return caseInsensitive;
    }

    public Boolean getMultiline() {
        return multiline;
    }

    public Boolean getStripColors() {
        return stripColors;
    }

    public FsGrepArgs.OutputMode getOutputMode() {
        return outputMode;
    }

    public Long getBefore() {
        return before;
    }

    public Long getAfter() {
        return after;
    }

    public Long getSkip() {
        return skip;
    }

    public Long getMatchLimit() {
        return matchLimit;
    }

    public Long getMaxLineChars() {
        return maxLineChars;
    }

    public Long getMaxOutputBytes() {
        return maxOutputBytes;
    }

    public Long getByteBudget() {
        return byteBudget;
    }

    public Long getFileBudget() {
        return fileBudget;
    }

    public Long getDeadlineMs() {
        return deadlineMs;
    }

    public FsWalkArgs getWalk() {
        return walk;
    }

    /**
     * SerializedName pins each wire value, so a constant can be renamed in Java without changing
     * the JSON.
     */
    public enum OutputMode {

        /**
         * The matching lines, with context.
         */
        @SerializedName("content")
        CONTENT,
        /**
         * Only which files match; each file's scan stops at its first match.
         */
        @SerializedName("files_with_matches")
        FILES_WITH_MATCHES,
        /**
         * Only the number of matching lines per file.
         */
        @SerializedName("count")
        COUNT

    }

}
