/*
 * Unchecked service exception carrying a string code beside its message; only the constructors
 * taking a code argument replace the default.
 */
package com.lornelix.commons;

/**
 * 服务异常
 */
public class ServiceException extends RuntimeException {

	private static final long serialVersionUID = -5325393750013233893L;

	/**
	 * Kept when no code is given, e.g. new ServiceException("fail").getCode() returns "9999".
	 */
	private String code = "9999";

	public ServiceException() {
	}

	public ServiceException(String s) {
		super(s);
	}

	public ServiceException(String code, String s) {
		super(s);
		this.code = code;
	}

	public ServiceException(String code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public ServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public ServiceException(Throwable cause) {
		super(cause);
	}

	public String getCode() {
		return code;
	}

}
