package dev.caldevik.fs;

import dev.caldevik.models.FsResponsePayload;

/** A request the file service refuses, with the code the bridge is answered with. */
public final class FsError extends Exception {

    private final FsResponsePayload.Code code;

    public FsError(FsResponsePayload.Code code, String message) {
        super(message);
        this.code = code;
    }

    public FsResponsePayload.Code code() {
        return code;
    }
}
