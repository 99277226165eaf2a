/*
 * Reads and writes whole files, byte arrays, text and streams by moving data through 256 KiB
 * direct buffers borrowed from a shared static pool. Each transfer method takes one buffer from
 * memoryPool_, loops until the source is exhausted, and returns the buffer in a finally block, so
 * it goes back even when an exception is thrown. The text methods encode or decode and then
 * delegate to the byte methods. The File overloads open streams and hand their channels to the
 * channel methods, which close those channels themselves. useMemoryPool swaps the shared pool for
 * all later calls.
 */
package de.ixmedor.util.io;

import de.ixmedor.util.pool.Pool;
import de.ixmedor.util.pool.PoolElementManager;
import de.ixmedor.util.pool.PoolElementProvisionException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * File helpers built on channels and a pool of direct buffers.
 *
 */
public abstract class NIO
{
   private static final Log log_ = LogFactory.getLog(NIO.class);
   
   /**
    * Shared by every transfer method. It is replaced through useMemoryPool and stays unset if
    * building the default pool fails.
    */
   private static Pool<ByteBuffer> memoryPool_;
   
   static 
   {
      Pool.Builder<ByteBuffer> builder = Pool.<ByteBuffer>builder();
      
      try 
      {
         memoryPool_ = builder.bound(32)
                              .ideal(32)
                              .elementManager(new PoolElementManager<ByteBuffer>()
                              {
                                @Override
                                public ByteBuffer provideNewElement() 
                                {
                                  // Each pooled element is a 256 KiB direct buffer, so one chunk
                                  // moves at most 262144 bytes per pass.
                                  return ByteBuffer.allocateDirect(256 * 1024);
                                }
      
                                @Override
                                public void reset(ByteBuffer element) 
                                {
                                  // Clearing sets position to zero and limit to capacity, so a
                                  // reused buffer starts out empty.
                                  element.clear();
                                }
                              })
                              .build();
      }
      catch (PoolElementProvisionException e)
      {
         // The failure is only logged, and class initialization still completes.
         log_.error("Failed to setup the memory pool.", e);
      }            
   }
   
   
   /**
    * Applies to all later calls. Each buffer is put back into whichever pool is set when its call
    * reaches its finally block.
    */
   public static void useMemoryPool(Pool<ByteBuffer> p)
   {
      memoryPool_ = p;
   }
   

   public static byte[] readBytes(File f)
      throws IOException
   {
      try (FileInputStream in = new FileInputStream(f))
      {
         return readBytes(in.getChannel());
      }
   }
   

   public static byte[] readBytes(FileChannel in)
      throws IOException
   {
      // The result array is sized from the channel size taken at the start, and the loop fills it
      // chunk by chunk.
      ByteBuffer buffer = ByteBuffer.allocate((int) in.size());
      
      boolean eofReached = false;
      
      
      ByteBuffer chunk = null;
      
      try
      {
         chunk = memoryPool_.get();
         do
         {
            // A read may return fewer bytes than requested, so the chunk is drained only once it
            // is full or the end is reached. Example: a 600 KiB file drains 256 KiB twice, then
            // drains the last 88 KiB after one or more partial reads.
            eofReached = in.read(chunk) < 0;
            if (eofReached || !chunk.hasRemaining())
            {
               // At end of file with an empty chunk there is nothing left to copy, so the loop
               // stops.
               if (chunk.position() != 0)
               {
                  chunk.flip();
                  buffer.put(chunk);  
                  if (!eofReached)
                  {
                     chunk.clear();
                  }
                  else
                  {
                     break;
                  }
               }
               else
               {
                  break;
               }
            }
         } while (true);
         
         // The buffer is heap-allocated, so array() returns its backing array directly.
         return buffer.array();
      }
      catch (PoolElementProvisionException e)
      {
         throw new IOException("Failed to get chunk from the memory pool.", e);
      }
      finally
      {
         if (chunk != null)
         {
            memoryPool_.put(chunk);
         }
         // The channel is closed here, so callers must not use it after this method returns.
         in.close();
      }
   }

   public static void writeBytes(ByteBuffer buff, FileChannel out)
      throws IOException
   {      
      ByteBuffer tmp = null;
      // the original limit, restored after each chunk
      int limit = buff.limit();
      
      try
      {
         tmp = memoryPool_.get();
         
         while (buff.hasRemaining())
         {
            // put throws if buff holds more than tmp can take, so the limit is lowered temporarily
            // to pass at most one chunk. Example: 600 KiB remaining goes out as 256, 256 and 88
            // KiB.
            if (buff.remaining() > tmp.capacity())
            {
               buff.limit(buff.position() + tmp.capacity());
            }
            
            tmp.put(buff);
            tmp.flip();
            // A channel write may write only part of the buffer, so it repeats until tmp is empty.
            do
            {
               out.write(tmp);
            } while (tmp.hasRemaining());
            tmp.clear();
            buff.limit(limit);
         }         
      }
      catch (PoolElementProvisionException e)
      {
         throw new IOException("Failed to get chunk from the memory pool.", e);
      }
      finally
      {
         if (tmp != null)
         {
            memoryPool_.put(tmp);
         }
         // The channel is closed even on exceptions. The File overloads then close their stream
         // again in try-with-resources.
         out.close();
      }            
   }
   
