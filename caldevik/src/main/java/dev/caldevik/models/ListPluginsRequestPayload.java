/*
 * Request body for listing the server's plugins, filled by Gson from the incoming JSON; details
 * stays null when the request leaves it out.
 */
package dev.caldevik.models;

import dev.caldevik.shadow.gson.annotations.Expose;
import dev.caldevik.shadow.gson.annotations.SerializedName;

/**
 * Request body of LIST_PLUGINS_REQUEST.
 */
public class ListPluginsRequestPayload {

    @SerializedName("details")
    @Expose
    private Boolean details;

    /**
     * No args constructor for use in serialization
     * 
     */
    public ListPluginsRequestPayload() {
    }

    public Boolean getDetails() {
        return details;
    }

}
