/*
 * Envelope for every frame between plugin and bridge: a UUID id, an epoch-millisecond timestamp, a
 * direction, an action and a free-form payload. The all-args constructor builds outgoing frames,
 * and the no-arg one lets Gson fill the fields when a frame is read.
 */
package dev.caldevik.models;

import dev.caldevik.shadow.gson.annotations.Expose;
import dev.caldevik.shadow.gson.annotations.SerializedName;

import java.util.UUID;

/**
 * One frame between the plugin and the bridge. The bridge's requests name their action; every reply
 * the plugin sends goes TO_BRIDGE with one of the response actions.
 */
public class MessageEnvelope {

    @SerializedName("messageId")
    @Expose
    private UUID messageId;
    /**
     * Milliseconds since the epoch.
     */
    @SerializedName("timestamp")
    @Expose
    private Double timestamp;
    @SerializedName("direction")
    @Expose
    private MessageEnvelope.Direction direction;
    /**
     * Null for a request action that isn't one of the response names below.
     */
    @SerializedName("action")
    @Expose
    private MessageEnvelope.Action action;
    /**
     * Any model object, such as one of the response payloads; typed Object so one envelope class
     * carries every action.
     */
    @SerializedName("payload")
    @Expose
    private Object payload;

    /**
     * No args constructor for use in serialization
     * 
     */
    public MessageEnvelope() {
    }

    public MessageEnvelope(UUID messageId, Double timestamp, MessageEnvelope.Direction direction, MessageEnvelope.Action action, Object payload) {
        this.messageId = messageId;
        this.timestamp = timestamp;
        this.direction = direction;
        this.action = action;
        this.payload = payload;
    }

    public UUID getMessageId() {
        return messageId;
    }

    /**
     * Only TO_BRIDGE exists, so a frame read with any other direction name leaves this field null
     * under Gson's enum handling.
     */
    public enum Direction {

        @SerializedName("TO_BRIDGE")
        TO_BRIDGE

    }

    /**
     * Each constant's serialized name equals its Java name, so the wire text and the constant
     * always match.
     */
    public enum Action {

        @SerializedName("PLUGIN_HEALTH")
        PLUGIN_HEALTH,
        @SerializedName("EXECUTE_COMMAND_RESPONSE")
        EXECUTE_COMMAND_RESPONSE,
        @SerializedName("FETCH_LOGS_RESPONSE")
        FETCH_LOGS_RESPONSE,
        @SerializedName("GET_SERVER_STATUS_RESPONSE")
        GET_SERVER_STATUS_RESPONSE,
        @SerializedName("LIST_PLUGINS_RESPONSE")
        LIST_PLUGINS_RESPONSE,
        @SerializedName("GET_SERVER_ENVIRONMENT_RESPONSE")
        GET_SERVER_ENVIRONMENT_RESPONSE,
        @SerializedName("METRICS_QUERY_RESPONSE")
        METRICS_QUERY_RESPONSE,
        @SerializedName("FS_RESPONSE")
        FS_RESPONSE,
        @SerializedName("FS_PROGRESS")
        FS_PROGRESS

    }

}
