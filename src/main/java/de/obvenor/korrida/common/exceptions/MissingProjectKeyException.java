/*
 * Checked exception that stores nothing beyond Exception itself. Its constructors forward an
 * optional message and cause to the superclass unchanged.
 */
package de.obvenor.korrida.common.exceptions;

public class MissingProjectKeyException extends Exception {

  public MissingProjectKeyException() {
  }

  /**
   * @param message
   */
  public MissingProjectKeyException(String message) {
    super(message);
  }

  /**
   * @param message
   * @param cause
   */
  public MissingProjectKeyException(String message, Throwable cause) {
    super(message, cause);
  }

}
