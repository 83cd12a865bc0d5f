package com.lornelix.commons;

public class MyError extends Error{

	/**
	 * Base for this package's errors; because it extends Error rather than Exception, catch
	 * (Exception) blocks do not intercept it and methods need not declare it.
	 */
	private static final long serialVersionUID = 8693545037083531701L;

	/**
     * Constructs a new MyError with no detail message.
	 * 创建一个没有消息的
     */
    public MyError() {
        super();
    }

    /**
     * Constructs a new MyError with the specified detail message.
	 * 构造一个带有指定消息得
     *
     * @param   s   the detail message.
     */
    public MyError(String s) {
        super(s);
    }
    
    /**
     * Constructs a new MyError with the specified cause.
     *
     * @param   cause   the cause.
     */
    public MyError(Throwable cause) {
        super(cause);
    }

    /**
     * Constructs a new MyError with the specified detail message and cause.
     *
     * @param   message   the detail message.
     * @param   cause     the cause.
     */
    public MyError(String message,Throwable cause) {
        super(message,cause);
    }
}
