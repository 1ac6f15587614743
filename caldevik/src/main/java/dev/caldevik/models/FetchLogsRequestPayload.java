/*
 * Incoming log request with getters only. Keys that a request leaves out keep the defaults below.
 */
package dev.caldevik.models;

import dev.caldevik.shadow.gson.annotations.Expose;
import dev.caldevik.shadow.gson.annotations.SerializedName;

/**
 * Request body of FETCH_LOGS_REQUEST: how many of the newest lines, and how many of the oldest of those to leave out.
 */
public class FetchLogsRequestPayload {

    /**
     * 100 lines unless the request sets tail.
     */
    @SerializedName("tail")
    @Expose
    private Long tail = 100L;
    /**
     * 0 unless the request sets head.
     */
    @SerializedName("head")
    @Expose
    private Long head = 0L;

    /**
     * No args constructor for use in serialization
     * 
     */
    public FetchLogsRequestPayload() {
    }

    public Long getTail() {
        return tail;
    }

    public Long getHead() {
        return head;
    }

}
