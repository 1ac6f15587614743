/*
 * Incoming command request. Gson fills it through the no-args constructor, so a key left out keeps
 * its initializer.
 */
package dev.caldevik.models;

import dev.caldevik.shadow.gson.annotations.Expose;
import dev.caldevik.shadow.gson.annotations.SerializedName;

/**
 * Request body of EXECUTE_COMMAND: the command and how long to keep capturing its output.
 */
public class ExecuteCommandPayload {

    @SerializedName("command")
    @Expose
    private String command;
    /**
     * True unless the request says otherwise.
     */
    @SerializedName("runAsConsole")
    @Expose
    private Boolean runAsConsole = true;
    /**
     * Has no initializer: when absent it is null, so it must be checked before unboxing.
     */
    @SerializedName("captureSeconds")
    @Expose
    private Double captureSeconds;

    /**
     * No args constructor for use in serialization
     * 
     */
    public ExecuteCommandPayload() {
    }

    public String getCommand() {
        return command;
    }

    public Boolean getRunAsConsole() {
        return runAsConsole;
    }

    public Double getCaptureSeconds() {
        return captureSeconds;
    }

}
