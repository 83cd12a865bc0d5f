/*
 * Root unchecked exception of this package; a given cause is attached through initCause after
 * construction.
 */
package com.lornelix.commons.hsm;

public class HsmException extends RuntimeException {
	private static final long serialVersionUID = 128172382181L;

	public HsmException(String message) {
		super(message);
	}

	public HsmException(String message, Throwable cause) {
		super(message);
		this.initCause(cause);
	}
}
