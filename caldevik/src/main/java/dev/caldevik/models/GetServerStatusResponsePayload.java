/*
 * Outgoing server status snapshot: tick rate, player counts, memory in megabytes and uptime in
 * seconds, set once through the constructor.
 */
package dev.caldevik.models;

import dev.caldevik.shadow.gson.annotations.Expose;
import dev.caldevik.shadow.gson.annotations.SerializedName;

/**
 * Reply to GET_SERVER_STATUS_REQUEST. tps is null where the host has no tick source.
 */
public class GetServerStatusResponsePayload {

    @SerializedName("requestId")
    @Expose
    private String requestId;
    @SerializedName("tps")
    @Expose
    private Double tps;
    /**
     * Player counts are whole Longs, while memory and uptime are Doubles that may carry fractions.
     */
    @SerializedName("onlinePlayers")
    @Expose
    private Long onlinePlayers;
    @SerializedName("maxPlayers")
    @Expose
    private Long maxPlayers;
    @SerializedName("usedMemoryMb")
    @Expose
    private Double usedMemoryMb;
    @SerializedName("maxMemoryMb")
    @Expose
    private Double maxMemoryMb;
    @SerializedName("uptimeSeconds")
    @Expose
    private Double uptimeSeconds;

    /**
     * No args constructor for use in serialization
     * 
     */
    public GetServerStatusResponsePayload() {
    }

    /**
     * Parameters follow field order. The Double values around the player counts are easy to swap,
     * because the compiler sees no difference between them.
     */
    public GetServerStatusResponsePayload(String requestId, Double tps, Long onlinePlayers, Long maxPlayers, Double usedMemoryMb, Double maxMemoryMb, Double uptimeSeconds) {
        this.requestId = requestId;
        this.tps = tps;
        this.onlinePlayers = onlinePlayers;
        this.maxPlayers = maxPlayers;
        this.usedMemoryMb = usedMemoryMb;
        this.maxMemoryMb = maxMemoryMb;
        this.uptimeSeconds = uptimeSeconds;
    }

}
