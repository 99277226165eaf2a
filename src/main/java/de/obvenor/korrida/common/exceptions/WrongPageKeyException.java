/*
 * Checked exception holding only what Exception holds. Its constructors pass an optional message
 * and cause straight to the superclass.
 */
package de.obvenor.korrida.common.exceptions;

public class WrongPageKeyException extends Exception {

  public WrongPageKeyException() {
  }

  /**
   * @param message
   */
  public WrongPageKeyException(String message) {
    super(message);
  }

  /**
   * @param message
   * @param cause
   */
  public WrongPageKeyException(String message, Throwable cause) {
    super(message, cause);
  }

}
