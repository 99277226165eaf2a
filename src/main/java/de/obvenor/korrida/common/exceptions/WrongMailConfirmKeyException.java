/*
 * Checked exception, so any method that throws it must declare it. Its constructors forward the
 * message and cause to Exception.
 */
package de.obvenor.korrida.common.exceptions;

public class WrongMailConfirmKeyException extends Exception {

  public WrongMailConfirmKeyException() {
  }

  /**
   * @param message
   */
  public WrongMailConfirmKeyException(String message) {
    super(message);
  }

  /**
   * @param message
   * @param cause
   */
  public WrongMailConfirmKeyException(String message, Throwable cause) {
    super(message, cause);
  }

}
