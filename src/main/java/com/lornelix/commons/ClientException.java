/*
 * Checked exception for client-side failures, built empty or with a message passed straight to
 * MyException's protected constructors.
 */
package com.lornelix.commons;

/**
 * 客户端异常
 */
public class ClientException extends MyException {

	private static final long serialVersionUID = 1026926603612774707L;

	/**
     * 新建一个客户端异常
     */
    public ClientException() {
        super();
    }

    /**
     * 新建一个客户端异常
     * 
     * @param message 消息
     */
    public ClientException(String message) {
        super(message);
    }

}
