/*
 * Plain checked exception. Each constructor delegates to the matching Exception constructor, so
 * the message and cause behave exactly as there.
 */
package de.obvenor.korrida.common.exceptions;

public class UserNotLoggedInException extends Exception {

  public UserNotLoggedInException() {
  }

  /**
   * @param message
   */
  public UserNotLoggedInException(String message) {
    super(message);
  }

  /**
   * @param message
   * @param cause
   */
  public UserNotLoggedInException(String message, Throwable cause) {
    super(message, cause);
  }

}
