/*
 * Checked exception, so callers must catch or declare it. The constructors forward nothing, a
 * message, or a message and cause to Exception.
 */
package de.obvenor.korrida.common.exceptions;

public class UserHasNoLicenceException extends Exception {

  public UserHasNoLicenceException() {
  }

  /**
   * @param message
   */
  public UserHasNoLicenceException(String message) {
    super(message);
  }

  /**
   * @param message
   * @param cause
   */
  public UserHasNoLicenceException(String message, Throwable cause) {
    super(message, cause);
  }
}
