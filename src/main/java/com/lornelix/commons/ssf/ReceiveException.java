/*
 * Exception that the receivers throw when a frame's header or payload arrives short or its length
 * is out of range.
 */
package com.lornelix.commons.ssf;

import com.lornelix.commons.MyException;

public class ReceiveException extends MyException {

	private static final long serialVersionUID = -3842486053917091900L;

	public ReceiveException() {
		super();
	}

	public ReceiveException(String message, Throwable ex) {
		super(message, ex);
	}

	public ReceiveException(String message) {
		super(message);
	}

	public ReceiveException(Throwable ex) {
		super(ex);
	}

}
