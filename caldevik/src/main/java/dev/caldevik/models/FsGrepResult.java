/*
 * Holds a record of sixteen fields that Gson maps to and from JSON by the keys in the
 * @SerializedName annotations: string lists, lists of other model objects, boxed counts and flags,
 * and two nested enums. A caller fills it either through the all-arguments constructor or through
 * the no-args constructor and setters. The getters hand back the stored references themselves, so
 * the object stays mutable after it is read. equals and hashCode compare all sixteen fields by
 * value, toString prints them all after an identity prefix, and each enum converts between its
 * constants and lowercase wire strings.
 */
package dev.caldevik.models;

import dev.caldevik.shadow.gson.annotations.Expose;
import dev.caldevik.shadow.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FsGrepResult {

    /**
     * The list fields start as empty ArrayLists, so an object made by the no-args constructor has
     * empty lists rather than null for any key missing from the JSON when Gson builds it through
     * that constructor. The other constructor and the setters can still put null here.
     */
    @SerializedName("lines")
    @Expose
    private List<String> lines = new ArrayList<String>();
    @SerializedName("fileHits")
    @Expose
    private List<FsFileHits> fileHits = new ArrayList<FsFileHits>();
    /**
     * Counts and flags are boxed, so an unset value stays null, prints as <null> and counts as 0
     * in hashCode. Code that unboxes one, such as comparing totalMatches with a long, throws
     * NullPointerException when it is unset.
     */
    @SerializedName("totalMatches")
    @Expose
    private Long totalMatches;
    @SerializedName("filesRead")
    @Expose
    private Long filesRead;
    /**
     * Double compares by bit pattern in equals, so two results with NaN here are equal while 0.0
     * and -0.0 are not.
     */
    @SerializedName("bytesRead")
    @Expose
    private Double bytesRead;
    @SerializedName("unreadCount")
    @Expose
    private Long unreadCount;
    @SerializedName("unreadLargest")
    @Expose
    private List<FsFoundFile> unreadLargest = new ArrayList<FsFoundFile>();
    @SerializedName("stoppedBy")
    @Expose
    private FsGrepResult.StoppedBy stoppedBy;
    /**
     * A Boolean holds three states: true, false, and null when the key was absent or never set.
     */
    @SerializedName("walkTruncated")
    @Expose
    private Boolean walkTruncated;
    @SerializedName("walkStoppedBy")
    @Expose
    private FsGrepResult.WalkStoppedBy walkStoppedBy;
    @SerializedName("bulk")
    @Expose
    private List<FsBulkDir> bulk = new ArrayList<FsBulkDir>();
    @SerializedName("outputTruncated")
    @Expose
    private Boolean outputTruncated;
    @SerializedName("limitReached")
    @Expose
    private Boolean limitReached;
    @SerializedName("matchesShown")
    @Expose
    private Long matchesShown;
    @SerializedName("unreadable")
    @Expose
    private List<FsUnreadable> unreadable = new ArrayList<FsUnreadable>();
    @SerializedName("fullyShown")
    @Expose
    private List<String> fullyShown = new ArrayList<String>();

    /**
     * No args constructor for use in serialization
     * 
     */
    public FsGrepResult() {
    }

    /**
     * Stores each argument reference as given, with no copies or checks, so a null list replaces
     * the empty default and later changes to a passed list show in this object. Several parameters
     * share a type, such as totalMatches and filesRead or outputTruncated and limitReached, so
     * swapping two of them still compiles.
     */
    public FsGrepResult(List<String> lines, List<FsFileHits> fileHits, Long totalMatches, Long filesRead, Double bytesRead, Long unreadCount, List<FsFoundFile> unreadLargest, FsGrepResult.StoppedBy stoppedBy, Boolean walkTruncated, FsGrepResult.WalkStoppedBy walkStoppedBy, List<FsBulkDir> bulk, Boolean outputTruncated, Boolean limitReached, Long matchesShown, List<FsUnreadable> unreadable, List<String> fullyShown) {
        this.lines = lines;
        this.fileHits = fileHits;
        this.totalMatches = totalMatches;
        this.filesRead = filesRead;
        this.bytesRead = bytesRead;
        this.unreadCount = unreadCount;
        this.unreadLargest = unreadLargest;
        this.stoppedBy = stoppedBy;
        this.walkTruncated = walkTruncated;
        this.walkStoppedBy = walkStoppedBy;
        this.bulk = bulk;
        this.outputTruncated = outputTruncated;
        this.limitReached = limitReached;
        this.matchesShown = matchesShown;
        this.unreadable = unreadable;
        this.fullyShown = fullyShown;
    }

    /**
     * 
     * @return
     *     The lines
     */
    public List<String> getLines() {
        // Returns the stored list itself, so adding to or clearing it changes this object, its
        // equals result and its hashCode.
        return lines;
    }

    /**
     * 
     * @param lines
     *     The lines
     */
    public void setLines(List<String> lines) {
        // Takes the reference as is; null is allowed, and then prints as <null> and hashes as 0.
        this.lines = lines;
    }

    /**
     * 
     * @return
     *     The fileHits
     */
    public List<FsFileHits> getFileHits() {
        return fileHits;
    }

    /**
     * 
     * @param fileHits
     *     The fileHits
     */
    public void setFileHits(List<FsFileHits> fileHits) {
        this.fileHits = fileHits;
    }

    /**
     * 
     * @return
     *     The totalMatches
     */
    public Long getTotalMatches() {
        return totalMatches;
    }

    /**
     * 
     * @param totalMatches
     *     The totalMatches
     */
    public void setTotalMatches(Long totalMatches) {
        this.totalMatches = totalMatches;
    }

    /**
     * 
     * @return
     *     The filesRead
     */
    public Long getFilesRead() {
        return filesRead;
    }

    /**
     * 
     * @param filesRead
     *     The filesRead
     */
    public void setFilesRead(Long filesRead) {
        this.filesRead = filesRead;
    }

    /**
     * 
     * @return
     *     The bytesRead
     */
    public Double getBytesRead() {
        return bytesRead;
    }

    /**
     * 
     * @param bytesRead
     *     The bytesRead
     */
    public void setBytesRead(Double bytesRead) {
        this.bytesRead = bytesRead;
    }

    /**
     * 
     * @return
     *     The unreadCount
     */
    public Long getUnreadCount() {
        return unreadCount;
    }

    /**
     * 
     * @param unreadCount
     *     The unreadCount
     */
    public void setUnreadCount(Long unreadCount) {
        this.unreadCount = unreadCount;
    }

    /**
     * 
     * @return
     *     The unreadLargest
     */
    public List<FsFoundFile> getUnreadLargest() {
        return unreadLargest;
    }

    /**
     * 
     * @param unreadLargest
     *     The unreadLargest
     */
    public void setUnreadLargest(List<FsFoundFile> unreadLargest) {
        this.unreadLargest = unreadLargest;
    }

    /**
     * 
     * @return
     *     The stoppedBy
     */
    public FsGrepResult.StoppedBy getStoppedBy() {
        // Returns null when no stop reason was set or read, and callers must tell that apart from
        // either constant.
        return stoppedBy;
    }

    /**
     * 
     * @param stoppedBy
     *     The stoppedBy
     */
    public void setStoppedBy(FsGrepResult.StoppedBy stoppedBy) {
        this.stoppedBy = stoppedBy;
    }

    /**
     * 
     * @return
     *     The walkTruncated
     */
    public Boolean getWalkTruncated() {
        return walkTruncated;
    }

    /**
     * 
     * @param walkTruncated
     *     The walkTruncated
     */
    public void setWalkTruncated(Boolean walkTruncated) {
        this.walkTruncated = walkTruncated;
    }

    /**
     * 
     * @return
     *     The walkStoppedBy
     */
    public FsGrepResult.WalkStoppedBy getWalkStoppedBy() {
        return walkStoppedBy;
    }

    /**
     * 
     * @param walkStoppedBy
     *     The walkStoppedBy
     */
    public void setWalkStoppedBy(FsGrepResult.WalkStoppedBy walkStoppedBy) {
        this.walkStoppedBy = walkStoppedBy;
    }

    /**
     * 
     * @return
     *     The bulk
     */
    public List<FsBulkDir> getBulk() {
        return bulk;
    }

    /**
     * 
     * @param bulk
     *     The bulk
     */
    public void setBulk(List<FsBulkDir> bulk) {
        this.bulk = bulk;
    }

    /**
     * 
     * @return
     *     The outputTruncated
     */
    public Boolean getOutputTruncated() {
        return outputTruncated;
    }

    /**
     * 
     * @param outputTruncated
     *     The outputTruncated
     */
    public void setOutputTruncated(Boolean outputTruncated) {
        this.outputTruncated = outputTruncated;
    }

    /**
     * 
     * @return
     *     The limitReached
     */
    public Boolean getLimitReached() {
        return limitReached;
    }

    /**
     * 
     * @param limitReached
     *     The limitReached
     */
    public void setLimitReached(Boolean limitReached) {
        this.limitReached = limitReached;
    }

    /**
     * 
     * @return
     *     The matchesShown
     */
    public Long getMatchesShown() {
        return matchesShown;
    }

    /**
     * 
     * @param matchesShown
     *     The matchesShown
     */
    public void setMatchesShown(Long matchesShown) {
        this.matchesShown = matchesShown;
    }

    /**
     * 
     * @return
     *     The unreadable
     */
    public List<FsUnreadable> getUnreadable() {
        return unreadable;
    }

    /**
     * 
     * @param unreadable
     *     The unreadable
     */
    public void setUnreadable(List<FsUnreadable> unreadable) {
        this.unreadable = unreadable;
    }

    /**
     * 
     * @return
     *     The fullyShown
     */
    public List<String> getFullyShown() {
        return fullyShown;
    }

    /**
     * 
     * @param fullyShown
     *     The fullyShown
     */
    public void setFullyShown(List<String> fullyShown) {
        this.fullyShown = fullyShown;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The prefix uses the identity hash, so two equal results still print differently, as in
        // "dev.caldevik.models.FsGrepResult@<hex>[lines=[],fileHits=[],totalMatches=<null>,...]".
        sb.append(FsGrepResult.class.getName()).append('@').append(Integer.toHexString(System.identityHashCode(this))).append('[');
        sb.append("lines");
        sb.append('=');
        // Lists print through their own toString, which calls each element's toString, so nested
        // model objects appear in full and an empty list prints as [].
        sb.append(((this.lines == null)?"<null>":this.lines));
        sb.append(',');
        sb.append("fileHits");
        sb.append('=');
        sb.append(((this.fileHits == null)?"<null>":this.fileHits));
        sb.append(',');
        sb.append("totalMatches");
        sb.append('=');
        sb.append(((this.totalMatches == null)?"<null>":this.totalMatches));
        sb.append(',');
        sb.append("filesRead");
        sb.append('=');
        sb.append(((this.filesRead == null)?"<null>":this.filesRead));
        sb.append(',');
        sb.append("bytesRead");
        sb.append('=');
        sb.append(((this.bytesRead == null)?"<null>":this.bytesRead));
        sb.append(',');
        sb.append("unreadCount");
        sb.append('=');
        sb.append(((this.unreadCount == null)?"<null>":this.unreadCount));
        sb.append(',');
        sb.append("unreadLargest");
        sb.append('=');
        sb.append(((this.unreadLargest == null)?"<null>":this.unreadLargest));
        sb.append(',');
        sb.append("stoppedBy");
        sb.append('=');
        // The enum's toString gives its wire value, so this shows stoppedBy=budget rather than
        // BUDGET.
        sb.append(((this.stoppedBy == null)?"<null>":this.stoppedBy));
        sb.append(',');
        sb.append("walkTruncated");
        sb.append('=');
        sb.append(((this.walkTruncated == null)?"<null>":this.walkTruncated));
        sb.append(',');
        sb.append("walkStoppedBy");
        sb.append('=');
        sb.append(((this.walkStoppedBy == null)?"<null>":this.walkStoppedBy));
        sb.append(',');
        sb.append("bulk");
        sb.append('=');
        sb.append(((this.bulk == null)?"<null>":this.bulk));
        sb.append(',');
        sb.append("outputTruncated");
        sb.append('=');
        sb.append(((this.outputTruncated == null)?"<null>":this.outputTruncated));
        sb.append(',');
        sb.append("limitReached");
        sb.append('=');
        sb.append(((this.limitReached == null)?"<null>":this.limitReached));
        sb.append(',');
        sb.append("matchesShown");
        sb.append('=');
        sb.append(((this.matchesShown == null)?"<null>":this.matchesShown));
        sb.append(',');
        sb.append("unreadable");
        sb.append('=');
        sb.append(((this.unreadable == null)?"<null>":this.unreadable));
        sb.append(',');
        sb.append("fullyShown");
        sb.append('=');
        sb.append(((this.fullyShown == null)?"<null>":this.fullyShown));
        sb.append(',');
        // Every field is followed by a comma, so the last character is a comma and is overwritten
        // with the closing bracket.
        if (sb.charAt((sb.length()- 1)) == ',') {
            sb.setCharAt((sb.length()- 1), ']');
        } else {
            sb.append(']');
        }
        return sb.toString();
    }

    @Override
    public int hashCode() {
        // Folds each field's hash into result as result * 31 + h, with 0 for null and int overflow
        // wrapping. The order differs from the declarations but covers the same sixteen fields as
        // equals, so equal objects hash alike. For example, if only unreadable and fullyShown held
        // empty lists (hash 1 each), the first two steps give 31 + 1 = 32 and 32 * 31 + 1 = 993.
        int result = 1;
        result = ((result* 31)+((this.unreadable == null)? 0 :this.unreadable.hashCode()));
        result = ((result* 31)+((this.fullyShown == null)? 0 :this.fullyShown.hashCode()));
        result = ((result* 31)+((this.matchesShown == null)? 0 :this.matchesShown.hashCode()));
        // Double.hashCode is derived from the same bit pattern that Double.equals compares, which
        // keeps NaN and -0.0 consistent between the two methods.
        result = ((result* 31)+((this.bytesRead == null)? 0 :this.bytesRead.hashCode()));
        result = ((result* 31)+((this.unreadCount == null)? 0 :this.unreadCount.hashCode()));
        result = ((result* 31)+((this.limitReached == null)? 0 :this.limitReached.hashCode()));
        result = ((result* 31)+((this.unreadLargest == null)? 0 :this.unreadLargest.hashCode()));
        result = ((result* 31)+((this.outputTruncated == null)? 0 :this.outputTruncated.hashCode()));
        result = ((result* 31)+((this.walkStoppedBy == null)? 0 :this.walkStoppedBy.hashCode()));
        result = ((result* 31)+((this.stoppedBy == null)? 0 :this.stoppedBy.hashCode()));
        result = ((result* 31)+((this.filesRead == null)? 0 :this.filesRead.hashCode()));
        result = ((result* 31)+((this.walkTruncated == null)? 0 :this.walkTruncated.hashCode()));
        // Lists hash by their elements in order, so the same lines in another order give a
        // different hash.
        result = ((result* 31)+((this.lines == null)? 0 :this.lines.hashCode()));
        result = ((result* 31)+((this.totalMatches == null)? 0 :this.totalMatches.hashCode()));
        result = ((result* 31)+((this.bulk == null)? 0 :this.bulk.hashCode()));
        result = ((result* 31)+((this.fileHits == null)? 0 :this.fileHits.hashCode()));
        return result;
    }

    @Override
    public boolean equals(Object other) {
        // A null argument fails the instanceof test and returns false, while an instance of a
        // subclass passes it.
        if (other == this) {
            return true;
        }
        if ((other instanceof FsGrepResult) == false) {
            return false;
        }
        FsGrepResult rhs = ((FsGrepResult) other);
        // Each field matches when both references are the same, which covers both being null, or
        // when this side is non-null and equals the other. The && chain stops at the first field
        // that differs, and lists compare element by element in order.
        return (((((((((((((((((this.unreadable == rhs.unreadable)||((this.unreadable!= null)&&this.unreadable.equals(rhs.unreadable)))&&((this.fullyShown == rhs.fullyShown)||((this.fullyShown!= null)&&this.fullyShown.equals(rhs.fullyShown))))&&((this.matchesShown == rhs.matchesShown)||((this.matchesShown!= null)&&this.matchesShown.equals(rhs.matchesShown))))&&((this.bytesRead == rhs.bytesRead)||((this.bytesRead!= null)&&this.bytesRead.equals(rhs.bytesRead))))&&((this.unreadCount == rhs.unreadCount)||((this.unreadCount!= null)&&this.unreadCount.equals(rhs.unreadCount))))&&((this.limitReached == rhs.limitReached)||((this.limitReached!= null)&&this.limitReached.equals(rhs.limitReached))))&&((this.unreadLargest == rhs.unreadLargest)||((this.unreadLargest!= null)&&this.unreadLargest.equals(rhs.unreadLargest))))&&((this.outputTruncated == rhs.outputTruncated)||((this.outputTruncated!= null)&&this.outputTruncated.equals(rhs.outputTruncated))))&&((this.walkStoppedBy == rhs.walkStoppedBy)||((this.walkStoppedBy!= null)&&this.walkStoppedBy.equals(rhs.walkStoppedBy))))&&((this.stoppedBy == rhs.stoppedBy)||((this.stoppedBy!= null)&&this.stoppedBy.equals(rhs.stoppedBy))))&&((this.filesRead == rhs.filesRead)||((this.filesRead!= null)&&this.filesRead.equals(rhs.filesRead))))&&((this.walkTruncated == rhs.walkTruncated)||((this.walkTruncated!= null)&&this.walkTruncated.equals(rhs.walkTruncated))))&&((this.lines == rhs.lines)||((this.lines!= null)&&this.lines.equals(rhs.lines))))&&((this.totalMatches == rhs.totalMatches)||((this.totalMatches!= null)&&this.totalMatches.equals(rhs.totalMatches))))&&((this.bulk == rhs.bulk)||((this.bulk!= null)&&this.bulk.equals(rhs.bulk))))&&((this.fileHits == rhs.fileHits)||((this.fileHits!= null)&&this.fileHits.equals(rhs.fileHits))));
    }

    /**
     * StoppedBy and WalkStoppedBy have the same two wire strings but are separate types. A value
     * of one cannot be assigned to a field of the other without going through value() and
     * fromValue.
     */
    public enum StoppedBy {

        @SerializedName("budget")
        BUDGET("budget"),
        @SerializedName("deadline")
        DEADLINE("deadline");
        private final String value;
        /**
         * Maps each wire string to its constant; it is filled once when the enum class is
         * initialized and only read afterwards.
         */
        private final static Map<String, FsGrepResult.StoppedBy> CONSTANTS = new HashMap<String, FsGrepResult.StoppedBy>();

        static {
            for (FsGrepResult.StoppedBy c: values()) {
                CONSTANTS.put(c.value, c);
            }
        }

        private StoppedBy(String value) {
            this.value = value;
        }

        /**
         * Returns the wire string, not name(), so string concatenation and the outer toString show
         * budget or deadline; name() still returns BUDGET or DEADLINE.
         */
        @Override
        public String toString() {
            return this.value;
        }

        public String value() {
            return this.value;
        }

        /**
         * Looks the string up by exact, case-sensitive match, so deadline gives DEADLINE while
         * Deadline or null throws IllegalArgumentException whose message is the input.
         */
        public static FsGrepResult.StoppedBy fromValue(String value) {
            FsGrepResult.StoppedBy constant = CONSTANTS.get(value);
            if (constant == null) {
                throw new IllegalArgumentException(value);
            } else {
                return constant;
            }
        }

    }

    /**
     * Mirrors StoppedBy member for member for the walkStoppedBy field, with its own lookup map.
     */
    public enum WalkStoppedBy {

        @SerializedName("budget")
        BUDGET("budget"),
        @SerializedName("deadline")
        DEADLINE("deadline");
        private final String value;
        private final static Map<String, FsGrepResult.WalkStoppedBy> CONSTANTS = new HashMap<String, FsGrepResult.WalkStoppedBy>();

        static {
            for (FsGrepResult.WalkStoppedBy c: values()) {
                CONSTANTS.put(c.value, c);
            }
        }

        private WalkStoppedBy(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return this.value;
        }

        public String value() {
            return this.value;
        }

        /**
         * Uses the same exact-match lookup as StoppedBy.fromValue: budget gives BUDGET, and
         * anything else, including null, throws IllegalArgumentException.
         */
        public static FsGrepResult.WalkStoppedBy fromValue(String value) {
            FsGrepResult.WalkStoppedBy constant = CONSTANTS.get(value);
            if (constant == null) {
                throw new IllegalArgumentException(value);
            } else {
                return constant;
            }
        }

    }

}
