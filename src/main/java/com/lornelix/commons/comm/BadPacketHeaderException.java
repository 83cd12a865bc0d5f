package com.lornelix.commons.comm;

import com.lornelix.commons.MyException;

/**
 * Header-level packet error. The constructors only forward message and cause to MyException.
 */
public class BadPacketHeaderException extends MyException {

    /**
     * Kept fixed so serialized instances stay readable when the class is rebuilt.
     */
    private static final long serialVersionUID = 5979543316698311218L;

    public BadPacketHeaderException() {
    }

    public BadPacketHeaderException(String message, Throwable cause) {
        super(message, cause);
    }

    public BadPacketHeaderException(String message) {
        super(message);
    }

    public BadPacketHeaderException(Throwable cause) {
        super(cause);
    }

}
