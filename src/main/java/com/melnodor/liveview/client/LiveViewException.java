package com.melnodor.liveview.client;

import com.melnodor.sb.StreamBaseException;

/**
 * A LiveView error: a numeric code, its type when the code belongs to one, and a message.
 */
public class LiveViewException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    private final int errorCode;
    private final LiveViewExceptionType errorType;

    /**
     * A code and message that come from elsewhere, for example from a server's error answer. The
     * type is the one with this code, or null when no type has it.
     */
    public LiveViewException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
        this.errorType = LiveViewExceptionType.forCode(errorCode);
    }

    public LiveViewException(LiveViewExceptionType type, Object... params) {
        super(type.format(params));
        this.errorCode = type.getCode();
        this.errorType = type;
    }

    public LiveViewException(LiveViewExceptionType type, Throwable cause, Object... params) {
        super(type.format(params), cause);
        this.errorCode = type.getCode();
        this.errorType = type;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public LiveViewExceptionType getErrorType() {
        return errorType;
    }
}
