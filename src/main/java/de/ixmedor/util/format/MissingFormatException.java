package de.ixmedor.util.format;

/**
 * This exception may be thrown by {@link FormatRegistry} if no such format is
 * present nor it's parts exist to be combined.
 */
public class MissingFormatException extends FormatException {

    /**
     * Fixed serial version; change it only when the serialized form stops being compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * All constructors only pass their arguments on to FormatException.
     */
    public MissingFormatException() {
        super();
    }

    /**
     * @param message
     */
    public MissingFormatException(String message) {
        super(message);
    }

    /**
     * @param cause
     */
    public MissingFormatException(Throwable cause) {
        super(cause);
    }

    /**
     * @param message
     * @param cause
     */
    public MissingFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
