/*
 * Checked exception type whose constructors only delegate to Exception, passing along an optional
 * message and an optional cause.
 */
package de.obvenor.korrida.common.exceptions;

public class ProjectExistsException extends Exception {

  public ProjectExistsException() {
  }

  /**
   * @param message
   */
  public ProjectExistsException(String message) {
    super(message);
  }

  /**
   * @param message
   * @param cause
   */
  public ProjectExistsException(String message, Throwable cause) {
    super(message, cause);
  }

}
