/*
 * Checked exception with three constructors. Each one forwards nothing, a message, or a message
 * with a cause to Exception.
 */
package de.obvenor.korrida.common.exceptions;

public class MissingPageKeyException extends Exception {

  public MissingPageKeyException() {
  }

  /**
   * @param message
   */
  public MissingPageKeyException(String message) {
    super(message);
  }

  /**
   * @param message
   * @param cause
   */
  public MissingPageKeyException(String message, Throwable cause) {
    super(message, cause);
  }

}
