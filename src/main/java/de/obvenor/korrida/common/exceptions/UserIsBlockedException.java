/*
 * Checked exception that only wraps Exception. Its three constructors pass an optional message and
 * an optional cause straight up.
 */
package de.obvenor.korrida.common.exceptions;

public class UserIsBlockedException extends Exception {

  public UserIsBlockedException() {
  }

  /**
   * @param message
   */
  public UserIsBlockedException(String message) {
    super(message);
  }

  /**
   * @param message
   * @param cause
   */
  public UserIsBlockedException(String message, Throwable cause) {
    super(message, cause);
  }

}
