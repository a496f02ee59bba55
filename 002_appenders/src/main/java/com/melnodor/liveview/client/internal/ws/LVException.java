package com.melnodor.liveview.client.internal.ws;

/**
 * An error as the server writes it in JSON: {"code":..., "message":...}.
 */
public class LVException {
    private int code;
    private String message;

    public LVException() {
    }

    public LVException(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
