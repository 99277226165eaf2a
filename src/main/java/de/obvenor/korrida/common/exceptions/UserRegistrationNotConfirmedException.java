/*
 * Checked exception that callers must catch or declare. Its constructors forward an optional
 * message and an optional cause to Exception unchanged.
 */
package de.obvenor.korrida.common.exceptions;

public class UserRegistrationNotConfirmedException extends Exception {

  public UserRegistrationNotConfirmedException() {
  }

  /**
   * @param message
   */
  public UserRegistrationNotConfirmedException(String message) {
    super(message);
  }

  /**
   * @param message
   * @param cause
   */
  public UserRegistrationNotConfirmedException(String message, Throwable cause) {
    super(message, cause);
  }

}
