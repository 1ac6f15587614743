/*
 * Outgoing log reply, set once through the constructor and read by Gson straight from the fields.
 */
package dev.caldevik.models;

import dev.caldevik.shadow.gson.annotations.Expose;
import dev.caldevik.shadow.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Reply to FETCH_LOGS_REQUEST: the slice of the server log, in file order.
 */
public class FetchLogsResponsePayload {

    @SerializedName("requestId")
    @Expose
    private UUID requestId;
    /**
     * Starts empty for an instance built by the no-args constructor.
     */
    @SerializedName("logs")
    @Expose
    private List<String> logs = new ArrayList<String>();

    /**
     * No args constructor for use in serialization
     * 
     */
    public FetchLogsResponsePayload() {
    }

    public FetchLogsResponsePayload(UUID requestId, List<String> logs) {
        this.requestId = requestId;
        // Keeps the given list itself rather than a copy.
        this.logs = logs;
    }

}
