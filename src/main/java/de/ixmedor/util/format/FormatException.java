package de.ixmedor.util.format;

/**
 * Thrown by {@link FormatRegistry} if a format can't be obtained or applied.
 */
public class FormatException extends Exception {

    /**
     * A fixed value keeps serialized instances readable as long as the class keeps its shape.
     */
    private static final long serialVersionUID = 1L;

    public FormatException() {
        super();
    }

    public FormatException(String message) {
        super(message);
    }

    public FormatException(Throwable cause) {
        super(cause);
    }

    public FormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
