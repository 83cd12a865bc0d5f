package com.lornelix.commons;

/**
 * Application Init
 */
public class ApplicationInitError extends MyError {

    /**
     * Subclass of MyError, itself an Error, so it is unchecked and is not caught by catch
     * (Exception) handlers.
     */
    private static final long serialVersionUID = -574345576262211512L;

    public ApplicationInitError() {
        super();
    }

    /**
     *
     * @param message String
     */
    public ApplicationInitError(String message) {
        super(message);
    }

    /**
     *
     * @param cause Throwable
     */
    public ApplicationInitError(Throwable cause) {
        super(cause);
    }

    /**
     *
     * @param message String
     * @param cause Throwable
     */
    public ApplicationInitError(String message, Throwable cause) {
        super(message, cause);
    }

}
