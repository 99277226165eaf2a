package net.quaratix.base;

/**
 * Interface for user information about an object server.
 */
public interface ObjectServerUserInterface {
    String getHostAddress();
    String getHostName();
    int getPort();
    String getName();
    boolean isLocal();
    /**
     * The process ID is a String, so its format is up to the implementation.
     */
    String getProcessID();
}
