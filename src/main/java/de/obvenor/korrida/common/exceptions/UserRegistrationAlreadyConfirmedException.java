/*
 * Checked exception that carries no data of its own. The no-argument constructor leaves message
 * and cause null, and the others forward theirs.
 */
package de.obvenor.korrida.common.exceptions;

public class UserRegistrationAlreadyConfirmedException extends Exception {

  public UserRegistrationAlreadyConfirmedException() {
  }

  /**
   * @param message
   */
  public UserRegistrationAlreadyConfirmedException(String message) {
    super(message);
  }

  /**
   * @param message
   * @param cause
   */
  public UserRegistrationAlreadyConfirmedException(String message, Throwable cause) {
    super(message, cause);
  }

}
