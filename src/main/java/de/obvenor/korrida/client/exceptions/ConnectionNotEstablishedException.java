package de.obvenor.korrida.client.exceptions;

/**
 * An exception signalling that a connection has not been established.
 */
public class ConnectionNotEstablishedException extends Exception
{
  /**
   * Checked, so callers must catch or declare it; this form has no message.
   */
  public ConnectionNotEstablishedException() {}
  
  public ConnectionNotEstablishedException(String message) { super(message); }
  
  public ConnectionNotEstablishedException(String message, Throwable cause) { super(message, cause); }
}
