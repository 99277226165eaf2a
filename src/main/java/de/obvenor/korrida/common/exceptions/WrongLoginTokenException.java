/*
 * Checked exception type. Each of its constructors only delegates to Exception, forwarding an
 * optional message and an optional cause unchanged.
 */
package de.obvenor.korrida.common.exceptions;

public class WrongLoginTokenException extends Exception {

  public WrongLoginTokenException() {
  }

  /**
   * @param message
   */
  public WrongLoginTokenException(String message) {
    super(message);
  }

  /**
   * @param message
   * @param cause
   */
  public WrongLoginTokenException(String message, Throwable cause) {
    super(message, cause);
  }

}
