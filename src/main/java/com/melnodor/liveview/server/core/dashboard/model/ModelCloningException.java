package com.melnodor.liveview.server.core.dashboard.model;

/**
 * Captures exceptions encountered in cloning of individual
 * model encountered while reading or writing JSON.
 * 
 *
 * @see ModelCloner
 */
public class ModelCloningException extends Exception {

	/**
	 * Fixed value so serialized instances stay compatible across builds of this class.
	 */
	private static final long serialVersionUID = -5103017524266434616L;

	/**
     * Constructs a new <code>ModelCloningException</code>.
     */
    public ModelCloningException() {
        // Checked exception, so callers of ModelCloner.clone must handle or declare it. The
        // constructors mirror those of Exception.
        super();
    }

    /**
     * Constructs a new <code>ModelCloningException</code> with a detail message.
     *
     * @param message Detail of the exception.
     */
    public ModelCloningException(String message) {
        super(message);
    }

    /**
     * Constructs a new <code>ModelCloningException</code> with a cause.
     *
     * @param cause Cause of the exception.
     */
    public ModelCloningException(Throwable cause) {
    	super(cause);
    }

    /**
     * Constructs a new <code>ModelCloningException</code> with
     * a detail message and a cause.
     *
     * @param message Detail of the exception.
     * @param cause Cause of the exception.
     */
    public ModelCloningException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs a new <code>ModelCloningException</code> with
     * a detail message, a cause, suppression enabled or disabled, and writable stack trace enabled or disabled.
     *
     * @param message Detail of the exception.
     * @param cause Cause of the exception.
     * @param enableSuppression Enables exception suppression or not.
     * @param writableStackTrace Enables stack trace information to be filled if set to true.
     */
    public ModelCloningException(String message, Throwable cause,
            boolean enableSuppression, boolean writableStackTrace) {
        // A false writableStackTrace skips capturing the stack. A false enableSuppression drops
        // suppressed exceptions added later.
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
