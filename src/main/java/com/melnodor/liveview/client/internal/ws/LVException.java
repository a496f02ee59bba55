package com.melnodor.liveview.client.internal.ws;

/**
 * An error as the server writes it in JSON: {"code":..., "message":...}.
 */
public class LVException {
    private final int code;
    private final String message;

    public LVException(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
