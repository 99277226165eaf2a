/*
 * Plain checked exception. The no-argument constructor leaves message and cause null, and the
 * other two forward theirs to Exception.
 */
package de.obvenor.korrida.common.exceptions;

public class WrongPasswordException extends Exception {

  public WrongPasswordException() {
  }

  /**
   * @param message
   */
  public WrongPasswordException(String message) {
    super(message);
  }

  /**
   * @param message
   * @param cause
   */
  public WrongPasswordException(String message, Throwable cause) {
    super(message, cause);
  }

}
