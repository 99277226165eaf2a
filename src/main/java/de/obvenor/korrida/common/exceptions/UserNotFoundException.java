/*
 * Checked exception for a user that can't be found, with an optional message and cause.
 */
package de.obvenor.korrida.common.exceptions;

public class UserNotFoundException extends Exception {

  public UserNotFoundException() {
  }

  /**
   * @param message
   */
  public UserNotFoundException(String message) {
    super(message);
  }

  /**
   * @param message
   * @param cause
   */
  public UserNotFoundException(String message, Throwable cause) {
    super(message, cause);
  }

}
