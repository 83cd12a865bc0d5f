/*
 * Exception for file handling errors, built on MyException, with or without a message.
 */
package com.lornelix.commons.io;

import com.lornelix.commons.MyException;

public class FileException extends MyException {
  private static final long serialVersionUID = -7204302025613941192L;
  public FileException() {}
  public FileException(String s) {
    super(s);
  }
}
