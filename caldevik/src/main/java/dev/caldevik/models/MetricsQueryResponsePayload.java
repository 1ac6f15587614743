/*
 * Reply to a metrics query, filled through setters by the code that answers the query and then
 * serialized by Gson. Every field starts null except buckets, which starts as an empty list, so a
 * reply that sets nothing still carries an empty bucket list.
 */
package dev.caldevik.models;

import dev.caldevik.shadow.gson.annotations.Expose;
import dev.caldevik.shadow.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply to METRICS_QUERY_REQUEST: one series in buckets of stepMinutes, times in UTC ISO-8601.
 */
public class MetricsQueryResponsePayload {

    @SerializedName("requestId")
    @Expose
    private String requestId;
    @SerializedName("enabled")
    @Expose
    private Boolean enabled;
    @SerializedName("series")
    @Expose
    private String series;
    @SerializedName("unit")
    @Expose
    private String unit;
    @SerializedName("zone")
    @Expose
    private String zone;
    /**
     * Width of each bucket in minutes; a Long that stays null until setStepMinutes is called.
     */
    @SerializedName("stepMinutes")
    @Expose
    private Long stepMinutes;
    @SerializedName("buckets")
    @Expose
    private List<Bucket> buckets = new ArrayList<Bucket>();
    @SerializedName("recordedSince")
    @Expose
    private String recordedSince;

    /**
     * No args constructor for use in serialization
     * 
     */
    public MetricsQueryResponsePayload() {
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public void setSeries(String series) {
        this.series = series;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public void setStepMinutes(Long stepMinutes) {
        this.stepMinutes = stepMinutes;
    }

    /**
     * Replaces the default empty list with the caller's list; passing null leaves the reply with
     * no buckets.
     */
    public void setBuckets(List<Bucket> buckets) {
        this.buckets = buckets;
    }

    public void setRecordedSince(String recordedSince) {
        this.recordedSince = recordedSince;
    }

}
