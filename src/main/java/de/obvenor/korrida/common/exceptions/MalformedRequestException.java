/*
 * Checked exception, so any method that throws it must declare it. Its constructors forward an
 * optional message and cause to Exception.
 */
package de.obvenor.korrida.common.exceptions;

public class MalformedRequestException extends Exception {

  public MalformedRequestException() {
  }

  /**
   * @param message
   */
  public MalformedRequestException(String message) {
    super(message);
  }

  /**
   * @param message
   * @param cause
   */
  public MalformedRequestException(String message, Throwable cause) {
    super(message, cause);
  }

}
