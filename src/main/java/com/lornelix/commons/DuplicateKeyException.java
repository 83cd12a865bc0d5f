/*
 * Checked exception for a duplicate key, built empty or with a message forwarded to MyException's
 * protected constructors.
 */
package com.lornelix.commons;

/**
 * 重复
 */
public class DuplicateKeyException extends MyException {

	private static final long serialVersionUID = -9046253189972125812L;

    public DuplicateKeyException() {
        super();
    }

    /**
     * 
     * @param txt String
     */
    public DuplicateKeyException(String txt) {
        super(txt);
    }

}
