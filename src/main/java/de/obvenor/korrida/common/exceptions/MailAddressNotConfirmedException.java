/*
 * Checked exception carrying only what Exception holds. The constructors pass an optional message
 * and an optional cause to the superclass.
 */
package de.obvenor.korrida.common.exceptions;

public class MailAddressNotConfirmedException extends Exception {

  public MailAddressNotConfirmedException() {
  }

  /**
   * @param message
   */
  public MailAddressNotConfirmedException(String message) {
    super(message);
  }

  /**
   * @param message
   * @param cause
   */
  public MailAddressNotConfirmedException(String message, Throwable cause) {
    super(message, cause);
  }

}
