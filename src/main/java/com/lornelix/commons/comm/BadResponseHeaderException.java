package com.lornelix.commons.comm;

import com.lornelix.commons.MyException;

/**
 * Response header error. It carries only an optional message.
 */
public class BadResponseHeaderException extends MyException {

    private static final long serialVersionUID = 9200922132499804786L;

    public BadResponseHeaderException() {
    }

    public BadResponseHeaderException(String message) {
        super(message);
    }

}
