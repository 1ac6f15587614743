/*
 * Outgoing envelope for one file-system answer, filled positionally through the five-argument
 * constructor. Only the request id is read back.
 */
package dev.caldevik.models;

import dev.caldevik.shadow.gson.annotations.Expose;
import dev.caldevik.shadow.gson.annotations.SerializedName;

/**
 * The answer to one FS_REQUEST: ok with a result, or not ok with a code and a message.
 */
public class FsResponsePayload {

    @SerializedName("requestId")
    @Expose
    private String requestId;
    @SerializedName("ok")
    @Expose
    private Boolean ok;
    /**
     * Null when ok.
     */
    @SerializedName("code")
    @Expose
    private FsResponsePayload.Code code;
    /**
     * Human-readable text. PathJail builds it as a short sentence followed by the path that was
     * asked for.
     */
    @SerializedName("message")
    @Expose
    private String message;
    /**
     * Whatever the op returns, serialized by its runtime type; null when not ok.
     */
    @SerializedName("result")
    @Expose
    private Object result;

    /**
     * No args constructor for use in serialization
     * 
     */
    public FsResponsePayload() {
    }

    /**
     * result is typed Object, so anything passed there compiles, including a string meant for
     * message.
     */
    public FsResponsePayload(String requestId, Boolean ok, FsResponsePayload.Code code, String message, Object result) {
        this.requestId = requestId;
        this.ok = ok;
        this.code = code;
        this.message = message;
        this.result = result;
    }

    public String getRequestId() {
        return requestId;
    }

    /**
     * PathJail raises BAD_REQUEST for a path that can't be parsed, NOT_FOUND when the real path
     * can't be read, and OUTSIDE_ROOT for anything that leaves the root. Each wire name is pinned
     * by SerializedName, so a Java rename keeps the JSON value.
     */
    public enum Code {

        @SerializedName("DISABLED")
        DISABLED,
        @SerializedName("BAD_REQUEST")
        BAD_REQUEST,
        @SerializedName("NOT_FOUND")
        NOT_FOUND,
        @SerializedName("OUTSIDE_ROOT")
        OUTSIDE_ROOT,
        @SerializedName("INVALID_PATTERN")
        INVALID_PATTERN,
        @SerializedName("TRANSFER_FAILED")
        TRANSFER_FAILED,
        @SerializedName("INTERNAL")
        INTERNAL

    }

}
