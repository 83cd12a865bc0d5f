/*
 * MyException subtype for a request that is not acceptable, built with or without a message.
 */
package com.lornelix.commons.comm;

import com.lornelix.commons.MyException;

public class IllegalRequestException extends MyException {

    private static final long serialVersionUID = 3725320390820643959L;

    public IllegalRequestException() {
    }

    public IllegalRequestException(String message) {
        super(message);
    }

}
