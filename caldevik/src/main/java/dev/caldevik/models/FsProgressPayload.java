/*
 * Outgoing progress report for a pull, set once through the constructor: request id, bytes so far
 * and the announced total.
 */
package dev.caldevik.models;

import dev.caldevik.shadow.gson.annotations.Expose;
import dev.caldevik.shadow.gson.annotations.SerializedName;

/**
 * How far a running pull has got.
 */
public class FsProgressPayload {

    /**
     * A String here, where the command replies use a UUID.
     */
    @SerializedName("requestId")
    @Expose
    private String requestId;
    /**
     * Bytes received so far.
     */
    @SerializedName("bytes")
    @Expose
    private Long bytes;
    /**
     * The announced length, null when the bridge sent none.
     */
    @SerializedName("total")
    @Expose
    private Long total;

    /**
     * No args constructor for use in serialization
     * 
     */
    public FsProgressPayload() {
    }

    /**
     * Takes bytes before total. Both are Long, so swapping them still compiles.
     */
    public FsProgressPayload(String requestId, Long bytes, Long total) {
        this.requestId = requestId;
        this.bytes = bytes;
        this.total = total;
    }

}
