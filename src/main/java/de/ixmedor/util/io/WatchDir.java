/*
 * Watches one folder, or with recursive every folder that exists below it when the constructor
 * runs, through the default file system's watch service, and starts a thread (daemon or not, as
 * asked) that takes signalled keys one at a time. Each event's relative name is resolved against
 * the folder its key was registered for, then handed with the event's kind to the handler.
 * Overflow events are dropped, and a RuntimeException from the handler is logged so the loop goes
 * on. The thread ends when interrupted or when every key has become invalid, and then closes the
 * watch service.
 */
package de.ixmedor.util.io;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Watches a folder (and, if recursive, its sub folders) on its own thread and calls a
 * {@link WatchDirHandler} with each changed file and the kind of the change.
 */
public class WatchDir
{
   private static final Log log_ = LogFactory.getLog(WatchDir.class);

   private final WatchService watcher_;
   /**
    * Maps each registration key back to its folder, because an event's context is only a name
    * relative to that folder; it is written in the constructor before the thread starts.
    */
   private final Map<WatchKey, Path> keys_ = new HashMap<>();
   private final WatchDirHandler handler_;
   private final WatchEvent.Kind<?>[] kinds_;

   public WatchDir(Path dir, boolean recursive, boolean daemon, WatchDirHandler handler, WatchEvent.Kind<?>[] kinds) throws IOException
   {
      watcher_ = FileSystems.getDefault().newWatchService();
      handler_ = handler;
      kinds_ = kinds;
      if( recursive )
      {
         // try-with-resources closes the walk's stream, which holds open directory handles.
         try( Stream<Path> dirs = Files.walk(dir) )
         {
            for( Path d : (Iterable<Path>) dirs.filter(Files::isDirectory)::iterator )
               register(d);
         }
      }
      else
         register(dir);

      Thread t = new Thread(this::processEvents, "WatchDir " + dir);
      t.setDaemon(daemon);
      t.start();
   }

   private void register(Path dir) throws IOException
   {
      try
      {
         // If one registration fails, the watch service is closed and the exception rethrown, so a
         // half-built watcher never starts its thread.
         keys_.put(dir.register(watcher_, kinds_), dir);
      }
      catch( IOException e )
      {
         watcher_.close();
         throw e;
      }
   }

   private void processEvents()
   {
      while( true )
      {
         WatchKey key;
         try
         {
            key = watcher_.take();
         }
         catch( InterruptedException e )
         {
            break;
         }
         Path dir = keys_.get(key);
         for( WatchEvent<?> event : key.pollEvents() )
         {
            // An overflow carries no file name to resolve, so it is skipped.
            if( event.kind() == java.nio.file.StandardWatchEventKinds.OVERFLOW )
               continue;
            try
            {
               handler_.handle(dir.resolve((Path) event.context()), event.kind());
            }
            catch( RuntimeException e )
            {
               log_.error("Handling a change in " + dir + " failed.", e);
            }
         }
         // reset returns false once the key is invalid, for example when its folder is deleted;
         // the loop stops only after the last such key is removed.
         if( !key.reset() )
         {
            keys_.remove(key);
            if( keys_.isEmpty() )
               break;
         }
      }
      try
      {
         watcher_.close();
      }
      catch( IOException e )
      {
         // nothing more to release
      }
   }
}
