/*
 * Unchecked exception for server failures, with empty, message, cause and message-plus-cause
 * constructors that each forward unchanged to RuntimeException, so no throws declaration is
 * required.
 */
package com.lornelix.commons;

/**
 * 服务器故障
 */
public class ServerRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 139196882996899943L;

	public ServerRuntimeException() {
        super();
    }

    public ServerRuntimeException(String txt) {
        super(txt);
    }

    public ServerRuntimeException(Throwable cause) {
        super(cause);
    }

    public ServerRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
