/*
 * Plain checked exception. The no-argument form leaves message and cause null, and the others
 * forward what they are given.
 */
package de.obvenor.korrida.common.exceptions;

public class PageNotFoundException extends Exception {

  public PageNotFoundException() {
  }

  /**
   * @param message
   */
  public PageNotFoundException(String message) {
    super(message);
  }

  /**
   * @param message
   * @param cause
   */
  public PageNotFoundException(String message, Throwable cause) {
    super(message, cause);
  }

}
