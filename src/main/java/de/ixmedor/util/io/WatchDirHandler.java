/*
 * Callback that takes a directory path and a WatchEvent kind to handle.
 */
package de.ixmedor.util.io;

import java.nio.file.Path;
import java.nio.file.WatchEvent;

public interface WatchDirHandler
{
   public void handle(Path dir, WatchEvent.Kind<?> kind);      
}
