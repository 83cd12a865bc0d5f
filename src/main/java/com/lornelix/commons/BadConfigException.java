package com.lornelix.commons;

/**
 * 配置
 */
public class BadConfigException extends MyException {

	/**
	 * Checked exception, since MyException extends Exception; callers must catch or declare it.
	 */
	private static final long serialVersionUID = -7981748124923747460L;

	public BadConfigException() {
		super();
	}

	/**
	 * 创建带有指定详细消息的
	 * 
	 * @param message String
	 */
	public BadConfigException(String message) {
		super(message);
	}

	/**
	 * 用指定的原因 (Throwable) 创建新 配置
	 * 
	 * @param cause Throwable
	 */
	public BadConfigException(Throwable cause) {
		super(cause);
	}

	/**
	 * 用指定的详细消息和原因 (Throwable) 创建一个新
	 * 
	 * @param message String
	 * @param cause Throwable
	 */
	public BadConfigException(String message, Throwable cause) {
		super(message, cause);
	}

}
