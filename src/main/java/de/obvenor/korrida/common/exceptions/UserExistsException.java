/*
 * Checked exception with no state of its own. Its constructors hand an optional message and cause
 * to Exception unchanged.
 */
package de.obvenor.korrida.common.exceptions;

public class UserExistsException extends Exception {

  public UserExistsException() {
  }

  /**
   * @param message
   */
  public UserExistsException(String message) {
    super(message);
  }

  /**
   * @param message
   * @param cause
   */
  public UserExistsException(String message, Throwable cause) {
    super(message, cause);
  }

}
