/*
 * MyException subtype for a response that is not acceptable, built with or without a message.
 */
package com.lornelix.commons.comm;

import com.lornelix.commons.MyException;

public class IllegalResponseException extends MyException {

    private static final long serialVersionUID = 2718906768740322452L;

    public IllegalResponseException() {
    }

    public IllegalResponseException(String message) {
        super(message);
    }

}
