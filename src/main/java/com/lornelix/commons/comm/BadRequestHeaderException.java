package com.lornelix.commons.comm;

import com.lornelix.commons.MyException;

/**
 * Request header error. It carries only an optional message.
 */
public class BadRequestHeaderException extends MyException {

    private static final long serialVersionUID = -2267458306625676895L;

    public BadRequestHeaderException() {
    }

    public BadRequestHeaderException(String message) {
        super(message);
    }

}
