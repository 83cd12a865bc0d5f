package com.lornelix.commons;

/** This exception can be thrown (or extended) by all classes
 *  that have problems with server comunication
 */
public class ServerException extends MyException {

    /**
     * Checked; shares only Exception and Throwable with ServerRuntimeException, so one narrow
     * catch does not cover both.
     */
    private static final long serialVersionUID = -1012831738623708540L;

    public ServerException() {
        super();
    }

    public ServerException(String message) {
        super(message);
    }

    public ServerException(Throwable cause) {
        super(cause);
    }

    public ServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
