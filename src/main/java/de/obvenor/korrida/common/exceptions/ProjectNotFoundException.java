/*
 * Checked exception that callers must catch or declare. It adds no fields, and its constructors
 * forward a message and cause to Exception.
 */
package de.obvenor.korrida.common.exceptions;

public class ProjectNotFoundException extends Exception {

  public ProjectNotFoundException() {
  }

  /**
   * @param message
   */
  public ProjectNotFoundException(String message) {
    super(message);
  }

  /**
   * @param message
   * @param cause
   */
  public ProjectNotFoundException(String message, Throwable cause) {
    super(message, cause);
  }

}
