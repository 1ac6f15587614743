/*
 * Incoming walk settings that Gson builds through the implicit no-args constructor, so absent keys
 * keep the initializers below. Fields without an initializer stay null. The default text-extension
 * list has 21 entries, and a request that sends its own list replaces it whole. Getters hand out
 * the live lists, so changing them changes these args.
 */
package dev.caldevik.models;

import dev.caldevik.shadow.gson.annotations.Expose;
import dev.caldevik.shadow.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A recursive walk: where to start, what to keep, and the budgets that bound it. Fields the walker
 * unboxes start with a default, so a request may leave them out.
 */
public class FsWalkArgs {

    /**
     * Has no default, so it is null when absent.
     */
    @SerializedName("root")
    @Expose
    private String root;
    /**
     * Matched against the path relative to root, or the full path with includeAbsolute.
     */
    @SerializedName("include")
    @Expose
    private String include;
    /**
     * Empty unless the request lists patterns.
     */
    @SerializedName("exclude")
    @Expose
    private List<String> exclude = new ArrayList<String>();
    /**
     * includeAbsolute, anyExtension and includeDirectories have no initializer and read as null
     * when absent.
     */
    @SerializedName("includeAbsolute")
    @Expose
    private Boolean includeAbsolute;
    @SerializedName("anyExtension")
    @Expose
    private Boolean anyExtension;
    @SerializedName("includeDirectories")
    @Expose
    private Boolean includeDirectories;
    /**
     * maxDepth and bulkThreshold likewise have no default, so consumers meet null when a request
     * omits them.
     */
    @SerializedName("maxDepth")
    @Expose
    private Long maxDepth;
    @SerializedName("bulkThreshold")
    @Expose
    private Long bulkThreshold;
    /**
     * 1000 entries unless set.
     */
    @SerializedName("limit")
    @Expose
    private Long limit = 1000L;
    /**
     * 2000 unless set.
     */
    @SerializedName("dirBudget")
    @Expose
    private Long dirBudget = 2000L;
    /**
     * Lower case, with the leading dot.
     */
    @SerializedName("textExtensions")
    @Expose
    private List<String> textExtensions = new ArrayList<String>(Arrays.asList(
            ".txt", ".log", ".yml", ".yaml", ".json", ".json5", ".properties", ".toml", ".conf", ".cfg",
            ".ini", ".md", ".csv", ".xml", ".sk", ".js", ".sh", ".bat", ".lang", ".mcfunction", ".mcmeta"));
    /**
     * Paths under it are left out. Must not be null or empty: an empty trash root holds every path.
     */
    @SerializedName("trashRoot")
    @Expose
    private String trashRoot = ".caldevik/trash";
    /**
     * A directory name left out wherever it appears; null for none.
     */
    @SerializedName("legacyTrashName")
    @Expose
    private String legacyTrashName;
    /**
     * 10,000 ms, that is ten seconds. FsGrepArgs carries a separate deadline with the same
     * default.
     */
    @SerializedName("deadlineMs")
    @Expose
    private Long deadlineMs = 10_000L;

    public String getRoot() {
        return root;
    }

    public String getInclude() {
        return include;
    }

    public List<String> getExclude() {
        return exclude;
    }

    public Boolean getIncludeAbsolute() {
        return includeAbsolute;
    }

    public Boolean getAnyExtension() {
        return anyExtension;
    }

    public Boolean getIncludeDirectories() {
        return includeDirectories;
    }

    public Long getMaxDepth() {
        return maxDepth;
    }

    public Long getBulkThreshold() {
        return bulkThreshold;
    }

    public Long getLimit() {
        return limit;
    }

    public Long getDirBudget() {
        return dirBudget;
    }

    public List<String> getTextExtensions() {
        return textExtensions;
    }

    public String getTrashRoot() {
        return trashRoot;
    }

    /**
     * Null unless the request names one.
     */
    public String getLegacyTrashName() {
        return legacyTrashName;
    }

    public Long getDeadlineMs() {
        return deadlineMs;
    }

}
