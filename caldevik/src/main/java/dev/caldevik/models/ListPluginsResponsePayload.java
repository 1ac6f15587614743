/*
 * Reply that lists the server's plugins, tied to the request's id and written to JSON by Gson
 * through the annotated fields.
 */
package dev.caldevik.models;

import dev.caldevik.shadow.gson.annotations.Expose;
import dev.caldevik.shadow.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply to LIST_PLUGINS_REQUEST.
 */
public class ListPluginsResponsePayload {

    @SerializedName("requestId")
    @Expose
    private String requestId;
    /**
     * Empty rather than null after the no-arg constructor; the other constructor stores the
     * caller's list as given, null included.
     */
    @SerializedName("plugins")
    @Expose
    private List<Plugin> plugins = new ArrayList<Plugin>();

    /**
     * No args constructor for use in serialization
     * 
     */
    public ListPluginsResponsePayload() {
    }

    public ListPluginsResponsePayload(String requestId, List<Plugin> plugins) {
        this.requestId = requestId;
        this.plugins = plugins;
    }

}
