/*
 * Service exception for failures while handling a request, with optional error code and cause.
 */
package com.lornelix.commons.ssf;

import com.lornelix.commons.ServiceException;

public class HandleException extends ServiceException {

	private static final long serialVersionUID = -2082628819066234532L;

	public HandleException() {
		super();
	}

	public HandleException(String message) {
		super(message);
	}

	/**
	 * Note the order swap: this takes message then code, but the superclass is given the code
	 * first.
	 */
	public HandleException(String message, String errorCode) {
		super(errorCode, message);
	}

	public HandleException(Throwable ex) {
		super(ex);
	}

	public HandleException(String message, Throwable ex) {
		super(message, ex);
	}

	public HandleException(String message, String errorCode, Throwable ex) {
		super(errorCode, message, ex);
	}

}
