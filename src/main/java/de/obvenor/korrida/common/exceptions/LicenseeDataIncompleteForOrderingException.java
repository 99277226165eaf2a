/*
 * Plain checked exception type. The no-argument constructor leaves message and cause null, and the
 * other two pass what they get to Exception.
 */
package de.obvenor.korrida.common.exceptions;

public class LicenseeDataIncompleteForOrderingException extends Exception {

  public LicenseeDataIncompleteForOrderingException() {
  }

  /**
   * @param message
   */
  public LicenseeDataIncompleteForOrderingException(String message) {
    super(message);
  }

  /**
   * @param message
   * @param cause
   */
  public LicenseeDataIncompleteForOrderingException(String message, Throwable cause) {
    super(message, cause);
  }
}
