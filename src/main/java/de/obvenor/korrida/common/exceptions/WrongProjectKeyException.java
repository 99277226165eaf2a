/*
 * Checked exception that adds no behaviour of its own. Its constructors forward an optional
 * message and an optional cause to Exception.
 */
package de.obvenor.korrida.common.exceptions;

public class WrongProjectKeyException extends Exception {

  public WrongProjectKeyException() {
  }

  /**
   * @param message
   */
  public WrongProjectKeyException(String message) {
    super(message);
  }

  /**
   * @param message
   * @param cause
   */
  public WrongProjectKeyException(String message, Throwable cause) {
    super(message, cause);
  }

}
