/*
 * Outgoing reply pairing a request id with the captured output lines, set once through the
 * constructor.
 */
package dev.caldevik.models;

import dev.caldevik.shadow.gson.annotations.Expose;
import dev.caldevik.shadow.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Reply to EXECUTE_COMMAND: the lines the command printed.
 */
public class ExecuteCommandResponsePayload {

    @SerializedName("requestId")
    @Expose
    private UUID requestId;
    @SerializedName("messages")
    @Expose
    private List<String> messages = new ArrayList<String>();

    /**
     * No args constructor for use in serialization
     * 
     */
    public ExecuteCommandResponsePayload() {
    }

    public ExecuteCommandResponsePayload(UUID requestId, List<String> messages) {
        this.requestId = requestId;
        // Stores the caller's list itself, not a copy, so later changes to that list show up in
        // what is serialized.
        this.messages = messages;
    }

}
