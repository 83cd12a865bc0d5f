/*
 * Unchecked HsmException subtype with message-only and message-plus-cause constructors; it adds no
 * state of its own.
 */
package com.lornelix.commons.hsm;

public class HsmCommException extends HsmException {
	private static final long serialVersionUID = -7066555429074158311L;

	public HsmCommException(String message) {
		super(message);
	}

	public HsmCommException(String message, Throwable cause) {
		super(message);
		this.initCause(cause);
	}
}
