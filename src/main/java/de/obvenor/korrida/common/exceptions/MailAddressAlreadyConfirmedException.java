/*
 * Checked exception that adds no fields or behaviour. Its constructors only forward an optional
 * message and cause to the Exception constructors.
 */
package de.obvenor.korrida.common.exceptions;

public class MailAddressAlreadyConfirmedException extends Exception {

  public MailAddressAlreadyConfirmedException() {
  }

  /**
   * @param message
   */
  public MailAddressAlreadyConfirmedException(String message) {
    super(message);
  }

  /**
   * @param message
   * @param cause
   */
  public MailAddressAlreadyConfirmedException(String message, Throwable cause) {
    super(message, cause);
  }
}
