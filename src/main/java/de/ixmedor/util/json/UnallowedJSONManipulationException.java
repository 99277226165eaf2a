package de.ixmedor.util.json;

/**
 * exception indicating that an operation on a {@code JSONObject} value was not 
 * granted by the evaluation rule underlying {@code JSONManipulator} or the parent
 * value does not allow the value type to be manipulated, e.g., because it's no JSON container. 
 *
 */
public class UnallowedJSONManipulationException extends Exception {
  /**
   * A checked exception, so callers must catch or declare it. The constructors only forward to
   * Exception.
   */
  public UnallowedJSONManipulationException() {
  }

  public UnallowedJSONManipulationException(String message) {
    super(message);
  }

  public UnallowedJSONManipulationException(Throwable cause) {
    super(cause);
  }

  public UnallowedJSONManipulationException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * enableSuppression and writableStackTrace are passed to Exception and control suppressed
   * exceptions and stack trace capture.
   */
  public UnallowedJSONManipulationException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
    super(message, cause, enableSuppression, writableStackTrace);
  }
}
