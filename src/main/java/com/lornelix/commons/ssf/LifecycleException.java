/*
 * Unchecked exception for lifecycle failures, so methods can throw it without declaring it.
 */
package com.lornelix.commons.ssf;

public class LifecycleException extends RuntimeException {

	private static final long serialVersionUID = -716601262710865886L;

	public LifecycleException() {
	}

	public LifecycleException(String message) {
		super(message);
	}

	public LifecycleException(Throwable ex) {
		super(ex);
	}

	public LifecycleException(String message, Throwable ex) {
		super(message, ex);
	}

}