   public static void writeBytes(byte[] bytes, File f)
      throws IOException
   {
      try (FileOutputStream out = new FileOutputStream(f))
      {
         // Overwrites f. writeBytes closes the stream's channel before try-with-resources closes
         // the stream.
         writeBytes(ByteBuffer.wrap(bytes), out.getChannel());
      }
   }
   
   public static void writeBytes(byte[] bytes, File f, boolean append)
      throws IOException
   {
      try (FileOutputStream out = new FileOutputStream(f, append))
      {
         writeBytes(ByteBuffer.wrap(bytes), out.getChannel());
      }
   }

   public static void writeBytes(byte[] bytes, int offset, int length, File f)
      throws IOException
   {
      try (FileOutputStream out = new FileOutputStream(f))
      {
         // Only bytes from offset up to offset+length are written, and wrap throws if that range
         // falls outside the array.
         writeBytes(ByteBuffer.wrap(bytes, offset, length), out.getChannel());
      }
   }

   public static void writeBytes(byte[] bytes, int offset, int length, File f, boolean append)
      throws IOException
   {
      try (FileOutputStream out = new FileOutputStream(f, append))
      {
         writeBytes(ByteBuffer.wrap(bytes, offset, length), out.getChannel());
      }
   }

   /**
    * Copies the content of a stream into a file.
    * @param in source stream
    * @param dest destination file
    * @param append whether to append to the destination file
    * @throws IOException
    */
   public static void copy(InputStream in, File dest, boolean append)
      throws IOException
   {
      int n = -1;

      ByteBuffer buff = null;
      try
      {
         try (FileOutputStream fos = new FileOutputStream(dest, append))
         {
            FileChannel out = fos.getChannel();
            
            buff = memoryPool_.get();
            
            // The heap array matches the buffer's capacity, so the n bytes from one read always
            // fit in buff.
            byte[] bytes = new byte[buff.capacity()];
            
            // A stream read may return fewer bytes, and each batch is written fully before the
            // next read. The input stream itself is not closed here.
            while ((n = in.read(bytes)) != -1)
            {
               buff.put(bytes, 0, n);
               buff.flip();
               do
               {
                  out.write(buff);
               }
               while (buff.hasRemaining());
               buff.clear();
            }
            return;
         }
      }
      catch (PoolElementProvisionException e)
      {
         throw new IOException("Failed to get chunk from the memory pool.", e);
      }
      finally
      {
         if (buff != null)
         {
            memoryPool_.put(buff);
         }
      }
   }

   /**
    * Copies the content of a stream into a file, overwriting it.
    * @param in source stream
    * @param dest destination file
    * @throws IOException
    */
   public static void copy(InputStream in, File dest)
      throws IOException
   {
      copy(in, dest, false);
   }

   public static InputStream read(File f)
      throws IOException
   {
      // The whole file is read into memory before the stream is returned.
      return new ByteBufferInputStream(readBytes(f));
   }

   public static String readText(File f)
      throws IOException
   {
      // Decodes with the platform default charset.
      return new String(readBytes(f));
   }

   public static String readText(File f, String charset)
      throws IOException
   {
      return new String(readBytes(f), charset);
   }

   public static void writeText(String text, File f, String charset)
      throws IOException
   {
     writeBytes(text.getBytes(charset), f); 
   }

   public static void writeText(String text, File f)
      throws IOException
   {
      // Encodes with the platform default charset and overwrites f.
      writeBytes(text.getBytes(), f); 
   }

   public static void writeText(String text, File f, boolean append)
      throws IOException
   {
      writeBytes(text.getBytes(), f, append);
   }
   
   public static void writeText(String text, File f, boolean append, String charset)
      throws IOException
   {
      writeBytes(text.getBytes(charset), f, append);
   }

   /**
    * Copies a file.
    * @param src source file
    * @param dest destination file
    * @throws IOException
    */
   public static void copy(File src, File dest)
      throws IOException
   {
      boolean eofReached;
      
      try (FileInputStream fis = new FileInputStream(src))
      {
         try (FileOutputStream fos = new FileOutputStream(dest))
         {
            FileChannel in = fis.getChannel(), out = fos.getChannel();

            ByteBuffer buff = null;
            try
            {
               buff = memoryPool_.get();
               do
               {
                  eofReached = in.read(buff) < 0;
                  
                  // While the buffer has room and the end is not reached, continue jumps to the
                  // always-true loop test and reads again, so the buffer fills before each write.
                  if (buff.position() < buff.limit() && !eofReached)
                  {
                     continue;
                  }
                  else if (buff.position() != 0)
                  {
                     buff.flip();
                     // A channel write may be partial, so it repeats until the buffer is drained.
                     do
                     {
                        out.write(buff);
                     }
                     while (buff.hasRemaining());
                     
                     if (!eofReached)
                     {
                        buff.clear();
                     }
                     else
                     {
                        break;
                     }
                  }
                  else
                  {
                     // The end of file was reached with nothing buffered.
                     break;
                  }
                  
                  
               } while (true);
            }
            catch (PoolElementProvisionException e)
            {
               throw new IOException("Failed to get chunk from the memory pool.", e);
            }
            finally
            {
               if (buff != null)
               {
                  memoryPool_.put(buff);
               }
            }
         }
      }
   }

   /**
    * Copies src to dest, then deletes src.
    * @param src
    * @param dest
    * @throws IOException
    */
   public static void move(File src, File dest)
      throws IOException
   {
      copy(src, dest);
      // Deletion runs only after copy returns normally, so an exception from copy leaves src in
      // place.
      src.delete();
   }


}
