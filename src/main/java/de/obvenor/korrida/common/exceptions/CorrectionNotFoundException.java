/*
 * Checked exception that callers must catch or declare. Its constructors hand an optional message
 * and cause straight to Exception.
 */
package de.obvenor.korrida.common.exceptions;

public class CorrectionNotFoundException extends Exception {

  public CorrectionNotFoundException() {
  }

  /**
   * @param message
   */
  public CorrectionNotFoundException(String message) {
    super(message);
  }

  /**
   * @param message
   * @param cause
   */
  public CorrectionNotFoundException(String message, Throwable cause) {
    super(message, cause);
  }

}
