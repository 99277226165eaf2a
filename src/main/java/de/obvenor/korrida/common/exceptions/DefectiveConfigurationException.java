/*
 * Checked exception with no state of its own. Each constructor forwards its message, or its
 * message and cause, unchanged to Exception.
 */
package de.obvenor.korrida.common.exceptions;

public class DefectiveConfigurationException extends Exception {

  public DefectiveConfigurationException() {
  }

  /**
   * @param message
   */
  public DefectiveConfigurationException(String message) {
    super(message);
  }

  /**
   * @param message
   * @param cause
   */
  public DefectiveConfigurationException(String message, Throwable cause) {
    super(message, cause);
  }
}
