/*
 * Unchecked exception base offering the four standard Throwable constructor forms, so callers need
 * no throws clause; each constructor forwards directly to RuntimeException.
 */
package com.lornelix.commons;

/**
 * MyRuntimeException
 */
public class MyRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 7930274646148866398L;

	public MyRuntimeException() {
        super();
    }

    public MyRuntimeException(String txt) {
        super(txt);
    }

    public MyRuntimeException(Throwable cause) {
        super(cause);
    }

    public MyRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

}
