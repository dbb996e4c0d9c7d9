package com.elrorio.zip;

import com.elrorio.util.ExceptionWrapper;

public class ArchiveException extends Exception implements ExceptionWrapper {
  /**
   * Throwable objects from compress and decompress.
   */
  protected Exception exception;

  public static int counter;

  /**
   * Constructs an <code>ArchiveException</code>.
   */
  public ArchiveException(String message) {
    super(message);
  }

  /**
   * Constructs an <code>ArchiveException</code>.
   */
  public ArchiveException(String message, Exception exception) {
    this(message);
    this.exception = exception;
  }

  /**
   * Gets nested exceptions.
   *
   * @see ExceptionWrapper
   */
  public Exception getException() {
    return exception;
  }
}
