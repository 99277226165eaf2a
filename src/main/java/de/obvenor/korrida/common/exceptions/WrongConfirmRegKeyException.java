/*
 * Checked exception with no fields. It offers three constructors that pass nothing, a message, or
 * a message and cause to Exception.
 */
package de.obvenor.korrida.common.exceptions;

public class WrongConfirmRegKeyException extends Exception {

  public WrongConfirmRegKeyException() {
  }

  /**
   * @param message
   */
  public WrongConfirmRegKeyException(String message) {
    super(message);
  }

  /**
   * @param message
   * @param cause
   */
  public WrongConfirmRegKeyException(String message, Throwable cause) {
    super(message, cause);
  }

}
