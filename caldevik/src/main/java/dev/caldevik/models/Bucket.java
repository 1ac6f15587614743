/*
 * Outgoing shape of one metrics bucket, filled through setters and written by Gson under the
 * annotated names. Nothing here reads it back.
 */
package dev.caldevik.models;

import dev.caldevik.shadow.gson.annotations.Expose;
import dev.caldevik.shadow.gson.annotations.SerializedName;

/**
 * One bucket of a metrics reply. avg, min and max are null where nothing was recorded.
 */
public class Bucket {

    @SerializedName("start")
    @Expose
    private String start;
    /**
     * Gson by default leaves null fields out of its output, so an empty bucket may carry no avg,
     * min or max keys at all.
     */
    @SerializedName("avg")
    @Expose
    private Double avg;
    @SerializedName("min")
    @Expose
    private Double min;
    @SerializedName("max")
    @Expose
    private Double max;
    /**
     * A whole-number count, unlike the Double values above.
     */
    @SerializedName("idleMinutes")
    @Expose
    private Long idleMinutes;

    /**
     * No args constructor for use in serialization
     * 
     */
    public Bucket() {
    }

    public void setStart(String start) {
        this.start = start;
    }

    public void setAvg(Double avg) {
        this.avg = avg;
    }

    public void setMin(Double min) {
        this.min = min;
    }

    public void setMax(Double max) {
        this.max = max;
    }

    public void setIdleMinutes(Long idleMinutes) {
        this.idleMinutes = idleMinutes;
    }

}
