/*
 * Holds three optional, boxed values, a series choice, an hours count and a step in minutes, that
 * Gson maps to and from JSON through the @SerializedName keys. Callers set them through the
 * constructor or setters, with no range checks. equals and hashCode compare the three values, and
 * the nested enum converts between its constants and wire strings.
 */
package dev.caldevik.models;

import dev.caldevik.shadow.gson.annotations.Expose;
import dev.caldevik.shadow.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class MetricsQueryRequestPayload {

    @SerializedName("series")
    @Expose
    private MetricsQueryRequestPayload.Series series;
    /**
     * hours is an Integer and stepMinutes a Long, so the constructor needs a long argument such as
     * 5L for the step. Neither is checked, so zero or negative values pass through unchanged.
     */
    @SerializedName("hours")
    @Expose
    private Integer hours;
    @SerializedName("stepMinutes")
    @Expose
    private Long stepMinutes;

    /**
     * No args constructor for use in serialization
     * 
     */
    public MetricsQueryRequestPayload() {
    }

    /**
     * Stores the three values as given; a null leaves that field unset and printed as <null>.
     */
    public MetricsQueryRequestPayload(MetricsQueryRequestPayload.Series series, Integer hours, Long stepMinutes) {
        this.series = series;
        this.hours = hours;
        this.stepMinutes = stepMinutes;
    }

    /**
     * 
     * @return
     *     The series
     */
    public MetricsQueryRequestPayload.Series getSeries() {
        return series;
    }

    /**
     * 
     * @param series
     *     The series
     */
    public void setSeries(MetricsQueryRequestPayload.Series series) {
        this.series = series;
    }

    /**
     * 
     * @return
     *     The hours
     */
    public Integer getHours() {
        return hours;
    }

    /**
     * 
     * @param hours
     *     The hours
     */
    public void setHours(Integer hours) {
        this.hours = hours;
    }

    /**
     * 
     * @return
     *     The stepMinutes
     */
    public Long getStepMinutes() {
        return stepMinutes;
    }

    /**
     * 
     * @param stepMinutes
     *     The stepMinutes
     */
    public void setStepMinutes(Long stepMinutes) {
        this.stepMinutes = stepMinutes;
    }

    /**
     * Series prints its wire value, so a payload reads like
     * "dev.caldevik.models.MetricsQueryRequestPayload@<hex>[series=worst_tick,hours=24,stepMinutes=5]",
     * with <null> for unset fields.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(MetricsQueryRequestPayload.class.getName()).append('@').append(Integer.toHexString(System.identityHashCode(this))).append('[');
        sb.append("series");
        sb.append('=');
        sb.append(((this.series == null)?"<null>":this.series));
        sb.append(',');
        sb.append("hours");
        sb.append('=');
        sb.append(((this.hours == null)?"<null>":this.hours));
        sb.append(',');
        sb.append("stepMinutes");
        sb.append('=');
        sb.append(((this.stepMinutes == null)?"<null>":this.stepMinutes));
        sb.append(',');
        if (sb.charAt((sb.length()- 1)) == ',') {
            sb.setCharAt((sb.length()- 1), ']');
        } else {
            sb.append(']');
        }
        return sb.toString();
    }

    @Override
    public int hashCode() {
        int result = 1;
        // Worked example: series null, hours 24 and stepMinutes 5 give 31 * 1 + 0 = 31, then 31 *
        // 31 + 24 = 985, then 985 * 31 + 5 = 30540, since Integer and Long of small values hash to
        // the value itself.
        result = ((result* 31)+((this.series == null)? 0 :this.series.hashCode()));
        result = ((result* 31)+((this.hours == null)? 0 :this.hours.hashCode()));
        result = ((result* 31)+((this.stepMinutes == null)? 0 :this.stepMinutes.hashCode()));
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof MetricsQueryRequestPayload) == false) {
            return false;
        }
        MetricsQueryRequestPayload rhs = ((MetricsQueryRequestPayload) other);
        // Each field matches when both sides are the same reference, including both null, or when
        // this side is non-null and equals the other. Series constants are singletons, so that
        // field in effect compares by identity.
        return ((((this.series == rhs.series)||((this.series!= null)&&this.series.equals(rhs.series)))&&((this.hours == rhs.hours)||((this.hours!= null)&&this.hours.equals(rhs.hours))))&&((this.stepMinutes == rhs.stepMinutes)||((this.stepMinutes!= null)&&this.stepMinutes.equals(rhs.stepMinutes))));
    }

    public enum Series {

        @SerializedName("tps")
        TPS("tps"),
        @SerializedName("players")
        PLAYERS("players"),
        @SerializedName("memory")
        MEMORY("memory"),
        @SerializedName("worst_tick")
        WORST_TICK("worst_tick");
        private final String value;
        private final static Map<String, MetricsQueryRequestPayload.Series> CONSTANTS = new HashMap<String, MetricsQueryRequestPayload.Series>();

        static {
            for (MetricsQueryRequestPayload.Series c: values()) {
                CONSTANTS.put(c.value, c);
            }
        }

        private Series(String value) {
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
         * Exact, case-sensitive lookup: memory gives MEMORY, while MEMORY, worst-tick or null
         * throws IllegalArgumentException carrying the input.
         */
        public static MetricsQueryRequestPayload.Series fromValue(String value) {
            MetricsQueryRequestPayload.Series constant = CONSTANTS.get(value);
            if (constant == null) {
                throw new IllegalArgumentException(value);
            } else {
                return constant;
            }
        }

    }

}
