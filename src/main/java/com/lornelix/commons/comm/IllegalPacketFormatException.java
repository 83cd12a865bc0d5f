/*
 * MyException subtype for bytes on the wire that do not match the expected packet layout, with the
 * usual four constructors.
 */
package com.lornelix.commons.comm;

import com.lornelix.commons.MyException;

public class IllegalPacketFormatException extends MyException {

    private static final long serialVersionUID = -2551250706294616975L;

    public IllegalPacketFormatException() {
    }

    public IllegalPacketFormatException(String message, Throwable cause) {
        super(message, cause);
    }

    public IllegalPacketFormatException(String message) {
        super(message);
    }

    public IllegalPacketFormatException(Throwable cause) {
        super(cause);
    }

}
