package com.lornelix.commons;

/**
 *  异常
 */
public class MyException extends Exception{

	/**
	 * Checked base for this package's exceptions. Its constructors are protected, so instances are
	 * created only through subclasses or from within this package.
	 */
	private static final long serialVersionUID = -2649259391178664104L;

	/**
     * Constructs a new MyException with no detail message.
	 * 创建一个没有消息的
     */
    protected MyException() {
        super();
    }

    /**
     * Constructs a new MyException with the specified detail message.
	 * 构造一个带有指定消息得
     *
     * @param   s   the detail message.
     */
    protected MyException(String s) {
        super(s);
    }
    
    /**
     * Constructs a new MyException with the specified cause.
     *
     * @param   cause   the cause.
     */
    protected MyException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructs a new MyException with the specified detail message and cause.
     *
     * @param   message   the detail message.
     * @param   cause     the cause.
     */
    protected MyException(String message,Throwable cause) {
        super(message,cause);
    }

}
