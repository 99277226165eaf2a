/*
 * Checked exception with an optional message and cause; its deprecated marking makes compilers
 * warn wherever it is used.
 */
package de.obvenor.korrida.client.exceptions;

/**
 * An exception signalling a disconnection.
 */
@Deprecated
public class DisconnectedException extends Exception
{
  public DisconnectedException() {}
  
  public DisconnectedException(String message) { super(message); }
  
  public DisconnectedException(String message, Throwable cause) { super(message, cause); }
}
