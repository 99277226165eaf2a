/*
 * Serializable source of a FormatRegistry for callers needing format lookups.
 */
package de.ixmedor.util.format;

import java.io.Serializable;

public interface FormatRegistryProvider extends Serializable {
    public FormatRegistry getRegistry();
}
