/*
 * Unchecked HsmException that can carry an error code string next to the message and an optional
 * cause, read back through getErrorCode.
 */
package com.lornelix.commons.hsm;

public class HsmCmdFailException extends HsmException {
	private static final long serialVersionUID = -8801788676356365468L;
	/**
	 * Stays empty unless an errorCode constructor sets it; such a constructor stores a null code
	 * as given.
	 */
	private String errorCode = "";

	public HsmCmdFailException(String message) {
		super(message);
	}

	public HsmCmdFailException(String errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public HsmCmdFailException(String errorCode, String message, Throwable cause) {
		super(message);
		this.errorCode = errorCode;
		this.initCause(cause);
	}

	public HsmCmdFailException(String message, Throwable cause) {
		super(message);
		this.initCause(cause);
	}

	public String getErrorCode() {
		return this.errorCode;
	}
}
