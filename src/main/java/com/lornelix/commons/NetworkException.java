package com.lornelix.commons;

/** This exception can be thrown (or extended) by all classes
 * that have problems with network comunication
 */
public class NetworkException extends MyException {

	/**
	 * Checked subclass of MyException, so catching MyException also catches this, unlike the
	 * RuntimeException types here.
	 */
	private static final long serialVersionUID = 5899414307313411163L;

	public NetworkException() {
        super();
    }

    public NetworkException(String message) {
        super(message);
    }

    public NetworkException(String message, Throwable cause) {
        super(message, cause);
    }

    public NetworkException(Throwable cause) {
        super(cause);
    }

}
